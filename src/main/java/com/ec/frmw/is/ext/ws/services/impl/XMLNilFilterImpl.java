package com.ec.frmw.is.ext.ws.services.impl;

import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.ext.ws.Attribute;
import com.ec.frmw.is.ext.ws.services.DB;
import com.ec.frmw.is.ext.ws.services.XMLNilFilter;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class XMLNilFilterImpl implements XMLNilFilter{
	
	private DB db;

	public void setDB(DB d){
		db=d; 
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.XMLNilFilter#filterDaoXml(org.dom4j.Document, java.lang.String)
	 */
	@Override
	public Document filterDaoXml(Document doc,String className) throws ExecutionException{
		// Declares xsi on the root so that the xsi:nil attributes added below use a bound prefix.
		Namespace xsi = DocumentHelper.createNamespace("xsi","http://www.w3.org/2001/XMLSchema-instance");
		doc.getRootElement().add(xsi);

		// Only attributes flagged as nil type are rewritten. Each one needs a separate pass over
		// the document.
		List<Attribute> attr = db.getClassAttributes(className);
		Iterator<Attribute> i = attr.iterator();
		while(i.hasNext()){
			Attribute a = i.next();
			if (a.isNilType()){
				System.err.println("Is niltype: "+a);
				doc = filterDoc(className, doc, a);
			}
		}
		return doc;
	}

	
	@SuppressWarnings("unchecked")
	private Document filterDoc(String className, Document doc, Attribute a) {
		// Matches only /xml/OBJECTS/<class>/<attribute>. A document with another layout is
		// returned unchanged.
		String xpath = "/xml/OBJECTS/"+className+"/"+a.getName();
		System.err.println(xpath);
		List<Element> nodes = doc.selectNodes(xpath);
		Iterator<Element> i = nodes.iterator();				
		while( i.hasNext() ){
			Element e = i.next();
			String text = e.getTextTrim();
			// Empty or whitespace-only text becomes xsi:nil="true". Booleans map N to false and Y
			// to true, and any other text is kept. Any other value of the form yyyy-MM-dd is
			// treated as a date and gets T00:00:00 appended.
			if (text.length() == 0){
				e.addAttribute("xsi:nil","true");
			} else if (a.isBoolean()){
				if (text.equals("N")){
					e.setText("false");
				} else if (text.equals("Y")) {
					e.setText("true");
				}
			} else if (text.matches("\\d{4}-\\d{2}-\\d{2}")){
				// Date only: append a midnight time part
				e.setText(text+"T00:00:00");
			}			
		}
		return doc;
	}


	
}
