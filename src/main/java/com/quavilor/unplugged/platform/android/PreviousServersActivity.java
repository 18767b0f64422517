/*
 * Lists cached server profiles kept as indexed properties in the JniBridge, counted by
 * unp.serverCacheCount. A tap copies the chosen profile's numbered keys into the plain home.* keys
 * and closes; a long press confirms and deletes it. Deleting shifts every later profile down one
 * index, lowers the count, and removes the same row from data so list positions stay aligned with
 * property indexes.
 */
package com.quavilor.unplugged.platform.android;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreviousServersActivity extends ListActivity {
	/**
	 * Row i always corresponds to property suffix i, which the click handlers rely on.
	 */
	private List<Map<String, ?>> data = new ArrayList<Map<String, ?>>();

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		createData();

		final SimpleAdapterEx adapter = new SimpleAdapterEx (
			this,
			data,
			android.R.layout.two_line_list_item,
			new String[] {
				"server", "name"
			},
			new int [] {
				android.R.id.text1, android.R.id.text2
			}
		);

		setListAdapter (adapter);

		ListView listView = (ListView)findViewById (android.R.id.list);
		listView.setOnItemLongClickListener (new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick (AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog.Builder adb=new AlertDialog.Builder(PreviousServersActivity.this);
				final String server = (String)data.get (position).get ("server");
				adb.setMessage (getString (R.string.delete_server_XX, server));
				adb.setNegativeButton (R.string.cancel, null);
				adb.setPositiveButton (R.string.delete, new AlertDialog.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int which) {
						// Properties and data are changed first, then the adapter is told to
						// redraw from data.
						removeServerFromData (position);
						adapter.notifyDataSetChanged();
					}
				});
				adb.show();
				return true;
			}
		});

		listView.setOnItemClickListener (new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick (AdapterView<?> parent, View view, final int position, long id) {
				switchToServer (position);
				finish();
			}
		});
	}
	/**
	 * Makes the cached server settings at the given position the current ones.
	 * @param position index of the cached server
	 */
	private void switchToServer (int position) {
		// Suffix is the decimal index, so position 2 reads keys such as home.server2.
		String pos = String.valueOf (position);
		JniBridge bridge = UnpluggedApp.getBridge (this);
		// A missing cached key becomes an empty string in the current settings.
		bridge.setProperty ("home.server", bridge.getProperty ("home.server" + pos, ""));
		bridge.setProperty ("home.user", bridge.getProperty ("home.user" + pos, ""));
		bridge.setProperty ("home.password", bridge.getProperty ("home.password" + pos, ""));
		bridge.setProperty ("home.https", bridge.getProperty ("home.https" + pos, ""));
	}

	private void removeServerFromData (int position) {
		final JniBridge bridge = UnpluggedApp.getBridge (this);
		// A count that is not a valid integer is treated as 0.
		int cacheCount = safeInt (bridge.getProperty ("unp.serverCacheCount", "0"), 0);
		// Example with count 3 and position 0: x=0 copies slot 1 to 0, x=1 copies 2 to 1, and the
		// count becomes 2; slot 2 keeps its old values but lies past the count.
		for (int x=position; x<cacheCount-1; x++) {
			shiftValue (bridge, "home.server", x);
			shiftValue (bridge, "home.user", x);
			shiftValue (bridge, "home.password", x);
			shiftValue (bridge, "home.https", x);
		}
		bridge.setProperty ("unp.serverCacheCount", String.valueOf (cacheCount-1));
		// Removing the same index keeps data aligned with the shifted property slots.
		data.remove (position);
	}
	private static void shiftValue (JniBridge  bridge, String option, int index) {
		String higher = String.valueOf (index + 1);
		String lower = String.valueOf (index);
		bridge.setProperty (option + lower, bridge.getProperty (option + higher, ""));
	}

	/**
	 * Returns defaultVal when s does not parse as an integer.
	 */
	private static int safeInt (String s, int defaultVal) {
		try {
			defaultVal = Integer.valueOf (s);
		} catch (NumberFormatException e) {
		}
		return defaultVal;
	}

	private void createData () {
		JniBridge bridge = UnpluggedApp.getBridge (this);
		int cacheCount = safeInt (bridge.getProperty ("unp.serverCacheCount", "0"), 0);
		for (int x=0; x<cacheCount; x++) {
			HashMap<String, String> map = new HashMap<String, String> ();
			map.put ("server", bridge.getProperty ("home.server" + x, ""));
			// The user name is shown as the second line under the server.
			map.put ("name", bridge.getProperty ("home.user" + x, ""));
			data.add (map);
		}
	}
}
