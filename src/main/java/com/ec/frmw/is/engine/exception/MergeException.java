package com.ec.frmw.is.engine.exception;

/**
 * Thrown if a problem occurred during a merge process
 *
 */
public class MergeException extends Exception {

    /**
	 * Instantiate a merge exception with the given message
	 * @param message The exception message
     */
	public MergeException(String message) {
		super(message);
	}

    /**
     * The cause must be a ConfigurationException; no constructor accepts any other cause.
     */
    public MergeException(String message, ConfigurationException e) {
        super(message, e);
    }
}
