/*
 * Shows long-running progress in the host Activity's title and progress bar, so the Context passed
 * in must be an Activity. UI changes are posted with runOnUiThread, so callers may report from any
 * thread. startTime controls visibility: 0 means the bar is live and updated at once, and a
 * timestamp from begin(true) holds the bar back until an update arrives more than one second
 * later. Callers set a range, then report positions with setPos or setDeltaPos, and finish with
 * end.
 */
package com.quavilor.unplugged.platform.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class ProgressHandler implements IProgressHandler {
	/**
	 * Starts at 1 so a position update before setRange does not divide by zero.
	 */
	private int range = 1;
	private int pos = 0;
	private Context context;
	private long startTime = 0;
	private String currentText = "";

	public ProgressHandler (Context context) {
		this.context = context;
	}

	@Override
	public void begin (boolean delayed) {
		if (delayed) {
			// Delayed start: the bar and title appear on the first position update more than 1000
			// ms later.
			startTime = System.currentTimeMillis ();
		} else {
			startTime = 0;
			((Activity)context).runOnUiThread (new Runnable () {
				@Override
				public void run () {
					((Activity)ProgressHandler.this.context).setProgressBarVisibility (true);
				}
			});
		}
		Log.i ("ProgressHandler", "Progress begin: " + delayed);
	}
	@Override
	public void end () {
		((Activity)context).runOnUiThread (new Runnable () {
			@Override
			public void run () {
				((Activity)ProgressHandler.this.context).setTitle (R.string.app_name);
				((Activity)ProgressHandler.this.context).setProgressBarVisibility (false);
			}
		});
		startTime = 0;
		Log.i ("ProgressHandler", "Progress end");
	}
	@Override
	public void setDeltaPos (int deltaPos) {
		Log.i ("ProgressHandler", "Delta pos: " + deltaPos);
		pos = pos + deltaPos;
		updateBarPos();
	}
	private void updateBarPos () {
		if (range > 0) {
			// Percentage of the range; times 100 it fits Activity.setProgress's 0 to 10000 scale,
			// e.g. pos 5 of range 20 gives 25.0 and then 2500.
			final float currPos = (float)(pos / (float)range * 100.0);
			// A startTime of -1 from a negative range always passes this test, so the bar and
			// title appear on the next update.
			if (startTime != 0 && 1000 < System.currentTimeMillis () - startTime) {
				startTime = 0;
				((Activity)context).runOnUiThread (new Runnable () {
					@Override
					public void run () {
						Log.i ("ProgressHandler", "Showing progress bar");
						((Activity)ProgressHandler.this.context).setProgressBarVisibility (true);
						((Activity)ProgressHandler.this.context).setTitle (currentText);
						((Activity)ProgressHandler.this.context).setProgress ((int)(currPos * 100.0F));
					}
				});
			} else if (startTime == 0) {
				((Activity)context).runOnUiThread (new Runnable () {
					@Override
					public void run () {
						Log.i ("ProgressHandler", "Updating progress bar");
						((Activity)ProgressHandler.this.context).setProgress ((int)(currPos * 100.0F));
					}
				});
			}
		}
	}
	@Override
	public void setPos (int newPos) {
		Log.i ("ProgressHandler", "Pos: " + pos);
		pos = newPos;
		updateBarPos();
	}
	@Override
	public void setRange (int range) {
		// Setting the same range again does nothing, including keeping the current position.
		if (this.range != range) {
			// A negative range forces the delayed display path at once; its absolute value is used
			// as the range.
			if (range < 0) {
				startTime = -1;
				range = Math.abs (range);
			}
			this.range = range;
			// A new range restarts the position at zero.
			pos = 0;
			updateBarPos();
			Log.i ("ProgressHandler", "Range: " + range);
		}
	}
	@Override
	public void setText (final String text) {

		currentText = text;
		// While display is delayed only currentText is stored; it is shown when the bar first
		// appears.
		if (startTime == 0) {
			((Activity)context).runOnUiThread (new Runnable () {
				@Override
				public void run () {
					Log.i ("ProgressHandler", "Updating text");
					((Activity)ProgressHandler.this.context).setTitle (currentText);
				}
			});
		}
		Log.i ("ProgressHandler", "Text: " + text);
	}

}
