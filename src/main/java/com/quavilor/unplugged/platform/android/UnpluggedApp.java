/*
 * Holds the process-wide JniBridge and progress dispatcher and ties app-wide behaviour to the
 * activity lifecycle. The first getBridge call with a context creates both and hands the
 * dispatcher to the bridge's constructor. The dispatcher forwards each progress call to the
 * handler on top of its stack. Lifecycle callbacks count started activities: the first start
 * cancels scheduled sync and starts the web server service, and the last stop reverses that.
 * Resume and pause push and pop a per-activity progress handler, and passcode preferences decide
 * when the PIN screen appears and whether windows are secure.
 */
package com.quavilor.unplugged.platform.android;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;

import com.quavilor.unplugged.logging.LogFactory;

import java.io.File;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

public class UnpluggedApp extends Application {

    private static JniBridge bridge = null;
    private static AggregateProgressHandler progressService = null;
    
    public static int getServerPort() {
    	return 8311;
    }
    
    public static JniBridge getBridge( Context context) {
    	// The outer check skips locking once the bridge exists; with a null context and no bridge
    	// yet the method returns null. The inner check keeps two racing first callers from
    	// creating two bridges.
    	if(null==bridge && context!=null) {
	    	synchronized(UnpluggedApp.class) {
		    	if(null==bridge) {
		    		progressService = new AggregateProgressHandler();
		    		bridge = new JniBridge(context, Unplugged.PREFS_NAME, progressService, true);
		    		File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					File unpluggedDirectory = new File(downloadDirectory, "Unplugged");
					bridge.addSyncListener(new SyncListener(context, unpluggedDirectory));
		    	}
	    	}
    	}
    	
    	return bridge;
    }
    
    static class AggregateProgressHandler implements IProgressHandler, IProgressService {
    	
    	/**
    	 * Holds the handlers that were current before each push; current itself is not on the
    	 * stack.
    	 */
    	private final Stack<IProgressHandler> handlers = new Stack<IProgressHandler>();
    	private IProgressHandler current=null;
    	
    	AggregateProgressHandler() {
    		// current starts as NONE rather than null, so forwarded calls have a target before any
    		// push.
    		current = IProgressHandler.NONE;
    	}
    	
		public void pushHandler(IProgressHandler ph) {
			handlers.push(current);
			current = ph;
			LogFactory.getLog("Progress").info("Pushing progress handler: " + (current!=null ? current.getClass().getName() : "null"));
			Log.d("AggregateProgressHandler", "PUSH; Current progress now: " + current.getClass().getName());
		}
		
		public void popHandler(IProgressHandler ph) {
			// Popping with null or with the current handler restores the previous one. Popping any
			// other handler only removes it from the saved stack and logs a warning, leaving
			// current alone. Each pop of current needs an earlier push, as Stack.pop throws
			// EmptyStackException when the stack is empty.
			if(ph!=null && ph!=current) {
				boolean existed = handlers.remove(ph);
				LogFactory.getLog("Progress").warn("Progress handler mismatch: " + ph.getClass().getName() + " was not top of stack (existed="+existed+")");
			} else {
				current = handlers.pop();
				LogFactory.getLog("Progress").info("Popping progress handler, current now: " + (current!=null ? current.getClass().getName() : "null"));
				Log.d("AggregateProgressHandler", "POP; Current progress now: " + (current!=null ? current.getClass().getName() : "null"));
			}
		}

		@Override
		public void begin(boolean delayed) {
			current.begin(delayed);
		}

		@Override
		public void end() {
			current.end();
		}

		@Override
		public void setDeltaPos(int pos) {
			current.setDeltaPos(pos);
		}

		@Override
		public void setPos(int pos) {
			current.setPos(pos);
		}

		@Override
		public void setRange(int max) {
			current.setRange(max);
		}

		@Override
		public void setText(String text) {
			current.setText(text);
		}
    	
    }
    
    public static IProgressService getProgressService() {
    	return progressService;
    }
    
    static {
		// Loads the native library when the class is initialised, which happens before getBridge
		// can create a JniBridge.
		System.loadLibrary("Unplugged");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.d("UnpluggedApp", "onCreate");
	}
    
