package com.ec.frmw.is.core.exception;

/**
 * Checked exception for a failure while an adapter or service processes data.
 */
public class ExecutionException extends Exception 
{
    private static final long serialVersionUID = 1L;

    public ExecutionException(String errorMessage) 
    {
        super(errorMessage);
    }

    public ExecutionException(String errorMessage, Throwable exception) 
    {
        super(errorMessage,exception);
    }

}
