/*
 * Checks the packaged build. The manifest's launch intent opens the workspace screen with its
 * grid, the string resources carry the app name and port 8311, and BuildInfo reports the version
 * given as the project.version system property.
 */
package com.quavilor.unplugged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.quavilor.unplugged.platform.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BuildTest extends AppTest {

    @Test
    public void launcherScreenOpensFromTheManifest() throws Exception {
        bridge().setProperty("home.server", "localhost:8312");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertEquals("Workspace", screen.getTitle().toString());
        assertNotNull((GridView) screen.findViewById(R.id.gridView1));
        assertEquals("Unplugged", app.getString(R.string.app_name));
        assertEquals("8311", app.getString(R.string.com_quavilor_unplugged_port));
    }

    @Test
    public void versionIsThePomsVersion() {
        assertEquals(System.getProperty("project.version"), BuildInfo.getVersion());
    }
}
