package com.ec.frmw.is.ext.ws.services;

import com.ec.frmw.is.core.exception.ExecutionException;

import org.dom4j.Document;

/**
 * Special filter that may add/remove empty or null elements in the XML output.
 */
public interface XMLNilFilter {
    /**
     * Filters the given xml.
     * @param source The XML document as originally generated.
     * @param className The name of the class we get data for.
     * @return Either a brand new document or the same as the original doc.
     */
    public Document filterDaoXml(Document source, String className) throws ExecutionException;
}
