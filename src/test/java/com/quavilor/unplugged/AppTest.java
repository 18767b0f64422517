/*
 * Gives every test a fresh app. Before each test the engine is reset, the static bridge field is
 * cleared by reflection, and the Robolectric application is fetched. The helpers read settings,
 * create database folders, start a home server on a temporary copy of the sample data, and drive
 * the main looper and dialogs. A home server started by a test is kept in a field so it can be
 * stopped after that test.
 */
package com.quavilor.unplugged;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import com.quavilor.unplugged.engine.Engine;
import com.quavilor.unplugged.homeserver.HomeServer;
import com.quavilor.unplugged.platform.android.JniBridge;
import com.quavilor.unplugged.platform.android.UnpluggedApp;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each test starts as a new process of the app: no bridge yet, a fresh engine and data folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    private HttpServer homeServer;

    @Before
    public void newProcess() throws Exception {
        // Wall-clock time, so timestamps the app writes are current.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        Engine.reset();
        // Clearing the private static field means no bridge from an earlier test carries over into
        // the next bridge() call.
        java.lang.reflect.Field bridge = UnpluggedApp.class.getDeclaredField("bridge");
        bridge.setAccessible(true);
        bridge.set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopHomeServer() {
        if (homeServer != null) {
            // stop(0) closes the server at once, without waiting for open exchanges.
            homeServer.stop(0);
        }
    }

    protected SharedPreferences prefs() {
        // Tests read this preference file directly to check what the app wrote.
        return app.getSharedPreferences("UnpluggedPrefs", Context.MODE_PRIVATE);
    }

    protected JniBridge bridge() {
        return UnpluggedApp.getBridge(app);
    }

    /** A database folder in the data folder, with files given as name, content pairs. */
    protected File database(String path, String... files) throws IOException {
        // Files come in pairs: files[i] is a name and files[i + 1] its text. For example,
        // ("crm.unp", "$Title", "Customer Relations") writes one file, and an odd count runs past
        // the array.
        File db = new File(bridge().getDataDirectory(), path);
        for (int i = 0; i < files.length; i += 2) {
            File f = new File(db, files[i]);
            // Creates the database folder and any subfolders a name contains.
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), files[i + 1].getBytes());
        }
        // Still needed when no files are given, so the folder exists either way.
        db.mkdirs();
        return db;
    }

    /** Starts the home server stand-in on the demo port with a copy of the sample data. */
    protected File startHomeServer() throws IOException {
        // A temporary copy lets tests change the data without touching the sample folder.
        Path copy = Files.createTempDirectory("home");
        Path sample = new File("stubs/sample").toPath();
        try (Stream<Path> paths = Files.walk(sample)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Files.walk lists each directory before its contents, so a directory is always
                // created before the files copied into it.
                Path to = copy.resolve(sample.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Serves the copy on port 8312 for user demo; the field keeps the server so stopHomeServer
        // can stop it.
        homeServer = HomeServer.start(8312, copy.toFile(), "demo", JniBridge.DEMO_USER_PWD);
        return copy.toFile();
    }

    protected void useHomeServer(String password) {
        // Points the app at the server started on port 8312 under user demo.
        bridge().setProperty("home.server", "localhost:8312");
        bridge().setProperty("home.user", "demo");
        bridge().setProperty("home.password", password);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round idles the looper before checking, so posted callbacks can make the condition
        // true. The 20 ms sleep gives background threads time, so a condition that never holds
        // fails with timed out after roughly 500 rounds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static AlertDialog dialog() {
        // This is the latest dialog shown, which may already be dismissed; the cast requires it to
        // be an AlertDialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    protected static void click(AlertDialog dialog, int button) {
        // Idling after the click runs whatever the button's listener posted before the test checks
        // results.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
