// Stand-in for the platform's XML reader: dom4j's SAXReader with DTDs and external entities off.
package com.ec.eccore.util.security;

import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class SecureXmlReader {

    public Document read(InputStream in) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            throw new DocumentException("XML reader could not be secured", e);
        }
        return reader.read(in);
    }
}
