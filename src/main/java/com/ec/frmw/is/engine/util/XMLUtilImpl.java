package com.ec.frmw.is.engine.util;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class XMLUtilImpl implements XMLUtil {

	/**
	 * One pretty-print format, shared by all calls on this instance.
	 */
	OutputFormat outputFormat = OutputFormat.createPrettyPrint();

	@Override
	public String formatXML(Document xmlDocument) {
		StringWriter bufWriter = new StringWriter();
		formatXML(xmlDocument, bufWriter);

		return bufWriter.toString();
	}

	@Override
	public void formatXML(Document xmlDocument, Writer out) {

		XMLWriter writer = new XMLWriter(out, outputFormat);

		try {
			writer.write(xmlDocument);
			// Flushes the output into out but does not close it; the caller keeps ownership. An
			// IOException is rethrown as an unchecked exception.
			writer.flush();
		} catch (IOException e) {
			throw new RuntimeException("Could not write XML document", e);
		}
	}
}
