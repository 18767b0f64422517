/*
 * Routes page navigation in the app's WebView and logs load timing. shouldOverrideUrlLoading sorts
 * URLs by scheme. On http, links containing /unpws.unp are handled in-app and Unplugged resource
 * links go to an outside viewer; when the MIME type is known, fetchContent first downloads the
 * file on a background task. Other http links are left to the WebView. unp: links map to settings,
 * workspace, sync and local files, and anything left over, including http links with the
 * unpExternal flag once it is stripped, goes to Android as an ACTION_VIEW intent.
 */
package com.quavilor.unplugged.platform.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavilor.unplugged.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class UnpluggedWebViewClient extends WebViewClient {

    /**
     * Cleared after the first finished page, so the background is set to white only once.
     */
    private boolean shouldResetBackground = true;
    private Context context = null;
    private JniBridge bridge = null;
    /**
     * Set in onPageStarted and read in onPageFinished; with overlapping loads the elapsed time
     * counts from the most recent start.
     */
    private long startTime = 0;
    
    UnpluggedWebViewClient(Context context, JniBridge bridge) {
        this.context = context;
        this.bridge = bridge;
    }
    
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Log.i("WebViewClient", "shouldInterceptRequest: " + url);
        return super.shouldInterceptRequest(view, url);
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i("WebViewClient", "shouldOverrideUrlLoading: " + url);
        // Taken from the raw URL before any unpExternal rewriting; used below to look up the MIME
        // type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        Uri uri = Uri.parse(url);
        
        // check that scheme is http
        String scheme = uri.getScheme();
        
        // startsWith also accepts https and any other scheme beginning with http.
        if (null != scheme && scheme.startsWith("http")) {
            // Any http URL containing /unpws.unp is consumed here. Its about, options and dbs
            // pages open the settings screen; any other loads the autoLaunch path from localhost
            // on the server port, or finishes the activity, which requires context to be an
            // Activity.
            if (url.contains("/unpws.unp")) {
                String lcase = url.toLowerCase(); 
                if (lcase.contains("/unpabout.xsp") ||
                    lcase.contains("/unpoptions.xsp") ||
                    lcase.contains("/unpdbs.xsp")) {
                    Intent intent = new Intent(context, UnpluggedPreferenceActivity.class);
                    context.startActivity(intent);
                } else {
                    String autoLaunch = bridge.getProperty("ws.autoLaunch.path", "");
                    
                    if (!autoLaunch.isEmpty()) {
                        // If there is an autoLaunch entry, replace the requested URL
                        view.loadUrl("http://localhost:" + UnpluggedApp.getServerPort() + "/" + autoLaunch);
                    } else {
                        // Otherwise close the activity.
                        ((Activity)context).finish();
                    }
                }
    
                // navigation to unpws.unp is handled here
                return true;
            } else if (url.contains("?unpExternal=true") || url.contains("&unpExternal=true")) {
                // Removes the flag wherever it sits: a?unpExternal=true&b=1 becomes a?b=1,
                // a?unpExternal=true becomes a, and a?b=1&unpExternal=true becomes a?b=1. The
                // rebuilt uri then falls through to the ACTION_VIEW intent at the end.
                url = url.replace("?unpExternal=true&", "?").replace("?unpExternal=true", "").replace("&unpExternal=true", "");
                uri = Uri.parse(url);
            } else if (Unplugged.isUnpluggedResourceRequest(uri)) {
                // With a known MIME type, the file is downloaded off the UI thread and the viewer
                // gets the local copy, or the original uri if the download failed; without one,
                // the uri goes straight to ACTION_VIEW.
                final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (null != mimeType) {
                    new AsyncTask<Uri, Void, Uri>() {
    
                        @Override
                        protected Uri doInBackground(Uri... uri) {
                            return fetchContent(uri[0]);
                        }
    
                        @Override
                        protected void onPostExecute(Uri newUri) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(newUri, mimeType);
                            context.startActivity(intent);
                        }
    
                    }.execute(uri);
                    return true;            
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                    return true;
                }
            } else {
                return false;
            }
        } else if (null != scheme && scheme.startsWith("unp")) {
                // unp: URLs are compared ignoring case, except the file prefix, which is matched
                // case-sensitively.
                if (url.equalsIgnoreCase("unp:settings")) {
                    Intent intent = new Intent(context, UnpluggedPreferenceActivity.class);
                    context.startActivity(intent);
                    return true;
                }
                
                if (url.equalsIgnoreCase("unp:workspace")) {
                    String autoLaunch = bridge.getProperty("ws.autoLaunch.path", "");
                    if (!autoLaunch.isEmpty()) {
                        // If there is an autoLaunch entry, replace the requested URL
                        view.loadUrl("http://localhost:" + UnpluggedApp.getServerPort() + "/" + autoLaunch);
                    } else {
                        // Otherwise close the activity.
                        ((Activity)context).finish();
                    }                    
                    return true;
                }

                if (url.equalsIgnoreCase("unp:sync")) {
                    // Starts replication through the bridge without a completion callback; the
                    // current page stays loaded.
                    bridge.replicate(context);
                    return true;
                }
                
                if (url.startsWith("unp:file/")) {
                    String file = "file:///" + url.substring(9);
                    uri = Uri.parse(file);
                    // The MIME type comes from the original URL's extension and is null when the
                    // extension is unknown.
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, mimeType);
                    context.startActivity(intent);
                    return true;
                }
        
        }

        // Pass anything else to the android intent handler.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Reached by unpExternal http links and by unp: URLs not matched above; startActivity
        // throws ActivityNotFoundException when no app can handle the uri.
        context.startActivity(intent);
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        Log.i("WebViewClient", "onReceivedError: " + failingUrl + " Error: " + errorCode);
        Log.i("WebViewClient", "Error: " + description);

        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.i("WebViewClient", "Loading url: " + url);
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        long endTime = System.currentTimeMillis();
        Log.i("WebViewClient", "Elapsed time for '" + url + "' was " + ((endTime - this.startTime) / 1000.0f) + " seconds.");
        // White is applied after the first page finishes, leaving whatever background was set
        // before then in place while it loads.
        if (shouldResetBackground) {
            view.setBackgroundColor(Color.WHITE);
            shouldResetBackground = false;
        }
    }
    
    @Override
    public void onLoadResource(WebView view, String url) {
        Log.i("WebViewClient", "onLoadResource: " + url);
    }

    
	/**
	 * Runs on the AsyncTask worker thread. Saves the remote content into a folder named after the
	 * app inside the public Downloads directory, using the uri's last path segment as the file
	 * name, and returns a file uri for it. Any IOException returns the input uri instead, so the
	 * caller can still hand the remote address to a viewer.
	 */
	private Uri fetchContent(Uri uri) {
		Uri answer;
		
		InputStream is = null;
		OutputStream os = null;
		try {
			File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			File appDir = new File(downloads, context.getResources().getString(R.string.app_name));
			appDir.mkdirs();
			File outFile = new File(appDir, uri.getLastPathSegment());
			// Compares canonical paths, so a segment such as .. that resolves outside appDir is
			// refused; the separator suffix also stops a sibling folder whose name merely starts
			// with appDir's name.
			if (!outFile.getCanonicalPath().startsWith(appDir.getCanonicalPath() + File.separator)) {
				throw new IOException("Attachment file name is outside the download folder: " + uri.getLastPathSegment());
			}
			Log.i("WebViewClient", "Writing attachment file to: " + outFile.getAbsolutePath() );
			os = new BufferedOutputStream( new FileOutputStream(outFile) );
			URL address = new URL(uri.toString());
			URLConnection connection = address.openConnection();
			is = connection.getInputStream();
			// Copies in 1 KB chunks until read returns -1; both streams are passed to
			// StreamUtils.close in finally on every path.
			byte[] bytes = new byte[1024];
			BufferedInputStream inBuf = new BufferedInputStream(is);
			int count;
			while( -1 != (count = inBuf.read(bytes)) ) {
				os.write(bytes, 0, count);
			}
			answer = Uri.fromFile(outFile);
		} catch (IOException e) {
			answer = uri;
		} finally {
			StreamUtils.close(is);
			StreamUtils.close(os);
		}
		
		return answer;
	}

}
