/*
 * Pretty-prints a dom4j Document into a Writer; the String overload buffers output in a
 * StringWriter and delegates to the Writer overload.
 */
package com.ec.frmw.is.core.util;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class XMLUtilImpl extends XMLUtil {

  OutputFormat outputFormat = OutputFormat.createPrettyPrint();

  /* (non-Javadoc)
   * @see com.ec.frmw.is.core.util.XMLUtil#formatXML(org.dom4j.Document)
   */
  @Override
  public String formatXML(Document xmlDocument) {
    StringWriter bufWriter = new StringWriter();
    formatXML(xmlDocument, bufWriter);
    return bufWriter.toString();
  }

  /* (non-Javadoc)
   * @see com.ec.frmw.is.core.util.XMLUtil#formatXML(org.dom4j.Document, java.io.Writer)
   */
  @Override
  public void formatXML(Document xmlDocument, Writer out) {
    XMLWriter writer = new XMLWriter(out, outputFormat);
    try {
      writer.write(xmlDocument);
      // Flushing pushes buffered output into out, so the String overload sees the full text.
      writer.flush();
    }
    catch (IOException e) {
      // Write errors are only printed, so callers may get partial or empty output.
      e.printStackTrace();
    }
  }
}
