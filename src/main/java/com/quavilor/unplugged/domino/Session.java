/*
 * Wraps a native session handle, the root from which databases and database directories are
 * reached. The no-argument constructor obtains a fresh handle from initNative. The long
 * constructor adopts a handle the caller supplies, and this object then frees it on recycle or
 * finalization. Lookups return null wrappers when the native side returns a zero handle.
 */
package com.quavilor.unplugged.domino;

import lotus.domino.Base;

public class Session implements Base {
    private long data;

    public Session() {
    	this.data = initNative();
    }

    public Session(long data){
        this.data = data;
    }

    public void recycle() {
        if(0L != data){
            recycle(data);
            data = 0L;
        }
    }

    /**
     * server and path go unchanged to native code; a zero result becomes null rather than a
     * Database.
     */
    public Database getDatabase(String server, String path){
        return Database.forData(getDatabase(data, server, path));
    }

    public DbDirectory getDbDirectory(String server){
        return DbDirectory.forData(getDbDirectory(data, server));
    }

    public String getNotesVersion() {
        return getNotesVersion(data);
    }

    public String getNotesBuildDate() {
        return getNotesBuildDate(data);
    }

    /**
     * The overloads without a flag pass isSystem as false.
     */
    public String getEnvironmentString(String name) {
    	return getEnvironmentString(name, false);
    }

    public String getEnvironmentString(String name, boolean isSystem) {
        return getEnvironmentString(this.data, name, isSystem);
    }

    public void setEnvironmentString(String name, String value){
    	setEnvironmentString(name, value, false);
    }

    public void setEnvironmentString(String name, String value, boolean isSystem){
        setEnvironmentString(this.data, name, value, isSystem);
    }

    /*******************************************************************************
     * interior implementation
     *******************************************************************************/
    @Override
    protected void finalize() throws Throwable {
        try {
            recycle();
        } finally {
            super.finalize();
        }
    }

    private static native long getDatabase(long session, String server, String path);
    private static native long getDbDirectory(long session, String server);
    private static native String getNotesVersion(long session);
    private static native String getNotesBuildDate(long session);
    private static native String getEnvironmentString(long session, String name, boolean isSystem);
    private static native void setEnvironmentString(long session, String name, String value, boolean isSystem);

    /**
     * The only instance native method here, so native code receives this Session object as well as
     * the call.
     */
    private native long initNative();

    private static native void recycle(long session);


}
