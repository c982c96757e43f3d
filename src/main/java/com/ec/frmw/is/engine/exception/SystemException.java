package com.ec.frmw.is.engine.exception;

/**
 * Checked exception of the engine for a failure of the system it writes to.
 */
public class SystemException extends Exception {

    private static final long serialVersionUID = 1L;

    public SystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
