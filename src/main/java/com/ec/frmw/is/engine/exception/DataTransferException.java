/*
 * Checked exception that carries only a message and no cause.
 */
package com.ec.frmw.is.engine.exception;

public class DataTransferException extends Exception {

  private static final long serialVersionUID = 1L;

  public DataTransferException(String s) {
    super(s);
  }

}
