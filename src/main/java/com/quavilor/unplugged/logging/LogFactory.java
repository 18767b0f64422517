package com.quavilor.unplugged.logging;

/**
 * Factory class for creating logging objects to record messages of varying
 * severity levels.
 */
public class LogFactory {

	/**
	 * Static-only factory; it is never instantiated.
	 */
	private LogFactory(){}
	
	/**
	 * a wrapper around {@code getLog(clazz.getName());}
	 * 
	 * @param clazz
	 *            the class to get a log for
	 *            
	 * @see #getLog(String)
	 */
	public static ILog getLog(Class<?> clazz) {
		return getLog(clazz.getName());
	}

	/**
	 * Return a log instance initialized from the {@code category}.
	 * 
	 * @param category
	 *            indicates the category of this log. It can be used to identify
	 *            the component or function for which messages will be logged.
	 * @return ILog instance
	 * @see #getLog(Class)
	 */
	public static ILog getLog(String category) {
		// Each call wraps a new native handle, so repeated calls for one category give separate
		// logs, each to be released with release().
		return new Log(internalGetLog(category));
	}

	/**
	 * Set the minimum logging level.
	 * 
	 * @param minLevel
	 *            minimum level to be logged.
	 */
	public native static void setLevel(int minLevel);

	private native static long internalGetLog(String category);

	private static class Log implements ILog {
		/**
		 * These codes go to the native log call. DEV sits well below DEBUG, so a minimum level of
		 * DEBUG or higher leaves dev messages out.
		 */
		private static final int DEV = -99;
		private static final int DEBUG = 0;
		private static final int INFO = 1;
		private static final int WARN = 2;
		private static final int ERROR = 3;

		Log(long data) {
			this.data = data;
		}

		@Override
		public void dev(String message) {
			log(data, DEV, message);
		}

		@Override
		public void debug(String message) {
			log(data, DEBUG, message);
		}

		@Override
		public void info(String message) {
			log(data, INFO, message);
		}

		@Override
		public void warn(String message) {
			log(data, WARN, message);
		}

		@Override
		public void error(String message) {
			log(data, ERROR, message);
		}

		@Override
		public void release() {
			release(data);
		}

		private native static void log(long data, int level, String message);

		private native static void release(long data);

		/**
		 * Native handle from internalGetLog. release() does not reset it.
		 */
		private long data;
	}
}
