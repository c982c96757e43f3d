/*
 * Subtype of ECOPCException that getMappingIfNotFound catches to record an error for each tag
 * whose handle lookup failed.
 */
package com.ec.frmw.is.engine.adapter.opc.connect;

public class InvalidHandleException extends ECOPCException {
	private static final long serialVersionUID = 871808726408645400L;

	public InvalidHandleException(Exception ex) {
		super(ex);
	}
}
