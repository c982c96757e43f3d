/*
 * Base checked exception of this package, carrying a message and optionally a cause.
 */
package com.ec.frmw.is.dc.core.exception;

public class ECISException extends Exception {
    
    public ECISException(String message) 
    {
        super(message);
    }
    
    public ECISException(String message, Throwable e) 
    {
        super(message,e);
    }

}
