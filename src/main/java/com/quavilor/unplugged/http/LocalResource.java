/*
 * Wraps an opaque native handle; each getter passes it to a static native method that supplies the
 * bytes, content type or entity tag.
 */
package com.quavilor.unplugged.http;

public class LocalResource {
	private long data;
	
	public LocalResource(long data) {
		this.data = data;
	}
	
	public byte[] getData() {
		return getData(data);
	}
	public String getContentType() {
		return getContentType(data);
	}
	public String getETag() {
		return getETag(data);
	}

	private static native String getContentType(long data);
	private static native byte[] getData(long data);
	private static native String getETag(long data);
}
