/*
 * Pairs native entry points (initialization, request processing, sync listeners, replication) with
 * Java helpers for files, string preferences, locale and number settings, classpath resources,
 * date codes and outbound HTTP. doHttp reads a JniHttpRequest and writes the result into a
 * JniHttpResponse. Properties live in SharedPreferences, and setProperty also pushes the log level
 * or the file chooser flag. Replication runs either in AsyncReplicationTask behind a progress
 * dialog or on the calling thread via silentReplicate; both record the last-sync time only when
 * replication does not throw.
 */
package com.quavilor.unplugged.platform.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.quavilor.QuavilorException;
import com.quavilor.unplugged.BuildInfo;
import com.quavilor.unplugged.StreamUtils;
import com.quavilor.unplugged.common.platform.android.R;
import com.quavilor.unplugged.http.IHttpRequest;
import com.quavilor.unplugged.http.IHttpResponder;
import com.quavilor.unplugged.logging.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import biz.source_code.base64Coder.Base64Coder;

public class JniBridge {
	/** Platform string ID for the "Logging In..."-style prompts */
	public static final int PLATFORM_STR_LOGGING_IN = 1000;
	/** Platform string ID for the "Please wait..."-style prompts */
	public static final int PLATFORM_STR_PLEASE_WAIT = 1001;
	public static final String OPTION_HOME_SERVER 						= "home.server";
	public static final String OPTION_HOME_USE_HTTPS                        = "home.https";
	public static final String OPTION_HOME_USER 						= "home.user";
	public static final String OPTION_HOME_PASSWORD                     = "home.password";
	public static final String OPTION_DEVELOPMENT_SERVER                    = "unp.development.server";
	public static final String SERVER_CACHE_COUNT                       = "unp.serverCacheCount";
	public static final String DEMO_USER_PWD = "password";
	public static final String OPTION_LOG_LEVEL                         = "unp.log.level";
	public static final String OPTION_FCHOOSER_MIN = "unp.filechooser.min";
	public static final String OPTION_FCHOOSER_MAX = "unp.filechooser.max";
	public static final String OPTION_AUTO_LAUNCH                           = "ws.autoLaunch.path";
	public static final String OPTION_SYNC_SCHEDULE                         = "unp.sync.schedule";
	public static final String OPTION_RO_USERNAME_FULL                      = "ro.username.full";
	public static final String OPTION_RO_LAST_SYNC = "ro.last.sync";
	public static final String OPTION_RO_LAST_REPLICATE                              = "ro.last.replicate";

	public static final String OPTION_PASSCODE_LOCK                                  = "unp.passcode.lock";
	public static final String OPTION_PASSCODE_DELAY                                 = "unp.passcode.delay";
	public static final String OPTION_PASSCODE_REQUIRED                              = "unp.passcode.required";

	public static final String CONFIGURATION_OPTION_PORT = "com.quavilor.unplugged.port";

	private final Context context;
	private final SharedPreferences prefs;
	/**
	 * Ticks are hundredths of a second, so an hour is 3600 × 100 = 360000 ticks.
	 */
	static final long TICKS_IN_HOUR = 360000L;
	static final long TICKS_IN_SECOND = 100L;
	static final long TICKS_IN_MINUTE = 60L * TICKS_IN_SECOND;
	private static final long TICKS_IN_DAY = 24L * TICKS_IN_HOUR;
	private static final long MILLIS_IN_HOUR = 3600L * 1000L;
	private static final long MILLIS_IN_DAY = 24L * MILLIS_IN_HOUR;

	static final String ENCODING_HEADER = "X-TMS-Encoding";

	/**
	 * The US locale keeps day and month names in English whatever the device language; the
	 * instance uses the default time zone current at class load.
	 */
	static final SimpleDateFormat RFC2822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

	/**
	 * prefs must be assigned before updateInternalFileChooser reads the chooser range, and the
	 * chooser flag reaches native code only after initializeBridge.
	 */
	public JniBridge(Context context, String prefsName, IProgressHandler phandler, boolean isClient) {
		this.context = context;
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		initializeBridge(phandler, isClient);
		updateInternalFileChooser();
	}

	public void createPathForFile(String fileName) {
		new File(fileName).getParentFile().mkdirs();
	}

