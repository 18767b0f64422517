/*
 * Wraps a native sync queue item handle. Property access and status queries all forward the handle
 * to native methods, and SyncQueue reads the same package-private handle when it reports on the
 * item. recycle() releases the native item once and zeroes the handle so that later calls skip the
 * release. finalize recycles any item the caller left unrecycled and logs a warning.
 */
package com.quavilor.unplugged.sync;

import android.util.Log;

public class SyncQueueItem {
	long data;

	public static SyncQueueItem fromData(long data) {
		return new SyncQueueItem(data);
	}

	private SyncQueueItem(long data) {
		this.data = data;
	}

	public String getPropertyString(String name) {
		return this.getPropertyString(this.data, name);
	}
	
	public void setPropertyString(String name, String value) {
		this.setPropertyString(this.data, name, value);
	}
	
	public boolean isFinished() {
		return this.isFinished(this.data);
	}
	
	public boolean isInProgress() {
		return this.isInProgress(this.data);
	}
	
	public boolean isPending() {
		return this.isPending(this.data);
	}
	
	public boolean isError() {
		return this.isError(this.data);
	}
	
	public boolean isComplete() {
		return this.isComplete(this.data);
	}

	public boolean isCanceled() {
		return this.isCanceled(this.data);
	}

	public boolean isImmediate() {
		return this.isImmediate(this.data);
	}

	public void recycle() {
		// A zero handle marks an item already recycled, so repeated calls do not release it twice.
		if (0 != this.data) {
			this.recycle(this.data);
			this.data = 0;
		}
	}

	////// Native stuff
	private native void recycle(long itemHandle);

	private native boolean isImmediate(long itemHandle);

	private native boolean isCanceled(long itemHandle);

	private native boolean isComplete(long itemHandle);

	private native boolean isError(long itemHandle);

	private native boolean isPending(long itemHandle);

	private native boolean isInProgress(long itemHandle);

	private native boolean isFinished(long itemHandle);

	private native void setPropertyString(long itemHandle, String name, String value);

	private native String getPropertyString(long itemHandle, String name);
	
	////// Tricks
	@Override
	protected void finalize() throws Throwable {
		// Only a non-zero handle means recycle() was never called; the warning flags that the
		// caller skipped it.
		if ( 0 != this.data) {
			Log.w("SyncQueueItem", "SyncQueueItem not properly recycled; recycling in finalize");
			this.recycle();
		}
		super.finalize();
	}
	
}
