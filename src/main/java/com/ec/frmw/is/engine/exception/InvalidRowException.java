/*
 * Checked exception built from a message, or from a message together with the exception that
 * caused it.
 */
package com.ec.frmw.is.engine.exception;

public class InvalidRowException extends Exception {

  private static final long serialVersionUID = 1L;

  public InvalidRowException(String s) { 
      super(s); 
  }
  
  public InvalidRowException(String s, Exception e) { 
      super(s, e); 
  }
}