	/**
	 * Returns {time of day in ticks, date code}, both from UTC milliseconds. The date code is the
	 * Julian day number plus zone data: bit 31 when the zone observes daylight time, bit 30 for
	 * zones east of GMT, bits 28–29 the extra quarter hours, bits 24–27 the whole hours. For
	 * UTC+5:30 the zone value is -3005, adding 0x40000000 + 2 × 0x10000000 + 5 × 0x01000000.
	 * Java's remainder keeps the sign, hence the correction for instants before 1970.
	 */
	public long [] currentTimeDate() {
		Calendar gc = Calendar.getInstance();
		long ms = gc.getTime().getTime();
		int millis = (int)(ms % MILLIS_IN_DAY);
		if (millis < 0)
			millis += MILLIS_IN_DAY;
		// Subtracting the time of day leaves whole days since 1970, and JAVA_DATE_BASE turns that
		// into a Julian day number, e.g. day 0 becomes 2440588.
		long dateCode = (ms - millis) / MILLIS_IN_DAY + JAVA_DATE_BASE;
		TimeZone tz = gc.getTimeZone();
		if (tz.useDaylightTime())
			dateCode += 0x80000000L;
		int timeZone = convertTimeZoneOffsetToZone(tz.getRawOffset());
		if (timeZone < 0) {
			timeZone = -timeZone;
			dateCode += 0x40000000L;
		}

		// Minutes are held in the hundreds, stored as quarter hours
		if (100 <= timeZone) {
			int quarters = timeZone / 100;
			quarters = quarters / 15;
			dateCode += 0x10000000L * quarters;
			timeZone = timeZone % 100;
		}

		dateCode += 0x01000000L * timeZone;

		// Dividing by 10 turns milliseconds into ticks, e.g. noon UTC, 43200000 ms, becomes
		// 4320000.
		return new long [] { millis / 10L, dateCode };
	}

	/**
	 * Same zone encoding as currentTimeDate, paired with 1 when the default zone uses daylight
	 * time and 0 otherwise.
	 */
	public int [] currentTimeZone() {
		TimeZone tz = TimeZone.getDefault();
		return new int [] { convertTimeZoneOffsetToZone(tz.getRawOffset()), tz.useDaylightTime() ? 1 : 0};
	}


	public native void addSyncListener(Object listener);
	public native String createDevServerLandingPage();

	/**
	 * The extension, dot included, is kept so the copy has the same suffix as originalFile; a name
	 * without a dot gets ".tmp". The absolute path of the new file in the cache directory is
	 * returned.
	 */
	public String createTempFile(String originalFile, byte [] data) {
		String extension;
		int dot = originalFile.lastIndexOf('.');
		if (-1 == dot)
			extension = ".tmp";
		else
			extension = originalFile.substring(dot);
		try {
			File newFile = File.createTempFile("saved", extension, context.getCacheDir());
			FileOutputStream fos = new FileOutputStream(newFile);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
			return newFile.getAbsolutePath();
		} catch (IOException ie) {
			throw new QuavilorException("Could not create temporary file", ie);
		}
	}

