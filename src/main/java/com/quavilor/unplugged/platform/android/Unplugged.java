package com.quavilor.unplugged.platform.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.quavilor.unplugged.http.RequestHandler;

import java.io.File;

/**
 * This activity loads and displays the root UI screen of the app; after that point all
 * navigation is web based.  This class also hosts the web view class itself.
 *
 */
public class Unplugged extends Activity {

    public static final String PREFS_NAME = "UnpluggedPrefs";
	private static final String WORKSPACE_URL = "unp:workspace";
	/**
	 * Pending WebView chooser callback; openFileChooser sets it and onActivityResult clears it
	 * after delivering a value.
	 */
	ValueCallback<Uri> uploadMsg;
	private static final int CHOOSER_REQUEST=2;
	private static final int FAKE_CHOOSER_REQUEST=3;
	private WebView webView = null;
	private JniBridge bridge;
	/**
	 * Target file of the last camera intent; onActivityResult uses it when the result carries no
	 * Uri.
	 */
	private String cameraCapturePath;

	/**
	 * Form id recorded by chooseFile; onActivityResult uses it to name the page globals it fills.
	 */
	private String fakeChooserFormId=null;
	
	public class JsFileUpload {
		
		@Override
		@JavascriptInterface
		public String toString() { return "JsFileUpload"; }
		
		@JavascriptInterface
		public void chooseFile(String formId) {
			fakeChooserFormId = formId;
			Intent chooser = createUploadChooserIntent("", "Choose file");
			startActivityForResult(chooser, FAKE_CHOOSER_REQUEST);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i("Unplugged", "onCreate");
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.main);

    		// Must be set before createWebView and loadUrl, which pass it to the web view client
    		// and read properties from it.
    		this.bridge = UnpluggedApp.getBridge(this);
    		
    		Log.i("Unplugged", "Bridge initialized");

        createWebView();
        loadUrl(getIntent());
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// This function intentionally left blank.
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * True only for a URL on localhost at the local server port whose path RequestHandler does not
	 * treat as a page request; a null URL gives false.
	 */
	public static boolean isUnpluggedResourceRequest(Uri url) {
		return (url!=null
				&& "localhost".equals(url.getHost())
				&& UnpluggedApp.getServerPort()==url.getPort()
				&& !RequestHandler.isUnpluggedPageRequest(url.getPath()));
			
		
	}

    //---------------- Web View --------------------------------------

	private String convertNotesURLToLocalURL(String u, boolean replicateBefore) {
		if(u!=null && u.length()!=0 && u.toLowerCase().startsWith("notes://")) {
				final String notesUrl = u;
				
				// Replicate first, then load the translated URL once finished
				bridge.replicate(this, new JniBridge.ReplicationBlock() {
					@Override
					public void onFinished() {
						String newUrl = bridge.translateNotesUrl(notesUrl);
						loadUrl(newUrl);						
					}
				});
 
				return null;
		} else {
			return u!=null ? u : "";
		}
	}

