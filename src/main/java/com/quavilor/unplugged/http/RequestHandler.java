/*
 * Serves HTTP requests through HttpCore by adapting them for the native bridge. handle wraps the
 * incoming request in RequestWrapper and the response in Responder, both created per request.
 * Remote clients asking for the root or the main page get a landing page built by the bridge. Any
 * other request goes to JniBridge.processRequest. Responder methods then fill the shared
 * HttpResponse in place, and the error and not-found pages append a list of databases read from a
 * Session.
 */
package com.quavilor.unplugged.http;

import android.text.TextUtils;
import android.util.Log;

import com.quavilor.QuavilorException;
import com.quavilor.unplugged.NotesUtils;
import com.quavilor.unplugged.StreamUtils;
import com.quavilor.unplugged.domino.Database;
import com.quavilor.unplugged.domino.Session;
import com.quavilor.unplugged.domino.View;
import com.quavilor.unplugged.domino.ViewEntry;
import com.quavilor.unplugged.domino.ViewEntryCollection;
import com.quavilor.unplugged.platform.android.JniBridge;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class RequestHandler implements HttpRequestHandler {

	/**
	 * One bridge per handler, shared by every request it serves. It builds the landing page and
	 * processes all other requests.
	 */
	private final JniBridge bridge;
	
	/**
	 * <p>Determines whether a path refers to a page that should be handled
	 * by Unplugged.</p>
	 * 
	 * <p>Currently, Unplugged will handle pages under the <code>/_$$unp/</code> and
	 * <code>/$unpfile/</code> paths and any pages with specific filename extensions
	 * (.unp, .xsp or those ending with a forward slash).</p> 
	 * 
	 * @return <code>true</code> if the request should be handled by Unplugged. 
	 */
	public static boolean isUnpluggedPageRequest(String path) {
		// The tests run on the whole string, so a query string defeats the suffix checks:
		// "/app.xsp" matches but "/app.xsp?a=1" does not.
		return path.startsWith("/_$$unp/") || path.startsWith("/$unpfile/") || path.endsWith(".unp") || path.endsWith(".xsp") || path.endsWith("/");
	}
	
	/**
	 * Constructor.
	 */
	public RequestHandler(JniBridge bridge) {
		this.bridge = bridge;
	}
	
	@Override
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext context) throws HttpException, IOException {
		// Responder keeps this response and mutates it, so whatever its methods set is what
		// HttpCore sends after handle returns.
		RequestWrapper httpRequest = new RequestWrapper(request);
		Responder responder = new Responder(response);
		
		String uri = request.getRequestLine().getUri();
		Log.d("RequestHandler", "Handling request: " + uri); //$NON-NLS-1$

		// WorkerThread sets this attribute on each connection's context. Unboxing throws
		// NullPointerException if it is missing, so this handler only works with contexts that
		// carry it.
		boolean isRemote = (Boolean) context.getAttribute("unp.isRemote"); //$NON-NLS-1$
		
		// The URI is compared exactly, so "/?x=1" from a remote client, or "/" from a loopback
		// client, falls through to the bridge.
		if(isRemote && ("/".equals(uri) || "/unpws.unp/UnpMain.xsp".equals(uri))) { //$NON-NLS-1$ //$NON-NLS-2$
			String answer = bridge.createDevServerLandingPage();
			// StringEntity encodes the page as UTF-8, and the Content-Type header set below
			// declares the same charset.
			HttpEntity entity = new StringEntity(answer, "UTF-8"); //$NON-NLS-1$
			response.setStatusCode(HttpStatus.SC_OK);
			response.setHeader("Content-Type", "text/html; charset=utf-8"); //$NON-NLS-1$ //$NON-NLS-2$
			response.setEntity(entity);
		} else {
			// In this branch handle sets no status or entity itself. The reply is whatever the
			// bridge produces through the Responder.
			bridge.processRequest(httpRequest, responder);
		}
	}
	
	/**
	 * Each method writes into the one HttpResponse. A later call replaces the status and entity,
	 * but headers added with addHeader accumulate.
	 */
	static class Responder implements IHttpResponder {
		private final HttpResponse response;
		
		Responder(HttpResponse response) {
			this.response = response;
		}
		
		@Override
		public void sendNotFound(IHttpRequest request, final String path) {
			// The log shows the request's query-free path, while the page shows the path argument,
			// which may differ.
			Log.w("RequestHandler", "Web request not found: " + request.getPath()); //$NON-NLS-1$ //$NON-NLS-2$
			
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			// EntityTemplate defers writing until HttpCore sends the body, so writeTo and its
			// database lookups run after this method has returned. The entity reports no length,
			// so ResponseContent chooses chunked transfer on HTTP/1.1.
			EntityTemplate body = new EntityTemplate(new ContentProducer() {
				@Override
				public void writeTo(OutputStream outstream) throws IOException {
					OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8"); //$NON-NLS-1$
					writer.write("<html><body><h1>"); //$NON-NLS-1$
					// The path is HTML-escaped so it appears as text and cannot inject markup.
					writer.write(TextUtils.htmlEncode(path));
					writer.write(" not found"); //$NON-NLS-1$
					writer.write("</h1>"); //$NON-NLS-1$
					appendLinks(writer);
					writer.write("</body></html>"); //$NON-NLS-1$
					// The flush pushes the writer's buffered characters to the stream. The stream
					// is left open because HttpCore owns it.
					writer.flush();
				}
			});
			body.setContentType("text/html; charset=UTF-8"); //$NON-NLS-1$
			response.setEntity(body);
		}
		
		@Override
		public void sendError(IHttpRequest request, final String path, final QuavilorException e) {
			Log.e("RequestHandler", "Web request errored: " + request.getPath()); //$NON-NLS-1$ //$NON-NLS-2$
			
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			EntityTemplate body = new EntityTemplate(new ContentProducer() {
				@Override
				public void writeTo(OutputStream outstream) throws IOException {
					OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8"); //$NON-NLS-1$
					writer.write("<html><body><h1>"); //$NON-NLS-1$
					writer.write(TextUtils.htmlEncode(path));
					writer.write(" Error"); //$NON-NLS-1$
					writer.write("</h1><pre>"); //$NON-NLS-1$
					// The exception's toString, usually its class name and message, is escaped and
					// shown inside pre.
					writer.write(TextUtils.htmlEncode(e.toString()));
					writer.write("</pre>"); //$NON-NLS-1$
					appendLinks(writer);
					writer.write("</body></html>"); //$NON-NLS-1$
					writer.flush();
				}
			});
			body.setContentType("text/html; charset=UTF-8"); //$NON-NLS-1$
			response.setEntity(body);
		}
		
		@Override
		public void sendResponse(IHttpRequest request, LocalResource localResource) {
			response.setStatusCode(HttpStatus.SC_OK);

			// Missing data is treated as a failure, not an empty body. The
			// IllegalArgumentException propagates to whoever called sendResponse.
			if(localResource.getData() == null) {
				throw new IllegalArgumentException("Unexpected empty response for resource: " + request.getUri());
			}
			// ByteArrayEntity takes its Content-Length from the array length. Each getter call
			// goes back to the native side.
			ByteArrayEntity entity = new ByteArrayEntity(localResource.getData());
			if(localResource.getContentType() != null) {
				entity.setContentType(localResource.getContentType());
			}
			
			// Caching headers
			String etag = localResource.getETag();
			// A null or empty tag adds no header. Otherwise the value is sent exactly as returned,
			// with no quoting added.
			if(etag != null && etag.length() != 0) {
				response.addHeader("ETag", etag); //$NON-NLS-1$
			}

			Log.d("RequestHandler", "sendResponse for " + request.getUri() + " with " + entity.getContentLength() + " bytes of type " + localResource.getContentType());
			response.setEntity(entity);
		}
		
		@Override
		public void sendRedirect(IHttpRequest request, String path) {
			Log.d("RequestHandler", "Redirecting " + request.getPath() + " to " + path); //$NON-NLS-1$ //$NON-NLS-2$
			response.setStatusCode(HttpStatus.SC_MOVED_TEMPORARILY);
			// The Location value is passed on as given, relative or absolute.
			response.addHeader(new BasicHeader("Location", path)); //$NON-NLS-1$
			// DefaultConnectionReuseStrategy sees this header, so the worker's connection is
			// closed after the redirect instead of being kept alive.
			response.addHeader(new BasicHeader("Connection", "close")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		@Override
		public void sendNotModified(IHttpRequest request, String path) {
			// A 304 carries no entity, so only the status is set.
			response.setStatusCode(HttpStatus.SC_NOT_MODIFIED);
			Log.d("RequestHandler", "sendNotModified for " + path);
		}
		
		/**
		 * Appends HTML links to the provided writer for the "debug menu".
		 */
		private void appendLinks(OutputStreamWriter writer) throws IOException {
			// A new Session is opened on each call and released at the end. If the database does
			// not open, nothing is written at all.
			Session session = new Session();
			Database server = session.getDatabase("", "unpws.unp"); //$NON-NLS-1$ //$NON-NLS-2$
			if(server != null) {
				writer.write("<div><h3>Databases</h3>"); //$NON-NLS-1$
				
				// If the view is missing, the Databases heading and its closing div are still
				// written, followed by the fixed links.
				View v = server.getView("Databases"); //$NON-NLS-1$
				if(v != null) {
					ViewEntryCollection vec = v.getAllEntries();
					ViewEntry ve = vec.getFirstEntry();
					while(ve != null) {
						List<?> cols = ve.getColumnValues();
						// Column 0 holds the title and column 1 the path. With columns ["",
						// "apps/db"], the link text falls back to "apps/db" and the href is
						// "/apps/db".
						String title = cols.get(0).toString();
						if(title == null || title.length() == 0) {
							title = cols.get(1).toString();
						}
						Log.i("RequestHandler", title + " at " + cols.get(1).toString()); //$NON-NLS-1$ //$NON-NLS-2$
						
						String dbPath = TextUtils.htmlEncode(cols.get(1).toString());
						String link = "<p><a href='/" + dbPath + "'>" + TextUtils.htmlEncode(title) + "</a> (" + dbPath + ")</p>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						writer.write(link);
						// Each entry is recycled as soon as its link is written. The collection
						// and view are recycled after the loop.
						ve.recycle();
						ve = vec.getNextEntry();
					}
					NotesUtils.recycle(vec, v);
				}
				
				writer.write("</div>"); //$NON-NLS-1$
				
				writer.write("<div><h3>Unplugged Links</h3>"); //$NON-NLS-1$
				
				// These links use the unp: scheme, not HTTP paths.
				writer.write("<p><a href='unp:workspace'>Workspace</a></p>"); //$NON-NLS-1$
				writer.write("<p><a href='unp:settings'>Settings</a></p>"); //$NON-NLS-1$
				writer.write("<p><a href='unp:sync'>Sync</a></p>"); //$NON-NLS-1$
				
				writer.write("</div>"); //$NON-NLS-1$
			}
			// This step runs whether or not the database opened, so the session is always
			// released.
			NotesUtils.recycle(server, session);
		}
	}
	
	/**
	 * No data is cached: every getter reads again from the wrapped HttpRequest.
	 */
	static class RequestWrapper implements IHttpRequest {
		private final HttpRequest request;
		
		RequestWrapper(HttpRequest request) {
			this.request = request;
		}
		@Override
		public String getMethod() {
			return request.getRequestLine().getMethod();
		}
		@Override
		public String getUri() {
			return request.getRequestLine().getUri();
		}
		@Override
		public String getPath() {
			// For example, "/db/page.xsp?id=3" becomes "/db/page.xsp", and a URI without '?' is
			// returned unchanged.
			String answer = request.getRequestLine().getUri();
			int idx = answer.indexOf('?');
			if(-1 != idx) {
				answer = answer.substring(0, idx);
			}
			System.out.println("Request path: " + answer);
			return answer;
		}
		@Override
		public String getContentType() {
			// Only entity-enclosing requests, such as POST or PUT, can have a body. Other requests
			// give null here and in getContent.
			HttpEntity entity = getHttpEntity();
			if(entity == null) {
				return null;
			}
			Header contentType = entity.getContentType();
			return contentType == null ? null : contentType.getValue();
		}
		
		@Override
		public byte[] getContent() {
			HttpEntity entity = getHttpEntity();
			// The whole body is read into memory on each call.
			return entity == null ? null : readContent(entity);
		}

		@Override
		public String getHeader(String name) {
			// Only the first of any repeated header is returned. HttpCore matches header names
			// case-insensitively.
			Header h = request.getFirstHeader(name);
			return h == null ? null : h.getValue();
		}
		
		private HttpEntity getHttpEntity() {
			return !(request instanceof HttpEntityEnclosingRequest) ? null : ((HttpEntityEnclosingRequest)request).getEntity();
		}
		
		private byte[] readContent(HttpEntity entity) {
			try {
				return StreamUtils.readFully(entity.getContent());
			} catch (IOException e) {
				// QuavilorException must be unchecked here, because readContent declares no
				// checked exceptions.
				throw new QuavilorException("Unable to load request content.", e);
			}
		}
	}
}
