/*
 * Converts dom4j documents holding class or attribute lists into ClassInfo and Attribute objects.
 * Both parse methods expect the same layout: the root's first child element holds one element per
 * record, and in each record the first node is the name and the second node is the type.
 */
package com.ec.frmw.is.ext.ws.services.impl;

import com.ec.frmw.is.ext.ws.Attribute;
import com.ec.frmw.is.ext.ws.ClassInfo;
import com.ec.frmw.is.ext.ws.services.Bug;
import com.ec.frmw.is.ext.ws.services.Detangler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This class translates Documents (ECAdapter source) to data types for easy handling and avoid loading codes with DOM code.
 *
 */
public class DetanglerImpl extends Detangler{
	
	private Bug bug;

	public void setBug(Bug b) {
		this.bug = b;
	}
	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.Detangler#parseClassList(org.dom4j.Document)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<ClassInfo> parseClassList(Document doc) {
		// Only the first child element of the root is read; any later children of the root are
		// ignored.
		Iterator i = ((Element) doc.getRootElement().elementIterator().next()).elementIterator();
		List<ClassInfo> list = new ArrayList<ClassInfo>();
		while (i.hasNext()) {
			ClassInfo ci = new ClassInfo();
			Element e = (Element) i.next();
			// node(0) and node(1) index all content nodes, not only elements, so a record's name
			// and type are read from here only if no text nodes come before them.
			ci.setName(e.node(0).getText());
			ci.setType(e.node(1).getText());
			list.add(ci);
		}
		return list;
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.Detangler#parseAttributeList(org.dom4j.Document)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<Attribute> parseAttributeList(Document doc) {
		Iterator i = ((Element) doc.getRootElement().elementIterator().next()).elementIterator();
		List<Attribute> list = new ArrayList<Attribute>();
		while (i.hasNext()) {
			Attribute ci = new Attribute();
			Element e = (Element) i.next();
			ci.setName(e.node(0).getText());
			ci.setType(e.node(1).getText());
			list.add(ci);
		}
		return list;
	}

}
