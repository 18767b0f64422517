/*
 * Tests the list screens built on ListActivity. The helpers read the android.R.id.list view and
 * its row maps, and call its long-click listener directly. Previous servers are seeded as numbered
 * home.* properties plus a count, databases as folders in the data folder, and log entries through
 * LogFactory. Each test then checks the rows, and what a tap, long press, confirmation or menu
 * item changes in preferences, files and the list.
 */
package com.quavilor.unplugged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilor.unplugged.logging.ILog;
import com.quavilor.unplugged.logging.LogFactory;
import com.quavilor.unplugged.platform.android.DatabasesActivity;
import com.quavilor.unplugged.platform.android.LogActivity;
import com.quavilor.unplugged.platform.android.LogEntryActivity;
import com.quavilor.unplugged.platform.android.PreviousServersActivity;
import com.quavilor.unplugged.platform.android.R;
import com.quavilor.unplugged.platform.android.ViewPageSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The list screens behind Settings: previous servers, databases, log; and the page source. */
public class ListScreensTest extends AppTest {

    private static ListView list(ListActivity activity) {
        return activity.findViewById(android.R.id.list);
    }

    private static Map<?, ?> row(ListActivity activity, int position) {
        return (Map<?, ?>) list(activity).getAdapter().getItem(position);
    }

    private static void longPress(ListActivity activity, int position) {
        ListView list = list(activity);
        // The row view is passed as null and the id equals the position, so the listener has to
        // work from the position alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    private void cacheServers(String... servers) {
        // Server i gets user i and password pw i, and only server 1 is marked https, so tests can
        // see the flag move with its server.
        for (int i = 0; i < servers.length; i++) {
            bridge().setProperty("home.server" + i, servers[i]);
            bridge().setProperty("home.user" + i, "user" + i);
            bridge().setProperty("home.password" + i, "pw" + i);
            bridge().setProperty("home.https" + i, i == 1 ? "Yes" : "No");
        }
        // The count tells the screen how many numbered entries to read.
        bridge().setProperty("unp.serverCacheCount", String.valueOf(servers.length));
    }

