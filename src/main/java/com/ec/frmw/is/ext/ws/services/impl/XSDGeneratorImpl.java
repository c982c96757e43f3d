/*
 * Builds an XML Schema for a class from its attribute list, fetched through the injected DB, and
 * writes schemas to files, a zip or a string. genXSDforClass does the core work. It emits a
 * complexType named after the class with one optional, nillable element per attribute; an OBJECTS
 * type holding unbounded class elements; an xml type holding unbounded OBJECTS; and a root xml
 * element. The output methods format through the XMLUtil set by setXMLUtil, so db and that utility
 * must both be injected first.
 */
package com.ec.frmw.is.ext.ws.services.impl;

import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.util.XMLUtil;
import com.ec.frmw.is.ext.ws.Attribute;
import com.ec.frmw.is.ext.ws.ClassInfo;
import com.ec.frmw.is.ext.ws.services.DB;
import com.ec.frmw.is.ext.ws.services.Detangler;
import com.ec.frmw.is.ext.ws.services.XSDGenerator;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class XSDGeneratorImpl extends StdService implements XSDGenerator {
	
	private Detangler detangler;

	/**
	 * Supplies both the class list and each class's attributes.
	 */
	private DB db;

	private XMLUtil xmlutil;

	public void setDb(DB db){
		this.db = db;
	}

	public void setDetangler(Detangler detangler) {
		this.detangler = detangler;
	}
	
	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.XSDGenerator#test()
	 */
	public void test() throws Exception{
		// Uses a fixed class name and prints the generated schema to standard output.
		String className="WELL";
		Document schema = genXSDforClass(className);
		show(schema);
	}

	@SuppressWarnings("unchecked")
	public Document genXSDforClass(String className) throws ExecutionException {
		Document doc = DocumentHelper.createDocument();
		Namespace ns = DocumentHelper.createNamespace("xs","http://www.w3.org/2001/XMLSchema");
		Element schema = doc.addElement(DocumentHelper.createQName("schema",ns));
		// Together these produce the shape /xml/OBJECTS/<class>/<attribute>, the same path the nil
		// filter selects. For class WELL this gives type WELL, then type OBJECTS holding WELL
		// elements, then type xml holding OBJECTS elements.
		genComplexTypeForClass(ns,className,schema,true);
		genXSDType("OBJECTS",className, schema,ns);
		genXSDType("xml","OBJECTS",schema,ns);
		// The global element reuses the name xml for its type; XSD keeps types and elements in
		// separate symbol spaces, so the shared name is allowed.
		schema.addElement(DocumentHelper.createQName("element",ns)).addAttribute("name","xml").addAttribute("type","xml");
		return doc;
	}

	
	@SuppressWarnings("unchecked")
	private void genXSDType(String typeName, String content, Element parent, Namespace ns) {
		// Wraps exactly one repeating element whose name and type are both content, e.g. typeName
		// OBJECTS with content WELL gives a sequence of any number of WELL elements.
		Element e = parent.addElement(DocumentHelper.createQName("complexType",ns)).addAttribute("name",typeName);
		e = e.addElement(DocumentHelper.createQName("sequence",ns));
		e = e.addElement(DocumentHelper.createQName("element",ns))
			.addAttribute("name",content)
			.addAttribute("type",content)
			.addAttribute("maxOccurs","unbounded");
	}

	@SuppressWarnings("unchecked")
	private void genComplexTypeForClass(Namespace ns, String className,
			Element parent, boolean addNameToType) 
			throws ExecutionException{
		Element e = parent.addElement(DocumentHelper.createQName("complexType",ns));
		// The type is named only when addNameToType is true. The one caller passes true, so the
		// OBJECTS wrapper can refer to the type by the class name.
		if (addNameToType){
			e.addAttribute("name",className);
		}
		e = e.addElement(DocumentHelper.createQName("sequence",ns));
		List<Attribute> attrs = db.getClassAttributes(className);
		Iterator<Attribute> i = attrs.iterator();
		while (i.hasNext()){
			Attribute at = i.next();
			// Each attribute is optional and nillable, so a record may omit it or carry xsi:nil;
			// its XSD type comes from Attribute.getXSType.
			e.addElement(DocumentHelper.createQName("element",ns))
				.addAttribute("name",at.getName())
				.addAttribute("type", at.getXSType())
				.addAttribute("minOccurs","0")
				.addAttribute("nillable","true");
		}		
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.XSDGenerator#genXSDS(java.lang.String)
	 */
	@Override
	public void genXSDS(String path) throws IOException,
			ExecutionException {
		List<ClassInfo> classes = db.getClassList();
		Iterator<ClassInfo> i = classes.iterator();
		while(i.hasNext()){
			ClassInfo ci = i.next();
			// The file name is path, a slash, the class name and .xsd, e.g. out and WELL give
			// out/WELL.xsd. FileWriter overwrites an existing file.
			String fileName = path+"/"+ci.getName()+".xsd"; 
			FileWriter out = new FileWriter(fileName);
			try {
				Document xsd = this.genXSDforClass(ci.getName());
				out.write(xmlutil.formatXML(xsd));
				out.flush();
			} finally {
				// Closing in finally releases the file even when generation or formatting throws;
				// the exception then ends the loop at that class.
				out.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.XSDGenerator#genXSDzip(java.lang.String)
	 */
	@Override
	public void genXSDzip(String path) throws Exception {
		// The file stream is closed even if zipping fails. On success, genXSDzipStream has already
		// closed it through the zip stream.
		OutputStream stream = new FileOutputStream(path);		
		try {
			this.genXSDzipStream(stream);
		} finally {
			stream.close();
		}
	}


	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.XSDGenerator#genXSDzipStream(java.io.OutputStream)
	 */
	@Override
	public void genXSDzipStream(OutputStream stream) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(stream);
		// One PrintWriter wraps the zip for all entries. Flushing it after each schema pushes the
		// text into the current entry before putNextEntry starts the next one.
		PrintWriter out = new PrintWriter(zip);
		List<ClassInfo> classes = db.getClassList();
		Iterator<ClassInfo> i = classes.iterator();
		while (i.hasNext()){
			ClassInfo ci = i.next();		
			String fileName = ci.getName()+".xsd";
			zip.putNextEntry(new ZipEntry(fileName));
			genXSD(ci.getName(),out);
			out.flush();
		}
		// Closing the zip writes its central directory and also closes the caller's stream.
		zip.close();		
	}
	
	/**
	 * Sets the XmlUtil instance if external to sub. beans definitions.
	 * @param x XmlUtil instance
	 */
	public void setXMLUtil(XMLUtil x){
		xmlutil = x;
	}

	public void show(Document x){
		// Prints the formatted document to standard output; xmlutil must be set first.
		System.out.println(xmlutil.formatXML(x));
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.XSDGenerator#genXSD(java.lang.String, java.io.Writer)
	 */
	@Override
	public void genXSD(String className, Writer out) throws Exception {
		Document xsd = genXSDforClass(className);
		// Writes the formatted schema to the given writer instead of returning it as a string.
		xmlutil.formatXML(xsd,out);
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.XSDGenerator#xsdAsString(java.lang.String)
	 */
	@Override
	public String xsdAsString(String className) throws Exception {
		Document xsd = genXSDforClass(className);
		return xmlutil.formatXML(xsd);
	}
}
