package com.quavilor.unplugged.platform.android;

/**
 * Service to which progress handlers can be pushed and popped.
 */
public interface IProgressService {
	void pushHandler(IProgressHandler handler);

	/**
	 * Takes the handler itself, so callers pop the instance they pushed.
	 */
	void popHandler(IProgressHandler handler);
}
