/*
 * Wraps a native handle for one view entry, which ViewEntryCollection hands out, and exposes the
 * entry's column values. recycle and the finalizer free the entry's handle at most once.
 */
package com.quavilor.unplugged.domino;

import java.util.Arrays;
import java.util.List;

import lotus.domino.Base;

public class ViewEntry implements Base {
    private long data;

    static ViewEntry fromData( long data ){
        return 0L == data ? null : new ViewEntry(data);
    }

    private ViewEntry( long data ){
        this.data = data;
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the native result. set works, but add and
     * remove throw UnsupportedOperationException.
     */
    public List<?> getColumnValues() {
        return Arrays.asList(getColumnValues(this.data));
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

    private static native Object[] getColumnValues(long entry);
    private static native void recycle(long entry);

}
