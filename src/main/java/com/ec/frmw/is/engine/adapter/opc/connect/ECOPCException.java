/*
 * Unchecked exception for OPC connection failures, wrapping either a cause exception or a plain
 * message.
 */
package com.ec.frmw.is.engine.adapter.opc.connect;

public class ECOPCException extends RuntimeException {
	private static final long serialVersionUID = 7025726606700369640L;

	public ECOPCException(Exception ex) {
		super(ex);
	}
	
	public ECOPCException(String message) {
		super(message);
	}
}
