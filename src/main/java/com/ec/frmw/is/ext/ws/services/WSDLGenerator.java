/*
 * Writes a WSDL for the given endpoint to a Writer.
 */
package com.ec.frmw.is.ext.ws.services;

import java.io.Writer;

import javax.wsdl.WSDLException;

public interface WSDLGenerator {
	
	public void genWSDL(String endpoint, Writer writer) throws WSDLException;

}