	public UnpluggedApp() {
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
		
			// Time of the last activity pause; it stays -1 until the first pause, which makes
			// timeToPrompt return true.
			private long lastPause = -1;
			// Number of currently started activities
			private AtomicInteger counter = new AtomicInteger();

			@Override
			public void onActivityStopped(Activity activity) {
				int val = counter.decrementAndGet(); 
				Log.d("UnpluggedApp", "onActivityStopped: " + activity.getLocalClassName() + ", counter="+val);
				// Zero started activities means the app went to the background: the web server
				// stops and a background sync is scheduled.
				if(val==0) {
					Intent i = new Intent(UnpluggedApp.this, WebServerService.class);
					stopService(i);
					SyncScheduler.schedule(UnpluggedApp.this, bridge);
				}
			}

			@Override
			public void onActivityStarted(Activity activity) {
				Log.d("UnpluggedApp", "onActivityStarted: " + activity.getLocalClassName() );
				
				int val = counter.incrementAndGet();
				// Only the step from zero to one started activity runs this, so switching between
				// the app's own activities does not repeat it.
				if(1==val) {
					NotificationManager notify = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
					notify.cancel(SyncService.NOTIFY_ID);
					
					SyncScheduler.cancel(UnpluggedApp.this, "Client started");
					Intent i = new Intent(UnpluggedApp.this, WebServerService.class);
					startService(i);

					// Check for passcode

					// Don't want to lock if we are already in the pin screen
					// TODO : I'm not 100% sure about this... Perhaps if we were previously locked out
					//        temporarily, then moved to the background... then came back, we should
					//        hit the PIN screen and see that we are still locked...
					if (!activity.getClass().equals(PinViewActivity.class)) {

						SharedPreferences settings = activity.getSharedPreferences("UnpluggedPrefs", MODE_PRIVATE);
						String check = settings.getString("unp.passcode.lock", "");
						String required = settings.getString("unp.passcode.required", "false");
						String delayString = settings.getString("unp.passcode.delay", "60");

						// A required value of true, in any case, always shows the PIN screen.
						// Otherwise it shows only when a passcode is stored and the delay has
						// passed.
						if (Boolean.valueOf(required) || (!check.isEmpty() && timeToPrompt(delayString))) {
							// The passcode is required, or there is a passcode
							// and the delay since the last pause has passed

							Intent pinView = new Intent(activity, PinViewActivity.class);
							// The stored passcode goes to the PIN screen as the check extra.
							pinView.putExtra("check", check);
							activity.startActivity(pinView);
						}

					}

				}
				
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
				// Each resumed activity becomes the progress target; onActivityPaused pops with
				// null, which removes whatever is current.
				progressService.pushHandler(new ProgressHandler(activity));
			}

			@Override
			public void onActivityPaused(Activity activity) {
				Log.d("UnpluggedApp", "onActivityPaused: " + activity.getLocalClassName());
				lastPause = System.currentTimeMillis();
				progressService.popHandler(null);
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				Log.d("UnpluggedApp", "onActivityDestroyed: " + activity.getLocalClassName() );
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				Log.i("UnpluggedApp", "onActivityCreated: " + activity.getLocalClassName() );

				// If there is a passcode, mark all views as secure so that
				// they do not display on the multitasking dialog
				SharedPreferences settings = activity.getSharedPreferences("UnpluggedPrefs", MODE_PRIVATE);
				String check = settings.getString("unp.passcode.lock", "");
				if (!check.isEmpty()) {
					// FLAG_SECURE keeps the window out of screenshots and the recent-apps preview.
					activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
							WindowManager.LayoutParams.FLAG_SECURE);
				}

			}

			private boolean timeToPrompt(String delayString) {
				long delay = 60;

				try {
					delay = Long.valueOf(delayString);
					// A zero delay is treated as two seconds
					if (0 == delay) {
						delay = 2;
					}
				} catch(NumberFormatException n) {
					// Unparsable value: keep the default of 60 seconds
				}

				// The delay is in seconds: with 30 the prompt appears once more than 30000 ms have
				// passed since the last pause, with 0 after 2000 ms, and with unparsable text
				// after 60000 ms.
				return (System.currentTimeMillis() - lastPause) > (1000 * delay);
			}

		});
	}

}
