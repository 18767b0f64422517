/*
 * Runs one background replication per start intent and shows its progress as a status-bar
 * notification. onCreate fetches the shared JniBridge. onHandleIntent pushes a ProgressHandler
 * onto the app-wide progress service so that progress reported during silentReplicate reaches the
 * notification, pops it afterwards, and then asks SyncScheduler for the next run. Every update
 * uses NOTIFY_ID, so begin, progress, end and error messages replace one another in a single
 * entry.
 */
package com.quavilor.unplugged.platform.android;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quavilor.QuavilorException;
import com.quavilor.unplugged.logging.ILog;
import com.quavilor.unplugged.logging.LogFactory;

/**
 * Background service to allow offline replication
 *
 */
public class SyncService extends IntentService {
    /**
     * UnpluggedApp cancels this same notification when an activity of the app starts.
     */
    static final int NOTIFY_ID=311;
    private ILog LOG;
    private JniBridge bridge;
    
    public SyncService() {
        super("SyncService");    
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	LOG = LogFactory.getLog(SyncService.class);
    	
    	try {
			bridge = UnpluggedApp.getBridge(this);
		} catch (IncompatibleWorkspaceException e) {
			// On an incompatible workspace the bridge stays null and the service stops, so
			// onHandleIntent returns at once.
			log("SyncService stopping: " + e.getMessage());
			stopSelf();
		}
    	
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		// The service stopped itself in onCreate, but requests already queued still arrive here.
		if (bridge == null) {
			return;
		}
		log("Sync handler started");
		ProgressHandler ph = new ProgressHandler(this);
		try {
			// Pushing before replication and popping in finally keeps the progress stack balanced
			// even when replication throws.
			UnpluggedApp.getProgressService().pushHandler(ph);
			bridge.silentReplicate();
		} catch(QuavilorException t) {
			ph.reportError(t);
		} finally {
			UnpluggedApp.getProgressService().popHandler(ph);
		}
		
		// Runs after both success and a reported failure, so the next sync is scheduled either
		// way.
		SyncScheduler.schedule(this, bridge);
		log("Sync handler ended");
	}
	
	private void log(String msg) { LOG.info(msg); Log.i("SyncService", msg); }
	
	class ProgressHandler implements IProgressHandler {
		/**
		 * Starts at 1 so setProgress has a non-zero maximum if positions arrive before setRange.
		 */
		private int max=1;
		private int cur=0;
		private final NotificationManager notify = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		private final Notification.Builder builder;
		
		ProgressHandler(Context ctx) {
			this.builder = new Notification.Builder(ctx);
		}
		
		@Override
		public void begin(boolean delayed) {
			log("Progress begin");
			builder.setContentTitle("Quavilor Unplugged")
				.setContentText(getString(R.string.scheduled_sync_in_progress));
			
			builder.setSmallIcon(R.drawable.icon);
			
			notify.notify(NOTIFY_ID, builder.getNotification());
		}
	
		@Override
		public void end() {
			log("Progress end");
			builder.setContentText("Sync complete");
	        PendingIntent pIntent = PendingIntent.getActivity(SyncService.this, 0, new Intent(SyncService.this, WorkspaceActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
	        builder.setContentIntent(pIntent);
			notify.notify(NOTIFY_ID, builder.getNotification());
		}
	
		@Override
		public void setDeltaPos(int deltaPos) {
			log("setDeltaPos: " + deltaPos);
			// Adds to the running position: after setRange(10), two calls with 3 show 6 of 10.
			cur+=deltaPos;
			builder.setProgress(max, cur, false);
			notify.notify(NOTIFY_ID, builder.getNotification());
		}
	
		@Override
		public void setPos(int newPos) {
			log("setPos: " + newPos);
			cur=newPos;
			builder.setProgress(max, cur, false);
			notify.notify(NOTIFY_ID, builder.getNotification());
		}
	
		@Override
		public void setRange(int range) {
			log("setRange: " + range);
			max=range;
			builder.setProgress(max, cur, false);
			notify.notify(NOTIFY_ID, builder.getNotification());
		}
	
		@Override
		public void setText(String text) {
		}
	
		public void reportError(final QuavilorException t) {
			// Falls back to toString when the exception has no message, so the logged text is not
			// null.
			String msg = t.getMessage()!=null ? t.getMessage() : t.toString();
			LOG.error(msg);
			builder.setContentText(getString(R.string.sync_failed_check_log_for_details));
			
			// Tapping the error notification opens LogActivity, while a successful end opens
			// WorkspaceActivity.
			PendingIntent pIntent = PendingIntent.getActivity(SyncService.this, 0, new Intent(SyncService.this, LogActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pIntent);
            notify.notify(NOTIFY_ID, builder.getNotification());
		}
		
	}

}
