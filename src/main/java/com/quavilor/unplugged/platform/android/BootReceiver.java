/*
 * Passes its context and a null second argument to SyncScheduler.schedule whenever any broadcast
 * reaches it.
 */
package com.quavilor.unplugged.platform.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SyncScheduler.schedule(context, null);
	}
}