	/**
	 * Non-2xx HTTP statuses and I/O failures become a QuavilorException.
	 */
	public void doHttp(JniHttpRequest request, JniHttpResponse answer) {
		String u = request.getUrl();
		String login;
		try {
			Log.d("Unplugged", "doHttpPost - Enter");
			login = request.getLogin();
			byte [] postData = request.getPayload();
			URL url = new URL(u);
			URLConnection uc = url.openConnection();

			// The login is Base64-encoded as given, so for HTTP Basic authentication it must
			// already be in user:password form; null or empty sends no header.
			if((null!=login)&&(0!=login.length()))
			{
				String encodedAuthorization = "Basic " + Base64Coder.encodeString(login);
				uc.setRequestProperty("Authorization", encodedAuthorization);
			}

			// Request headers are set after Authorization, so a native "Authorization" header
			// replaces the computed one.
			for(Map.Entry<String, String> header : request.getHeaders().entrySet())
				uc.setRequestProperty(header.getKey(), header.getValue());

			InputStream is;
			// If we have data, we post it
			if (null != postData) {
				// Enabling output makes HttpURLConnection send a POST; the body must be written
				// before connect and before the response is read.
				uc.setDoOutput(true);
				OutputStream os = uc.getOutputStream();
				os.write(postData);
				os.flush();
			}

			// Only HTTP(S) connections get status checks, header copying and a response code.
			if (uc instanceof HttpURLConnection) {
				HttpURLConnection huc = (HttpURLConnection)uc;
				huc.connect();
				// Any status outside 200–299 closes the connection and aborts with the server's
				// reason phrase and the URL.
				if (200 > huc.getResponseCode() || 300 <= huc.getResponseCode()) {
					String msg = huc.getResponseMessage();
					huc.disconnect();
					throw new QuavilorException(context.getString(R.string.error_XXErr_opening_XXUrl,
							msg, url));
				}
				// 0x40000 (256 KiB) is only a starting buffer size; a smaller valid Content-Length
				// lowers it, and reads still run to end of stream. A missing or non-numeric header
				// throws NumberFormatException and keeps the default.
				int len = 0x40000;
				is = huc.getInputStream();
				String encoding = huc.getHeaderField(ENCODING_HEADER);
				String slen = huc.getHeaderField("Content-Length");
				try {
					int declared = Integer.parseInt(slen);
					if (0 <= declared && declared < len)
						len = declared;
				} catch (NumberFormatException nfe) { /* ignore */
				}
				String contentType = huc.getHeaderField("Content-Type");

				if(null != contentType && contentType.trim().toLowerCase().startsWith("text/") ) {
					char [] text = readStream(is, len);
					byte [] bPayload;
					if (null != encoding) {
						encoding = encoding.trim().toLowerCase();
						// Transforms are undone from the last listed to the first. For "gzip,
						// base64": the text is Base64-decoded into a byte stream, leaving "gzip,";
						// the comma is trimmed, gzip wraps that stream, and the empty remainder
						// ends the loop. Base64 always decodes the original text, and an unknown
						// token aborts with the remaining list in the message.
						while (encoding.length() != 0) {
							if (encoding.endsWith("base64")) {
								// Decode to a buffer, then try again
								byte [] bText = Base64Coder.decode(text);
								is = new ByteArrayInputStream(bText);
								encoding = encoding.substring(0,
										encoding.length() - "base64".length());
							} else if (encoding.endsWith("gzip")) {
								is = new GZIPInputStream(is);
								encoding = encoding.substring(0,
										encoding.length() - "gzip".length());
							} else
								throw new QuavilorException(context.getString(R.string.error_reading_XXUrl_unrecognized_encoding_XXEnc,
										url, encoding));
							encoding = encoding.trim();
							if (encoding.endsWith(","))
								encoding = encoding.substring(0,
										encoding.length() - 1).trim();
						}

						// Finally, send back the decoded binary data
						bPayload = readStreamBytes(is, len);
					} else {
						// We have raw text, so convert it with the platform charset
						String s = new String(text);
						bPayload = s.getBytes();
					}
					answer.setPayload(bPayload);
				} else {
					byte [] bPayload = readStreamBytes(is, len);

					answer.setPayload(bPayload);
				}

				// Only the first value of each header is copied; HttpURLConnection's null key for
				// the status line is skipped.
				Map<String, List<String>> headers = huc.getHeaderFields();
				for(Map.Entry<String, List<String>> entry : headers.entrySet()) {
					List<String> val = entry.getValue();

					if (null != entry.getKey() && !val.isEmpty())
						answer.addHeader(entry.getKey(), val.get(0));
				}

				answer.setResponseCode(huc.getResponseCode());

				huc.disconnect();
			}
			else
			{
				// Non-HTTP connections are read as UTF-8 and re-encoded in the platform charset,
				// with no headers or response code set.
				String s = new String(readStream(uc.getInputStream(), 1024*256));
				answer.setPayload(s.getBytes());
			}
		}
		catch(final IOException e) {
			// A malformed URL is an IOException too; the QuavilorException for a bad status is
			// unchecked and passes through this catch unchanged.
			throw new QuavilorException(context.getString(R.string.error_XXErr_opening_XXUrl,
					e.getMessage(), u), e);
		}
	}

	public native void initializeBridge(IProgressHandler phandler, boolean isClient);

	public boolean fileExists(String fileName) {
		return new File(fileName).exists();
	}

