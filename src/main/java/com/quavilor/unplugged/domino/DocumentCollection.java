/*
 * Wraps a native document-collection handle and forwards purgeAll to native code. Unlike the other
 * wrappers, fromData is public and also wraps a zero handle. There is no finalizer, so the handle
 * is freed only by an explicit recycle.
 */
package com.quavilor.unplugged.domino;

import lotus.domino.Base;

public class DocumentCollection implements Base {
    private long data = 0L;

    public static DocumentCollection fromData(long data) {
        return new DocumentCollection(data);
    }

    private DocumentCollection(long data) {
        this.data = data;
    }

    public void purgeAll(){
        purgeAll(this.data);
    }

    @Override
    public void recycle() {
        if(0L != data){
            recycle(data);
            data = 0L;
        }
    }

    /*******************************************************************************
     * Interior implementation
     *******************************************************************************/
    private static native void purgeAll(long data);
    private static native void recycle(long data);

}
