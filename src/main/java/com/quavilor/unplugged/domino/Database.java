/*
 * Wraps a native database handle held as a long, and forwards each call to a static native method
 * with that handle. Child handles come back as longs. The FileResource and View factories turn a
 * zero handle into null, while the DocumentCollection factory wraps zero as well. recycle frees
 * the handle once and then zeroes it, so a repeated call or the later finalizer does nothing.
 */
package com.quavilor.unplugged.domino;

import lotus.domino.Base;

public class Database implements Base {
    private long data;

    /**
     * Package-private factory: a zero handle means there is no database, so the caller gets null
     * instead of an empty wrapper.
     */
    static Database forData(long data) {
        return 0L == data ? null : new Database(data);
    }

    private Database(long data){
        this.data = data;
    }

    public void close(){
        close(this.data);
    }

    public String getFilePath(){
        return getFilePath(this.data);
    }

    public FileResource getFileResource(String resourcePath){
        return FileResource.fromData(getFileResource(this.data, resourcePath));
    }

    public String getTitle(){
        return getTitle(this.data);
    }

    public View getView(String viewUnid){
        return View.fromData( getView(this.data, viewUnid) );
    }

    public boolean open(){
        return open(this.data);
    }

    public void remove(){
        remove(this.data);
    }

    public DocumentCollection getAllDocuments() {
        return DocumentCollection.fromData( getAllDocuments(this.data) );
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
            // Frees the native handle if no caller recycled it. super.finalize runs in finally
            // even if recycle throws.
            recycle();
        } finally {
            super.finalize();
        }
    }

    private static native void close(long db);
    private static native String getFilePath(long db);
    private static native long getFileResource(long db, String path);
    private static native String getTitle(long db);
    private static native long getView(long db, String viewUnid);
    private static native boolean open(long db);
    private static native void remove(long db);
    private static native long getAllDocuments(long db);

    private static native void recycle(long db);

}
