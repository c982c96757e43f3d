/*
 * Checked exception for data access failures, adding only message and message-with-cause
 * constructors to ECISException.
 */
package com.ec.frmw.is.dc.core.exception;

public class DAOException extends ECISException 
{
    private static final long serialVersionUID = 1L;

    public DAOException(String errorMessage) 
    {
        super(errorMessage);
    }

    public DAOException(String errorMessage, Throwable exception) 
    {
        super(errorMessage,exception);
    }

}
