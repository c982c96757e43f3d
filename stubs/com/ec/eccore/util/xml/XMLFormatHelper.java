// Stand-in for the platform's helper for the DAO XML: a data document with class, object and query
// elements.
package com.ec.eccore.util.xml;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XMLFormatHelper {

    private Document document;

    public XMLFormatHelper() {
    }

    public XMLFormatHelper(Document document) {
        this.document = document;
    }

    /** A new document with the root element data. */
    public Document createDocument() {
        document = DocumentHelper.createDocument();
        document.addElement("data");
        return document;
    }

    public Document getDocument() {
        return document;
    }

    public Element createClass(String className) {
        return document.getRootElement().addElement("class").addAttribute("name", className);
    }

    /** An object of the class; a null status is left out. */
    public Element createObject(String className, String status) {
        return document.getRootElement().addElement("object").addAttribute("name", className).addAttribute("status", status);
    }

    /** Names the functional object (the screen's URL) the request is made for. */
    public Element addFunctionalObject(String url) {
        Element query = document.getRootElement().element("query");
        if (query == null) {
            query = document.getRootElement().addElement("query");
        }
        return query.addElement("functionalobject").addText(url);
    }
}
