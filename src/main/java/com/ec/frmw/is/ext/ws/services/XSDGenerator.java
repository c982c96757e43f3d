package com.ec.frmw.is.ext.ws.services;

import com.ec.frmw.is.core.exception.ExecutionException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Registry service built through autobuild of XSDGeneratorImpl. Both download classes fetch it in
 * init.
 */
public interface XSDGenerator {
	
	public void test() throws Exception;
	
	/** write to files  **/
	public void genXSDS(String outputFilePath) throws IOException, ExecutionException;
	
	public String xsdAsString(String className) throws Exception;

	public void genXSD(String className, Writer out) throws Exception;
	
	/**
	 * Generate the XSDs as a zip file.
	 *
	 * @param outputFilePath
	 * @throws Exception
	 */
	public void genXSDzip(String outputFilePath) throws Exception;

	/**
	 * XSDZipDownload passes either the response stream or an in-memory buffer.
	 */
	public void genXSDzipStream(OutputStream out) throws Exception;

}
