/*
 * A ConfigurationException subtype whose two constructors pass a message, and optionally an
 * Exception cause, straight to the parent; it adds no fields or behaviour of its own.
 */
package com.ec.ecdm.is.advancedexcel.exception;

import com.ec.frmw.is.dc.core.exception.ConfigurationException;

/** 
 * <B>Description  :</B> Exception for stopping source mapping phase<br/><br/>
 */
public class SkipSourceMappingException extends ConfigurationException{

    private static final long serialVersionUID = 1L;
    
    public SkipSourceMappingException(String message) {
       super(message);
    }
    
    public SkipSourceMappingException(String message,Exception e) {
       super(message,e);
    }
}