	public boolean fileRemove(String fileName) {
		return new File(fileName).delete();
	}

	public native void processRequest(IHttpRequest req, IHttpResponder responder);

	public native void removeSyncListener(Object listener);

	/**
	 * date is seconds since 1970 and may carry a fraction, kept to the millisecond.
	 */
	public String formatRFC2822Date(double date) {
		Date d = new Date((long)(date*1000.0));
		return RFC2822.format(d);
	}

	/**
	 * Unknown IDs return a visible marker rather than null, e.g. 1002 gives "<<1002>>".
	 */
	public String getPlatformString(int id) {
		String answer;
		switch (id) {
			case PLATFORM_STR_LOGGING_IN:
			answer = context.getString(R.string.logging_in);
			break;

			case PLATFORM_STR_PLEASE_WAIT:
			answer = context.getString(R.string.please_wait);
			break;

			default:
			answer = "<<" + id + ">>";
		}
		return answer;
	}

	public String getDataDirectory() {
		return context.getDir("Quavilor Unplugged", Context.MODE_PRIVATE).getAbsolutePath();
	}

	/**
	 * Generated once and stored, so later calls return the same value until the preference is
	 * cleared or overwritten.
	 */
	public String getDeviceIdentifier() {
		String answer = getProperty("unplugged.id", "");
		if (answer.length() == 0) {
			answer = UUID.randomUUID().toString();
			setProperty("unplugged.id", answer);
		}
		return answer;
	}

	/**
	 * The time separator is always ":" and currency digits always 2, whatever the locale.
	 */
	public void getIntlSettings(JniIntlFormat intlFormat) {
		// Date order flag: month first unless the format starts with the year or the day
		int dFormat = JniIntlFormat.DATE_MDY;
		char [] fmtOrder = DateFormat.getDateFormatOrder(context);
		if (null != fmtOrder && 3 == fmtOrder.length) {
			if ('y' == fmtOrder[0])
				dFormat = JniIntlFormat.DATE_YMD;
			else if ('d' == fmtOrder[0])
				dFormat = JniIntlFormat.DATE_DMY;
		}
		// This is 11 March 1974: day and year contain no 3, so the first '3' is the month.
		// "11.03.1974" puts it at index 4 giving ".", "1974-03-11" at index 6 giving "-"; a format
		// spelling the month in letters falls back to "/".
		String fmt = DateFormat.getDateFormat(context).format(new Date(74, 2, 11));

		int sep = fmt.indexOf('3');
		if (-1 != sep) {
			// Skip forward to the next digit
			int i = sep + 2;
			while (i < fmt.length() && !Character.isDigit(fmt.charAt(i)))
				i++;
			String dateSep = fmt.substring(sep + 1, i);
			intlFormat.setDateSeparator(dateSep);
		} else {
			intlFormat.setDateSeparator("/");
		}
		intlFormat.setAm(DateUtils.getAMPMString(Calendar.AM));
		intlFormat.setPm(DateUtils.getAMPMString(Calendar.PM));
		intlFormat.setTimeSeparator(":");

		int tFormat = 0;
		// 24-hour clock flag
		if (DateFormat.is24HourFormat(context))
			tFormat |= JniIntlFormat.CLOCK_24_HOUR;

		DecimalFormat df = new DecimalFormat();
		DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
		if (null != symbols) {
			intlFormat.setThousand(String.valueOf(symbols.getGroupingSeparator()));
			intlFormat.setDecimal(String.valueOf(symbols.getDecimalSeparator()));
			intlFormat.setCurrency(symbols.getCurrencySymbol());
			intlFormat.setCurrencyDigits(2);
		} else {
			intlFormat.setThousand(",");
			intlFormat.setDecimal(".");
			intlFormat.setCurrency("$");
			intlFormat.setCurrencyDigits(2);
		}
		intlFormat.setFlags(dFormat | tFormat);
	}

	/**
	 * getString throws ClassCastException when the stored value is not a string; that case and a
	 * missing key both return defaultVal.
	 */
	public String getProperty(String name, String defaultVal) {
		try {
			defaultVal = prefs.getString(name, defaultVal);
		} catch (final ClassCastException ce) {
			// Fall through, default is OK
		}

		return defaultVal;
	}

