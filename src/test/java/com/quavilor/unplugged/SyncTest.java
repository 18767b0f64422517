/*
 * Drives sync through the Android screens and the Sync download queue under Robolectric, against
 * the home server that the expected URLs place at localhost:8312. Sync finishes in the background,
 * so each test triggers it and then polls with waitFor on a condition rather than asserting at
 * once. The condition is usually a non-empty ro.last.sync preference or an item's state. The
 * helpers read that preference, the data directory, the grid's adapter count, the latest alert
 * dialog's message and the public Downloads folder where attachments are saved.
 */
package com.quavilor.unplugged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.GridView;

import com.quavilor.unplugged.engine.Sync;
import com.quavilor.unplugged.http.RequestHandler;
import com.quavilor.unplugged.platform.android.R;
import com.quavilor.unplugged.platform.android.Unplugged;
import com.quavilor.unplugged.platform.android.UnpluggedPreferenceActivity;
import com.quavilor.unplugged.platform.android.WorkspaceActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Sync with the home server stand-in, and the attachments it hands to SyncListener. */
public class SyncTest extends AppTest {
    /**
     * Key of the attachment that syncing crm.unp produces; its download is named key, a dash, then
     * the file name, so it is saved as Unplugged/crm.unp-price-list.txt.
     */
    private static final String KEY = "crm.unp-price-list.txt";

    /**
     * Paths are relative to the bridge's data directory, where synced databases are copied, e.g.
     * "crm.unp/$Title".
     */
    private File data(String path) {
        return new File(bridge().getDataDirectory(), path);
    }

    /**
     * A missing key reads as "" and so as not synced; a test that needs a second sync must clear
     * the key first, as notesLinkSyncsThenLoadsTheLocalPage does.
     */
    private boolean synced() {
        return !prefs().getString("ro.last.sync", "").isEmpty();
    }

    /**
     * One grid entry per database on the workspace, so the count is 0 before the first sync and 2
     * after it.
     */
    private static int count(WorkspaceActivity activity) {
        return ((GridView) activity.findViewById(R.id.gridView1)).getAdapter().getCount();
    }

