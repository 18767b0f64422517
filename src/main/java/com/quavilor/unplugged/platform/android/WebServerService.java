/*
 * Service that owns the local HTTP server thread for as long as the service exists: onCreate
 * builds a WebThread on the app's server port with a RequestHandler over the JniBridge, and
 * onDestroy stops it. Whether the server accepts remote connections follows the
 * unp.development.server value in the UnpluggedPrefs file. That value is read once before start
 * and then tracked by a listener registered on the file while the server runs. onBind returns
 * null, so the service can be started but not bound.
 */
package com.quavilor.unplugged.platform.android;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.quavilor.QuavilorException;
import com.quavilor.unplugged.http.RequestHandler;
import com.quavilor.unplugged.http.WebThread;

import java.io.IOException;

public class WebServerService extends Service { 
    private WebThread webThread;
    
    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly, so an
     * anonymous listener with no other reference could be collected and stop receiving changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                String key) {
            // Ignores changes before the thread exists or after stopLocalWebServer clears it, and
            // every key other than the dev-server flag.
            if( null != webThread && "unp.development.server".equals(key)) {
                boolean shouldAllowRemote = shouldAllowRemote(sharedPreferences);
                webThread.setAllowRemote( shouldAllowRemote );
                Log.i("WebServerService", "Development server is now " + ( shouldAllowRemote ? "enabled" : "disabled" ) );
            } 
        }
    };
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        startLocalWebServer();
    }
    
    @Override
    public void onDestroy() {
        stopLocalWebServer();
        
        super.onDestroy();
    }
    
    private void startLocalWebServer() {
        Log.i("WebServerService", "startLocalWebserver");
        // A living thread is reused, so a repeated start does not open a second server on the same
        // port.
        if (null != webThread && webThread.isAlive()) {
            Log.i("Unplugged", "webserver already running");
        } else {
            Log.i("WebServerService", "Server not running. Attempting to start.");
            try
            {
                RequestHandler requestHandler = new RequestHandler(UnpluggedApp.getBridge(this));
                
                webThread = new WebThread(UnpluggedApp.getServerPort(),
                    requestHandler);
                
                // Remote access is set before start so the first requests already follow the
                // stored setting. The file is the same one the settings screen writes.
                webThread.setAllowRemote( shouldAllowRemote( getSharedPreferences("UnpluggedPrefs", MODE_PRIVATE) ) );
                webThread.start();
                
                getSharedPreferences("UnpluggedPrefs", MODE_PRIVATE)
                    .registerOnSharedPreferenceChangeListener(prefsListener);
                    
            } catch( QuavilorException e ) {
                // A failure is only logged; the listener is registered only after start succeeds,
                // so a failed start leaves nothing registered.
                Log.e("WebServerService", "Could not create web service", e);
            } catch (IOException e) {
                Log.e("WebServerService", "Could not create web service", e);
            }  
        }
    }
    
	// Should we allow remote access from this device?
    private boolean shouldAllowRemote( SharedPreferences sharedPreferences ) {
        // Only the exact string Yes enables remote access; an absent key reads as false, which
        // also means no.
        try {
            String devServer = sharedPreferences.getString("unp.development.server", "false");
            return "Yes".equals(devServer);
        } catch( ClassCastException e ) {
            // thrown if the stored value is not a string; say no.
        }
        return false;
    }
    
    private void stopLocalWebServer() {
        if (null != webThread) {
            Log.i("WebServerService", "stopping webThread");
            // The listener is removed before the thread is stopped and the field cleared, so no
            // later change reaches a stopped server.
            getSharedPreferences("UnpluggedPrefs", MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(prefsListener);
            
            webThread.stopServer();
            webThread = null;
        }
    }
}