	public byte [] getUploadedFileData(String urlStr) {
		Uri uri = Uri.parse(urlStr);
		byte [] answer;
		try {
			InputStream is = context.getContentResolver().openInputStream(uri);

			answer = StreamUtils.readFully(is);
		} catch (IOException ie) {
			answer = null;
			LogFactory.getLog("FileUpload").error(null != ie.getMessage() ? ie.getMessage() : ie.toString());
		}
		return answer;
	}

	public String getVersion() {
		return BuildInfo.getVersion() + "(" + BuildInfo.getBuildId() + ")";
	}

	/**
	 * A name without a dot is used whole, so "pdf" maps like "x.pdf"; MimeTypeMap returns null for
	 * unknown extensions.
	 */
	public String guessContentTypeFromName(String fileName) {
		String extension;
		int dot = fileName.lastIndexOf('.');
		if (-1 == dot)
			extension = fileName;
		else
			extension = fileName.substring(dot + 1);

		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	/**
	 * Files are listed relative to the data directory, walking subdirectories without listing
	 * them, e.g. "<root>/db/a.nsf" becomes "db/a.nsf".
	 */
	public String[] listFiles() {
		List<String> answer = new ArrayList<String>();
		File root = new File(getDataDirectory());
		String prefix = root.getAbsolutePath();
		listFilesInto(prefix.length(), root, answer);
		return answer.toArray(new String[answer.size()]);
	}

	/**
	 * A leading slash is added and the path is looked up under /resources on the classpath, e.g.
	 * "dojo-1.5.1/dojo/dojo.js" becomes "/resources/dojo151/dojo/dojo.js" (12 is the length of
	 * "/dojo-1.5.1/"). A missing or unreadable resource logs a warning and returns null.
	 */
	public byte [] loadResource(String path) {
		byte [] answer = null;
		if (null != path) {
			if (! path.startsWith("/")) path = "/" + path;

			// Dojo 1.5.1 resources are stored under /dojo151
			if (path.startsWith("/dojo-1.5.1/")) {
				path = "/dojo151/" + path.substring(12);
			}

			path = "/resources" + path;

			try {
				InputStream is = getClass().getResourceAsStream(path);
				if (null != is) {
					answer = StreamUtils.readFully(is);
				}
			} catch (IOException ie) {
				// Fall through, return null
			}
			if (null == answer)
				Log.w("JniBridge", "Could not find resource '" + path + "'");
		}
		return answer;
	}

	public double parseRFC2822Date(String d) {
		try {
			Date date = RFC2822.parse(d);
			// Long division, so the result is whole seconds; unparseable text gives 0.0.
			return date.getTime() / 1000;
		} catch (ParseException pe) {
			/* IGNORE */
		}

		return 0.0;
	}

	/**
	 * Replicates off the UI thread behind an indeterminate progress dialog. A QuavilorException
	 * is returned rather than thrown so that onPostExecute reports it on the UI thread.
	 */
	class AsyncReplicationTask extends AsyncTask<Void, Void, QuavilorException> {
		private final ReplicationBlock block;
		private final Context context;
		private ProgressDialog dialog = null;
		AsyncReplicationTask(Context context, ReplicationBlock block) {
			this.block = block;
			this.context = context;
		}
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work, showing an untitled indeterminate
			// dialog.
			dialog = ProgressDialog.show(context, null, context.getString(R.string.syncing), true);
		}

		@Override
		protected QuavilorException doInBackground(Void... arg) {
			try {
				internalReplicate();
				return null;
			} catch (QuavilorException ie) {
				return ie;
			}
		}

		@Override
		protected void onPostExecute(QuavilorException result) {
			if (null != dialog) {
				dialog.dismiss();
				dialog = null;
			}
			// onFailed returning true suppresses both the log entry and the alert. On success the
			// last-sync time is stored before onFinished, so the callback already sees it.
			if (null != result) {
				if (! block.onFailed(result)) {
					// Display a dialog to tell the user that there was a problem
					String message;
					if (null != result.getMessage())
						message = result.getMessage();
					else
						message = result.toString();
					LogFactory.getLog("Sync").error(message);
					new AlertDialog.Builder(context)
						.setTitle(R.string.sync_failed)
						.setMessage(message)
						.setPositiveButton(R.string.close, null)
						.show();
				}
			} else {
				// Update the last-sync time
				setProperty(OPTION_RO_LAST_SYNC, String.valueOf(System.currentTimeMillis()));
				block.onFinished();
			}
		}
	}

