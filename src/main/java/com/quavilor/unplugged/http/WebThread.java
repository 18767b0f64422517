/*
 * Runs a small HTTP server on its own thread. The constructor binds a ServerSocket on the given
 * port and builds an HttpService that sends every path to one handler. run accepts sockets and
 * refuses non-loopback peers unless remote access is allowed. It starts a daemon WorkerThread per
 * connection, which serves keep-alive requests with a context flagging the peer as remote or not.
 * stopServer clears the running flag, shuts down the last connection and closes the socket to end
 * the accept loop, then waits up to a second for run to signal its exit.
 */
package com.quavilor.unplugged.http;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpServerConnection;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class WebThread extends Thread {
	private final ServerSocket serverSocket;
	/**
	 * These settings are shared by the service and every bound connection.
	 */
	private final HttpParams params; 
	private final HttpService service;
	/**
	 * run sets this to true and stopServer sets it to false. The loop rechecks it after each
	 * accept.
	 */
	private boolean running = false;
	/**
	 * This holds only the most recently accepted connection. Earlier ones are closed by their own
	 * worker threads.
	 */
	private DefaultHttpServerConnection conn;
	/**
	 * The default of false admits only loopback clients until setAllowRemote is called.
	 */
	private boolean allowRemote = false;
	
	public WebThread(int port, HttpRequestHandler handler) throws IOException {
		super("Unplugged Web Server"); //$NON-NLS-1$
		// The port is bound at construction, so an IOException here means the server never starts.
		this.serverSocket = new ServerSocket(port);
		params = new BasicHttpParams();
		// A 5000 ms read timeout makes an idle keep-alive connection fail its read, which ends its
		// worker. ORIGIN_SERVER supplies the value that ResponseServer writes to the Server
		// header.
		params
		.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
		.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
		.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
		.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
		.setParameter(CoreProtocolPNames.ORIGIN_SERVER, "Unplugged/2.0"); //$NON-NLS-1$

		// ResponseContent sets Content-Length or Transfer-Encoding itself and rejects responses
		// where a handler already set either header.
		BasicHttpProcessor httpproc = new BasicHttpProcessor();
		httpproc.addInterceptor(new ResponseDate());
		httpproc.addInterceptor(new ResponseServer());
		httpproc.addInterceptor(new ResponseContent());
		httpproc.addInterceptor(new ResponseConnControl());
		
		HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
		// The "*" pattern matches every request URI.
		registry.register("*", handler); //$NON-NLS-1$

		service = new HttpService(httpproc, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
		service.setHandlerResolver(registry);
		service.setParams(params);
	}
	
	public void run() {
		Log.i("Unplugged", "WebThread.run: " + serverSocket.getInetAddress()); //$NON-NLS-1$ //$NON-NLS-2$
		running = true;
		// The loop ends when running is cleared, the thread is interrupted, or accept throws.
		// Closing the socket in stopServer makes a blocked accept throw.
		while(running && !Thread.interrupted()) {
			try {
				Socket s = serverSocket.accept();
				// stopServer may run while accept is blocked, so the flag is checked again before
				// the new socket is used.
				if(running) {
					Log.d("Unplugged", "Accepted connection from: " + s.getInetAddress().getHostAddress()); //$NON-NLS-1$ //$NON-NLS-2$
					// Non-loopback connections are refused unless remote access is allowed
					boolean isRemote = !(s.getInetAddress().isLoopbackAddress());
					// A refused peer gets no HTTP reply; its socket is simply closed.
					if(isRemote && !allowRemote) {
						s.close();
					} else {
						conn = new DefaultHttpServerConnection();
						conn.bind(s, params);
					
						// Each connection gets its own worker, marked as a daemon so it does not
						// keep the process alive.
						Thread t = new WorkerThread(this.service, conn, isRemote);
						t.setDaemon(true);
						Log.i("Unplugged", "WebThread start worker thread"); //$NON-NLS-1$ //$NON-NLS-2$
						t.start();
					}
					
				} else {
					break;
				}
			} catch (IOException e) {
				break;
			}
		}
		// This wakes a waiting stopServer. If nobody is waiting yet, that later wait simply runs
		// to its one-second timeout.
		synchronized (this) {
			notifyAll();
		}
		Log.i("Unplugged", "WebThread.run exit"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public void stopServer() {
		Log.i("Unplugged", "WebThread stopping"); //$NON-NLS-1$ //$NON-NLS-2$
		// The flag is cleared first so that a socket accepted during shutdown is not served.
		running = false;
		try {
			if(null != this.conn) {
				conn.shutdown();
			}
			if(null != this.serverSocket) {
				this.serverSocket.close();
			}
		} catch (IOException e) {
			Log.e("Unplugged", "Could not connect to server socket to close."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		synchronized(this) {
			try {
				// The wait is capped at 1000 ms, so stopServer returns even if run has not
				// finished.
				wait(1000);
			} catch (InterruptedException e) {
				Log.e("Unplugged", "Web server stop attempt was interrupted."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	public void setAllowRemote(boolean allowRemote) {
		Log.d("WebThread", "Remote connections allowed: " + allowRemote); //$NON-NLS-1$ //$NON-NLS-2$
		// The new setting affects only connections accepted afterwards. Running workers keep their
		// own isRemote value.
		this.allowRemote = allowRemote;
	}
	
	HttpResponse createHtmlResponse(String html) throws UnsupportedEncodingException {
		// This always builds an HTTP/1.1 200 OK response with a UTF-8 HTML body.
		HttpResponse resp = new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 1), 200, "OK");
		StringEntity entity = new StringEntity(html, "UTF-8"); //$NON-NLS-1$
		entity.setContentType("text/html; charset=UTF-8"); //$NON-NLS-1$
		resp.setEntity(entity);
		return resp;
	}
	String readFully(InputStream stream) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		while(true) {
			int count = stream.read(data);
			if(-1 == count) {
				// The bytes are decoded with the platform's default charset.
				return buf.toString();
			} else {
				buf.write(data, 0, count);
			}
		}
	}
	
	static class WorkerThread extends Thread {
		private final HttpService httpservice;
		private final HttpServerConnection conn;
		private final boolean isRemote;

		public WorkerThread(final HttpService httpservice, final HttpServerConnection conn, final boolean isRemote) {
			this.httpservice = httpservice;
			this.conn = conn;
			this.isRemote = isRemote;
		}
		
		public void run() {
			Log.i("Unplugged", "WorkerThread.run"); //$NON-NLS-1$ //$NON-NLS-2$
			// One context is created per connection and reused for every request on it, so the
			// remote flag stays fixed for that connection.
			HttpContext context = new BasicHttpContext(null);
			context.setAttribute("unp.isRemote", isRemote); //$NON-NLS-1$
			try {
				// Each handleRequest call reads one request and sends one response. The loop
				// serves keep-alive requests until the connection closes or a read fails.
				while (!Thread.interrupted() && this.conn.isOpen()) {
					this.httpservice.handleRequest(this.conn, context);
				}
			} catch (ConnectionClosedException e) {
				Log.e("Unplugged", "Client closed connection"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (IOException e) {
			} catch (HttpException ex) {
				Log.e("Unplugged", "Unrecoverable HTTP protocol violation: " + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			} finally {
				try {
					// The connection is shut down on every exit path, including when it has
					// already closed.
					this.conn.shutdown();
				} catch (IOException ignore) {}
			}
			Log.i("Unplugged", "WorkerThread exiting"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
