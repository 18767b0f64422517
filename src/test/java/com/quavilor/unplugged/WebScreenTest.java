package com.quavilor.unplugged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavilor.unplugged.platform.android.R;
import com.quavilor.unplugged.platform.android.Unplugged;
import com.quavilor.unplugged.platform.android.UnpluggedPreferenceActivity;
import com.quavilor.unplugged.platform.android.WebServerService;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/** The web screen and its link routing. */
public class WebScreenTest extends AppTest {

    private Unplugged open(String url) {
        bridge();
        Intent intent = new Intent(app, Unplugged.class);
        if (url != null) {
            intent.setData(Uri.parse(url));
        }
        return Robolectric.buildActivity(Unplugged.class, intent).setup().get();
    }

    private static WebView web(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static String loaded(Activity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static boolean route(Activity activity, String url) {
        WebViewClient client = shadowOf(web(activity)).getWebViewClient();
        return client.shouldOverrideUrlLoading(web(activity), url);
    }

    @Test
    public void loadsTheIntentsUrl() {
        Unplugged activity = open("http://localhost:8311/crm.unp/");
        assertEquals("http://localhost:8311/crm.unp/", loaded(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noUrlAndNoAutoLaunchCloses() {
        assertTrue(open(null).isFinishing());
    }

    @Test
    public void settingsPageOpensSettings() {
        bridge().setProperty("ws.autoLaunch.path", "crm.unp/");
        ActivityController<Unplugged> controller = Robolectric.buildActivity(Unplugged.class,
                new Intent().setData(Uri.parse("http://localhost:8311/unpws.unp/UnpOptions.xsp"))).setup();
        Unplugged activity = controller.get();
        assertEquals(UnpluggedPreferenceActivity.class.getName(), next(activity).getComponent().getClassName());
        controller.newIntent(new Intent().setData(Uri.parse("http://localhost:8311/unpws.unp/UnpMain.xsp")));
        assertEquals("http://localhost:8311/crm.unp/", loaded(activity));
    }

    @Test
    public void backGoesBackElseCloses() {
        Unplugged activity = open("http://localhost:8311/crm.unp/");
        shadowOf(web(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressBackGoesToTheWorkspace() {
        Unplugged activity = open("http://localhost:8311/crm.unp/page.xsp");
        bridge().setProperty("ws.autoLaunch.path", "notes.unp/");
        activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("http://localhost:8311/notes.unp/", loaded(activity));
        bridge().setProperty("ws.autoLaunch.path", "");
        activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserResultReachesTheCallback() throws Exception {
        Unplugged activity = open("http://localhost:8311/crm.unp/");
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        Method open = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class);
        open.setAccessible(true);
        AtomicReference<Uri> chosen = new AtomicReference<Uri>();
        open.invoke(chrome, (ValueCallback<Uri>) chosen::set, "image/*;capture=filesystem");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media/images/7");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, chosen.get());
    }

    /** Android's media provider, which the camera intent's output file is handed to. */
    public static class MediaProvider extends ContentProvider {
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable("uri", Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void fileUploadInterfaceFillsTheFormFields() throws Exception {
        ProviderInfo media = new ProviderInfo();
        media.authority = "media";
        Robolectric.buildContentProvider(MediaProvider.class).create(media);
        Unplugged activity = open("http://localhost:8311/crm.unp/");
        Object upload = shadowOf(web(activity)).getJavascriptInterface("unpFileUpload");
        upload.getClass().getMethod("chooseFile", String.class).invoke(upload, "photo");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/images/7")));
        String js = loaded(activity);
        assertTrue(js, js.startsWith("javascript:"));
        assertTrue(js, js.contains("window['photo_msg'].textContent='7';"));
        assertTrue(js, js.contains("window['photo'].value='content\\u003a\\u002f\\u002fmedia\\u002fimages\\u002f7';"));
        assertTrue(js, js.contains("window['photo_name'].value='data.jpg';"));
    }

    @Test
    public void unpLinksOpenSettingsTheWorkspaceAndFiles() {
        Unplugged activity = open("http://localhost:8311/crm.unp/");
        assertTrue(route(activity, "unp:settings"));
        assertEquals(UnpluggedPreferenceActivity.class.getName(), next(activity).getComponent().getClassName());

        assertTrue(route(activity, "unp:file/tmp/report.pdf"));
        Intent view = next(activity);
        assertEquals(Uri.parse("file:///tmp/report.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());

        bridge().setProperty("ws.autoLaunch.path", "notes.unp/");
        assertTrue(route(activity, "unp:workspace"));
        assertEquals("http://localhost:8311/notes.unp/", loaded(activity));
        bridge().setProperty("ws.autoLaunch.path", "");
        assertTrue(route(activity, "unp:workspace"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationOnlyForTheLocalPages() {
        Unplugged activity = open("http://localhost:8311/crm.unp/");
        java.util.Map<String, Boolean> allowed = new java.util.HashMap<>();
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        chrome.onGeolocationPermissionsShowPrompt("http://localhost:8311", (origin, allow, retain) -> allowed.put(origin, allow));
        chrome.onGeolocationPermissionsShowPrompt("http://example.com", (origin, allow, retain) -> allowed.put(origin, allow));
        assertEquals(Boolean.TRUE, allowed.get("http://localhost:8311"));
        assertEquals(Boolean.FALSE, allowed.get("http://example.com"));
    }

    @Test
    public void externalAndLocalPages() {
        Unplugged activity = open("http://localhost:8311/crm.unp/");
        assertTrue(route(activity, "http://example.com/page?unpExternal=true"));
        Intent external = next(activity);
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("http://example.com/page", external.getDataString());
        assertTrue(route(activity, "http://example.com/page?unpExternal=true&id=7"));
        assertEquals("http://example.com/page?id=7", next(activity).getDataString());

        assertFalse(route(activity, "http://localhost:8311/crm.unp/form.xsp"));
        assertFalse(route(activity, "http://localhost:8311/crm.unp/"));
        assertNull(next(activity));
        assertTrue(route(activity, "http://localhost:8311/unpws.unp/UnpAbout.xsp"));
        assertEquals(UnpluggedPreferenceActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void localResourceIsDownloadedThenViewed() throws Exception {
        database("crm.unp", "report.pdf", "%PDF-1.4 report");
        ServiceController<WebServerService> server = Robolectric.buildService(WebServerService.class).create();
        try {
            Unplugged activity = open("http://localhost:8311/crm.unp/");
            assertTrue(route(activity, "http://localhost:8311/crm.unp/report.pdf"));
            AtomicReference<Intent> view = new AtomicReference<Intent>();
            waitFor(() -> view.updateAndGet(v -> v != null ? v : next(activity)) != null);
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "Unplugged/report.pdf");
            assertEquals(Uri.fromFile(saved), view.get().getData());
            assertEquals("application/pdf", view.get().getType());
            assertEquals("%PDF-1.4 report", new String(java.nio.file.Files.readAllBytes(saved.toPath())));

            assertTrue(route(activity, "http://localhost:8311/crm.unp/..%2F..%2Fescape.pdf"));
            view.set(null);
            waitFor(() -> view.updateAndGet(v -> v != null ? v : next(activity)) != null);
            assertEquals("http", view.get().getData().getScheme());
            assertFalse(new File(saved.getParentFile().getParentFile().getParentFile(), "escape.pdf").exists());
        } finally {
            server.destroy();
        }
    }
}