	public void replicate(final Context context) {
		replicate(context, new ReplicationBlock());
	}

	/**
	 * AsyncTask.execute must be called on the UI thread; each call starts a new task with its own
	 * dialog.
	 */
	public void replicate(final Context context, final ReplicationBlock block) {
		AsyncReplicationTask rt = new AsyncReplicationTask(context, block);
		rt.execute();
	}

	public static class ReplicationBlock {
		/**
		 * Runs when the replication is finished
		 */
		public void onFinished() { }

		/**
		 * Runs when the replication failed, but before the error dialog is displayed
		 * @return true if the exception was handled and should not be displayed
		 */
		public boolean onFailed(QuavilorException te) { return false; }
	}

	/**
	 * A null value removes the key. The commit is synchronous and happens before the side effects:
	 * the log level is re-read (3 when removed), and a change to either chooser bound re-evaluates
	 * the native chooser flag.
	 */
	public void setProperty(String name, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		if (null == value)
			editor.remove(name);
		else
			editor.putString(name, value);
		editor.commit();
		if (name.equals(OPTION_LOG_LEVEL)) {
			LogFactory.setLevel(Integer.parseInt(null == value ? "3" : value));
		} else if (name.equals(OPTION_FCHOOSER_MIN) || name.equals(OPTION_FCHOOSER_MAX)) {
			updateInternalFileChooser();
		}
	}

	/**
	 * Runs on the calling thread without a dialog; if replication throws, the last-sync time is
	 * left unchanged.
	 */
	public void silentReplicate() {
		internalReplicate();
		setProperty(OPTION_RO_LAST_SYNC, String.valueOf(System.currentTimeMillis()));
	}

	public void sleepMillis(int duration) {
		try {
			Thread.sleep(duration);
		} catch (InterruptedException ie) { /* ignore */ }
	}

	public Object [] getXspTagTestFiles() {
		AssetManager am = context.getAssets();
		List<String> answer = new ArrayList<String>();
		collectAssets(am, "testdata/xsp", answer);
		return answer.toArray();
	}

	/**
	 * Decoded in the platform charset; a missing asset gives an empty string.
	 */
	public String readXspTagTestFile(String fname) {
		AssetManager am = context.getAssets();
		String answer;
		try {
			InputStream is = am.open(fname);
			byte [] data = StreamUtils.readFully(is);
			answer = new String(data);
		} catch (IOException ie) {
			Log.i("JniBridge", "Could not find tag test file '" + fname + "'");
			answer = "";
		}
		return answer;
	}

	public String [] getLocale() {
		Locale loc = Locale.getDefault();
		return new String [] { loc.getLanguage(), loc.getCountry(), loc.getVariant() };
	}

	/**
	 * A path ending in ".xsp" is added as a file; any other is listed as a directory, a plain file
	 * lists as empty, and listing errors skip that branch.
	 */
	private void collectAssets(AssetManager am, String root, List<String> answer) {
		if (root.endsWith(".xsp")) {
			answer.add(root);
		} else {
			try {
				for (String name : am.list(root)) {
					collectAssets(am, root + "/" + name, answer);
				}
			} catch (IOException ie) {
				/* IGNORE */
			}
		}
	}

	/**
	 * rootLength + 1 also drops the separator after the root.
	 */
	private void listFilesInto(int rootLength, File path, List<String> answer) {
		File [] files = path.listFiles();
		for (int x = 0; x < files.length; x++) {
			if (files[x].isDirectory())
				listFilesInto(rootLength, files[x], answer);
			else
				answer.add(files[x].getAbsolutePath().substring(rootLength+1));
		}
	}

