/*
 * Checked exception built from a message alone, or from a message plus the underlying cause.
 */
package com.ec.frmw.is.engine.exception;

public class MissingLibraryException extends Exception {

  private static final long serialVersionUID = 1L;

  public MissingLibraryException(String s) { 
      super(s); 
  }
  
  public MissingLibraryException(String s, Exception e) { 
      super(s, e); 
  }
  
}
