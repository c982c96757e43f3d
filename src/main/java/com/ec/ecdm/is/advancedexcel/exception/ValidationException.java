package com.ec.ecdm.is.advancedexcel.exception;

/**
 * Checked exception for a configuration or staged data that breaks a validation rule.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
