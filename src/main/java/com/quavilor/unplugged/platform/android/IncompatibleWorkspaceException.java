package com.quavilor.unplugged.platform.android;

import com.quavilor.QuavilorException;

/**
 * This exception is thrown when a workspace is incompatible.
 */
public class IncompatibleWorkspaceException extends QuavilorException {
	/**
	 * Fixed serial version. Change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public IncompatibleWorkspaceException(String message) {
		super(message);
	}
}
