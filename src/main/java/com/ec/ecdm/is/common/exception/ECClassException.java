/*
 * Wraps an SQLException and a message as an ECISException.
 */
package com.ec.ecdm.is.common.exception;

import com.ec.frmw.is.dc.core.exception.ECISException;

import java.sql.SQLException;

public class ECClassException extends ECISException {

	private static final long serialVersionUID = 1L;

	public ECClassException(String message, SQLException e) {
		super(message, e);
	}

}
