// Stand-in for the platform's web model type: initialised from the request, answering XML.
package com.ec.eccore.model;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.view.web.ViewEventException;

import org.dom4j.Document;

public interface DocumentModel {

    void init(ViewEvent viewEvent) throws WebModelInitException;

    String toXml() throws ViewEventException;

    Document toDocument() throws ViewEventException;
}
