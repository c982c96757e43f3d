package com.ec.frmw.is.engine.exception;

/**
 * Checked exception of the engine for a source adapter that fails to read its source.
 */
public class AdapterException extends Exception {

    private static final long serialVersionUID = 1L;

    public AdapterException(String message) {
        super(message);
    }

    public AdapterException(String message, Throwable cause) {
        super(message, cause);
    }
}
