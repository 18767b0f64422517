/*
 * Java handle over a native time value: each field is read or written through the native pointer
 * in data, and the GM date and time travel together as a pair of longs.
 */
package com.quavilor.unplugged.platform.android;

public class JniTime {
	/**
	 * Only the ordinal reaches native code, so reordering or inserting constants changes which
	 * native field a call addresses.
	 */
	public static enum TimeField {
		YEAR, MONTH, DAY, WEEKDAY, HOUR, MINUTE, SECOND, HUNDREDTH, DST, ZONE
	}

	private long data;

	public void setTimeField (TimeField field, int value) { setTimeField (data, field.ordinal(), value); }
	private static native void setTimeField (long nPtr, int field, int value);

	public int getTimeField (TimeField field) { return getTimeField (data, field.ordinal()); }
	private static native int getTimeField (long nPtr, int field);

	/**
	 * Date and time are set in one call, while getGmDate and getGmTime read them back one at a
	 * time.
	 */
	public void setGmValue (long date, long time) { setGmValue (data, date, time); }
	private static native void setGmValue (long nPtr, long date, long time);

	public long getGmDate () { return getGmDate (data); }
	private static native long getGmDate (long nPtr);

	public long getGmTime () { return getGmTime (data); }
	private static native long getGmTime (long nPtr);
}