    @Test
    public void previousServersTapMakesOneCurrent() {
        cacheServers("a.example", "b.example", "c.example");
        PreviousServersActivity activity = Robolectric.buildActivity(PreviousServersActivity.class).setup().get();
        assertEquals(3, list(activity).getAdapter().getCount());
        // Rows keep the cache order, so row 2 shows server 2's user.
        assertEquals("user2", row(activity, 2).get("name"));
        // Tapping row 1 copies its server, user, password and https flag into the current settings
        // and closes the screen.
        shadowOf(list(activity)).performItemClick(1);
        assertEquals("b.example", prefs().getString("home.server", ""));
        assertEquals("user1", prefs().getString("home.user", ""));
        assertEquals("pw1", prefs().getString("home.password", ""));
        assertEquals("Yes", prefs().getString("home.https", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previousServersDeleteShiftsTheCacheDown() {
        cacheServers("a.example", "b.example", "c.example");
        PreviousServersActivity activity = Robolectric.buildActivity(PreviousServersActivity.class).setup().get();
        longPress(activity, 0);
        AlertDialog dialog = dialog();
        // The confirmation names the server before anything is deleted.
        assertEquals(app.getString(R.string.delete_server_XX, "a.example"), message(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Deleting entry 0 moves entries 1 and 2 down to 0 and 1, https flag included, and lowers
        // the count from 3 to 2.
        assertEquals("2", prefs().getString("unp.serverCacheCount", ""));
        assertEquals("b.example", prefs().getString("home.server0", ""));
        assertEquals("Yes", prefs().getString("home.https0", ""));
        assertEquals("c.example", prefs().getString("home.server1", ""));
        assertEquals(2, list(activity).getAdapter().getCount());
        assertEquals("b.example", row(activity, 0).get("server"));
    }

    @Test
    public void databasesListAndDelete() throws Exception {
        // crm.unp gets a title file and the sample's 16-pixel logo; notes.unp has neither.
        File crm = database("crm.unp", "$Title", "Customer Relations");
        Files.copy(new File("stubs/sample/crm.unp/UnpLogo.gif").toPath(), new File(crm, "UnpLogo.gif").toPath());
        database("notes.unp", "index.html", "<p/>");
        DatabasesActivity activity = Robolectric.buildActivity(DatabasesActivity.class).setup().get();
        // The log database is listed too and sorts first, giving three rows.
        assertEquals(3, list(activity).getAdapter().getCount());
        assertEquals("UnpluggedLog.unp", row(activity, 0).get("path"));
        assertEquals("Customer Relations", row(activity, 1).get("title"));
        assertEquals(16, ((Bitmap) row(activity, 1).get("image")).getWidth());
        // A database without its own logo shows a 64-pixel image.
        assertEquals(64, ((Bitmap) row(activity, 2).get("image")).getWidth());

        // Long-pressing crm.unp and confirming removes its folder and its row, so notes.unp moves
        // up to row 1.
        longPress(activity, 1);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(crm.exists());
        assertEquals(2, list(activity).getAdapter().getCount());
        assertEquals("notes.unp", row(activity, 1).get("path"));
    }

    @Test
    public void deletingADatabaseThatIsGoneShowsTheErrorAndKeepsTheList() throws Exception {
        File notes = database("notes.unp", "index.html", "<p/>");
        DatabasesActivity activity = Robolectric.buildActivity(DatabasesActivity.class).setup().get();
        // Row 1 is notes.unp, after the log.
        longPress(activity, 1);
        AlertDialog confirm = dialog();
        // Between the confirmation and the click, the folder is replaced by an empty file with the
        // same name, so the delete finds no database.
        Files.delete(new File(notes, "index.html").toPath());
        Files.delete(notes.toPath());
        Files.write(notes.toPath(), new byte[0]);
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        // The failure is shown as a dialog naming the path and the error, and the list keeps both
        // rows.
        assertEquals(app.getString(R.string.error_deleting_XXpath_XXerr, "notes.unp", "Database notes.unp does not exist"),
                message(dialog()));
        assertEquals(2, list(activity).getAdapter().getCount());
    }

    @Test
    public void logShowsEntriesAndOpensOne() {
        // At level 1 the info and error entries are kept and the debug one is dropped, leaving two
        // rows.
        bridge().setProperty("unp.log.level", "1");
        ILog log = LogFactory.getLog("Sync");
        log.debug("below the level");
        log.info("first");
        log.error("second");
        log.release();
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        assertEquals(2, list(activity).getAdapter().getCount());
        assertEquals("first", row(activity, 0).get("message"));
        assertEquals("Sync", row(activity, 1).get("database"));
        // The time must have two-digit fields, a four-digit year and an optional AM or PM, so the
        // check holds under 12- and 24-hour formats.
        assertTrue(row(activity, 1).get("time").toString(),
                row(activity, 1).get("time").toString().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d( AM| PM)?"));
        assertNotNull(row(activity, 1).get("image"));
        Bitmap info = (Bitmap) row(activity, 0).get("image");
        Bitmap error = (Bitmap) row(activity, 1).get("image");
        // Info and error rows use different icons, compared at pixel (8, 8).
        assertTrue(info.getPixel(8, 8) != error.getPixel(8, 8));

        // Tapping row 1 starts a LogEntryActivity. The test builds it from that same intent to
        // check that it shows the entry's message.
        shadowOf(list(activity)).performItemClick(1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        LogEntryActivity entry = Robolectric.buildActivity(LogEntryActivity.class, open).setup().get();
        assertEquals("second", ((TextView) entry.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void logClearPurgesAndCloses() throws Exception {
        bridge().setProperty("unp.log.level", "1");
        // Writes the version line as the only log entry.
        BuildInfo.log();
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        assertEquals("Unplugged v" + BuildInfo.getVersion() + " (" + BuildInfo.getBuildId() + ")", row(activity, 0).get("message"));
        shadowOf(activity).clickMenuItem(R.id.clear);
        // waitFor is used because the screen finishes only once clearing has completed.
        waitFor(activity::isFinishing);
        // The log folder remains, but holds no documents.
        assertEquals(0, new File(bridge().getDataDirectory(), "UnpluggedLog.unp/$Documents").list().length);
    }

    @Test
    public void pageSourceShowsItsTextOrThePlaceholder() {
        Intent intent = new Intent(app, ViewPageSource.class).putExtra("page-source", "<html>x</html>");
        ViewPageSource shown = Robolectric.buildActivity(ViewPageSource.class, intent).setup().get();
        assertEquals("<html>x</html>", ((TextView) shown.findViewById(R.id.textView)).getText().toString());
        // An intent without the page-source extra shows the fixed placeholder text.
        intent = new Intent(app, ViewPageSource.class).putExtra("other", 1);
        shown = Robolectric.buildActivity(ViewPageSource.class, intent).setup().get();
        assertEquals("no identifiable source", ((TextView) shown.findViewById(R.id.textView)).getText().toString());
    }
}
