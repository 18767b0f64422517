/*
 * Callbacks that write one outcome of a request into the reply: missing page, error, resource
 * content, redirect or not modified.
 */
package com.quavilor.unplugged.http;

import com.quavilor.QuavilorException;

public interface IHttpResponder {
	public void sendNotFound(IHttpRequest req, String path);
	public void sendError(IHttpRequest req, String path, QuavilorException t);
	public void sendResponse(IHttpRequest req, LocalResource localResource);
	public void sendRedirect(IHttpRequest req, String path);
	public void sendNotModified(IHttpRequest req, String path);
}
