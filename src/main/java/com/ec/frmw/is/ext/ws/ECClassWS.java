package com.ec.frmw.is.ext.ws;

import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.util.XMLUtil;
import com.ec.frmw.is.ext.ws.services.Reg;
import com.ec.frmw.is.ext.ws.services.WebserviceApi;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.dom4j.Document;

/**
 * WebService wrapper around the usual WSAdapter services. This wrapper is
 * used by clients of the webservice.
 */
@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class ECClassWS 
{	
	/**
	 * These stay null until initialize() or the setters assign them.
	 */
	private XMLUtil xmlUtil;
	private WebserviceApi api;	
		
	/**
	 * Insert data in the db
	 * @param className - the name of the class to insert data in
	 * @param attributes - the name of each attribute to insert data in
	 * @param values - the value of each attribute
	 * @throws ExecutionException
	 * @throws ConfigurationException
	 */
	@WebMethod
	public void insertClassData(
			@WebParam(name = "ClassName") String className, 
			@WebParam(name = "Attributes") String[] attributes, 
			@WebParam(name = "Values") String[] values) 
	throws ExecutionException, ConfigurationException 
	{	
		// By the method's contract, attributes[i] names the attribute that receives values[i].
		api.insertClassData(className, attributes, values);	
	}
	
	
	/**
	 * Update data in the db
	 * @param className
	 * @param attributes
	 * @param values
	 * @param conditionList
	 * @param conditionValues
	 * @param conditionOperators
	 * @throws ExecutionException
	 * @throws ConfigurationException
	 */
	@WebMethod
	public void updateClassData (
			@WebParam(name="ClassName")String className,
			@WebParam(name="Attributes") String[] attributes,
			@WebParam(name="Values") String[] values,
			@WebParam(name="Conditions") String[] conditionList,
			@WebParam(name="ConditionValues") String[] conditionValues,
			@WebParam(name="ConditionOperators") String[] conditionOperators) 
			throws ExecutionException, ConfigurationException
	{
		// The condition arrays are passed on separately. Any pairing by index is up to the api.
		api.updateClassData(className, attributes, values, conditionList, conditionValues, conditionOperators);
	}
	
	@WebMethod()
	public void deleteClassData (
			@WebParam(name="ClassName")String className,
			@WebParam(name="ConditionAttributes") String[] conditionList,
			@WebParam(name="ConditionValues") String[] conditionValues,
			@WebParam(name="ConditionOperators") String[] conditionOperators) 
		throws ExecutionException, ConfigurationException
	{
		// The three condition arrays are handed over unchanged to select the rows to delete.
		api.deleteClassData(className, conditionList, conditionValues, conditionOperators);
	}
	
	
	/**
	 * Get all attributes for a specific class within a DataObject
	 * @param className
	 * @return
	 * @throws ExecutionException
	 * @throws ConfigurationException
	 */
	@WebMethod(operationName="GetClassAttributes")
	public String getAttributes(
			@WebParam(name="ClassName") String className)
		throws ExecutionException, ConfigurationException 
	{		
		// Unlike ECWebService, attributes come back as formatted XML text, not typed objects.
		Document attributeData = api.getAttributes(className);
		return xmlUtil.formatXML(attributeData);
	}	
	
	
	/**
	 * Get all data within a specific class
	 * @param className
	 * @param attributes
	 * @param conditionAttributes
	 * @param conditionValues
	 * @param conditionOperators
	 * @return
	 * @throws ExecutionException
	 * @throws ConfigurationException
	 */
	@WebMethod(operationName="GetClassData")
	public String getClassData(
			@WebParam(name="ClassName") String className, 
			@WebParam(name="Attributes") String [] attributes,
			@WebParam(name="ConditionAttributes") String [] conditionAttributes,
			@WebParam(name="ConditionValues") String[] conditionValues,
			@WebParam(name="ConditionOperators") String[] conditionOperators) 
		throws ExecutionException, ConfigurationException 
	{
		// The row selection is built from the three condition arrays and returned as a Document
		// that is then formatted to text.
		Document classData = api.getClassData(className, attributes,
							conditionAttributes, conditionValues, conditionOperators);		
		return xmlUtil.formatXML(classData);		
	}
	

	/**
	 * Returns a list of all classes available in the web service
	 * @return
	 * @throws ExecutionException
	 * @throws ConfigurationException
	 */
	@WebMethod(operationName="GetClassList")
	public String getClassList()
		throws ExecutionException, ConfigurationException
	{
		Document classData = api.getClasses();
		return xmlUtil.formatXML(classData);
	}
	
	/**
	 * No constructor calls this. It or the setters must run before any web method. Calling it
	 * after the setters replaces their values with the registry's.
	 */
	public void initialize() 
	{
		xmlUtil = Reg.getService(XMLUtil.class);
		api = Reg.getService(WebserviceApi.class);
	}
	public void setXmlUtil(XMLUtil xmlUtil) {
		this.xmlUtil = xmlUtil;
	}
	public void setApi(WebserviceApi api) {
		this.api = api;
	}
	
	/**
	 * Joins with ";" and no trailing separator. For example, {"A","B"} gives "A;B" and an empty
	 * array gives "". A null array throws NullPointerException.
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
