/*
 * Turns dom4j documents into lists of ClassInfo or Attribute; WSModule builds it from
 * DetanglerImpl.
 */
package com.ec.frmw.is.ext.ws.services;

import com.ec.frmw.is.ext.ws.Attribute;
import com.ec.frmw.is.ext.ws.ClassInfo;

import java.util.List;

import org.dom4j.Document;

public abstract class Detangler {
	
	public abstract List<ClassInfo> parseClassList(Document doc);
	
	public abstract List<Attribute> parseAttributeList(Document doc);

}
