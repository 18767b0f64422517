/*
 * Wraps a native file-resource handle obtained from Database.getFileResource, and returns the
 * resource's content bytes from native code. recycle frees the handle and zeroes it, so the
 * finalizer does nothing afterwards.
 */
package com.quavilor.unplugged.domino;

public class FileResource {
    private long data;

    static FileResource fromData( long data ){
        return 0L == data ? null : new FileResource(data);
    }

    private FileResource( long data ){
        this.data = data;
    }

    /**
     * The bytes come from native code on every call; nothing is cached on the Java side.
     */
    public byte[] getData(){
        return getData(this.data);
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

    private static native byte[] getData(long data);
    private static native void recycle(long data);

}
