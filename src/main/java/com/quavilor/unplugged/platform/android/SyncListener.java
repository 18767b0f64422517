/*
 * Downloads sync-queue items over HTTP on a fixed pool of worker threads and reports each result
 * back to the queue. The package-private overloads take long handles, wrap them with fromData and
 * forward to the public callbacks. scheduleItem submits a FetchHttp task for each pending HTTP
 * item and records its Future under the item's "key", so itemRemoved can cancel it and delete the
 * downloaded file. Each FetchHttp follows redirects, saves the body under downloadDir and stores
 * the local URLs on the item. Every item handed to a callback is either recycled there or passed
 * to a FetchHttp, whose finally block recycles it.
 */
package com.quavilor.unplugged.platform.android;

import android.content.Context;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.util.Base64;
import android.util.Log;

import com.quavilor.unplugged.StreamUtils;
import com.quavilor.unplugged.sync.SyncQueue;
import com.quavilor.unplugged.sync.SyncQueueItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

public class SyncListener {
	long data;
	private final Context context;
	/**
	 * Maps an item's "key" to the Future of its submitted FetchHttp. scheduleItem adds entries and
	 * itemRemoved removes them.
	 */
	private final Map<String, Future<?>> operations = new HashMap<String, Future<?>>();
	private final File downloadDir;
	private static final int POOL_SIZE = 8;
	private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
	private static final int KEEP_ALIVE = 1;
	private ThreadPoolExecutor workPool;
	private BlockingQueue<Runnable> workQueue;

	public SyncListener(Context context, File downloadDir) {
		super();
		// Keeps the application context, which lives as long as the process, rather than the
		// context passed in. FetchHttp uses it only to look up string resources.
		this.context = context.getApplicationContext();
		this.downloadDir = downloadDir;
		//initialize worker thread pool
		initializeWorkPool();
	}
	
	public void finish() {
		//shutdown worker thread pool
		Log.i("SyncListener", "Shutting down workPool in finish()");
		// shutdownNow interrupts running fetches, which then mark their items canceled, and drops
		// tasks that have not started yet.
		workPool.shutdownNow();
	}

		
	void itemScheduled(long syncqPtr, long itemPtr, boolean inbound) {
		itemScheduled(SyncQueue.fromData(syncqPtr), SyncQueueItem.fromData(itemPtr), inbound);
	}
	
	public void itemScheduled(SyncQueue queue, SyncQueueItem item, boolean inbound) {
		Log.i("SyncListener","Item added: " + item.getPropertyString("key") + "/" + item.getPropertyString("syncType"));
		// Only immediate items and "login" items are fetched when they are added. queueStarted is
		// the other path that schedules items; here any other item is simply recycled.
		if (item.isImmediate() || item.getPropertyString("syncType").equalsIgnoreCase("login")) {
			scheduleItem(queue, item);
		} else {
			item.recycle();
		}
	}
	
	void itemRemoved(long syncqPtr, long itemPtr) {
		itemRemoved(SyncQueue.fromData(syncqPtr), SyncQueueItem.fromData(itemPtr));
	}
	
	public void itemRemoved(SyncQueue queue, SyncQueueItem item) {
		String key = item.getPropertyString("key");
		Future<?> future = operations.get(key);
		// cancel(true) interrupts the worker thread. FetchHttp checks the interrupt flag, marks
		// the item canceled and deletes any partial file.
		if ((future != null) && !future.isCancelled() && !future.isDone()) {
			future.cancel(true);
		}
		operations.remove(key);
        String redirectUrl = item.getPropertyString("$redirectTo");
        if (redirectUrl != null && !redirectUrl.isEmpty()) {
            // Reverses the "$redirectTo" value built in FetchHttp.run. For a file /d/x, the value
            // "unp:file/d/x" minus its first 8 characters ("unp:file") gives back "/d/x".
            File f = new File(redirectUrl.substring(8));
            f.delete();
        }
		item.recycle();
	}
	
	void itemUpdated(long syncqPtr, long itemPtr) {
		itemUpdated(SyncQueue.fromData(syncqPtr), SyncQueueItem.fromData(itemPtr));
	}
	
	public void itemUpdated(SyncQueue queue, SyncQueueItem item) {
		item.recycle();
	}

	void queueStarted(long syncqPtr, long[] itemPointers) {
		SyncQueueItem[] items = new SyncQueueItem[itemPointers.length];
		for (int i=0; i < itemPointers.length; i++) {
			items[i] = SyncQueueItem.fromData(itemPointers[i]);
		}
		queueStarted(SyncQueue.fromData(syncqPtr), items);
	}
	
	public void queueStarted(SyncQueue queue, SyncQueueItem[] items) {
		for (SyncQueueItem item : items) {
			scheduleItem(queue, item);
		}
	}

	void queueStopped(long syncqPtr) {
		queueStopped(SyncQueue.fromData(syncqPtr));
	}
	
