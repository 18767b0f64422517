/*
 * Wraps a native view-entry collection handle and walks it like a cursor. getFirstEntry positions
 * the walk at the start and getNextEntry advances it. Each returns a new ViewEntry, or null when
 * the native side returns zero. A typical loop keeps calling getNextEntry until it gets null.
 */
package com.quavilor.unplugged.domino;

import lotus.domino.Base;

public class ViewEntryCollection implements Base {
    private long data;

    static ViewEntryCollection fromData(long data) {
        return 0L == data ? null : new ViewEntryCollection(data);
    }

    private ViewEntryCollection(long data){
        this.data = data;
    }


    /**
     * Every returned ViewEntry owns a separate native handle and is freed through its own recycle
     * or finalizer, not through this collection's.
     */
    public ViewEntry getFirstEntry() {
        return ViewEntry.fromData( getFirstEntry(this.data) );
    }

    public ViewEntry getNextEntry() {
        return ViewEntry.fromData( getNextEntry(this.data) );
    }

    /**
     * Zeroing the handle makes a second recycle and the later finalizer do nothing.
     */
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

    private static native long getFirstEntry(long collection);
    private static native long getNextEntry(long collection);
    private static native void recycle(long collection);

}
