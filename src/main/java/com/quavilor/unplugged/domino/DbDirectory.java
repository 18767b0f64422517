/*
 * Wraps a native database-directory handle and walks its databases like a cursor. getFirstDatabase
 * starts the walk and getNextDatabase continues it. Each returns a new Database, or null once the
 * native side yields a zero handle. recycle and the finalizer free the directory handle at most
 * once.
 */
package com.quavilor.unplugged.domino;

public class DbDirectory {
	/**
	 * Non-zero while the native directory is live; set to zero by recycle.
	 */
	private long data;

    static DbDirectory forData( long data ){
        return 0L == data ? null : new DbDirectory(data);
    }

    private DbDirectory( long data ){
        this.data = data;
    }

    public void recycle() {
        if(0L != data){
            recycle(data);
            data = 0L;
        }
    }

    public Database getFirstDatabase(){
        return Database.forData(getFirstDatabase(data));
    }

    public Database getNextDatabase(){
        return Database.forData(getNextDatabase(data));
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

    private static native long getFirstDatabase(long dir);
    private static native long getNextDatabase(long dir);
    private static native void recycle(long dir);

}
