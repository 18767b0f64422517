package com.quavilor.unplugged.platform.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quavilor.unplugged.domino.Session;
import com.quavilor.unplugged.logging.LogFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class SyncScheduler {
	private enum SyncMode { NEVER, DAILY, WEEKLY };
	
	static void schedule(Context context, JniBridge bridge) {
		//retrieve JNI bridge if not passed in
		if (null == bridge) {
			try {
				bridge = UnpluggedApp.getBridge(context);
			} catch (IncompatibleWorkspaceException iwe) {
				log("Not scheduling background sync: " + iwe.getMessage());
				//abort scheduling
				return;
			}
		}
		
		log("Attempting to schedule background sync");
		Session session = new Session();
		
		//cancel any previously scheduled sync's
		cancel(context, "removing previously scheduled syncs");
		
		//get the sync schedule mode from the session environment
		SyncMode syncMode = getSyncMode(session);

		if (SyncMode.NEVER == syncMode) {
			log("Not scheduling background sync: no sync requested");
		} else {
			//get the date/time of the last sync
			Date lastSync = getLastSync(session);
			if (null == lastSync) {
				log("No last sync time found, using origin");
				lastSync = new Date(0L);
			}
	
			//calculate the next time to sync
			Date nextSync = getNextSync(lastSync, syncMode);
			
			//schedule the AlarmManager to start the SyncService
			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pending = createPendingIntent(context);
			log("Scheduling next sync at " + nextSync);
			alarmMgr.set(AlarmManager.RTC_WAKEUP, nextSync.getTime(), pending);
		}
	}

	static void cancel(Context context, String reason) {
		//cancel the AlarmManager alarm that starts the SyncService
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pending = createPendingIntent(context);
		log("Canceling scheduled sync: " + reason);
		alarmMgr.cancel(pending);
	}

	private static PendingIntent createPendingIntent(Context context) {
		Intent intent = new Intent(context, SyncService.class);
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static void log(String msg) {
		LogFactory.getLog(SyncScheduler.class).info(msg);
		Log.i("SyncScheduler", msg);
	}
	
	private static SyncMode getSyncMode(Session session) {
		String modeString = session.getEnvironmentString("unp.sync.schedule", true);
		//default to never syncing
		int mode = 0;
		try {
			mode = Integer.valueOf(modeString);
		} catch(NumberFormatException e) {
			mode = 0;
		}
		if ((mode < 0) || (mode >= SyncMode.values().length)) mode = 0;
		return SyncMode.values()[mode];
	}
	
	private static Date getLastSync(Session session) {
		String lastSyncString = session.getEnvironmentString("ro.last.sync", true);
		long lastSyncTime = 0L;
		try { 
			lastSyncTime = Long.valueOf(lastSyncString); 
		} catch (NumberFormatException e) {}
		return (0L == lastSyncTime) ? null : new Date(lastSyncTime);
	}
	
	static Date getNextSyncInTenSeconds(Date base, SyncMode mode) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, 10);
		return cal.getTime();
	}
	
	private static Date getNextSync(Date base, SyncMode mode) {
		//we schedule our next sync at a random time
		// between midnight and 4am on the target day
		Calendar cal = Calendar.getInstance();
		cal.setTime(base);
		switch (mode) {
		case DAILY:
			cal.add(Calendar.DATE, 1);
			break;
		case WEEKLY:
			cal.add(Calendar.DATE, 7);
			break;
		}
		Random rnd = new Random();
		//set the time of day to occur between 0 and 3am
		cal.set(Calendar.HOUR_OF_DAY, rnd.nextInt(4));
		//set the minutes to occur between 0 and 59
		cal.set(Calendar.MINUTE, rnd.nextInt(60));
		cal.set(Calendar.SECOND, 0);
		return cal.getTime();
	}
}