	public void queueStopped(SyncQueue queue) {
		//shutdown worker thread pool and re-initialize it
		Log.i("SyncListener", "Shutting down workPool in queueStopped()");
		workPool.shutdownNow();
		// A pool that has been shut down rejects new tasks, so a fresh one must exist before
		// scheduleItem is called again.
		initializeWorkPool();
	}
	
	private void scheduleItem(SyncQueue queue, SyncQueueItem item) {
		if (item.isPending()) {
			String type = item.getPropertyString("syncType");
			// An empty syncType is treated as "http". Any type other than http is recycled without
			// being fetched.
			if (type.isEmpty()) {
				type = "http";
			}
			if (type.equalsIgnoreCase("http")) {
				Log.i("SyncListener", "Scheduling HTTP item");
				operations.put(item.getPropertyString("key"), workPool.submit(new FetchHttp(context, downloadDir, queue, item)));
			} else {
				//else discard this item as we don't know how to handle it
				item.recycle();
			}
		} else {
			item.recycle();
		}
	}

	private void initializeWorkPool() {
	    // The queue is unbounded and the core and maximum sizes are both 8, so submit never
	    // rejects a task. Tasks beyond 8 wait in the queue.
	    workQueue = new LinkedBlockingQueue<Runnable>();    
	    workPool = new ThreadPoolExecutor(
	    							POOL_SIZE,	// Initial pool size
	    							POOL_SIZE,	// Max pool size
	    							KEEP_ALIVE,
	    							KEEP_ALIVE_UNIT, 
	    							workQueue
	    							);
	}
	
	/**
	 * Owns one item for the length of one download and always recycles it in the finally block.
	 */
	static class FetchHttp implements Runnable {
		private final Context context;
		private final SyncQueue queue;
		private final SyncQueueItem item;
		private final File downloadDir;
		private static final int MAX_REDIRECTS = 10;
		
		FetchHttp(Context context, File downloadDir, SyncQueue queue, SyncQueueItem item) {
			super();
			this.context = context;
			this.downloadDir = downloadDir;
			this.queue = queue;
			this.item = item;
		}
		
