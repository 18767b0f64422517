/*
 * Tests the settings screen. open makes sure the bridge exists, then builds the screen through
 * setup, and each test seeds properties before or after opening it. The tests check the shown
 * summaries, the development server switch, and when the previous-servers entry appears. They also
 * check how pausing caches the current server, what back does after a server change, and how a log
 * level written to preferences takes effect.
 */
package com.quavilor.unplugged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.quavilor.unplugged.logging.LogFactory;
import com.quavilor.unplugged.platform.android.R;
import com.quavilor.unplugged.platform.android.UnpluggedPreferenceActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTest {

    private ActivityController<UnpluggedPreferenceActivity> open() {
        bridge();
        return Robolectric.buildActivity(UnpluggedPreferenceActivity.class).setup();
    }

    @SuppressWarnings("deprecation")
    @Test
    public void opensWithVersionAndSummaries() {
        bridge().setProperty("home.server", "home.example");
        bridge().setProperty("home.password", "secret");
        bridge().setProperty("unp.sync.schedule", "1");
        UnpluggedPreferenceActivity activity = open().get();

        Preference version = activity.findPreference("version");
        assertEquals("Quavilor Unplugged Engine stand-in 1.0", version.getTitle());
        assertEquals("Copyright 2026 Quavilor. All rights reserved.", version.getSummary());
        assertEquals("home.example", activity.findPreference("home.server").getSummary());
        // The summary shows one mask character per password character: six for a six-letter
        // password, without the password text itself.
        String masked = activity.findPreference("home.password").getSummary().toString();
        assertEquals(6, masked.length());
        assertTrue(!masked.contains("secret"));
        // Schedule value 1 is shown as Every day.
        assertEquals("Every day", activity.findPreference("unp.sync.schedule").getSummary());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void developmentServerSwitchWritesTheSettingAndShowsTheAddress() {
        UnpluggedPreferenceActivity activity = open().get();
        CheckBoxPreference pref = (CheckBoxPreference) activity.findPreference("devServerPseudoPref");

        // The listener is called directly, as a tick would. True writes Yes and shows the device's
        // address on port 8311, or the not-detected text when no address is found.
        pref.getOnPreferenceChangeListener().onPreferenceChange(pref, true);
        assertEquals("Yes", prefs().getString("unp.development.server", ""));
        String address = pref.getSummary().toString();
        assertTrue(address, address.matches("http://.*:8311/") || address.equals(app.getString(R.string.device_ip_not_detected)));

        // False writes No and clears the summary.
        pref.getOnPreferenceChangeListener().onPreferenceChange(pref, false);
        assertEquals("No", prefs().getString("unp.development.server", ""));
        assertNull(pref.getSummary());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void previousServersShowOnlyPastOne() {
        // The entry appears only once more than one server is cached: count 1 hides it and 2 shows
        // it.
        bridge().setProperty("unp.serverCacheCount", "1");
        assertNull(open().get().findPreference("prevServers"));
        bridge().setProperty("unp.serverCacheCount", "2");
        assertNotNull(open().get().findPreference("prevServers"));
    }

    @Test
    public void leavingCachesTheServer() {
        useHomeServer("password");
        // Pausing adds the current server as entry 0 with its https flag, and sets the count to 1.
        open().pause();
        assertEquals("1", prefs().getString("unp.serverCacheCount", ""));
        assertEquals("localhost:8312", prefs().getString("home.server0", ""));
        assertEquals("No", prefs().getString("home.https0", ""));

        ActivityController<UnpluggedPreferenceActivity> controller = open();
        // Changing the server while the screen is open and then pausing appends it as entry 1,
        // with count 2, instead of replacing entry 0.
        bridge().setProperty("home.server", "other.example");
        controller.pause();
        assertEquals("2", prefs().getString("unp.serverCacheCount", ""));
        assertEquals("other.example", prefs().getString("home.server1", ""));
    }

    @Test
    public void backAfterAServerChangeAsksToSyncAndNoCloses() {
        UnpluggedPreferenceActivity activity = open().get();
        bridge().setProperty("home.server", "other.example");
        // A changed server makes back ask whether to sync now; answering No just closes the
        // screen.
        activity.onBackPressed();
        AlertDialog dialog = dialog();
        assertEquals(app.getString(R.string.sync_now_msg), message(dialog));
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithoutChangeCloses() {
        UnpluggedPreferenceActivity activity = open().get();
        // With nothing changed, back closes the screen without a dialog.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logLevelChangeReachesTheLog() {
        // The screen is opened first; a level written to preferences afterwards applies to the
        // next log call.
        open();
        File docs = new File(bridge().getDataDirectory(), "UnpluggedLog.unp/$Documents");
        LogFactory.getLog("Test").debug("not kept");
        // At the starting level debug is dropped, so the $Documents folder does not exist and
        // list() returns null.
        assertNull(docs.list());
        // commit() writes synchronously, so level 0 is in force before the next call.
        prefs().edit().putString("unp.log.level", "0").commit();
        LogFactory.getLog("Test").debug("kept");
        assertEquals(1, docs.list().length);
    }
}
