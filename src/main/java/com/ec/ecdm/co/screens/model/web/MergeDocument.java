/*
 * Combines two dom4j data documents, each holding one class element with property definitions plus
 * a list of objects, into one display document. merge renames doc2's visible columns to C1, C2 and
 * so on. It then adds to doc1 any of those columns it lacks and appends doc2's objects to doc1
 * behind a blank row and a heading row, or builds a new document from doc2 when doc1 is null.
 * Finally it rewrites each labelled class property's viewlabel as a spreadsheet letter through
 * getColName. doc2 is changed in place, and doc1, when given, is changed and returned.
 */
package com.ec.ecdm.co.screens.model.web;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Merges two documents
 */
public class MergeDocument {

    private static final Logger log = Logger.getLogger(MergeDocument.class.getName());

    /**
     * Column letters for indexes 0 to 25; getColName pairs two of them for columns past Z.
     */
    private String[] alphabeth = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O","P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	public Document merge(Document doc1, Document doc2) {
		//Both docs are provided, each consisting of a class and objects
		String colName = null;
		String className = null;
		Element element = null;
		List doc1Properties=null;
		List doc2Properties=null;
		
		int col = 1;
		
		log.debug("Merging doc1 and doc2");

		if (doc1 != null){
			log.debug("Merging doc1: " + doc1.asXML());
			doc1Properties = doc1.selectNodes("//data/class/property");
			className = ((Element) doc1.selectSingleNode("//data/class")).attributeValue("name");      	
		}	
		
		if (doc2 != null){
			// rename columns
            log.debug("Merging doc2: " + doc2.asXML());

			// Only properties with viewhidden='false' are renamed and counted, so hidden ones and
			// ones without the attribute keep their names in both the class and the objects.
			doc2Properties = doc2.selectNodes("//data/class/property[@viewhidden='false']");
			String propertyName = null;
			for (Iterator iterator = doc2Properties.iterator(); iterator.hasNext();  ) {
				Element property = (Element) iterator.next();
				colName = "C" + col;
				propertyName = property.attribute("name").getValue();
				property.attribute("name").setValue(colName);
				/*
				 * If we found a viewformatmask it can be detached.
				 */
				Attribute a = property.attribute("viewformatmask");
				if(a!=null){
					a.detach();
				}
				Attribute b = property.attribute("datatype");
				if(b!=null){
					b.setValue("STRING");
				}
				
				// The matching property in every doc2 object is renamed too, so class and object
				// names stay in step; the object list is queried again for each property.
				List l = doc2.selectNodes("//data/object");
				for (Iterator iter = l.iterator(); iter.hasNext(); ) {
					Element object = (Element) iter.next();
					element = (Element) object.selectSingleNode("property[@name='" + propertyName + "']");
					if (element != null){
						element.attribute("name").setValue(colName);
					}
				}
				col += 1;			    
			}
		}
		
		// Runs only when both documents exist and doc2 has more visible columns than doc1 has
		// properties; a renamed doc2 column that already exists in doc1 passes on only its
		// viewcol, and the others are added with doc2's attributes.
		if (doc1Properties != null && doc2Properties != null && doc2Properties.size() > doc1Properties.size()){
			//Add properties from doc2
			for (Iterator iter = doc2Properties.iterator(); iter.hasNext(); ) {		    	
				Element prop = (Element) iter.next();
				String name = prop.attribute("name").getValue();
				element = (Element) doc1.selectSingleNode("//data/class/property[@name='" + name + "']") ;
				if  (element == null){
					((Element) doc1.selectSingleNode("//data/class" ) ).addElement("property").setAttributes(prop.attributes());
				} else {
					element.addAttribute("viewcol", prop.attributeValue("viewcol"));
				}
			}
		}					
		
		if (doc1 != null && doc2 != null){
			//Both provided, append doc2 jobs to doc1
			List l = doc2.selectNodes("//data/object");
			if (l != null){
				Iterator iter = l.iterator();
				Element e = null;
				int objectNumber = 1;
				while (iter.hasNext()){
					e = (Element) iter.next();
					// Before the first doc2 object two rows are inserted: a copy with every
					// datavalue set to a space, and a copy marked as Heading whose datavalues are
					// the viewlabels from doc2's class, looked up by the renamed names.
					if (objectNumber == 1){
						//Add empty row and heading row before the first object
						Element c = (Element) doc2.selectSingleNode("//data/class");
						Element e2 = (Element) e.clone();
						Element e3 = (Element) e.clone();
						Iterator ei = e2.elementIterator();
						String label = null;
						while (ei.hasNext()){
							Element p = (Element) ei.next();
							String name = p.attributeValue("name");
							Element labelElement = (Element) c.selectSingleNode("property[@name='" + name + "']");
							Element labelElement2 = (Element) e3.selectSingleNode("property[@name='" + name + "']");
							if (labelElement2 != null){
								labelElement2.addAttribute("verificationStatus","information").addAttribute("verificationText","Heading"); //This is a heading column
							}
							if (labelElement != null){
								label = labelElement.attributeValue("viewlabel");
							}
							if (labelElement2 != null){
								Attribute a = labelElement2.attribute("datavalue");
								if(a!=null){
									a.setValue(label);
								}
							}
							Attribute a = p.attribute("datavalue");
							if(a!=null){
								a.setValue(" ");
							}
						}
						log.debug("Add empty row...");
						((Element) doc1.selectSingleNode("//data"))
					      .addElement("object")
					      .addAttribute("name", className)
					      .setContent(e2.content());
						objectNumber += 1;						
						log.debug("Add heading...");
						((Element) doc1.selectSingleNode("//data"))
					      .addElement("object")
					      .addAttribute("name", className)
					      .setContent(e3.content());      				
						objectNumber += 1;
					}
					// Appended objects take doc1's class name, not doc2's.
					Element e2 = (Element) doc1.selectSingleNode("//data");
					e2.addElement("object")
					  .addAttribute("name", className)
					  .setContent(e.content());

					objectNumber += 1;
				}
			}						
		} else  {
			// Without doc1, a new document is built from doc2's class and objects; only the
			// heading row is added here, with no blank row, and a heading cell keeps its datavalue
			// when the class has no viewlabel for it.
			if (doc2 != null){
				Element c = (Element) doc2.selectSingleNode("//data/class");
				className = ((Element) doc2.selectSingleNode("//data/class")).attributeValue("name");				
				Document doc1Temp = DocumentHelper.createDocument();
				Element e1 = doc1Temp.addElement("data");
				e1.addElement("class").addAttribute("name", className).setContent(c.content());
				
				List l = doc2.selectNodes("//data/object");
				Iterator iter = l.iterator();
				Element e = null;
				String label = null;
				int objectNumber = 1;
				Attribute a = null;
				while (iter.hasNext()){
					e = (Element) iter.next();					
					if (objectNumber == 1){
						Element e2 = (Element) e.clone();
						Iterator ei = e2.elementIterator();
						Element e3, c2;
						while (ei.hasNext()){
							e3 = (Element) ei.next();
							e3.addAttribute("verificationStatus","information").addAttribute("verificationText","Heading");
							a = e3.attribute("datavalue");
							if(a!=null){
								String aName = e3.attributeValue("name");
								c2 = (Element) c.selectSingleNode("property[@name='" + aName + "']");
								if (c2 != null){
									label = c2.attributeValue("viewlabel");
									if (label != null){
										a.setValue(label);
									}
								}
							}
						}
						Element e4 = (Element) doc1Temp.selectSingleNode("//data");
						e4.addElement("object")
	                      .addAttribute("name", className)
	                      .setContent(e2.content());
						objectNumber += 1;						
					}
					Element e2 = (Element) doc1Temp.selectSingleNode("//data");
					e2.addElement("object")
					  .addAttribute("name", className)
					  .setContent(e.content());
					objectNumber += 1;
				}
				doc1 = doc1Temp;
			}
		}	

		/* 
		 * Set viewlabel of column, start with A, B, ..., Z, AA, ...
		 */
		List l = doc1.selectNodes("//data/class/property");
		Iterator iter = l.iterator();
		Element e = null;
		Attribute a, b;
		int colNumber = 0;
		// viewcol counts from 1, so viewcol 1 gives A and 27 gives AA, while a viewcol of 0 or
		// less leaves the label as it is. A property without viewcol is labelled by colNumber, the
		// count of labelled properties before it, so the third labelled one gets C.
		while (iter.hasNext()){
			e = (Element) iter.next();
			a = e.attribute("viewlabel");
			b = e.attribute("viewcol");
			if (a != null){
				if(b != null){
					int x = new Integer(b.getValue()).intValue();
					if (x > 0){ //code column could be 0 blocking the offset to the rest of the columns
						a.setValue(getColName(new Integer(b.getValue()).intValue() - 1)); //start col numbers to A
					}
				} else {
					a.setValue(getColName(colNumber));
				}
				colNumber += 1;
			}
		}
			    	        	    
		return doc1;
	}

	/**
	 * Valid for 0 to 701: 0 to 25 give A to Z, then 26 gives AA, 51 gives AZ, 52 gives BA and 701
	 * gives ZZ; from 702 on, the first index runs past the end of the array.
	 */
	private String getColName(int col){
		if (col/26 == 0){
			return alphabeth[col];
		} else {
			return alphabeth[col/26-1] + alphabeth[col%26];
		}
	}
}
