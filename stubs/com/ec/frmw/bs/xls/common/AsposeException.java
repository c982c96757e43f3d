// Stand-in for the platform's spreadsheet module: the checked exception of a workbook that cannot
// be opened, changed or saved.
package com.ec.frmw.bs.xls.common;

public class AsposeException extends Exception {

	private static final long serialVersionUID = 1L;

	public AsposeException(String message, Throwable cause) {
		super(message, cause);
	}
}