		public void run() {
			String href = item.getPropertyString("remoteUrl");
			Log.i("FetchHttp", "Beginning HTTP fetch: " + href);
			AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Unplugged");
			HttpUriRequest request = new HttpGet(href);
			InputStream in = null;
			OutputStream out = null;
			try {
				HttpResponse response = null;
				//are auth creds specified for this link?
				String auth = null;
                String username = "";
                String password = "";
				// For basic auth, an empty authUser falls back to the bridge's home.user and
				// home.password, or to empty strings if there is no bridge. NO_WRAP keeps the
				// header on one line; for example "u:p" encodes to "dTpw".
				if ("basic".equals(item.getPropertyString("auth"))) {
                    username = item.getPropertyString("authUser");
                    password = item.getPropertyString("authPassword");
					if ("".equals(username)) {
                        JniBridge bridge = UnpluggedApp.getBridge(null);
						username = (bridge != null) ? bridge.getProperty("home.user", "") : "";
						password = (bridge != null) ? bridge.getProperty("home.password", "") : "";
					}
					auth = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
				}
				int status = 0;
				int redirects = 0;
				// The credentials stay tied to the original host. They are sent only while the
				// request targets that host, compared case-insensitively, so a redirect to another
				// host gets no Authorization header.
				String authHost = new URL(href).getHost();
				// response is reset to null only when a redirect is followed. A 3xx response with
				// no Location header, or the eleventh redirect, ends the loop with that 3xx
				// status, and the status check below then fails the item.
				while (null == response) {
					String host = new URL(href).getHost();
					request.setHeader("Host", host);
					if (null != auth && authHost.equalsIgnoreCase(host)) {
						request.addHeader("Authorization","Basic " + auth);
						Log.i("FetchHttp","Added auth header");
					}
					response = httpClient.execute(request);
					Log.i("FetchHttp", response.getStatusLine().toString());
					// The interrupt is checked right after execute because cancel(true) may arrive
					// while the blocking call is running.
					if (Thread.currentThread().isInterrupted()) {
						queue.setItemCanceled(item);
						return;
					}			
					status = response.getStatusLine().getStatusCode();
					if ((status >= 300) && (status < 400)) {
						Header locationHeader = response.getFirstHeader("Location");
						String location = (null != locationHeader) ? locationHeader.getValue() : null;
						if (null != location && redirects++ < MAX_REDIRECTS) {
							Log.i("FetchHttp", "Following redirect to: " + location);
							// Consuming the body of the discarded response releases its connection
							// before the next request. The new HttpGet starts without the old
							// request's headers.
							EntityUtils.consume(response.getEntity());
							response = null;
							href = location;
							request = new HttpGet(location);
						}
					}
				}
				// Any final status outside 200–299 fails the item with the code and reason, for
				// example "404 Not Found".
				if ((status < 200) || (status >= 300)) {
					queue.setItemFailed(item, status + " " + response.getStatusLine().getReasonPhrase());
					return;
				}
				//get entity from HTTP response
				HttpEntity entity = response.getEntity();
				if (Thread.currentThread().isInterrupted()) {
					queue.setItemCanceled(item);
					return;
				}
				//make sure we have a real HTTP response
				if (null == entity) {
					queue.setItemFailed(item, context.getString(R.string.no_response_received_from_remote_server));
					return;
				}
				//get the response Content-Length so we can update the queue with progress
				long len = entity.getContentLength();
				Log.i("FetchHttp", "Have entity (" + entity.getClass().getName() + ") response, len=" + len);
				//get the response body stream
				in = entity.getContent();
				//buffer to store the chunks as the download progresses
				byte buf[] = new byte[8192];
				//how much data has been downloaded
				int transferred = 0;
				//how much data was downloaded in the last chunk
				int chunk;
				// Builds the file name from the key and the file name with spaces replaced. For
				// example, key "a1" with "My Doc.pdf" gives "a1-My_Doc.pdf".
				String name = item.getPropertyString("key") + "-" + item.getPropertyString("fileName");
				name = name.replace(' ', '_');
				if (null == in) {
					queue.setItemFailed(item, context.getString(R.string.no_data_received));
					return;
				}
				downloadDir.mkdirs();
				//create an output stream to write with
				File downloadFile = new File(downloadDir, name);
				// Fails the item if the resolved path would fall outside downloadDir.
				if (!isWithinDir(downloadDir, downloadFile)) {
					queue.setItemFailed(item, "Invalid file name: " + name);
					return;
				}
				Log.i("FetchHttp", "Have stream, saving to: " + downloadFile.getAbsolutePath());
				out = new FileOutputStream(downloadFile);
				//start reading the result from the service
				while (-1 != (chunk = in.read(buf,0,buf.length))) {
					//check for thread cancellation
					if (Thread.currentThread().isInterrupted()) {
						// When canceled mid-stream, the partial file is closed and then deleted.
						// The finally block closing out a second time is harmless.
						queue.setItemCanceled(item);
						StreamUtils.close(out);
						downloadFile.delete();
						return;
					}
					//save data to file
					out.write(buf,0,chunk);
					transferred += chunk;
					Log.i("FetchHttp", "Have " + transferred + " of " + len);
					//update file transfer progress
					if (len > 0L) {
						queue.setItemProgress(item, context.getString(R.string.downloading), transferred, len, 0.0);  //zero value not used 
					} else {
						queue.setItemProgress(item, context.getString(R.string.downloading), 1L, 0L, 0.0);  //zero value not used yet if length is zero
					}
	        	}
	        	//copy our redirect URL to the item
	            item.setPropertyString("$redirectTo", "unp:file/" + Uri.fromFile(downloadFile).toString().substring(8)); // "file://".length() == 7
	            // Points the item at the app's local server, which serves the file by its key.
	            item.setPropertyString("localUrl", "http://localhost:" + UnpluggedApp.getServerPort() + "/$unpfile/" + item.getPropertyString("key"));
	            item.setPropertyString("size", String.valueOf(transferred));
				queue.setItemComplete(item, "Complete");
			} catch (IOException e) {
				// IOException covers network errors, protocol errors and malformed URLs. It uses
				// the message, or toString when the message is null.
				String msg = (null != e.getMessage()) ? e.getMessage() : e.toString();
				Log.w("FetchHttp", "Received exception: " + msg);
				queue.setItemFailed(item, msg);
			} catch (Throwable t) {
				//pass any other exception on unchanged, including undeclared checked ones
				throw FetchHttp.<RuntimeException>rethrow(t);
			} finally {
				// Runs on every path, including the early returns, so the client, both streams and
				// the item are always released.
				httpClient.close();
				StreamUtils.close(in);
				StreamUtils.close(out);
				item.recycle();
			}
		}

		/**
		 * Compares canonical paths, so ".." segments and symbolic links are resolved first. Adding
		 * a trailing separator stops "/data/dl2/x" from matching the directory "/data/dl".
		 */
		private static boolean isWithinDir(File dir, File file) throws IOException {
			String dirPath = dir.getCanonicalPath();
			if (!dirPath.endsWith(File.separator)) {
				dirPath = dirPath + File.separator;
			}
			return file.getCanonicalPath().startsWith(dirPath);
		}

		/**
		 * Throws any Throwable without wrapping it. The cast to T is erased at runtime and T is
		 * inferred as RuntimeException at the call site, so the compiler asks for no throws
		 * clause. The caller writes "throw" in front only so its code reads as unreachable
		 * afterward.
		 */
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

}
