package com.ec.frmw.is.ext.ws;

import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.util.XMLUtil;
import com.ec.frmw.is.ext.ws.services.DB;
import com.ec.frmw.is.ext.ws.services.Detangler;
import com.ec.frmw.is.ext.ws.services.WebserviceApi;
import com.ec.frmw.is.ext.ws.services.XSDGenerator;

import java.io.StringWriter;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

import org.dom4j.Document;

/**
 * WebService wrapper around the usual WSAdapter services. This wrapper is
 * used by clients of the webservice.
 */
@WebService
public class AlternativeWS 
{	
	/**
	 * initialize() assigns nothing here. db, generator, api and xmlUtil must be injected through the setters
	 * before any web method runs.
	 */
	private DB db;
	private XSDGenerator generator;
	private XMLUtil xmlUtil;
	private WebserviceApi api;
	

	public AlternativeWS()
	{
		initialize();
	}
	
	
	/**
	 * Insert data in the db
	 * @param className - the name of the class to insert data in
	 * @param data - the attributes and their values to insert
	 * @throws ExecutionException
	 * @throws ConfigurationException
	 */
	@WebMethod
	public void insertClassData(
			@WebParam(name = "ClassName") String className, 
			@WebParam(name = "Attributes") AttributeValue[] data) 
	throws ExecutionException, ConfigurationException 
	{		
	    // Delegates directly. Checks and errors come from the api.
	    api.insertClassData(className, data);		
	}
	
	
	/**
	 * Update data in the db
	 * @param className
	 * @param data
	 * @param conditions
	 * @throws ExecutionException
	 * @throws ConfigurationException
	 */
	@WebMethod
	public void updateClassData (
			@WebParam(name="ClassName")String className,
			@WebParam(name="Data") AttributeValue[] data,
			@WebParam(name="Conditions") Condition[] conditions) 
    				throws ExecutionException, ConfigurationException
	{
		api.updateClassData(className, data, conditions);
	}
	
	/**
	 * Deletes the rows of className that match the conditions, using the api.
	 */
	@WebMethod()
	public void deleteClassData (
			@WebParam(name="ClassName")String className,
				@WebParam(name="Conditions") Condition[] conditions) 
		throws ExecutionException, ConfigurationException
	{
		api.deleteClassData(className, conditions);
	}
	
	
	/**
	 * Get all attributes for a specific class within a DataObject
	 * @param className
	 * @return
	 * @throws ExecutionException
	 * @throws ConfigurationException
	 */
	@WebMethod(operationName="GetClassAttributes")
	public Attribute[] getAttributes(
			@WebParam(name="ClassName") String className)
		throws ExecutionException, ConfigurationException 
	{
		List<Attribute> list = db.getClassAttributes(className);	
		// Passing a correctly sized array lets toArray fill it instead of making a new one. An
		// empty list gives an empty array.
		Attribute [] attr = new Attribute[list.size()];
		return list.toArray(attr);
	}	
	
	
	/**
	 * Get all data within a specific class
	 * @param className
	 * @param attributes
	 * @param conditions
	 * @return
	 * @throws ExecutionException
	 * @throws ConfigurationException
	 */
	@WebMethod(operationName="GetClassData")
	public String getClassData(
			@WebParam(name="ClassName") String className, 
			@WebParam(name="Attributes") String [] attributes, 
			@WebParam(name="Conditions") Condition[] conditions) 
		throws ExecutionException, ConfigurationException 
			  {
		// The api returns a dom4j Document, which is sent to the client as formatted XML text.
		Document classData = api.getClassData(className, attributes, conditions);		
		return xmlUtil.formatXML(classData);
		
	}
	

	/**
	 * Returns a list of all classes available in the web service
	 * @return
	 * @throws ExecutionException
	 * @throws ConfigurationException
	 */
	@WebMethod(operationName="GetClassList")
	public ClassInfo[] getClassList()
		throws ExecutionException, ConfigurationException
	{
		List<ClassInfo> list = db.getClassList();
		ClassInfo [] classes = new ClassInfo[list.size()];
		return list.toArray(classes);
	}
	
	@WebMethod(operationName="GenerateXSD")
	public String generateXSD(
			@WebParam(name="className") String className) throws Exception
	{
   	 // The schema is written into memory and returned as one string. Any failure comes out as a
   	 // plain Exception.
   	 StringWriter out = new StringWriter();
   	 
	 generator.genXSD(className, out);
	 out.flush();
	 return out.toString();
	}
		
	public void initialize() 
	{
	}
	public void setXmlUtil(XMLUtil xmlUtil) {
		this.xmlUtil = xmlUtil;
	}
	public void setApi(WebserviceApi api) {
		this.api = api;
	}
	
	public void setDetangler(Detangler d) {
}
	public void setDB(DB d) {
		db = d;
	}
	public void setGenerator(XSDGenerator generator) {
		this.generator = generator;
	}
	
	/**
	 * Joins with ";" and no trailing separator. For example, {"A","B","C"} gives "A;B;C" and an
	 * empty array gives "". A null element is appended as "null".
	 */
	public static String join(String[] attributes)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < attributes.length; i++)
		{
			buf.append(attributes[i]);
			if (i < attributes.length - 1)
			{
				buf.append(";");
			}
		}
		return buf.toString();
	}
}
