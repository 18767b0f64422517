/*
 * Read-only view of one HTTP request: its request line, body and headers.
 */
package com.quavilor.unplugged.http;

public interface IHttpRequest {
	public String getMethod();
	public String getUri();
	public String getPath();

	public byte[] getContent();
	public String getContentType();
	public String getHeader(String name);
}
