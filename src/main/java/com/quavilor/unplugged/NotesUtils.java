/*
 * Recycles several Domino objects in one call. The varargs form skips null entries, and the
 * collection form ignores any element that is not a Base, including null.
 */
package com.quavilor.unplugged;

import java.util.Collection;

import lotus.domino.Base;

public class NotesUtils {
    private NotesUtils(){}

    public static void recycle(Base... objs) {
        for(Base obj : objs){
            if(obj != null){
                obj.recycle();
            }
        }
    }

    public static void recycle(Collection<?> objs) {
        for(Object obj : objs){
            if(obj instanceof Base){
                ((Base)obj).recycle();
            }
        }
    }
}
