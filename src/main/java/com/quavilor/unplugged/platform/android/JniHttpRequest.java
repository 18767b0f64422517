/*
 * Wraps a native request handle: each getter passes data to a static native method, and getHeaders
 * has the native side fill a fresh HashMap on every call.
 */
package com.quavilor.unplugged.platform.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Java view of a native HTTP request
 */
public class JniHttpRequest {
	/**
	 * Set once in the constructor and never changed afterwards.
	 */
	private long data;
	public JniHttpRequest(long data) {
		this.data = data;
	}
	public Map<String, String> getHeaders() {
		Map<String, String> answer = new HashMap<String, String>();
		getHeaders(data, answer);
		return answer;
	}
	public String getUrl() {
		return getUrl(data);
	}
	
	public String getLogin() {
		return getLogin(data);
	}
	
	public byte [] getPayload() {
		return getPayload(data);
	}
	
	private static native byte [] getPayload(long data);
	private static native String getLogin(long data);
	private static native String getUrl(long data);
	private static native void getHeaders(long data, Map<String, String> onto);
}
