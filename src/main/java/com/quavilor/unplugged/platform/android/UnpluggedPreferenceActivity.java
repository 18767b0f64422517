/*
 * Settings screen backed by the shared preferences file UnpluggedPrefs, which fills each
 * preference's summary from its stored value and refreshes it whenever a key changes while the
 * screen is resumed. A Session is opened in onCreate and released in onDestroy.
 * updateDynamicPreferences reads environment strings from that session to switch the PIN entries,
 * the dev-server summary and the previous-servers entry. The four server keys are snapshotted at
 * creation. Leaving with back offers to replicate when any of them differ, and onPause records the
 * current server, user, password and https flag in a numbered cache kept through the JniBridge.
 */
package com.quavilor.unplugged.platform.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.EditText;

import com.quavilor.unplugged.domino.Session;
import com.quavilor.unplugged.logging.LogFactory;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnpluggedPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private Session session = null;
    private Preference enablePin = null;
    private Preference setPin = null;
    private Preference prevServers = null;
    /**
     * Keys whose values are snapshotted into origValues and compared by checkServerChanged; the
     * numbered cache in onPause uses the same names with an index suffix.
     */
    private final String[] SERVER_PREFS = { "home.server", "home.user", "home.password", "home.https" };
    /**
     * Value of each SERVER_PREFS key when the activity was created, with the empty string standing
     * for an absent key.
     */
    private Map<String, String> origValues = new HashMap<String, String>();

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager prefMgr = getPreferenceManager();
        // Must be set before addPreferencesFromResource so the inflated preferences read and write
        // the UnpluggedPrefs file, the same file name WebServerService opens.
        prefMgr.setSharedPreferencesName(
            "UnpluggedPrefs"
        );
        addPreferencesFromResource(R.xml.preferences);

        // Fills in the summaries of all preferences
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            setSummary(getPreferenceScreen().getPreference(i));
        }
        
        // Snapshot taken once at creation. checkServerChanged compares against it, so onPause
        // still records a server that a confirmed sync in onBackPressed is replicating.
        cacheServerValues(prefMgr.getSharedPreferences());

        // Initializes session.
    	session = new Session();
    	
    	// Set Unplugged version
    	Preference version = getPreferenceScreen().findPreference("version");
    	version.setTitle("Quavilor Unplugged " + session.getNotesVersion());
    	version.setSummary(getString(R.string.copyright_XX_all_rights_reserved, session.getNotesBuildDate().substring(6, 10)));

        // PIN lock stuff.
    	enablePin = findPreference("enablePinPseudoPref");
        // Both PIN entries open PinViewActivity; the mode extra of this first intent is filled in
        // later by updateDynamicPreferences, CHANGE when no PIN is stored and CLEAR otherwise.
        Intent intent = new Intent(this, PinViewActivity.class);
        enablePin.setIntent(intent);
        setPin = findPreference("changePinPseudoPref");
        intent = new Intent(this, PinViewActivity.class);
        // The change-PIN entry keeps CHANGE mode, since updateDynamicPreferences only edits the
        // enablePin intent.
        intent.putExtra("mode", PinViewActivity.Mode.CHANGE);
        setPin.setIntent(intent);
        
        // Dev server enabled or disabled?
        CheckBoxPreference pref = (CheckBoxPreference) findPreference("devServerPseudoPref");
        // Writes the checkbox's new state as Yes or No to the session environment string that
        // updateDynamicPreferences reads, then refreshes the dynamic entries; returning true lets
        // the checkbox store its own value as well.
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean val = (Boolean)newValue;
				session.setEnvironmentString("unp.development.server", val ? "Yes" : "No", true);
				updateDynamicPreferences();
				return true;
			}
		});
        
        // Kept in a field because updateDynamicPreferences may remove it from configCategory,
        // after which findPreference can no longer reach it and it has to be re-added from this
        // reference.
        prevServers = findPreference("prevServers");
        
        updateDynamicPreferences();
    }
    
	@Override
	protected void onDestroy() {
		// updateDynamicPreferences dereferences session, so it must not run after this point.
		session.recycle();
		session = null;
		super.onDestroy();
	}



	/**
	 * Registering here and unregistering in onPause keeps the listener active only while the
	 * screen is in front.
	 */
	@Override protected void onResume() {
        super.onResume();
    	SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            setSummary(getPreferenceScreen().getPreference(i));
        }
        
        // Sets up a listener whenever a key changes    	
        prefs.registerOnSharedPreferenceChangeListener(this);
        
        // Re-reads the PIN state, which PinViewActivity may have changed while this screen was
        // paused.
        updateDynamicPreferences();
    }
    
	/**
	 * Copies each server key's current value into origValues; only the key name is logged, not the
	 * value.
	 */
	private void cacheServerValues(SharedPreferences prefs) {
        for( String key: SERVER_PREFS ) {
        	String origVal = prefs.getString(key, "");
        	Log.d("Prefs", "Orig " + key + " cached");
        	origValues.put(key, origVal );
        }
	}

	/**
	 * The bridge cache uses keys home.server0, home.user0 and so on, counted by
	 * unp.serverCacheCount; it is touched only when a server key differs from the creation
	 * snapshot or the count is 0.
	 */
	@Override protected void onPause() {
        super.onPause();
        // Unregisters the listener set on onResume
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        
	    boolean serverChanged = checkServerChanged( prefs );
	    
	    JniBridge bridge = UnpluggedApp.getBridge(this);
	    int cacheCount = Integer.valueOf( bridge.getProperty("unp.serverCacheCount", "0") );
	    if( serverChanged || 0 == cacheCount ) {
	        boolean found = false;
	        String newServer = bridge.getProperty("home.server", "");
	        String newUser = bridge.getProperty("home.user", "");
	        String newPassword = bridge.getProperty("home.password", "");
	        
	        // Every cached entry whose server and user both match ignoring case gets the new
	        // password and https flag. Example: with count 2 and entry 1 matching, home.password1
	        // and home.https1 are overwritten and no new entry is added.
	        for( int x = 0; x < cacheCount; x++ ) {
	        	String cacheServer = bridge.getProperty("home.server"+x, "");
	        	String cacheUser = bridge.getProperty("home.user"+x, "");
        		if( cacheServer.equalsIgnoreCase(newServer) && cacheUser.equalsIgnoreCase(newUser) ) {
        			bridge.setProperty("home.password"+x, newPassword);
        			bridge.setProperty("home.https"+x, bridge.getProperty("home.https", "No"));
        			found = true;
        		}
	        }
	        
	        // Appends at index cacheCount and bumps the count: with count 2 the new login goes to
	        // home.server2 and the like, and the count becomes 3.
	        if( !found ) {
	            bridge.setProperty("home.server" + cacheCount, newServer);
	            bridge.setProperty("home.user" + cacheCount, newUser);
	            bridge.setProperty("home.password" + cacheCount, newPassword);
	            bridge.setProperty("home.https" + cacheCount, bridge.getProperty("home.https", "No"));
                bridge.setProperty("unp.serverCacheCount", String.valueOf(cacheCount+1));
	        }
	    }
    }

	/**
	 * Returns true at the first SERVER_PREFS key whose current value differs from the snapshot;
	 * absent keys read as the empty string, matching how cacheServerValues stored them.
	 */
	private boolean checkServerChanged(SharedPreferences prefs) {
		for( String key: SERVER_PREFS ) {
        	if( !prefs.getString(key, "").equals(origValues.get(key)) ) {
	        	Log.d("Prefs", "Key " + key + " has changed");
        		return true;
        	}
        }
		
		return false;
	}
    
    /**
     * Back is intercepted so changed server settings can be replicated before closing. Yes
     * replicates and finishes once replication reports completion, No finishes without syncing,
     * and with no change the activity just finishes.
     */
    @Override
    public void onBackPressed() {
    	SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        if( checkServerChanged( prefs ) ) {
            new AlertDialog.Builder(UnpluggedPreferenceActivity.this)
                .setTitle(R.string.sync_now)
                .setMessage(R.string.sync_now_msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        replicateAndFinish();
                    }

                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }

                })
                .show();
        } else {
            finish();
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // For a key with no matching preference findPreference gives null, and setSummary then
        // does nothing because null is an instance of neither type it handles.
        setSummary(findPreference(key));
        
        // Applies a new log level at once; the stored string is parsed as an integer, with 3 when
        // the key is absent.
        if( "unp.log.level".equals(key) ) {
        	String level = sharedPreferences.getString(key, "3");
        	LogFactory.setLevel( Integer.valueOf(level) );
        }
        
        updateDynamicPreferences();
    }

    /**
     * Selects the whole text of an edit-text preference when it is clicked, so typing replaces the
     * old value; the base class then handles the click as usual.
     */
    @SuppressWarnings("deprecation")

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
	Preference preference) {
	    if (preference instanceof EditTextPreference) {
	        EditTextPreference textPref =
	                              (EditTextPreference) preference;
	        textPref.getEditText().selectAll();
	    }
	    return super.onPreferenceTreeClick(preferenceScreen,
	                                                    preference);
	}


    /**
     * Finishing is deferred to the replication block's onFinished callback, so the screen stays
     * open until the bridge reports that replication is done.
     */
    private void replicateAndFinish() {
    	JniBridge bridge = UnpluggedApp.getBridge(this);
        bridge.replicate(this, new JniBridge.ReplicationBlock() {

            @Override
            public void onFinished() {
            		finish();
            }

        });
	}
    

    /**
     * Maps a stored value to its label by position: with entry values [1, 2, 3] and entries [Low,
     * Medium, High], value 2 gives Medium. A value with no match gives an empty summary.
     */
    private CharSequence displayTextForListPref(ListPreference listPref, String value) {
    	CharSequence[] entries = listPref.getEntries();
    	CharSequence[] values = listPref.getEntryValues();
    	for( int x = 0; x < values.length; x++ ) {
    		if( values[x].equals(value) ) {
    			return entries[x];
    		}
    	}
    	return "";
    }
    
    /**
     * Categories are walked recursively so nested preferences get summaries too. A list preference
     * shows the label of its stored value. An edit-text preference shows its stored text, passed
     * through the EditText's transformation method when one is set, so a password transformation
     * shows masked text in place of the value.
     */
    private void setSummary(Preference pref) {
        if( pref instanceof PreferenceCategory) {
            PreferenceCategory pCat = (PreferenceCategory) pref;
            for( int i = 0; i < pCat.getPreferenceCount(); i++ ) {
                setSummary(pCat.getPreference(i));
            }
        }
    	
        if (pref instanceof ListPreference) {
        	ListPreference listPref = (ListPreference)pref;
        	CharSequence val = displayTextForListPref(listPref,
                    getPreferenceManager().getSharedPreferences().getString(listPref.getKey(), ""));
        	pref.setSummary(val);
        } else if( pref instanceof EditTextPreference ) {
        	EditTextPreference editPref = (EditTextPreference)pref;
            EditText editText = editPref.getEditText();
            String val = getPreferenceManager().getSharedPreferences().getString(editPref.getKey(),"");
            if( editText.getTransformationMethod() != null ) {
            	val = editText.getTransformationMethod().getTransformation(val, editText).toString();
            }
            pref.setSummary(val);
        }
    }
    
    /**
     * Recomputes the entries that depend on session state; it uses session, enablePin, setPin and
     * prevServers, so it must run only after onCreate has assigned them.
     */
    private void updateDynamicPreferences() {
    	String pin = session.getEnvironmentString("unp.passcode.lock", true);
        // With no PIN stored, the first entry opens PinViewActivity in CHANGE mode, and the change
        // and delay entries are disabled; with a PIN stored it is titled to disable the PIN and
        // opens in CLEAR mode.
        if (pin.isEmpty()) {
        	enablePin.setTitle(R.string.enable_pin);
        	enablePin.getIntent().putExtra("mode", PinViewActivity.Mode.CHANGE);
        	setPin.setEnabled(false);
        	findPreference("unp.passcode.delay").setEnabled(false);
        } else {
        	enablePin.setTitle(R.string.disable_pin);
        	enablePin.getIntent().putExtra("mode", PinViewActivity.Mode.CLEAR);
        	setPin.setEnabled(true);
        	findPreference("unp.passcode.delay").setEnabled(true);
        }
        
        // Dev server enabled or disabled?
        CheckBoxPreference pref = (CheckBoxPreference) findPreference("devServerPseudoPref");
    	// The summary shows the address other devices can use only while the session's dev-server
    	// flag is exactly Yes.
    	if( "Yes".equals( session.getEnvironmentString("unp.development.server", true) ) ) {
    		pref.setSummary( getDevServerAddress() );
    	} else {
    		pref.setSummary(null);
    	}
    	
    	// Previous servers are listed only when more than one login is cached; a missing or
    	// non-numeric count hides the entry.
    	PreferenceCategory category = (PreferenceCategory)findPreference("configCategory");
    	try {
	    	int cacheCount = Integer.parseInt(session.getEnvironmentString("unp.serverCacheCount", true));
	    	if( 1 < cacheCount ) {
	    		category.addPreference(prevServers);
	    	} else {
	    		category.removePreference(prevServers);
	    	}
    	} catch( NumberFormatException e ) {
    		category.removePreference(prevServers);
    	}
    }

	/**
	 * The last non-loopback IPv4 address found wins, then the last IPv6 one, each formatted as an
	 * http URL with the server port; if neither exists, the localized not-detected string is
	 * returned.
	 */
	private String getDevServerAddress() {
		List<NetworkInterface> interfaces;
		try {
			// A SocketException while listing interfaces is treated as having none, which leads to
			// the not-detected message.
			interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
		} catch (SocketException e) {
			interfaces = Collections.emptyList();
		}
	    
		String v4 = null;
		String v6 = null;
	    for (NetworkInterface intf : interfaces) {
	        List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
	        for (InetAddress addr : addrs) {
	            if (!addr.isLoopbackAddress()) {
	                String sAddr = addr.getHostAddress();
	                if( addr instanceof Inet6Address ) {
	                	// Strip the scope id
	                	int pct = sAddr.indexOf('%');
	                	if( -1 != pct ) {
	                		sAddr = sAddr.substring(0, pct);
	                	}
	                	sAddr = "[" + sAddr + "]";
	                	v6 = "http://" + sAddr + ":" + UnpluggedApp.getServerPort() + "/";
	                } else if( addr instanceof Inet4Address ) {
	                	v4 = "http://" + sAddr + ":" + UnpluggedApp.getServerPort() + "/";
	                }
	            }
	        }
	    }
	    
	    String answer = v4;
	    if( null == answer ) {
	    	answer = v6;
	    }
	    if( null == answer ) {
	    	answer = getString(R.string.device_ip_not_detected); 
	    }
	    
	    return answer;
	}
}
