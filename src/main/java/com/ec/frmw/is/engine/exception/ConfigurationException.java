package com.ec.frmw.is.engine.exception;

/**
 * Checked exception of the engine for a configuration that cannot be read or used.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
