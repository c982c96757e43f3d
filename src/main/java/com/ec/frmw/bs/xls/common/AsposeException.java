package com.ec.frmw.bs.xls.common;

/**
 * Checked exception for a workbook that cannot be opened, changed or saved.
 */
public class AsposeException extends Exception {

	private static final long serialVersionUID = 1L;

	public AsposeException(String message, Throwable cause) {
		super(message, cause);
	}
}
