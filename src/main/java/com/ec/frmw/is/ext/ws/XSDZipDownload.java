package com.ec.frmw.is.ext.ws;

import com.ec.eccore.util.download.AbstractDownloadContent;
import com.ec.eccore.util.download.IStreamingDownloadContent;
import com.ec.frmw.is.ext.ws.services.Reg;
import com.ec.frmw.is.ext.ws.services.XSDGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.log4j.Logger;

public class XSDZipDownload extends AbstractDownloadContent
		implements
			IStreamingDownloadContent {
	/**
	 * Logger.
	 */
	protected final Logger log = Logger.getLogger(getClass());

	private XSDGenerator generator;

	/**
	 * Wraps checked exceptions the same way XSDDownload does. Runtime exceptions propagate
	 * unlogged.
	 */
	public void writeContent(OutputStream out) {
		try {
			generator.genXSDzipStream(out);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new RuntimeException("Could not write content: "
					+ e.getMessage(), e);
		}

	}

	public String getContentType() {
		return ("application/zip");
	}

	/**
	 * Uses a fixed file name, because init reads no parameters.
	 */
	public String getContentDisposition() {
		// TODO: once we the base class knows the file name, we might want to
		// use the same as the real attachment
		return ("attachment;" + "filename="
				+ "EcXSDs.zip");
	}

	/**
	 * Builds the whole zip in memory and returns a stream over the finished bytes. Any failure is
	 * logged and rethrown as a RuntimeException.
	 */
	public InputStream getInputStream() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			generator.genXSDzipStream(out);
			out.flush();
			ByteArrayInputStream inn = new ByteArrayInputStream(out
					.toByteArray());
			return inn;
		} catch (Exception e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new RuntimeException("Could not build content: "
					+ e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	public void init(Map params) {
	
		// Ignores params and only fetches the generator from the registry.
		generator = Reg.getService(XSDGenerator.class);
	}
}
