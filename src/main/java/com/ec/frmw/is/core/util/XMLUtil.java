package com.ec.frmw.is.core.util;

import java.io.Writer;

import org.dom4j.Document;

/**
 * The String overload is expected to return the same text that the Writer overload writes.
 */
public abstract class XMLUtil {

  /**
   * @see XMLUtil#formatXML(Document, Writer)
   * @param doc a {@link Document}
   */
  public abstract String formatXML(Document doc);

  /**
   * Formats the Document <code>doc</code> and writes it to <code>out</code>.
   * <p/>
   * Mainly used for nice pretty printing <strong>for debugging</strong>.
   *
   * @param doc a {@link Document} to pretty print
   * @param out the {@link Writer} to write to
   */
  public abstract void formatXML(Document doc, Writer out);

}
