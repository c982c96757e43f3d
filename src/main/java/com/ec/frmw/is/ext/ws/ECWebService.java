package com.ec.frmw.is.ext.ws;

import com.ec.eccore.util.security.ObjectAccessInfo;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.util.XMLUtil;
import com.ec.frmw.is.ext.ec.security.IACLChecker;
import com.ec.frmw.is.ext.ws.services.DB;
import com.ec.frmw.is.ext.ws.services.Detangler;
import com.ec.frmw.is.ext.ws.services.Reg;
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
public class ECWebService 
{	
	/**
	 * All of these come from the registry in initialize(). Only some can also be set through
	 * setters.
	 */
	private DB db;
	private XSDGenerator generator;
	private XMLUtil xmlUtil;
	private WebserviceApi api;
	private Detangler detangler;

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
	    // Delegates directly to the api, which handles validation and errors.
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
			// The api applies data only to rows that match the conditions.
			api.updateClassData(className, data, conditions);
	}
	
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
		Attribute [] attr = new Attribute[list.size()];
		// A correctly sized array lets toArray fill it in place. An empty list gives an empty
		// array.
		return list.toArray(attr);
	}	
	
	/**
	 * Get all ENABLED attributes for a specific class within a DataObject
	 * @param className
	 * @return
	 * @throws ExecutionException
	 * @throws ConfigurationException
	 */
	@WebMethod(operationName="GetEnabledClassAttributes")
	public Attribute[] getEnabledAttributes(
			@WebParam(name="ClassName") String className)
		throws ExecutionException, ConfigurationException 
	{
		// Reads from the DAO metadata, so only the class's enabled attributes are returned.
		List<Attribute> list = db.getClassAttributesDAOMeta(className);	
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
				
		// The dom4j Document is returned to the client as formatted XML text.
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
		// The class list comes from db, so setDB or initialize() must have run first.
		List<ClassInfo> list = db.getClassList();
		ClassInfo [] classes = new ClassInfo[list.size()];
		return list.toArray(classes);
	}
	
	@WebMethod(operationName="GenerateXSD")
	public String generateXSD(
			@WebParam(name="className") String className) throws Exception
	{
   	 StringWriter out = new StringWriter();
   	 
	 // generator has no setter, so initialize() must have run before this method.
	 generator.genXSD(className, out);
	 out.flush();
	 return out.toString();
	}
		
	/**
	 * Must run before any web method. Running it after the setters replaces their values with the
	 * registry's.
	 */
	public void initialize() 
	{
		// These two services are constructed in the registry before any lookups below.
		Reg.constructService(ObjectAccessInfo.class);
		Reg.constructService(IACLChecker.class);
			
		xmlUtil = Reg.getService(XMLUtil.class);
		api = Reg.getService(WebserviceApi.class);
		detangler = Reg.getService(Detangler.class);
		db = Reg.getService(DB.class);
		generator = Reg.getService(XSDGenerator.class);
	}
	
	public void setXmlUtil(XMLUtil xmlUtil) {
		this.xmlUtil = xmlUtil;
	}
	public void setApi(WebserviceApi api) {
		this.api = api;
	}
	
	public void setDetangler(Detangler d) {
		detangler = d;
	}
	public void setDB(DB d) {
		db = d;
	}
	
	/**
	 * Joins with ";" and no trailing separator. For example, {"A","B","C"} gives "A;B;C" and an
	 * empty array gives "". A null element appears as "null".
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
