/*
 * Wraps a native sync queue, held as a long handle, so Java code can report the progress and
 * outcome of each queue item. Each public method forwards this queue's handle together with the
 * item's own handle to a matching native method.
 */
package com.quavilor.unplugged.sync;

public class SyncQueue {
	private long data;

	public static SyncQueue fromData(long data) {
		return new SyncQueue(data);
	}

	private SyncQueue(long data) {
		this.data = data;
	}

	public void setItemProgress(SyncQueueItem item, String progressMsg, long totalRead, long totalExpected, double secondsRemaining) {
		// Reads the item's package-private handle directly; once that item has been recycled its
		// handle is 0, and it is passed on as is.
		this.setItemProgress(this.data, item.data, progressMsg, totalRead, totalExpected, secondsRemaining);
	}
	
	public void setItemComplete(SyncQueueItem item, String status) {
		this.setItemComplete(this.data, item.data, status);
	}
	
	public void setItemFailed(SyncQueueItem item, String message) {
		this.setItemFailed(this.data, item.data, message);
	}
	
	public void setItemCanceled(SyncQueueItem item) {
		this.setItemCanceled(this.data, item.data);
	}
	
	
	/*********************************
	 ******** Native stuff  **********
	 *********************************/
	
	private native void setItemProgress(long queueHandle, long itemHandle, String progressMsg, long totalRead, long totalExpected, double secondsRemaining);

	private native void setItemComplete(long queueHandle, long itemHandle, String status);

	private native void setItemFailed(long queueHandle, long itemHandle, String message);

	private native void setItemCanceled(long queueHandle, long itemHandle);

}
