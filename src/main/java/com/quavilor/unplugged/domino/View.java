/*
 * Wraps a native view handle obtained from Database.getView, and gives access to all of its
 * entries as a ViewEntryCollection. getAllEntries returns null when the native side returns a zero
 * handle. recycle and the finalizer free the view handle at most once.
 */
package com.quavilor.unplugged.domino;

import lotus.domino.Base;

public class View implements Base {
    private long data;

    static View fromData(long data) {
        return 0L == data ? null : new View(data);
    }

    private View(long data){
        this.data = data;
    }

    /**
     * Each call asks native code for a new collection handle, which its wrapper frees on its own.
     */
    public ViewEntryCollection getAllEntries(){
        return ViewEntryCollection.fromData( getAllEntries(this.data) );
    }

    public void recycle() {
        if(0L != data){
            recycle(data);
            data = 0L;
        }
    }

    // *******************************************************************************
    // * Interior implementation
    // *******************************************************************************
    @Override
    protected void finalize() throws Throwable {
        try {
            recycle();
        } finally {
            super.finalize();
        }
    }

    private static native long getAllEntries(long view);
    private static native void recycle(long view);

}
