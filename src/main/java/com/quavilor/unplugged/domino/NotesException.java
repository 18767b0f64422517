package com.quavilor.unplugged.domino;

import com.quavilor.QuavilorException;

/**
 * Thrown by the engine when a database operation fails.
 */
public class NotesException extends QuavilorException {
    private static final long serialVersionUID = 1L;

    public NotesException(String message) {
        super(message);
    }
}
