/*
 * Wraps a native international-format record for numbers, currency, dates and times. Every public
 * setter forwards the pointer in data, together with its argument, to a static native method of
 * the same name, so no formatting state is kept in Java. The int constants are bit masks; they can
 * be OR-ed into one value for setFlags or passed one at a time to setFlag and clearFlag.
 */
package com.quavilor.unplugged.platform.android;

public class JniIntlFormat {
	/**
	 * Each mask is a single distinct bit, so masks combine without overlap; for example
	 * CURRENCY_SUFFIX | CURRENCY_SPACE gives 0x0003.
	 */
	public static final int CURRENCY_SUFFIX = 0x0001;
	public static final int CURRENCY_SPACE = 0x0002;
	public static final int NUMBER_LEADING_ZERO = 0x0004;
	public static final int DAYLIGHT_SAVINGS = 0x0010;

	/**
	 * The three DATE_ order masks are separate bits, so nothing in Java stops more than one from
	 * being set at once.
	 */
	public static final int DATE_MDY = 0x0020;
	public static final int DATE_DMY = 0x0040;
	public static final int DATE_YMD = 0x0080;
	public static final int DATE_4DIGIT_YEAR = 0x0100;

	/**
	 * CLOCK_24_HOUR takes bit 0x0008, between NUMBER_LEADING_ZERO and DAYLIGHT_SAVINGS, so a new
	 * mask must not reuse that value.
	 */
	public static final int CLOCK_24_HOUR = 0x0008;
	public static final int TIME_AMPM_PREFIX = 0x0400;
	/**
	 * Opaque native pointer; no Java code in this class assigns it, and every call passes its
	 * current value on as nPtr.
	 */
	private long data;
	/**
	 * setFlags takes a whole combined mask, while setFlag and clearFlag each take a single mask
	 * such as DATE_DMY.
	 */
	public void setFlags (int flags) { setFlags (data, flags); }
	private static native void setFlags (long nPtr, int flags);
	public void clearFlag (int flag) { clearFlag (data, flag); }
	private static native void clearFlag (long nPtr, int flag);
	public void setFlag (int flag) { setFlag (data, flag); }
	private static native void setFlag (long nPtr, int flag);
	public void setTimeZone (int timeZone) { setTimeZone (data, timeZone); }
	private static native void setTimeZone (long nPtr, int timeZone);
	public void setCurrencyDigits (int currencyDigits) { setCurrencyDigits (data, currencyDigits); }
	private static native void setCurrencyDigits (long nPtr, int currencyDigits);

	/**
	 * The string setters pass the Java String straight to the native side with no checks on null
	 * or empty text.
	 */
	public void setAm (String am) { setAm (data, am); }
	private static native void setAm (long nPtr, String am);

	public void setPm (String pm) { setPm (data, pm); }
	private static native void setPm (long nPtr, String pm);

	public void setCurrency (String currency) { setCurrency (data, currency); }
	private static native void setCurrency (long nPtr, String currency);

	public void setThousand (String thousand) { setThousand (data, thousand); }
	private static native void setThousand (long nPtr, String thousand);

	public void setDecimal (String decimal) { setDecimal (data, decimal); }
	private static native void setDecimal (long nPtr, String decimal);

	public void setDateSeparator (String dateSeparator) { setDateSeparator (data, dateSeparator); }
	private static native void setDateSeparator (long nPtr, String dateSeparator);

	public void setTimeSeparator (String timeSeparator) { setTimeSeparator (data, timeSeparator); }
	private static native void setTimeSeparator (long nPtr, String timeSeparator);

	public void setYesterday (String yesterday) { setYesterday (data, yesterday); }
	private static native void setYesterday (long nPtr, String yesterday);

	public void setToday (String today) { setToday (data, today); }
	private static native void setToday (long nPtr, String today);

	public void setTomorrow (String tomorrow) { setTomorrow (data, tomorrow); }
	private static native void setTomorrow (long nPtr, String tomorrow);
}
