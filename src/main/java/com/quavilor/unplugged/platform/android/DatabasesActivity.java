/*
 * Shows the local databases as rows of title, path and logo, and deletes one after a long press
 * and a confirmation dialog. createData fills the shared data list, which the adapter is then
 * built over; the delete handler removes the same row index from that list and refreshes the
 * adapter. Sessions, the directory and each database read are released with recycle calls.
 */
package com.quavilor.unplugged.platform.android;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quavilor.unplugged.DatabaseUtils;
import com.quavilor.unplugged.NotesUtils;
import com.quavilor.unplugged.domino.Database;
import com.quavilor.unplugged.domino.DbDirectory;
import com.quavilor.unplugged.domino.FileResource;
import com.quavilor.unplugged.domino.NotesException;
import com.quavilor.unplugged.domino.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DatabasesActivity extends ListActivity {
	ListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Databases");
		// Must run before the adapter is built, since the adapter is given this same list.
		createData();

		adapter = new SimpleAdapterEx(this, data,
				R.layout.database_item, new String[] { "title", "path", "image" },
				new int[] { R.id.text1, R.id.text2, R.id.bm });
		setListAdapter(adapter);
		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> l, View v, final int position, long id) {
				AlertDialog.Builder adb = new AlertDialog.Builder(DatabasesActivity.this);
				// The long-pressed position indexes data directly, so rows and list entries stay
				// in step.
				final String path = (String) data.get(position).get("path");
				adb.setMessage("Delete database " + path + "?");
				adb.setNegativeButton(R.string.cancel, null);
				adb.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Session session = null;
						Database db = null;
						try {
							session = new Session();
							db = session.getDatabase("", path);
							// On failure the catch shows the message and the row is left in the
							// list.
							db.remove();
						} catch (NotesException ex) {
							new AlertDialog.Builder(DatabasesActivity.this).setMessage(getString(
									R.string.error_deleting_XXpath_XXerr, path, ex.getMessage()))
									.show();
							return;
						} finally {
							// Runs on success and failure alike; db is still null if Session or
							// getDatabase threw.
							NotesUtils.recycle(db, session);
						}
						// Reached only after remove succeeded, so the list drops a row only for a
						// deleted database.
						data.remove(position);
						((BaseAdapter) adapter).notifyDataSetChanged();
					}
				});
				adb.show();

				// Returning true consumes the long press so no plain click follows.
				return true;
			}
		});
	}

	/**
	 * Initialized at construction, before onCreate, so createData can add to it.
	 */
	private List<HashMap<String, ?>> data = new ArrayList<HashMap<String, ?>>();

	private void createData() {
		Session session = new Session();
		DbDirectory dbDir = session.getDbDirectory("");
		Database db = dbDir.getFirstDatabase();
		while (db != null) {
			// unpws.unp is never listed, whatever its letter case, but is still recycled below.
			if (!db.getFilePath().equalsIgnoreCase("unpws.unp")) {
				db.open();
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("title", db.getTitle());
				map.put("path", db.getFilePath());
				FileResource img = db.getFileResource("UnpLogo.gif");

				byte[] imgData;

				// A null result means the database has no logo resource under that name.
				if (img != null) {
					imgData = img.getData();

				} else {
					// database has no logo resource, use the default image
					imgData = DatabaseUtils.getResourceAsBytes("/resources/defaultLogo.png");
				}

				Bitmap bm = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
				map.put("image", bm);

				data.add(map);
				db.close();

			}

			db.recycle();
			// The next database is fetched only after the current one is recycled; null ends the
			// loop.
			db = dbDir.getNextDatabase();
		}
		dbDir.recycle();
		session.recycle();

	}
}
