/*
 * An ECISException subtype that only forwards a message, and optionally any Throwable cause, to
 * its parent constructor, with no state of its own.
 */
package com.ec.ecdm.is.advancedexcel.exception;

import com.ec.frmw.is.dc.core.exception.ECISException;

/** 
 * <B>Description  :</B> Exception for stopping user exit<br/><br/>
 */
public class UserExitException extends ECISException{

    private static final long serialVersionUID = 1L;
    
    public UserExitException(String message) {
       super(message);
    }
    
    public UserExitException(String message,Throwable e) {
       super(message,e);
    }
}
