package com.quavilor.unplugged.platform.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.quavilor.unplugged.DatabaseUtils;
import com.quavilor.unplugged.domino.Database;
import com.quavilor.unplugged.domino.FileResource;
import com.quavilor.unplugged.domino.Session;
import com.quavilor.unplugged.domino.ViewEntry;
import com.quavilor.unplugged.domino.ViewEntryCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Grid screen listing the databases in the local workspace; tapping one opens its app in the
 * embedded browser.
 */
public class WorkspaceActivity extends Activity {

	private JniBridge bridge;
	private List<HashMap<String, ?>> data = new ArrayList<HashMap<String, ?>>();
	GridView gridView;
	BaseAdapter adapter;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get our bridge to make sure we're compatible with the workspace.
        try {
        	// If the workspace is incompatible, bridge stays null and nothing below runs, so
        	// onResume must check for null.
        	this.bridge = UnpluggedApp.getBridge(this);
        }
        catch (IncompatibleWorkspaceException e) {
			// Use the AlertDialog.Builder class to create the dialog box.
			new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage(R.string.version_not_compatible_with_older_databases)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   WorkspaceActivity.this.finish();
				   }
				})
				.show();
			// gridView and adapter are never set on this path; the only exit is the OK button,
			// which finishes the activity.
			return;
		}

        // Initialize the workspace GUI elements
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        // Initialize the workspace views
        this.createData();
        // The list is filled before the adapter is built; later refreshes refill this same list
        // instance, which the adapter keeps.
        this.setContentView(R.layout.workspace);

        this.gridView = (GridView) findViewById(R.id.gridView1);
        this.adapter = new SimpleAdapterEx(this,
        		data,
        		R.layout.workspace_item,
        		new String[] {"title", "image"},
        		new int[] {R.id.text1, R.id.bm});
        this.gridView.setAdapter(adapter);

        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes data directly, so data must hold exactly one entry per grid
				// cell, in order.
				String openUrl = data.get(position).get("url").toString();
				openUnpluggedApp(openUrl);
			}        	
        });

        this.doAutoLaunch();
    }

    @Override
    protected void onResume() {
    	super.onResume();

    	// A null bridge means the incompatibility dialog is showing, so there is nothing to
    	// refresh. The list is refreshed without the auto-launch, which onCreate has done.
    	if (this.bridge != null) {
    		this.createData();
    		this.adapter.notifyDataSetChanged();
    		this.promptForDemoServer();
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.workspace, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;
    	switch (item.getItemId()) {
    	case R.id.sync:
    		// Reloads the grid only after replication finishes.
    		this.bridge.replicate(this, new JniBridge.ReplicationBlock() {				
				@Override
				public void onFinished() {
					WorkspaceActivity.this.refreshWorkspace();
				}
			});
    		break;
    	case R.id.settings:
    		Intent intent = new Intent(this, UnpluggedPreferenceActivity.class);
    		startActivity(intent);
    		break;
    	default:
    		handled = super.onOptionsItemSelected(item);
    	}

        return handled;
    }

    ////////   Private Methods

    ////--> Managing workspace items

    /**
     * Load the workspace items in the local collection 
     */
    private void createData() {
    	// Cleared rather than replaced, because the adapter holds a reference to this list.
    	this.data.clear();

    	Session session = new Session();
    	Database db = session.getDatabase("", "unpws.unp");
    	if (null != db) {
    		com.quavilor.unplugged.domino.View view = db.getView("Databases");
    		if (null != view) {
    			ViewEntryCollection vec = view.getAllEntries();
    			ViewEntry ve = vec.getFirstEntry();
    			while (null != ve) {
    				List<?> cols = ve.getColumnValues();

    				// Columns used: 0 is title, 1 is database path, 3 is launch URL. An empty
    				// title falls back to the path.
    				String title = cols.get(0).toString();
    				if (null == title || 0 == title.length()) {
    					title = cols.get(1).toString();
    				}
    				HashMap<String, Object> entry = new HashMap<String, Object>();
    				entry.put("title", title);
    				entry.put("image", this.getDatabaseIcon(session, cols.get(1).toString()));
    				entry.put("url", cols.get(3).toString());
    				this.data.add(entry);

    				// Releases each entry's handle once its columns are read.
    				ve.recycle();
    				ve = vec.getNextEntry();
    			}
    			vec.recycle();
    			view.recycle();
    		}
    		db.close();
    		db.recycle();
    	}
    }
    
    /**
     * Open the route we're configured to auto-launch, if applicable
     * @return whether it opened something
     */
    private boolean doAutoLaunch() {
		boolean launched = false;
		// The empty default means no auto-launch is configured.
		String autoLaunch = bridge.getProperty("ws.autoLaunch.path", "");
		if (autoLaunch.length() != 0) {
			this.openUnpluggedApp(autoLaunch);
			launched = true;
		}
		return launched;
    }
    
    /**
     * Launch the local web browser for the given url
     * @param openUrl url to load, relative to the server root
     */
    private void openUnpluggedApp(String openUrl) {
		String path = openUrl.startsWith("/") ? openUrl : "/" + openUrl;
		
		Intent intent = new Intent(this, Unplugged.class);
		intent.setData(Uri.parse("http://localhost:" + UnpluggedApp.getServerPort() + path));
		startActivity(intent);
    }

    ////--> Helper methods for generating/manipulating workspace items

    /**
     * Load a given database's icon for display in the workspace
     * @param session Domino session handle
     * @param path db file path
     * @return the loaded bitmap, or a default image if the database has no logo
     */
	private Bitmap getDatabaseIcon(Session session, String path) {
    	Database db = session.getDatabase("", path);
    	// Falls back to the bundled default logo when the database has no UnpLogo.gif.
    	FileResource img = db.getFileResource("UnpLogo.gif");
    	byte[] imgData;
    	if (null != img) {
    		imgData = img.getData();
    	}
    	else {
    		imgData = DatabaseUtils.getResourceAsBytes("/resources/defaultLogo.png");
    	}
    	// BitmapFactory returns null if the bytes cannot be decoded, so the grid may get a null
    	// image.
    	Bitmap bm = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
    	
    	db.close();
    	db.recycle();
		return bm;
	}
	
	////--> Reacting to external events

	private void refreshWorkspace() {
		this.createData();
		// Required after refilling data so the grid redraws with the new entries.
		this.adapter.notifyDataSetChanged();
		this.doAutoLaunch();
	}
	
	/**
	 * If there is no home server configured, ask the user if he'd like to
	 * connect to the demo server
	 */
	private void promptForDemoServer() {
		// Runs on every resume while home.server is empty, so the prompt keeps coming back until a
		// server is set.
		if (bridge.getProperty("home.server", "").length() == 0) {
			// Use the AlertDialog.Builder class to create the dialog box.
			new AlertDialog.Builder(this)
				.setMessage(R.string.no_server_configured_like_to_connect_to_demo)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// The properties are set before replicate so that this replication uses
						// the demo account.
						bridge.setProperty("home.server", getString(R.string.com_quavilor_unplugged_demoServer));
						bridge.setProperty("home.user", getString(R.string.com_quavilor_unplugged_demoUser));
						bridge.setProperty("home.password", "password");
						bridge.replicate(WorkspaceActivity.this, new JniBridge.ReplicationBlock() {				
							@Override
							public void onFinished() {
								WorkspaceActivity.this.refreshWorkspace();
							}
						});
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {				
					// Declining sends the user to settings to configure a server by hand.
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(WorkspaceActivity.this, UnpluggedPreferenceActivity.class);
						startActivity(intent);
					}
				})
				.show();
		}
	}
}