	/**
	 * Helper method to read into a char array, because that's what the native
	 * side wants
	 */
	private char[] readStream(InputStream is, int length) throws IOException {
		// length only sets the initial capacity; input is decoded as UTF-8 in 10240-char chunks
		// until end of stream.
		StringBuffer answer = new StringBuffer(length);
		// Create a UTF-8 reader and read the data
		Reader reader = new InputStreamReader(is, "UTF8");

		int read;
		char [] cBuff = new char[10240];
		int count = 0;
		while (-1 != (read = reader.read(cBuff))) {
			System.out.println(++count + ": " + read);
			answer.append(cBuff, 0, read);
		}
		return answer.toString().toCharArray();
	}

	/**
	 * Helper method to read into an array of bytes
	 */

	private byte [] readStreamBytes(InputStream is, int length) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
		byte [] buff = new byte[10240];
		int len;
		while ( -1 < (len = is.read(buff))) {
			baos.write(buff, 0, len);
		}
		baos.flush();

		return baos.toByteArray();
	}

	/** Julian Day Number of January 1st, 1970 */
	private static final long JAVA_DATE_BASE = ymdToJulian(1970L, 1, 1);

	/**
	 * Converts Gregorian day-month-year to the Julian Day Number
	 * @param y the year
	 * @param m the month, 1-based
	 * @param d the day of the month
	 * @return the integer julian day number
	 */
	private static long ymdToJulian(long y, long m, long d) {
		// For 1970-01-01: a = 1, y2 = 6769, m2 = 10, so jd = 1 + 306 + 2470685 + 1692 = 2472684;
		// the Gregorian step subtracts 67, adds 16 and subtracts 32045, giving 2440588. January
		// and February count as the last months of the previous year, with March as month 0.
		double a = Math.floor((double)(14-m) / 12.0);
		double y2 = y + 4800 - a;
		double m2 = m + (12.0 * a) - 3.0;
		double jd = d + Math.floor(((153.0*m2)+2.0) / 5.0) +
		        (365.0 * y2) + Math.floor(y2 / 4.0);
		long yearVal = y * 10000 + m * 100 + d;
		// The yyyymmdd value applies the Gregorian correction from 15 October 1582, the first
		// Gregorian day; earlier dates use the Julian calendar constant.
		if (yearVal >= 15821015)
			jd = jd - Math.floor(y2 / 100) + Math.floor(y2 / 400) - 32045;
		else // the Julian calendar applies
			jd -= 32083;
		return (long)jd;
	}

	/**
	 * Converts a raw offset in milliseconds to a zone value: hours west of GMT,
	 * with any extra minutes held in the hundreds
	 */
  static int convertTimeZoneOffsetToZone(long msZoneOffset) {
    // Whole hours are truncated toward zero and leftover minutes added ×100 with the same sign.
    // UTC+5:30 (19800000 ms): zone = -5, leftover 1800000 ms = 30 minutes, zone = -5 - 3000 =
    // -3005. UTC-3:30 gives 3003; UTC+1 gives -1.
    int zone;
    if ((msZoneOffset % MILLIS_IN_HOUR) == 0) {
      zone = (int)(-msZoneOffset/MILLIS_IN_HOUR);
    } else {
      zone = (int)(-msZoneOffset/MILLIS_IN_HOUR);
      msZoneOffset += zone * MILLIS_IN_HOUR;
      long minutes = (msZoneOffset * 60) / MILLIS_IN_HOUR;
      zone += -minutes * 100;
    }

    return zone;
  }

	private void updateInternalFileChooser() {
		// With both bounds defaulting to "19", the internal chooser is enabled only on API level
		// 19; a non-numeric stored bound makes Integer.valueOf throw.
		int min = Integer.valueOf(getProperty(OPTION_FCHOOSER_MIN, "19"));
		int max = Integer.valueOf(getProperty(OPTION_FCHOOSER_MAX, "19"));
		int sdk = Build.VERSION.SDK_INT;

		if (sdk >= min && sdk <= max) {
			Log.i("JniBridge", "Using internal file chooser (" + min + " <= " + sdk + " <= " + max + ")");
			setInternalFileChooser(true);
		} else {
			Log.i("JniBridge", "Disabling internal file chooser !(" + min + " <= " + sdk + " <= " + max + ")");
			setInternalFileChooser(false);
		}
	}

	private static native void setInternalFileChooser(boolean isAvailable);
	private static native boolean internalReplicate();
	private native IProgressHandler setProgressHandler(IProgressHandler phandler);
	public native String translateNotesUrl(String in);
}
