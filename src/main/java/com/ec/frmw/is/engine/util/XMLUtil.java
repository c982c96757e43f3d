/*
 * Formats a dom4j Document, either returning a String or writing into a Writer.
 */
package com.ec.frmw.is.engine.util;

import java.io.Writer;

import org.dom4j.Document;

public interface XMLUtil {

	public String formatXML(Document xmlDocument);

	public void formatXML(Document xmlDocument, Writer out);
}
