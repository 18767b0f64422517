/*
 * Tests the background sync. A started SyncService posts notification 311, and its text, progress
 * and tap target tell success from failure. The boot broadcast and the activity lifecycle add or
 * remove a single wake-up alarm that starts SyncService. The helpers read the notification and
 * alarms back through Robolectric shadows. scheduledAfterBoot checks the form every scheduled
 * alarm must have before returning its time.
 */
package com.quavilor.unplugged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.quavilor.unplugged.platform.android.LogActivity;
import com.quavilor.unplugged.platform.android.R;
import com.quavilor.unplugged.platform.android.SyncService;
import com.quavilor.unplugged.platform.android.WorkspaceActivity;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** SyncService, SyncScheduler, BootReceiver and the app's own scheduling. */
public class BackgroundSyncTest extends AppTest {

    private Notification notification() {
        // Null until notification 311 has been posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(311);
    }

    private static String target(Notification n) {
        // The saved intent inside the pending intent tells which screen a tap opens.
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private void runSyncService() throws Exception {
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        // The wait needs a content intent, which the final notification carries in both the
        // success and the failure case.
        waitFor(() -> notification() != null && notification().contentIntent != null);
    }

    @Test
    public void syncServiceShowsProgressThenDone() throws Exception {
        startHomeServer();
        useHomeServer("password");
        runSyncService();
        Notification done = notification();
        assertEquals("Sync complete", shadowOf(done).getContentText());
        // Progress equal to max, both 2, shows the bar full at the end.
        assertEquals(2, shadowOf(done).getMax());
        assertEquals(2, shadowOf(done).getProgress());
        assertEquals(WorkspaceActivity.class.getName(), target(done));
        // A file from the sample data now exists locally, so notes.unp was copied down.
        assertTrue(new File(bridge().getDataDirectory(), "notes.unp/index.html").isFile());
    }

    @Test
    public void failedSyncPointsToTheLog() throws Exception {
        // No home server is configured here, so the sync fails and writes its reason to the log.
        runSyncService();
        Notification failed = notification();
        assertEquals(app.getString(R.string.sync_failed_check_log_for_details), shadowOf(failed).getContentText());
        assertEquals(LogActivity.class.getName(), target(failed));
        // The log is itself a database folder; exactly one document must hold the error text.
        File[] log = new File(bridge().getDataDirectory(), "UnpluggedLog.unp/$Documents").listFiles();
        assertEquals(1, log.length);
        assertTrue(new String(java.nio.file.Files.readAllBytes(log[0].toPath())).contains("No home server is set"));
    }

    @Test
    public void incompatibleWorkspaceStopsTheServiceBeforeItsRequest() throws Exception {
        // A workspace whose $Version file holds 99 is written before the service is created, so
        // the service must stop itself in onCreate.
        File ws = new File(app.getDir("Quavilor Unplugged", Context.MODE_PRIVATE), "unpws.unp");
        ws.mkdirs();
        java.nio.file.Files.write(new File(ws, "$Version").toPath(), "99".getBytes());
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // onHandleIntent is protected, so it is called by reflection. The stopped service must
        // still do nothing: no notification and no alarm.
        java.lang.reflect.Method handle = SyncService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, new Intent(app, SyncService.class));
        assertEquals(null, notification());
        assertTrue(alarms().isEmpty());
    }

    private Calendar scheduledAfterBoot(String mode, long lastSync) {
        bridge().setProperty("unp.sync.schedule", mode);
        bridge().setProperty("ro.last.sync", String.valueOf(lastSync));
        // Idling delivers the boot broadcast, and the alarm is then scheduled from the two
        // properties just set.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Returns null when the mode schedules nothing. Otherwise there must be exactly one
        // RTC_WAKEUP alarm that starts SyncService, set before 04:00 on a whole minute.
        if (alarms().isEmpty()) {
            return null;
        }
        assertEquals(1, alarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms().get(0).type);
        assertEquals(SyncService.class.getName(), shadowOf(alarms().get(0).operation).getSavedIntent().getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms().get(0).triggerAtTime);
        assertTrue(at.get(Calendar.HOUR_OF_DAY) < 4);
        assertEquals(0, at.get(Calendar.SECOND));
        return at;
    }

    @Test
    public void scheduleFollowsTheModeAndTheLastSync() {
        Calendar last = Calendar.getInstance();
        last.set(2026, Calendar.MARCH, 10, 15, 30);
        // With the last sync at 15:30, mode 1 lands on the next day and mode 2 seven days later;
        // mode 0 schedules nothing.
        assertEquals(11, scheduledAfterBoot("1", last.getTimeInMillis()).get(Calendar.DAY_OF_MONTH));
        assertEquals(17, scheduledAfterBoot("2", last.getTimeInMillis()).get(Calendar.DAY_OF_MONTH));
        Calendar never = scheduledAfterBoot("0", last.getTimeInMillis());
        assertEquals(null, never);
        // A last sync of 0 still yields an alarm, and it falls within two days after the epoch (2
        // * 24 * 3600 * 1000 ms). So the time is computed from the stored value, not from now.
        Calendar origin = scheduledAfterBoot("1", 0L);
        assertTrue(origin.getTimeInMillis() < 2 * 24 * 3600 * 1000L);
    }

    @Test
    public void appCancelsWhenAScreenStartsAndSchedulesWhenTheLastStops() {
        bridge().setProperty("home.server", "localhost:8312");
        bridge().setProperty("unp.sync.schedule", "1");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, alarms().size());
        // The alarm count goes 1, 0, 1: scheduled at boot, cancelled by setup(), scheduled again
        // by stop().
        ActivityController<WorkspaceActivity> screen = Robolectric.buildActivity(WorkspaceActivity.class).setup();
        assertTrue(alarms().isEmpty());
        screen.pause().stop();
        assertEquals(1, alarms().size());
    }
}
