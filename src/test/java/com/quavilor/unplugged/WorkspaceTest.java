/*
 * Drives WorkspaceActivity under Robolectric and checks what it shows and which activity it starts
 * next. Each test first sets up database folders, workspace files or bridge properties through
 * AppTest helpers. The grid and auto-launch tests expect databases to open in the Unplugged
 * activity with an http URL on local port 8311. The other tests cover the dialogs and the menu
 * item that lead to the preference screen or close the activity.
 */
package com.quavilor.unplugged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.GridView;

import com.quavilor.unplugged.platform.android.R;
import com.quavilor.unplugged.platform.android.Unplugged;
import com.quavilor.unplugged.platform.android.UnpluggedPreferenceActivity;
import com.quavilor.unplugged.platform.android.WorkspaceActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class WorkspaceTest extends AppTest {

    /**
     * setup() takes the activity through create, start and resume, so its views and any dialog
     * already exist when this returns.
     */
    private WorkspaceActivity open() {
        return Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
    }

    @Test
    public void gridShowsTheDatabasesAndATapOpensOne() throws Exception {
        // crm gets a $Title and its own logo while notes gets neither. The two grid items
        // therefore compare a title with the folder-name fallback, and the 16-pixel logo with the
        // 64-pixel-wide image shown when there is none.
        File crm = database("crm.unp", "$Title", "Customer Relations");
        Files.copy(new File("stubs/sample/crm.unp/UnpLogo.gif").toPath(), new File(crm, "UnpLogo.gif").toPath());
        database("notes.unp", "index.html", "<p>notes</p>");
        // A home server is set here. demoPromptNoOpensSettings sets none and gets the no-server
        // prompt.
        bridge().setProperty("home.server", "localhost:8312");

        WorkspaceActivity activity = open();
        GridView grid = activity.findViewById(R.id.gridView1);
        assertEquals(2, grid.getAdapter().getCount());
        Map<?, ?> first = (Map<?, ?>) grid.getAdapter().getItem(0);
        Map<?, ?> second = (Map<?, ?>) grid.getAdapter().getItem(1);
        assertEquals("Customer Relations", first.get("title"));
        assertEquals("notes.unp", second.get("title"));
        assertEquals(16, ((Bitmap) first.get("image")).getWidth());
        assertEquals(64, ((Bitmap) second.get("image")).getWidth());

        // Position 1 is notes.unp. The started URL names port 8311 while home.server says 8312, so
        // the URL is not built from that property.
        shadowOf(grid).performItemClick(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Unplugged.class.getName(), started.getComponent().getClassName());
        assertEquals("http://localhost:8311/notes.unp/", started.getDataString());
    }

    @Test
    public void autoLaunchOpensItsPath() throws Exception {
        bridge().setProperty("home.server", "localhost:8312");
        // The auto-launch path is relative to the databases, and the activity starts it during
        // setup without any tap.
        bridge().setProperty("ws.autoLaunch.path", "crm.unp/index.html");
        ActivityController<WorkspaceActivity> controller = Robolectric.buildActivity(WorkspaceActivity.class).setup();
        assertEquals("http://localhost:8311/crm.unp/index.html",
                shadowOf(controller.get()).getNextStartedActivity().getDataString());
        // Exactly one intent is started, and pausing then resuming does not start it a second
        // time.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void incompatibleWorkspaceShowsTheErrorAndOkCloses() throws Exception {
        // The workspace folder unpws.unp lies in the app's private "Quavilor Unplugged" directory,
        // and a $Version of 99 there makes the activity report that it cannot open the workspace.
        File ws = new File(app.getDir("Quavilor Unplugged", Context.MODE_PRIVATE), "unpws.unp");
        ws.mkdirs();
        Files.write(new File(ws, "$Version").toPath(), "99".getBytes());

        ActivityController<WorkspaceActivity> controller = Robolectric.buildActivity(WorkspaceActivity.class).setup();
        AlertDialog dialog = dialog();
        assertEquals(app.getString(R.string.version_not_compatible_with_older_databases), message(dialog));
        // The error takes the place of the grid, so no grid view is found, and the positive button
        // finishes the activity.
        assertNull(controller.get().findViewById(R.id.gridView1));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void demoPromptNoOpensSettings() throws Exception {
        // No home.server is set, so opening the activity brings up the demo-server prompt. Its
        // negative button starts the settings screen and leaves the grid in place.
        WorkspaceActivity activity = open();
        AlertDialog dialog = dialog();
        assertEquals(app.getString(R.string.no_server_configured_like_to_connect_to_demo), message(dialog));
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(UnpluggedPreferenceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(activity.findViewById(R.id.gridView1));
    }

    @Test
    public void menuSettingsOpensSettings() throws Exception {
        bridge().setProperty("home.server", "localhost:8312");
        WorkspaceActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.settings);
        assertEquals(UnpluggedPreferenceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
