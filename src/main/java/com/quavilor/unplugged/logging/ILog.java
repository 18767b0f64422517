package com.quavilor.unplugged.logging;

/**
 * This is the log interface.
 * 
 * @see com.quavilor.unplugged.logging.LogFactory#getLog(String)
 */
public interface ILog {
	/**
	 * This is used to indicate stuff related to the development process.
	 * 
	 * @param message
	 *            message
	 */
	void dev(String message);

	/**
	 * It is used to indicate stuff useful for debugging.
	 * 
	 * @param message
	 *            message
	 */
	void debug(String message);

	/**
	 * It is used to indicate noteworthy events.
	 * 
	 * @param message
	 *            message
	 */
	void info(String message);

	/**
	 * Used to indicate something bad but probably recoverable may have
	 * happened.
	 * 
	 * @param message
	 *            message
	 */
	void warn(String message);

	/**
	 * It is used to report real errors.
	 * 
	 * @param message
	 *            message
	 */
	void error(String message);

	/**
	 * Release all resources associated with logger.
	 */
	void release();

}
