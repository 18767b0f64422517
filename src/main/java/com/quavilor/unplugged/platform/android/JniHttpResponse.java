/*
 * Wraps a native response handle; each setter forwards its value with the handle to a static
 * native method, which is how doHttp delivers the payload, headers and status code.
 */
package com.quavilor.unplugged.platform.android;

public class JniHttpResponse {
	private long data;
	
	public JniHttpResponse(long data) {
		this.data = data;
	}
	
	public void addHeader(String key, String value) {
		addHeader(data, key, value);
	}
	
	public void setResponseCode(int code) {
		setResponseCode(data, code);
	}
	
	public void setPayload(byte [] payload) {
		setPayload(data, payload);
	}
	
	private static native void addHeader(long data, String key, String value);
	private static native void setResponseCode(long data, int code);
	private static native void setPayload(long data, byte [] payload);
}
