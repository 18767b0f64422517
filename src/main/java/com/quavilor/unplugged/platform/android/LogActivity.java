/*
 * Shows the client log database as a list and lets the user open or clear entries. onCreate fills
 * data from the ClientLogs view before building the adapter, and each row's position indexes the
 * same list when an entry is opened. Clearing purges every document on a background task and then
 * closes the activity rather than reloading the list.
 */
package com.quavilor.unplugged.platform.android;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quavilor.unplugged.DatabaseUtils;
import com.quavilor.unplugged.NotesUtils;
import com.quavilor.unplugged.domino.Database;
import com.quavilor.unplugged.domino.DocumentCollection;
import com.quavilor.unplugged.domino.Session;
import com.quavilor.unplugged.domino.ViewEntry;
import com.quavilor.unplugged.domino.ViewEntryCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LogActivity extends ListActivity {
	/**
	 * File name of the log database, opened with an empty server name both when reading and when
	 * clearing.
	 */
	public static final String UNPLUGGED_LOG = "UnpluggedLog.unp";
	/**
	 * One map per view entry, in view order; keys must match the from-array given to the adapter.
	 */
	private List<HashMap<String, ?>> data = new ArrayList<HashMap<String, ?>>();
	ListAdapter adapter;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		setTitle (R.string.log);

		// Must run before the adapter is built, since the adapter is handed this list and
		// createData only appends to it.
		createData();

		adapter = new SimpleAdapterEx (
			this,
			data,
			R.layout.log_item,
			new String[] {
				"message", "database", "time", "image"
			},
			new int [] {
				R.id.message, R.id.database, R.id.time, R.id.bm
			}
		);

		setListAdapter (adapter);

		ListView lv = (ListView)findViewById (android.R.id.list);
		lv.setOnItemClickListener (new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick (AdapterView<?> a, View v, int position, long id) {
				Intent intent = new Intent (LogActivity.this, LogEntryActivity.class);
				// The click position is used directly as an index into data, which holds as long
				// as data is not changed after the adapter is set.
				intent.putExtra ("com.quavilor.unplugged.message", (String)data.get (position).get ("message"));
				startActivity (intent);
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate (R.menu.log, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean rc = true;
		switch (item.getItemId()) {
		case R.id.clear:
			// The purge runs off the UI thread; the spinner is shown in onPreExecute and dismissed
			// in onPostExecute on the UI thread.
			new AsyncTask<Void, Void, Void>() {

				private ProgressDialog progress = null;

				@Override
				protected void onPreExecute () {
					progress = ProgressDialog.show (LogActivity.this, null,
					                                LogActivity.this.getString (R.string.clearing_log), true);
				}
				@Override
				protected Void doInBackground (Void... params) {
					Session session = null;
					Database db = null;
					DocumentCollection docs = null;

					try {
						session = new Session();
						db = session.getDatabase ("", UNPLUGGED_LOG);
						db.open();
						docs = db.getAllDocuments();
						// Removes every document returned by getAllDocuments, not just the
						// ClientLogs view entries.
						docs.purgeAll();
					} finally {
						// In finally so the handles are recycled even when opening or purging
						// throws.
						NotesUtils.recycle (docs, db, session);
					}

					return null;
				}
				@Override
				protected void onPostExecute (Void result) {
					if (progress != null) {
						progress.dismiss();
						progress = null;
					}
					// The activity closes after clearing because the list in data still holds the
					// purged rows.
					LogActivity.this.finish();
				}
			}.execute();
			break;
		default:
			rc = super.onOptionsItemSelected (item);
			break;
		}
		return rc;
	}
	/**
	 * Reads the log view synchronously; any Domino failure propagates out of onCreate.
	 */
	private void createData () {
		Session session = new Session ();
		Database db = session.getDatabase ("", UNPLUGGED_LOG);
		db.open ();

		com.quavilor.unplugged.domino.View view = db.getView ("ClientLogs");
		ViewEntryCollection vec = view.getAllEntries ();
		ViewEntry ve = vec.getFirstEntry ();
		while (ve != null) {
			HashMap<String, Object> map = new HashMap<String, Object> ();
			List<?> vals = ve.getColumnValues ();

			// Columns 1 to 3 fill the text fields and column 4 picks the icon; column 0 is not
			// used.
			map.put ("message", vals.get (1));
			map.put ("database", vals.get (2));
			map.put ("time", vals.get (3));

			// Icon path is built from column 4, e.g. a value X gives
			// /com/quavilor/unplugged/clientlog/cl_X.
			byte [] data = DatabaseUtils.getResourceAsBytes ("/com/quavilor/unplugged/clientlog/cl_" + vals.get (4));
			// Decoded bitmap is stored in the map and bound to R.id.bm through the image key.
			map.put ("image", BitmapFactory.decodeByteArray (data, 0, data.length));

			this.data.add (map);

			// The entry is recycled before getNextEntry, which asks the collection vec rather than
			// ve for the next entry.
			ve.recycle ();

			ve = vec.getNextEntry ();
		}
		// The view and collection handles are not recycled here; only db and session are.
		db.close ();
		NotesUtils.recycle (db, session);
	}
}
