package com.ec.frmw.is.engine.exception;

/**
 * Checked exception of the engine for a source that cannot be read.
 */
public class SourceException extends Exception {

    private static final long serialVersionUID = 1L;

    public SourceException(String message) {
        super(message);
    }

    public SourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