	// Escapes a value for use inside a single-quoted JavaScript string
	private static String escapeJs(String s) {
		// String.valueOf turns null into the text null, so a missing value still yields a quoted
		// literal.
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '.' || c == '_' || c == '-' || c == ' ') {
				sb.append(c);
			} else {
				sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
			}
		}
		return sb.toString();
	}


	@SuppressLint("JavascriptInterface")
	private void createWebView() {
        if (webView == null) {
            webView = (WebView) findViewById(R.id.webview);

            webView.setBackgroundColor(0x00333333);
            WebSettings mWebSettings = webView.getSettings();
	    	mWebSettings.setJavaScriptEnabled(true);
	    	mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
	    	mWebSettings.setSavePassword(false);
	    	mWebSettings.setGeolocationEnabled(true);
	    	mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
	    	
	        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	                
	    	webView.setWebViewClient(new UnpluggedWebViewClient(this, bridge));
	    	webView.clearHistory();
	    	webView.setHapticFeedbackEnabled(true);
	        
			webView.addJavascriptInterface(new JsFileUpload(), "unpFileUpload");
	         
	        webView.setWebChromeClient(new WebChromeClient()
	        {
				// --------------- HTML5 Console ---------------------------
				@Override
				public boolean onConsoleMessage(ConsoleMessage cm) {
					Log.d("Unplugged", cm.message() + " -- From line "+ cm.lineNumber() + " of " + cm.sourceId() );
					return true;
				}
				// ----------------------------------------------------------
				
				// ----------------- Geolocation-------------------------------
				public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
					// Only the app's own pages, served by the local web server, get the location.
					Uri originUri = Uri.parse(origin);
					// Granted only when the origin's host is localhost and its port is the local
					// server port; the final false means the decision is not retained.
					callback.invoke(origin, "localhost".equals(originUri.getHost()) && UnpluggedApp.getServerPort() == originUri.getPort(), false);
				}
				
	            public void onProgressChanged(WebView view, int progress) 
	            {
	                // Activities and WebViews measure progress with different scales.
	                // The progress meter will automatically disappear when we reach 100%
	            	Unplugged.this.setProgress(progress * 100);               
	            	if (progress == 100){
	                   	Unplugged.this.setProgressBarIndeterminateVisibility(false);
	                	Unplugged.this.setProgressBarVisibility(false);
	            		Unplugged.this.setTitle(R.string.app_name);
	            	}
	            }
	            
	    		// The three- and one-argument forms delegate to the two-argument form, which
	    		// stores the callback and starts the chooser with CHOOSER_REQUEST.
	    		public void openFileChooser( ValueCallback<Uri> uploadMsgAcceptType, String acceptType, String capture) {
	    			openFileChooser( uploadMsgAcceptType, acceptType );
	    		}
	    		public void openFileChooser(ValueCallback<Uri> uploadMsgAcceptType, String acceptType) {

	    	        uploadMsg = uploadMsgAcceptType;

	    			Intent chooser = createUploadChooserIntent(acceptType, "Choose File");
	    		    startActivityForResult(chooser, CHOOSER_REQUEST);
	    		}

	    		public void openFileChooser(ValueCallback<Uri> uploadMsgAcceptType) {
	    			openFileChooser( uploadMsgAcceptType, "");
	    		}
	        });

        }
    }
	
	private Intent createUploadChooserIntent(String acceptType, String title) {
		Intent galleryIntent=null, cameraIntent=null;

		boolean fsEnabled=true, cameraEnabled=true;

		String[] params = acceptType.split(";");
		for(String paramStr : params) {
			paramStr = paramStr.toLowerCase();
			if(paramStr.startsWith("capture=")) {
				// The -1 limit keeps a trailing empty value, so capture= still yields two elements
				// and index 1 exists.
				String[] captureValue = paramStr.split("=", -1);
				if("camera".equalsIgnoreCase(captureValue[1])) fsEnabled=false;
				else if("filesystem".equalsIgnoreCase(captureValue[1])) cameraEnabled=false;
			}
		}

		if(fsEnabled) {
			galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
			galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
			// TODO FIXME - we should actually try to get the accepted files MIME type
			galleryIntent.setType("image/*");

			if(!cameraEnabled) {
				return Intent.createChooser(galleryIntent, title);
			}
		}

		if(cameraEnabled) {
			cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		    File unpPicts = new File(dcim.getAbsolutePath() + File.separator + "QuavilorUnplugged");
		    unpPicts.mkdirs();
		    // A new timestamped path is chosen each time the camera is offered; onActivityResult
		    // checks whether this file exists to learn that a photo was taken.
		    cameraCapturePath = unpPicts.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";

		    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraCapturePath)));

		    if(!fsEnabled) {
		    	return cameraIntent;
		    }
		}

		// With both sources on, the camera intent is the chooser's main target and the gallery is
		// offered as an extra initial choice.
		Intent chooser = new Intent(Intent.ACTION_CHOOSER);
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { galleryIntent });
		chooser.putExtra(Intent.EXTRA_INTENT, cameraIntent);
		chooser.putExtra(Intent.EXTRA_TITLE, title);
		return chooser;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(FAKE_CHOOSER_REQUEST==requestCode) {
			if(resultCode == Activity.RESULT_OK) {
				Uri result = data!=null ? data.getData() : null;
				String fileName = null;
				// No Uri in the result means the camera was used; the captured file, if it exists,
				// is sent to the media scanner so it is added to the media store.
				if(result==null) {
					File cameraCapturedFile = new File(cameraCapturePath);
					if(cameraCapturedFile.exists()) {
						result = Uri.fromFile(cameraCapturedFile);
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						mediaScanIntent.setData(result);
						this.sendBroadcast(mediaScanIntent);

						fileName = cameraCapturedFile.getName();
					}
				} else {
					String contentType = getContentResolver().getType(result);
					if(contentType!=null) {
						// The name comes from the content type, so image/png gives data.png; an
						// unknown type falls back to data.jpg.
						fileName = "data." + MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
					} else {
						fileName = "data.jpg";
					}
				}

				if(result!=null) {
					StringBuilder js = new StringBuilder();
					String formId = escapeJs(fakeChooserFormId);
					// Fills three globals named after the form id: formId_msg shows the last path
					// segment, formId gets the Uri, and formId_name gets the file name. Every
					// piece goes through escapeJs because it sits inside single quotes.
					js.append("window['").append(formId).append("_msg'].textContent='").append(escapeJs(result.getLastPathSegment())).append("';");
					js.append("window['").append(formId).append("'].value='").append(escapeJs(result.toString())).append("';");
					js.append("window['").append(formId).append("_name'].value='").append(escapeJs(fileName)).append("';");
					webView.loadUrl("javascript:(" + "function(){"+js.toString()+"}" + ")()");
				}
			}

		} else if(resultCode == Activity.RESULT_OK && CHOOSER_REQUEST==requestCode && uploadMsg!=null) {

			Uri result = data!=null && resultCode == Activity.RESULT_OK ? data.getData() : null;

			if(result==null) {
				File cameraCapturedFile = new File(cameraCapturePath);
				if(cameraCapturedFile.exists()) {
					result = Uri.fromFile(cameraCapturedFile);
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					mediaScanIntent.setData(result);
					this.sendBroadcast(mediaScanIntent);
				}
			}

			uploadMsg.onReceiveValue(result);
			uploadMsg=null;

		} else {
            // Any other outcome, including a cancelled chooser, still answers a pending callback
            // with null so the WebView is not left waiting.
            if (uploadMsg != null) {
                uploadMsg.onReceiveValue(null);
            }
            uploadMsg = null;

			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
    	Log.i("Unplugged", "New Intent");
        super.onNewIntent(intent);
        loadUrl(intent);
    }
    
    private void loadUrl(String u) {
		if(u==null || u.length()==0)
			u=WORKSPACE_URL;
		
		if(WORKSPACE_URL.equals(u)) {
			u=bridge.getProperty("ws.autoLaunch.path","");
			if(u.length()==0) {
				finish();
			} else {
				u="http://localhost:" + UnpluggedApp.getServerPort() + "/" + u;
			}
		}  

		u = convertNotesURLToLocalURL(u, true);
		if(u!=null) {
			setProgressBarIndeterminateVisibility(true);
			setProgressBarVisibility(true);
			webView.loadUrl(u);
		}
	}
    
    private void loadUrl(Intent i) {
    	String url=null;
    	if(i!=null) {
    		url = i.getDataString();
    		
    		// A CLEAR_TOP launch drops WebView history, so back cannot return to earlier pages.
    		if((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP)!=0)
    			webView.clearHistory();
    		
    		
    		// check for auto-launch replacement
    		final String prop = bridge.getProperty("ws.autoLaunch.path", "");
    		if(!prop.isEmpty() && url!=null) {
    			String lcUrl = url.toLowerCase();
    			// When an auto-launch path is set, URLs containing /unpws.unp are replaced by that
    			// path. The exceptions are unpabout.xsp, unpoptions.xsp and unpdbs.xsp, which open
    			// the preference activity instead and load nothing here.
    			if(lcUrl.contains("/unpws.unp")) {
    				// app config pages should still be allowed
    				if(lcUrl.contains("/unpabout.xsp") || lcUrl.contains("/unpoptions.xsp") || lcUrl.contains("/unpdbs.xsp")) {
    					startActivity(new Intent(this, UnpluggedPreferenceActivity.class));
    					return;    					
    				} else {
    					url="http://localhost:" + UnpluggedApp.getServerPort() + "/" + prop;
    				}
    			}
    		}
    	}
    	
		loadUrl(url);
	}


	@Override
	protected void onPause() {
    	Log.i("Unplugged", "onPause");

		// pauseTimers acts on all WebViews in the process; it runs before super.onPause, and
		// resumeTimers runs after super.onResume.
		webView.pauseTimers();
		super.onPause();
	}



	@Override
	protected void onResume() {
    	Log.i("Unplugged", "onResume");

		super.onResume();
		webView.resumeTimers();
	}
	
	// backbutton handling
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Below API 5 the framework never calls onBackPressed, so the back key invokes it here;
		// super still receives the event.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ECLAIR && keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
			onBackPressed(); // onBackPressed() was not added until api 5
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		if(webView.canGoBack())
			webView.goBack();
		else
			finish();
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean ret;
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			webView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			// A long press on back reloads the workspace page, since loadUrl maps an empty URL to
			// it.
			loadUrl("");
			ret=true;
		} else {
			ret = super.onKeyLongPress(keyCode, event);
		}
		
		return ret;
	}
	
}
