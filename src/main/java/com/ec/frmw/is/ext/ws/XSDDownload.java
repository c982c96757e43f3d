/*
 * Serves the XML Schema of one class as a text/xml attachment. init reads the class name from the
 * "class" parameter and fetches the XSDGenerator from Reg. writeContent then streams the schema
 * through that generator, so init must run before writeContent or getContentDisposition.
 */
package com.ec.frmw.is.ext.ws;

import com.ec.eccore.util.download.AbstractDownloadContent;
import com.ec.eccore.util.download.IStreamingDownloadContent;
import com.ec.frmw.is.ext.ws.services.Reg;
import com.ec.frmw.is.ext.ws.services.XSDGenerator;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;

import org.apache.log4j.Logger;

public class XSDDownload
extends AbstractDownloadContent
implements IStreamingDownloadContent {
	/**
	 * Logger.
	 */
	protected final Logger log = Logger.getLogger(getClass());
	
	private XSDGenerator generator;
	
	private String className;

	public void writeContent(OutputStream out) {
		try {
			generator.genXSD(className, new PrintWriter(out));
		} catch (RuntimeException e) {
			// Unchecked exceptions pass through unchanged; only checked ones are logged and
			// wrapped below.
			throw e;
		} catch (Exception e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new RuntimeException("Could not write content: " + e.getMessage(), e);
		}
		
	}

	public String getContentType() {
		return("text/xml");
	}
	
	public String getContentDisposition() {
		//TODO: once we the base class knows the file name, we might want to use the same as the real attachment
		return(
			"attachment;" +
			"filename=" + className + ".xsd"
			);
	}

	public InputStream getInputStream() {
		// Content is produced only through writeContent.
		return(null);
	}

	@SuppressWarnings("unchecked")
	public void init(Map params) {
		className = (String)params.get("class");
		if (className == null) {
			System.err.println("Warning, we have no className argument!!! *************************");
			// Without a "class" parameter the download falls back to this name rather than
			// failing.
			className = "WELL";
		}
		generator = Reg.getService(XSDGenerator.class);
	}
}