    private static String failure() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives "" unless the newest dialog is a showing AlertDialog, so a waitFor on a message
        // keeps polling through the progress dialog until the error appears.
        return dialog instanceof AlertDialog && dialog.isShowing() ? message((AlertDialog) dialog) : "";
    }

    private static File download(String key, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Unplugged/" + key + "-" + name);
    }

    @Test
    public void menuSyncCopiesTheDatabasesAndRefreshesTheGrid() throws Exception {
        startHomeServer();
        useHomeServer("password");
        WorkspaceActivity activity = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
        assertEquals(0, count(activity));
        assertEquals("Workspace", activity.getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.sync);
        // The progress dialog is already up when the menu click returns, while the copy itself is
        // still running.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(this::synced);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, count(activity));
        assertEquals("Customer Relations", new String(Files.readAllBytes(data("crm.unp/$Title").toPath())));
        assertTrue(data("crm.unp/UnpLogo.gif").isFile());
        assertEquals("<html><body><h1>Notes</h1></body></html>\n", new String(Files.readAllBytes(data("notes.unp/index.html").toPath())));
        // The title is polled rather than asserted, since it may change only after the preference
        // is written.
        waitFor(() -> "Unplugged".equals(activity.getTitle().toString()));
    }

    @Test
    public void wrongPasswordShowsTheServersAnswerAndStoresNothing() throws Exception {
        startHomeServer();
        useHomeServer("wrong");
        WorkspaceActivity activity = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.sync);
        // The text carries the server's reason phrase and the URL of the database list that was
        // refused.
        waitFor(() -> failure().equals("Error Unauthorized opening http://localhost:8312/unpws.unp/databases"));
        assertFalse(synced());
        assertFalse(data("crm.unp").exists());
    }

    @Test
    public void noServerSetSaysSo() throws Exception {
        WorkspaceActivity activity = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.sync);
        // useHomeServer is not called here, so no server is configured.
        waitFor(() -> failure().equals("No home server is set"));
        assertFalse(synced());
    }

    @Test
    public void demoPromptYesSetsTheDemoAccountAndSyncs() throws Exception {
        startHomeServer();
        WorkspaceActivity activity = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(this::synced);
        assertEquals("localhost:8312", prefs().getString("home.server", ""));
        assertEquals("demo", prefs().getString("home.user", ""));
        assertEquals(2, count(activity));
    }

    @Test
    public void settingsBackYesSyncsThenCloses() throws Exception {
        startHomeServer();
        // Seeds a server history of one earlier entry at index 0; a good sync should append
        // localhost:8312 at index 1 and raise the count to 2.
        bridge().setProperty("home.server0", "old.example");
        bridge().setProperty("unp.serverCacheCount", "1");
        ActivityController<UnpluggedPreferenceActivity> controller = Robolectric.buildActivity(UnpluggedPreferenceActivity.class).setup();
        UnpluggedPreferenceActivity settings = controller.get();
        useHomeServer("password");
        // Back on the changed settings asks whether to sync; yes syncs and then finishes the
        // screen.
        settings.onBackPressed();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(settings::isFinishing);
        assertTrue(synced());
        assertTrue(data("crm.unp/index.html").isFile());
        // The history is checked only after pausing the settings screen.
        controller.pause();
        assertEquals("2", prefs().getString("unp.serverCacheCount", ""));
        assertEquals("localhost:8312", prefs().getString("home.server1", ""));
    }

    @Test
    public void notesLinkSyncsThenLoadsTheLocalPage() throws Exception {
        startHomeServer();
        useHomeServer("password");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("notes://home/crm.unp/index.html"));
        Unplugged screen = Robolectric.buildActivity(Unplugged.class, intent).setup().get();
        WebView web = screen.findViewById(R.id.webview);
        waitFor(() -> "http://localhost:8311/crm.unp/index.html".equals(shadowOf(web).getLastLoadedUrl()));
        assertTrue(data("crm.unp/index.html").isFile());

        // Clearing the marker makes synced() false again, so the wait below proves that the
        // unp:sync link started a new sync. Returning true means the WebView does not load the
        // link itself.
        prefs().edit().remove("ro.last.sync").commit();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "unp:sync"));
        waitFor(this::synced);
    }

    @Test
    public void attachmentsAreDownloadedAndDroppedOnesLoseTheirFile() throws Exception {
        // The returned folder holds the home server's databases; deleting a file from it later
        // drops that attachment.
        File home = startHomeServer();
        useHomeServer("password");
        bridge().silentReplicate();
        File saved = download(KEY, "price-list.txt");
        // The item is null until replication has queued the attachment, hence the null check
        // before reading its state.
        waitFor(() -> item() != null && "complete".equals(item().state()));
        assertEquals("Widget 10.00\nGadget 25.50\n", new String(Files.readAllBytes(saved.toPath())));
        // The redirect target is unp:file/ plus the saved path without its leading slash.
        assertEquals("unp:file/" + saved.getAbsolutePath().substring(1), item().get("$redirectTo"));
        assertEquals("http://localhost:8311/$unpfile/" + KEY, item().get("localUrl"));
        // 26 is the byte length of the two 13-byte lines above; progress reads downloaded/total.
        assertEquals("26", item().get("size"));
        assertEquals("26/26", item().get("progress"));

        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        BasicHttpContext local = new BasicHttpContext();
        // Marks the request as coming from this device, not from a remote client.
        local.setAttribute("unp.isRemote", false);
        new RequestHandler(bridge()).handle(new BasicHttpRequest("GET", "/$unpfile/" + KEY), response, local);
        assertEquals(302, response.getStatusLine().getStatusCode());
        // The local /$unpfile/ URL answers with a 302 to the same unp:file target.
        assertEquals(item().get("$redirectTo"), response.getFirstHeader("Location").getValue());

        // Once the attachment is gone from the home server, the next replication deletes the
        // downloaded copy.
        Files.delete(new File(home, "crm.unp/$attachments/price-list.txt").toPath());
        bridge().silentReplicate();
        assertFalse(saved.exists());
    }

    private static Sync.Item item() {
        return Sync.item(KEY);
    }

    @Test
    public void redirectsAreFollowedAndMissingFilesFail() throws Exception {
        startHomeServer();
        useHomeServer("password");
        // Called before the queue is used; its return value is not needed.
        bridge();
        // Port 0 lets the system pick a free loopback port, read back below for the URL.
        HttpServer redirect = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        redirect.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Location", "http://localhost:8312/crm.unp/$attachments/price-list.txt");
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        redirect.start();
        try {
            Sync.Item moved = Sync.enqueue("moved", "http://localhost:" + redirect.getAddress().getPort() + "/old", "list.txt");
            Sync.Item missing = Sync.enqueue("missing", "http://localhost:8312/crm.unp/$attachments/none.txt", "none.txt");
            // Both items run in one batch; the wait shows that the failing one does not stop the
            // redirected one from completing.
            Sync.start(java.util.Arrays.asList(moved, missing));
            waitFor(() -> "complete".equals(moved.state()) && "error".equals(missing.state()));
            assertTrue(download("moved", "list.txt").isFile());
            assertEquals("404 Not Found", missing.get("message"));
            assertFalse(download("missing", "none.txt").exists());
        } finally {
            redirect.stop(0);
        }
    }

    @Test
    public void redirectToAnotherHostGoesWithoutTheLoginAndAStatusWithoutLocationFails() throws Exception {
        useHomeServer("password");
        bridge();
        // The handler runs on the server's threads while the test thread reads, hence a concurrent
        // map.
        java.util.Map<String, String> seen = new java.util.concurrent.ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A request without an Authorization header is recorded as the text "null".
            seen.put(path, exchange.getRequestHeaders().getFirst("Host") + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            if (path.equals("/old")) {
                exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + server.getAddress().getPort() + "/new");
            }
            // /new answers 200, /old answers 302, and any other path answers 304 with no Location.
            exchange.sendResponseHeaders(path.equals("/new") ? 200 : path.equals("/old") ? 302 : 304, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            Sync.Item moved = Sync.enqueue("moved", base + "/old", "list.txt");
            Sync.Item unchanged = Sync.enqueue("unchanged", base + "/same", "same.txt");
            Sync.start(java.util.Arrays.asList(moved, unchanged));
            waitFor(() -> "complete".equals(moved.state()) && "error".equals(unchanged.state()));
            // The first hop carries the Basic header of the configured login; the hop to the other
            // host carries none.
            assertEquals("localhost Basic ZGVtbzpwYXNzd29yZA==", seen.get("/old"));
            assertEquals("127.0.0.1 null", seen.get("/new"));
            // A 304 without a Location is not a redirect, so the item fails with the status and
            // reason as its message.
            assertEquals("304 Not Modified", unchanged.get("message"));
        } finally {
            server.stop(0);
        }
    }
}
