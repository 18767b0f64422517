/*
 * Runs one Robolectric test from a plain main method so the app can be started without a device.
 * main hands the run length to the test through a system property, JUnitCore runs the nested App
 * test, and the exit status reflects whether it passed. The test builds the launcher activity,
 * then drains and starts each queued service, and idles the main looper so posted work settles. It
 * then prints the front screen, optionally stays up, and tears down the services before the
 * activity.
 */
package com.quavilor.unplugged.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.quavilor.unplugged.platform.android.UnpluggedApp;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in Robolectric as Android would: the Application from the manifest, the launcher
 * activity from its filter, then each service the app asked to start. Prints what the front
 * screen shows, keeps the local web server up for the seconds given (0 by default), then stops
 * what it started.
 */
public final class Start {
    private Start() {}

    public static void main(String[] args) {
        // A system property is the only channel to the test, because JUnitCore builds App itself
        // and passes it no arguments. With no argument the test does not wait at all.
        System.setProperty("unplugged.start.seconds", args.length > 0 ? args[0] : "0");
        Result result = JUnitCore.runClasses(App.class);
        // runClasses does not throw when the test fails; failures come back in the Result, so
        // their traces are printed here.
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 1 on any failure lets a calling script detect it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class App {
        @Test
        public void run() throws Exception {
            // Sets the simulated clock to the wall clock, so time-based code in the app sees real
            // time rather than the simulated clock's starting value.
            SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
            Application app = RuntimeEnvironment.getApplication();
            // The launch intent comes from the manifest's launcher filter; setup() takes the
            // activity through create, start and resume.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            ActivityController<? extends Activity> front = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
            List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
            // Each call to getNextStartedService removes one queued request, so the loop ends once
            // every requested service has been created and given one start command with start id
            // 1. This includes services that were requested while others were starting.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                services.add(Robolectric.buildService(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next)
                        .create().startCommand(0, 1));
            }
            // Runs the work that the activity and services posted to the main thread, so the
            // printed screen reflects it.
            shadowOf(Looper.getMainLooper()).idle();
            print(front.get());

            // The property is set only by main, so the test expects to be run through it.
            long seconds = Long.parseLong(System.getProperty("unplugged.start.seconds"));
            if (seconds > 0) {
                System.out.println("Local web server: http://localhost:" + UnpluggedApp.getServerPort() + "/ for " + seconds + " s");
                // Sleeping keeps the process and the local server alive for the requested time.
                Thread.sleep(seconds * 1000L);
            }
            // Services are destroyed first, then the activity goes through pause, stop and destroy
            // in lifecycle order.
            for (ServiceController<? extends Service> service : services) {
                service.destroy();
            }
            front.pause().stop().destroy();
        }

        /**
         * Prints the title. If an alert dialog is showing, it prints that message instead of any
         * list; otherwise it prints each entry's title from the grid's adapter.
         */
        private static void print(Activity activity) {
            System.out.println("Screen: " + activity.getTitle());
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a still-showing AlertDialog counts, because the latest dialog may already have
            // been dismissed.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getMessage());
                return;
            }
            // findViewById returns null on screens without this grid, and then nothing more is
            // printed.
            AdapterView<?> grid = activity.findViewById(
                    com.quavilor.unplugged.platform.android.R.id.gridView1);
            if (grid != null) {
                ListAdapter adapter = (ListAdapter) grid.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    // Adapter items are read as maps with a title key, as SimpleAdapter rows are.
                    System.out.println("Entry: " + ((Map<?, ?>) adapter.getItem(i)).get("title"));
                }
            }
        }
    }
}
