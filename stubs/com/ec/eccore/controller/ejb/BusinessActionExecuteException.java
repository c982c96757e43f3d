// Stand-in for the platform's checked business-action failure.
package com.ec.eccore.controller.ejb;

public class BusinessActionExecuteException extends Exception {

    private static final long serialVersionUID = 1L;

    public BusinessActionExecuteException(String message) {
        super(message);
    }

    public BusinessActionExecuteException(String message, Throwable cause) {
        super(message, cause);
    }
}
