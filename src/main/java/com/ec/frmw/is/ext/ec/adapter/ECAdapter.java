/*
 * Turns class-level read, insert, update and delete calls into dom4j request documents, sends them
 * through a DAOProxy, and reshapes the returned documents. Queries are built by makeRequestXML as
 * a "query" document: a class element lists the requested properties and a single object element
 * carries the conditions. Writes are built by makeUpdateRequestXML or makeDeleteRequestXML and
 * sent with changeObjects. Modify and delete first query the matching objects to learn their ids,
 * last-updated stamps and daytimes, then put those into the write request. The string entry points
 * take ';'-separated lists that are paired by position, and setDAO must supply the proxy before
 * any call reaches the data layer.
 */
package com.ec.frmw.is.ext.ec.adapter;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOClass;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOProperty;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.frmw.is.core.adapter.IClassReader;
import com.ec.frmw.is.core.adapter.IClassWriter;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.engine.model.impl.ECISValue;
import com.ec.frmw.is.ext.ec.data.DAOProxy;
import com.ec.frmw.is.ext.factory.UtilityFactory;
import com.ec.frmw.is.ext.ws.AttributeValue;
import com.ec.frmw.is.ext.ws.Condition;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class ECAdapter implements IClassReader, IClassWriter {
	
	static final Logger log = Logger.getLogger(ECAdapter.class);
	
	/**
	 * The only route to the data layer; it is assigned only in setDAO, and every select or change
	 * path dereferences it.
	 */
	private DAOProxy ecDaoProxy;

	
	/**
	 * Holds one queried object's id, last-updated stamp and daytime, gathered by
	 * updateClassData(AttributeValue[], Condition[]); the array overload of makeUpdateRequestXML
	 * builds one object element from each instance.
	 */
	class AffectedObject {
		String name;
		String lastUpdated;
		String objectId;
		String dayTime;
	}
	
	public ECAdapter() throws ConfigurationException, ExecutionException {

	}

	/**
	 * The lifecycle hooks and the constructor do nothing; the adapter becomes usable once setDAO
	 * has supplied the proxy.
	 */
	@Override
	public void initializeAdapter() throws ConfigurationException, ExecutionException {
	}

	@Override
	public void finalizeAdapter() throws ExecutionException, ConfigurationException {
	}

	@Override
	public Document getClassDAOData(String className,
			String attributeList, String conditionList, String conditionValues, String operators)
			throws ExecutionException {
		
		/* This method turns the attributeList, conditionList and conditionValues passed
		   in arguments into XML for a DAO object request. (See makeRequestXML.)  */
		
		try {
		    Document doc = makeRequestXML(className, attributeList, conditionList, conditionValues, operators);
		    // Only this string-based query path tags the request with a functional id;
		    // getClassDataFromDAO and the private array-based getClassDAOData send their requests
		    // without one.
		    addFunctionalId(doc, "/com.ec.frmw.co.screens/xsd_downloads");
		    Document objects = selectDAO(doc);
		    return objects;
		} catch (Exception e) {			
			// Every failure, including an ExecutionException raised below, is wrapped again with
			// the cause's message.
			throw new ExecutionException(e.getMessage(),e);	
		}		

	}
	
	/**
	 * Adds a "functionalobject" element holding the given id under the "query" element
	 * of the request, so the receiving side knows which function the request belongs to.
	 * The "query" element is created when the document does not have one yet.
	 * 
	 * @param doc
	 * @param functionalId
	 */
	public Document addFunctionalId(Document doc, String functionalId) {
		// Requests from createQueryDoc already contain /data/query, so the id lands there; the
		// fallback adds "query" directly under whatever the root element is.
		Element query = (Element) doc.selectSingleNode("/data/query");
		if(query == null) {
			Element root = doc.getRootElement();
			query = root.addElement("query");
		}
		query.addElement("functionalobject").addText(functionalId);
		return doc;
	}

	/**
	 * Unlike getClassDAOData, no functional id is added; conditions must be non-null because
	 * makeRequestXML iterates them, and a null array surfaces as a wrapped ExecutionException.
	 */
	public Document getClassDataFromDAO(String className, String[] attributes, Condition[] conditions)
	throws ExecutionException {
		
		/* After creating the DOM XML corresponding to the DAO objects, we pass it along 
		 * to selectDAO which performs the static DAO query  */
		
		try {
		    Document doc = makeRequestXML(className, attributes, conditions);
		    Document objects = selectDAO(doc);
		    return objects;
		} catch (Exception e) {			
			throw new ExecutionException(e.getMessage(),e);	
		}		

	}
	

	public Document getClassData(String className, String[] attributes, Condition[] conditions)
	throws ExecutionException {
		// The caller's array is kept before the null substitution, so a null attribute list still
		// means "keep every property" in classDataDAOtoDOM, while the query itself receives an
		// empty array.
		String[] filter = attributes;
		if( attributes == null ) attributes = new String[0];
		if( conditions == null ) conditions = new Condition[0];
		// The outer element is always named OBJECTS, and each record element is named after the
		// class.
		return classDataDAOtoDOM("OBJECTS", className, filter, getClassDataFromDAO(className, attributes, conditions));		
	}

	@Override
	public Document getClassDOMData(String documentDescriptor,
			String recordDescriptor, String className,
			String attributeList, String conditionList, String conditionValues, String operators) throws ExecutionException {

	    
	    /* A single query returns to us a DOM document conforming to the DAO model which
	       we then hand to classDataDAOtoDOM, where the conversion is then performed   */
		
		try {
		    Document daoDocument = getClassDAOData(className, attributeList, conditionList, conditionValues, operators);
		    // attributeList must be non-null here, because split calls String.split on it; a null
		    // list ends as an ExecutionException.
		    Document domDocument = classDataDAOtoDOM(documentDescriptor, recordDescriptor, 
		    		                                 split(attributeList), daoDocument);
		    return domDocument;
		} catch (Exception e) {			
			throw new ExecutionException(e.getMessage(),e);	
		}

	}
	
	/**
	 * String.split drops trailing empty entries, so "A;B;" gives ["A","B"]. Entries are not
	 * trimmed, unlike the StringTokenizer paths, so "A; B" yields " B", which will not match a
	 * property named "B" in checkStringsForAttribute.
	 */
	private String[] split(String list) {
		return list.split(";");
	}

	/**
	 * Builds <xml><documentDescriptor><recordDescriptor><PROPERTY>value</PROPERTY>…, with one
	 * record element per DAO object and one child element per kept property.
	 */
	private Document classDataDAOtoDOM(String documentDescriptor,
			String recordDescriptor, String[] attributes, Document daoDocument) throws ExecutionException {
		
		/*
		 * This method processes the OBJECT and PROPERTY elements and their attributes 
		 * returned by the DAO to create an XML document that only contains what is in
		 * attributeList.
		 */
		
		
		Document domDocument;
		Element root;
		Element docDescrElement;
		Element objectElement;
		Element property;
		Element propertyElement;
		List objects;
		List properties;
		
		domDocument = DocumentHelper.createDocument();
		root = DocumentHelper.createElement("xml");
		docDescrElement = DocumentHelper.createElement(documentDescriptor);
		root.add(docDescrElement);
		domDocument.add(root);		

			// With errorCheck false, a response with no objects yields a document that holds only
			// the empty descriptor element instead of raising an error.
			objects = checkForExistingObjects(daoDocument, false);
			
			Iterator objectsIterator = objects.iterator();
			while (objectsIterator.hasNext()) {
			    Element object = (Element) objectsIterator.next();
				objectElement = DocumentHelper.createElement(recordDescriptor);
				docDescrElement.add(objectElement);
				properties = object.selectNodes("./property");

				Iterator iterator = properties.iterator();
				while (iterator.hasNext()) {
					property = (Element) iterator.next();
					String propertyName = property.attributeValue("name");
					// The match is exact and case-sensitive: with attributes ["NAME"], a property
					// named "NAME" is kept and one named "name" is skipped.
					if (attributes != null && !checkStringsForAttribute(attributes, propertyName)) {
						continue; // only iterate thru and add properties that are in "attributeList"
					}
					String propertyValue = property.attributeValue("datavalue");
					// The element name is the property name in upper case, so property "code"
					// becomes <CODE>.
					propertyElement = DocumentHelper.createElement(propertyName
							.toUpperCase());
					propertyElement.setText(propertyValue);
					objectElement.add(propertyElement);
				}						
		}

		return domDocument;
	}

	@Override
	public void insertClassData(String className, String attributeList, String attributeValues) 
	         throws ExecutionException, ConfigurationException {
		
		/* The hard work of making the XML for the DAO request takes place in makeUpdateRequestXML,
			which we then pass along to updateDAO    
		*/
		      
		try {			
		    // A null object id sends makeUpdateRequestXML into its single-object branch, which
		    // writes one "create" object element; the count check there rejects mismatched
		    // attribute and value lists.
		    Document updateDoc = makeUpdateRequestXML("create", className, null, attributeList, attributeValues, null, null);
		    updateDAO(updateDoc);
		} catch (Exception e) {			
			throw new ExecutionException(e.getMessage(),e);	
		}		
	}
	
	/**
	 * data must be non-null, because the single-object branch of the array overload iterates it
	 * without a null check.
	 */
	public void insertClassData(String className, AttributeValue[] data)
	         throws ExecutionException, ConfigurationException {
		
		/* The hard work of making the XML for the DAO request takes place in makeUpdateRequestXML,
			which we then pass along to updateDAO    
		*/
		      
		try {			
		    Document updateDoc = makeUpdateRequestXML("create", className, null, data);
		    updateDAO(updateDoc);
		} catch (Exception e) {			
			throw new ExecutionException(e.getMessage(),e);	
		}		
	}

	@Override
	public void updateClassData(String className,
			String attributeList, String attributeValues, String conditionList, String conditionValues, String operators)
			throws ConfigurationException, ExecutionException {
		
		/* Name, lastupdated, objectid and daytime of every matching object are collected
		 * as ';'-separated lists and passed to makeUpdateRequestXML with the "modify" flag.
		 */
		     
		String objectName = "";
		String objectLastUpdated = "";
		String objectId = "";
		String propertyName = "";
		String objectPropertyDaytime = "";

		try {
		    // Passing a null attribute list means the query's class element requests no
		    // properties; only the conditions select the objects.
		    Document classData = getClassDAOData(className, null, conditionList, conditionValues, operators);
		    // Write failures in this helper are only printed, so the update continues even when
		    // the file cannot be written.
		    writeXMLDocumentToFileForDebugging("c:/temp/updateRequest_in.xml", classData);
		    // With errorCheck true, no matching object raises ExecutionException, so no modify
		    // request is sent.
		    List objects = checkForExistingObjects(classData, true);
			Iterator objectsIterator = objects.iterator();
			
			while (objectsIterator.hasNext()) {
		        Node objectNode = (Node) objectsIterator.next();
			    objectName = ((Element) objectNode).attributeValue("name");
			    String objLastUpdAttribute = ((Element) objectNode).attributeValue("datalastupdateddate");
			    // StringTokenizer skips empty tokens, so a blank stamp would shift the positions;
			    // a single space keeps them aligned with the ids. For example, the stamps "t1" and
			    // "" become "t1; ;", which yields the tokens "t1" and " ".
			    if( objLastUpdAttribute.equals("") ) objLastUpdAttribute = " ";
			    objectLastUpdated = objectLastUpdated + objLastUpdAttribute +";";
			    Element objectNodeId = (Element) objectNode.selectSingleNode("id");
			    // Each id is followed by ';', so even one match gives "id;". The ';' in that
			    // string is what makes makeUpdateRequestXML take its per-object branch.
			    objectId = objectId + objectNodeId.getText() +";";
			    String objectDaytime = null;

			    List properties = objectNode.selectNodes("property");
				Iterator propertiesIterator = properties.iterator();
				while (propertiesIterator.hasNext()) {	
				    Node propertyNode = (Node) propertiesIterator.next();
				    propertyName = ((Element) propertyNode).attributeValue("name");
				    // If an object has both properties, the one that comes later in the response
				    // determines the daytime.
				    if( propertyName.equals("DAYTIME") || propertyName.equals("OBJECT_START_DATE") ) {
					objectDaytime = ((Element) propertyNode).attributeValue("datavalue");
				    }   
				}
				// A blank placeholder keeps positions aligned; makeUpdateRequestXML turns a blank
				// daytime back into null.
				if( objectDaytime == null || objectDaytime.equals("") ) objectDaytime = " ";
				objectPropertyDaytime = objectPropertyDaytime + objectDaytime +";";
			}
		Document updateDoc = makeUpdateRequestXML("modify", className, objectId, attributeList, 
				                                  attributeValues, objectPropertyDaytime, objectLastUpdated);
			
			updateDAO(updateDoc);
			
		} catch (Exception e) {			
			// toString rather than getMessage puts the cause's class name into the message.
			throw new ExecutionException(e.toString(),e);	
		}

	}
	
	public void deleteClassData(String className, Condition[] conditions)
	throws ExecutionException {
	try {
	    // Uses the array-based query with a null attribute list, which is accepted; conditions
	    // must be non-null.
	    Document classData = getClassDAOData(className, null, conditions);
	    performDelete(className, classData);
	 } catch (Exception e) {         
		throw new ExecutionException(e.getMessage(),e);   
	    }
	} 

		
	@Override
	public void deleteClassData(String className, String conditionList,
			String conditionValues, String operators) throws ConfigurationException,
			ExecutionException {
		
	    try {
	      Document classData = getClassDAOData(className, null, conditionList, conditionValues, operators);
	      performDelete(className, classData);
		} catch (Exception e) {			
			throw new ExecutionException(e.getMessage(),e);	
       }
	}
	
	/**
	 * Only the first matching object is removed. errorCheck true guarantees at least one match,
	 * otherwise ExecutionException is raised.
	 */
	private void performDelete(String className, Document classData) throws ExecutionException, ConfigurationException {
		
		List objects = checkForExistingObjects(classData, true);
		Iterator objectsIterator = objects.iterator();
        Node objectNode = (Node) objectsIterator.next();
        ((Element) objectNode).attributeValue("name");
        Element objectNodeId = (Element) objectNode.selectSingleNode("id");
	    String objectId = objectNodeId.getText();
	
	    // The remove request holds just one object element with its id and no class element.
	    Document updateDoc = makeDeleteRequestXML(className, objectId);
	    updateDAO(updateDoc);		
	}

	
/*--------------------------------------------------------------------------------------------------*/
	
	
	public void updateClassDataByBatch(String className,
			 String[] attributeList, Object[] attributeValues, String[] conditionList)
			 throws ExecutionException, ConfigurationException {
		 
		 /* 
		 * attributeList : array of ';'-separated attribute lists
		 * attributeValues : array of Vectors holding the values (String or ECISValue) per attribute list
		 * conditionList : condition attributes, condition values and operators, each ';'-separated
		 * 
		 * Each entry is created, or modified when an object with the same primary key already exists.
		 */

		 	// Declare and (some of them) initialize the variables.
	 		Element ecClass;
	 		Node foundObjectNode=null;
	 		Element ecObject=null;
	 		String objectDaoFlag;
	 		String objectId=null;
	 		String objectLastUpdated=null;
	 		String propertyViewUnit=null;
	 		String propertyDataUnit=null;
	 		Document classData=null;
	 		Document doc=null;
	 		String objectPropertyDayTime=null;
	 		String primaryKeysString=null;
	 		List primaryKeys=null;
	 		int attCount;
	 		String tempAttributes=null;
	 		String tempAttValues=null;
	 		Vector tempAttValueObjects=null;
	 		StringTokenizer sta=null;
	 		StringTokenizer stv=null;
	 			 		
	 		// conditionList must have at least three entries: condition attributes, condition
	 		// values and operators, each ';'-separated, as passed to the string query. Every batch
	 		// entry is checked against the one result of that query.
	 		try {
	 			if( className==null ) { 
	                  throw new NullPointerException("Class Name is Null!");
	 			}
	 			
	 			// Query the EC system for an "object-level" XML document including PROPERTY subelement
	 		    // hierarchy for each object of type className.
	 		    // Query the object cursor for attributes conditionAttributes with criterion conditionValues:

	 			
	 		    classData = getClassDAOData(className, null, conditionList[0], conditionList[1], conditionList[2]);
	 		    // Throw an exception if the input lists aren't both non-null or both null (input error).
	 		    if(
	 		    		((attributeList!=null) & (attributeValues==null)) |
	 		         ((attributeList==null) & (attributeValues!=null)) |	
	 		       	 ((attributeList!=null) & (attributeValues!=null) && (attributeList.length!=attributeValues.length))   
	 		    ) {
	 		    	// Reached when exactly one array is null or their lengths differ. The
	 		    	// NullPointerException is caught below and rethrown as ExecutionException.
	 		    	throw new NullPointerException("The number of attributes and their values do not match");
	 		    }
	 		    
	 		    // Create the update document, then add a <CLASS> subelement to execute our update
	 		    // (an insert or modify operation per object).
	 		    
	 		    doc = createUpdateDoc();
	 		    // copyNodes then fills this class element with clones of every class property in
	 		    // the response, and it raises ExecutionException if the response has no class
	 		    // element.
	 		    ecClass = addClass(doc, className);
	 		     	 		    
	 		    // Copy all classData class attributes into ecClass:
	 		    copyNodes (ecClass, classData);
	 		    
	 		    // For each set of attributes and values, do a new query and then an add/modifydao:
	 		    for( attCount=0; attCount<attributeList.length; attCount++) {
	 		    	// Entry i pairs the ';'-separated names in attributeList[i] with the Vector in
	 		    	// attributeValues[i], whose elements are Strings or ECISValues.
	 		    	tempAttributes=attributeList[attCount];
	 		    	tempAttValues = "";
	 		    	tempAttValueObjects = (Vector)attributeValues[attCount];
	 		    	tempAttValues=getAttributeValuesString(tempAttValueObjects);
	 		    	checkParameterTotals (tempAttributes, tempAttValues);
	 		    	primaryKeys = getPrimaryKeys(className);
	 		    	primaryKeysString = getPrimaryKeysString(primaryKeys);
	 				// Every primary-key name must appear among this entry's attributes. With keys
	 				// "CODE;DAYTIME;" and attributes "CODE;VALUE", DAYTIME is missing and the
	 				// whole batch fails.
	 				if(!checkStringsForAllAttributes(tempAttributes, primaryKeysString))
	 					throw new ExecutionException("A primary key is missing from input parameters.");
	 				// These are reset for each entry so that an earlier modify's id, stamp or
	 				// daytime cannot end up on a later create.
	 				objectId=null;
	 				objectLastUpdated=null;
	 				objectPropertyDayTime=null;
	 		    // if an object exists with these primary key attributes, it is a modify operation, and
	 		    // objectId should be set to the existing object's id.    
	 		    	if (tempAttributes!=null){
	 		    		// Matching uses only the data queried before the loop, so objects that
	 		    		// earlier entries of this batch would create are not found here.
	 		    		objectId = findObject(className, classData, tempAttributes, tempAttValues);
	 		    	    if (objectId != null) {
	 		    	        objectDaoFlag="modify"; 
	 		    	        foundObjectNode = classData.selectSingleNode("/data/object[./id = '"+objectId+"']");
	 		    	        objectLastUpdated = ((Element) foundObjectNode).attributeValue("datalastupdateddate");
	 		    	        // Only DAYTIME is read here; the other update paths also accept
	 		    	        // OBJECT_START_DATE.
	 		    	        Element daytimeElement=(Element) foundObjectNode.selectSingleNode("./property[./@name = 'DAYTIME']");
	 		    	        if (daytimeElement!=null)
	 		    	        	objectPropertyDayTime=daytimeElement.attributeValue("datavalue");
	 		    	    } else
	 		    	    	objectDaoFlag= "create";
	                    // Each entry adds its own object element to the shared request, carrying
	                    // the id and stamp only when it is a modify.
	                    ecObject=addObject(doc,className,objectDaoFlag,objectId,objectLastUpdated);
	 		    	    if( tempAttributes!=null ) sta = new StringTokenizer(tempAttributes, ";");
	 		    	    if( tempAttValues!=null ) stv = new StringTokenizer(tempAttValues, ";");
	 		    	    while(sta!=null && sta.hasMoreTokens()) {
	 		    		    String tempPropertyAttr = sta.nextToken().trim();
	 		    		    // Values are consumed in step with the attributes;
	 		    		    // checkParameterTotals has already made the two token counts equal.
	 		    		    String tempPropertyVal = stv.nextToken().trim();
	 		    		    propertyViewUnit=null;
	 		    		    propertyDataUnit=null;
	 		    		    String propertyDaoFlag=objectDaoFlag;
	 		    		    Element propertyClassElement = (Element) classData.selectSingleNode("/data/class/property[./@name = '"+tempPropertyAttr+"']");   	
	 		    		    if(propertyClassElement == null ) {
	 					        // Raising here aborts the batch before updateDAO runs, so no part
	 					        // of it is written.
	 					        throw new ExecutionException("Attempted to update "+tempPropertyAttr+": attribute does not exist in class"+ className+".");
	 					    }
	 		    		    // The view unit comes from the first ECISValue with this name and
	 		    		    // stays null for plain String values; the data unit comes from the
	 		    		    // class metadata.
	 		    		    propertyViewUnit=getPropertyUOM(tempAttValueObjects, tempPropertyAttr);
	 		    		    propertyDataUnit=propertyClassElement.attributeValue("dataunit");
	 		    		    if( objectDaoFlag.equals("modify")) {
	 		    		    	List testNode = foundObjectNode.selectNodes("./property[./@name = '"+tempPropertyAttr+"']");
	 		    		    	if(testNode == null || testNode.size() <= 0 ) {
	 							    throw new ExecutionException("Attempted to update "+tempPropertyAttr+": attribute does not exist in class"+ className+".");
	 						    }   
	 		    		    	Element propertyElement = (Element) foundObjectNode.selectSingleNode("./property[./@name = '"+tempPropertyAttr+"']");   
	 		    		    	String propertyValue = propertyElement.attributeValue("datavalue");
	 		    		    	// A value equal to the stored one is marked "unchanged", so only
	 		    		    	// differing properties carry the modify status; for example,
	 		    		    	// stored "5" and incoming "5" give "unchanged".
	 		    		    	if( tempPropertyVal.equals(propertyValue)) 
	 		    		    		propertyDaoFlag="unchanged";
	 		    		    }
	 		    		    addObjectUpdateProperty(ecObject, tempPropertyAttr, tempPropertyVal, propertyDaoFlag, objectPropertyDayTime, objectLastUpdated, propertyViewUnit, propertyDataUnit);
	 		    	    } // end while
	 		    	} // end if for attUpdates
	 		    } // end for      
	              // The whole batch goes out in one changeObjects call, after every entry has been
	              // built.
	              updateDAO(doc);
	 			
	 		} catch (Exception e) {			
	 			throw new ExecutionException(e.toString(),e);	
	 	     
	 		} // end try-catch
	 		 	
	 } // END updateClassDataByBatch
 
 

	
	
	

	/**
	 * Must be called before any query or update, since every DAO call uses this field.
	 */
	public void setDAO( DAOProxy ecDao) {
		this.ecDaoProxy = ecDao;
	}
	
	/*-------------------------------------------------------------------------------------------------
	 * From here on, we define local helper methods that do not need to deal with 
	 * server level exceptions like ExecutionException and ConfigurationException
	 */
		
	private Element addClass(Document doc, String className ){
	    // The class element is created through a helper bound to doc; callers then add property
	    // elements to the element it returns.
	    XMLFormatHelper xfh = new XMLFormatHelper(doc);
	    return xfh.createClass(className);
	}
	
	private Element addClassProperty(Element ecObject, String name)
	{
		// Only the name is set, which marks the property as requested in a query or as written in
		// an update.
		Element prop = ecObject.addElement("property");
		prop.addAttribute("name", name);		
		return prop;
	}
	
  /*------------------------------------------------------------------------------------------------*/
  /*
   * Start the 2nd, "object-level" of XML document output (PROPERTY elements subelements of OBJECT)
   */
	
	private Element addObject(Document doc, String className, String status, String id, String lastUpdated)
	{
	    // Status is null for query objects; the last-updated attribute and the id child are added
	    // only when given, so create requests carry neither.
	    XMLFormatHelper xfh = new XMLFormatHelper(doc);
	    Element ecObject = xfh.createObject(className, status);
	    if(lastUpdated!=null) ecObject.addAttribute("datalastupdateddate", lastUpdated);
	    if(id!=null) {
	    	Element idElement = ecObject.addElement("id");
	    	idElement.setText(id);
	    }
	    return ecObject;
	}
	
	private Element addObjectUpdateProperty(Element ecObject, String name, String value, String status, 
	                                        String daytime, String lastUpdated, String viewUnit, String dataUnit )
	{
		Element prop = ecObject.addElement("property");
		prop.addAttribute("name", name );
		prop.addAttribute("datavalue", value );
		prop.addAttribute("status", status );
		prop.addAttribute("datadaytime", daytime );
		prop.addAttribute("datalastupdateddate", lastUpdated );
		prop.addAttribute("viewunit", viewUnit );
		prop.addAttribute("dataunit", dataUnit );
		return prop;
	}
	
	
	/**
	 * The operator "is null" puts datanull in place of a value. Any other operator keeps the value
	 * and records the operator, and a null operator adds only the value.
	 */
	private Element addObjectQueryProperty(Element ecObject, String name, String value, String operator)
	{
		Element prop = ecObject.addElement("property");
		prop.addAttribute("name", name);
		if(operator!=null){
		         if (operator.equals("is null"))
		    	    prop.addAttribute("datanull", "true");
		         else
		 		    prop.addAttribute("datavalue", value);
			    prop.addAttribute("operator", operator);
		} else
			prop.addAttribute("datavalue", value);	 
		return prop;
	}
	
	/**
	 * Every query carries fixed wide fromdate and todate bounds, so the date window does not
	 * narrow any condition.
	 */
	private Document createQueryDoc()
	{
	    XMLFormatHelper xfh = new XMLFormatHelper();
	    Document newDoc = xfh.createDocument();
	    Element root = newDoc.getRootElement();
	    Element query = root.addElement("query");
	    Element fromDate = query.addElement("fromdate");
	    Element toDate = query.addElement("todate");
	    fromDate.setText("1900-01-01T00:00:00");
	    toDate.setText("2100-01-01T00:00:00");
	  
	    return xfh.getDocument();
	}
	
	/**
	 * Update and delete requests have no query element, only what callers add under the root.
	 */
	private Document createUpdateDoc(){
		XMLFormatHelper xfh = new XMLFormatHelper();
	    xfh.createDocument();
	    return xfh.getDocument();
   }	
	

	
	/*---------------------------------- Higher (server / query level) function calls -------------------*/

	
	private Document makeRequestXML(String className, String attributeList, String conditionList, 
			                        String conditionValues, String operators) throws ConfigurationException, ExecutionException {
		Document doc = null;
		StringTokenizer sta = null;
		StringTokenizer stv = null;
		StringTokenizer sto = null;
		
		try {
		    if( conditionList!=null )
		    	sta = new StringTokenizer(conditionList, ";");
		    if( conditionValues!=null )
		    	stv = new StringTokenizer(conditionValues, ";");
		    if( operators!=null )
		    	sto = new StringTokenizer(operators, ";");
            // Condition names and values must both be present or both absent and have equal
            // counts; operators, if given, need both lists and the same count. For example, names
            // "A;B" with values "1" fail, and the NullPointerException becomes an
            // ExecutionException in the catch.
            if(
            		((sta!=null) & (stv==null)) | 
            		((sta==null) & (stv!=null)) |	
            	    ((sta!=null) & (stv!=null) && (sta.countTokens()!=stv.countTokens())) |
            	    ((sto!=null && (stv==null || sta==null || sta.countTokens()!=sto.countTokens())))   
                ) {
 		    	     throw new NullPointerException("The number of attributes and their values/operators do not match");
	            }
		    doc = createQueryDoc();
		    Element classElem = addClass(doc, className);
		    // A null attribute list leaves the class element without properties.
		    if( attributeList!=null ) {
                 StringTokenizer st = new StringTokenizer(attributeList, ";");
                 while (st.hasMoreTokens()) {
                     addClassProperty( classElem, st.nextToken().trim());
                 } 
		    }
		    Element objectElem = addObject( doc, className, null, null, null);
		    // Without braces, the loop body is the if/else; each pass takes one token from each
		    // list, so every condition adds one property to the single object element.
		    while(sta!=null && sta.hasMoreTokens()) 
			    if( sto!=null) {
			        addObjectQueryProperty( objectElem, sta.nextToken().trim(), stv.nextToken().trim(),sto.nextToken().trim() );
			    } else {
			    	addObjectQueryProperty( objectElem, sta.nextToken().trim(), stv.nextToken().trim(), null );
			    }
		    return doc;
	    } catch (Exception e) {
	    	throw new ExecutionException(e.getMessage(),e);
	    }
  }
	
	
	/**
	 * When objects is given, one object element is built per affected object, each carrying every
	 * attribute value with that object's id, stamp and daytime; otherwise a single object is built
	 * without them.
	 */
	private Document makeUpdateRequestXML( String daoFlag, String className, 
            AffectedObject[] objects, AttributeValue[] attributes ) throws ConfigurationException, ExecutionException {
		Document doc = null;
		Element objectElem = null;
		
		try {
			doc = createUpdateDoc();
			Element classElem = addClass(doc, className);
		    if( attributes!=null ) {
                for(AttributeValue a: attributes)
                    addClassProperty( classElem, a );
		    }
            if( objects!=null ) {
                // one object element per affected object, each with all attribute values
                for(AffectedObject o: objects) {
    		        objectElem = addObject( doc, className, daoFlag, o.objectId, o.lastUpdated);
    		        // attributes must be non-null here and in the else branch; only the
    		        // class-property loop checks for null.
    		        for(AttributeValue a: attributes)
    			        addObjectUpdateProperty( objectElem, a.getAttribute().trim(), a.getValue().trim(), daoFlag, o.dayTime, o.lastUpdated, null, null );
		        }
		    } else {
		        objectElem = addObject( doc, className, daoFlag, null, null);
		        for(AttributeValue a: attributes)
			        addObjectUpdateProperty( objectElem, a.getAttribute().trim(), a.getValue().trim(), daoFlag, null, null, null, null );
		    }
		    return doc;
	    } catch (Exception e) {
	    	throw new ExecutionException(e.getMessage(),e);
	    }
	}
	
	
	private Document makeUpdateRequestXML( String daoFlag, String className, 
            String objectId, String attributeList, String attributeValues, String daytime, String lastUpdated  ) throws ConfigurationException, ExecutionException {
		Document doc = null;
		StringTokenizer sta = null;
		StringTokenizer stv = null;
		StringTokenizer st = null;
		StringTokenizer stobj = null;
		StringTokenizer stdayt = null;
		StringTokenizer stupdt = null;
		Element objectElem = null;
		
		try {
			// Mismatched attribute and value counts raise here, before any element is built.
			checkParameterTotals(attributeList, attributeValues);
			doc = createUpdateDoc();
			Element classElem = addClass(doc, className);
		    if( attributeList!=null ) {
                st = new StringTokenizer(attributeList, ";");
                while (st.hasMoreTokens()) {
                    addClassProperty( classElem, st.nextToken().trim());
                } 
		    }
            // A ';' marks the id list built by updateClassData. For example, "101;102;" yields two
            // object elements, while a null or plain id takes the single-object branch.
            if( objectId!=null  && objectId.contains(";")) {
                stobj = new StringTokenizer(objectId, ";");
                // Daytimes and stamps are tokenized in parallel with the ids, relying on the
                // caller's blank placeholders to keep positions aligned.
                if(daytime!=null && !daytime.equals("")) stdayt = new StringTokenizer(daytime, ";");
                if(lastUpdated!=null && !lastUpdated.equals("")) stupdt = new StringTokenizer(lastUpdated, ";");
                while ( stobj.hasMoreTokens()) {
                    String tempObjectId=stobj.nextToken();
                    String tempDaytime=stdayt!=null ? stdayt.nextToken() : null;
                    // A blank placeholder becomes null, so no daytime is sent for that object.
                    if( tempDaytime!=null && tempDaytime.trim().equals("") ) tempDaytime = null;
                    String tempLastUpdated=stupdt!=null ? stupdt.nextToken() : null;
    		        objectElem = addObject( doc, className, daoFlag, tempObjectId, tempLastUpdated);
    		        // The tokenizers are rebuilt for each object because every object element
    		        // receives the full attribute set.
    		        if( attributeList!=null ) sta = new StringTokenizer(attributeList, ";");
    		        if( attributeValues!=null ) stv = new StringTokenizer(attributeValues, ";");
    		        while(sta!=null && sta.hasMoreTokens()) 
    			        addObjectUpdateProperty( objectElem, sta.nextToken().trim(), stv.nextToken().trim(), daoFlag, tempDaytime, tempLastUpdated, null, null );
		        }
		    } else {
		        // A null objectId leaves out the id element, which is how the create path sends a
		        // new object.
		        objectElem = addObject( doc, className, daoFlag, objectId, lastUpdated);
		        if( attributeList!=null ) sta = new StringTokenizer(attributeList, ";");
		        if( attributeValues!=null ) stv = new StringTokenizer(attributeValues, ";");
		        while(sta!=null && sta.hasMoreTokens()) 
			        addObjectUpdateProperty( objectElem, sta.nextToken().trim(), stv.nextToken().trim(), daoFlag, daytime, lastUpdated, null, null );
		    }
		    return doc;
	    } catch (Exception e) {
	    	throw new ExecutionException(e.getMessage(),e);
	    }
	}
	
	private Document makeDeleteRequestXML(String className, String objectId)
	    throws ConfigurationException, ExecutionException {
		Document doc = null;
		
		try {
		    doc = createUpdateDoc();
		    // The delete request carries only an object element with status "remove" and the id.
		    addObject( doc, className, "remove", objectId, null);
		    return doc;
	    } catch (Exception e) {
	    	throw new ExecutionException(e.getMessage(),e);
	    }
	}
	
	
	/**
	 * An ExecutionException from the proxy passes through unchanged; any other exception is
	 * wrapped.
	 */
	private Document selectDAO(Document request)
	throws ConfigurationException, ExecutionException 
	{	
	   try { 		
            Document classObjects = ecDaoProxy.getObjects(request , null);
		    return classObjects;     
	    } catch (Exception e) {
	    	if( e instanceof ExecutionException )
	    		throw (ExecutionException)e;
	    	throw new ExecutionException(e.getMessage(),e);
	    }
	}

	/**
	 * Every failure, an ExecutionException included, is wrapped again.
	 */
	public void updateDAO(Document request) throws ConfigurationException, ExecutionException {
           try {
     		   ecDaoProxy.changeObjects( request, null);      
		   } catch (Exception e) {
			   throw new ExecutionException(e.getMessage(),e);
		   }
		}
	// checks that the attribute list and the value list hold the same number of entries
	private void checkParameterTotals (String tempAttributes, String tempAttValues) {
	    // StringTokenizer skips empty tokens, so counts ignore empty slots: "A;B" with "1;;2"
	    // passes, because both lists have two tokens. A mismatch throws NullPointerException,
	    // which callers wrap.
	    StringTokenizer sta = null;
	    StringTokenizer stv = null;
	    
        if( tempAttributes!=null )
            sta = new StringTokenizer(tempAttributes, ";");
        if( tempAttValues!=null )
            stv = new StringTokenizer(tempAttValues, ";");
        if( 
                ((sta!=null) & (stv==null)) | 
        	    ((stv!=null) & (sta==null)) |	
        	    ((stv!=null) & (sta!=null) && (sta.countTokens()!=stv.countTokens()))   
            ) {
	    	     throw new NullPointerException("The number of attributes and their values do not match");
	    }
	}
	
	// this method is called from the updateClassDataByBatch to get the 
	// primary key's that have been configured against the supplied class name
	private List getPrimaryKeys (String className) throws Exception {

 		//get primary key columns
		
 		DAOClass daoClass = UtilityFactory.createDAOClassObject(className);
 		// Key properties come from the DAOClass that UtilityFactory creates for the class name.
 		List<DAOProperty> list = daoClass.getKeyProperties();
		return list;
	}
		
	// this method is called from the updateClassDataByBatch to get the 
	// primary key's that have been configured against the supplied class name
	// as a string
	private String getPrimaryKeysString(List primaryKeys)  throws Exception {

		 // Each key name is followed by ';'. For example, keys CODE and DAYTIME give
		 // "CODE;DAYTIME;", and an empty list gives "".
		 String primaryKeysString="";
		 String tempPk ="";
		 Iterator<DAOProperty> pkIter = primaryKeys.iterator();
		 while(pkIter.hasNext()) {
		     tempPk=  pkIter.next().getPropertyName();
			 primaryKeysString=primaryKeysString + tempPk +";";
		 }    
		 return primaryKeysString;
	}
	
	// this method is called from the updateClassDataByBatch to convert the 
	// object values to a string 
	private String getAttributeValuesString(Vector tempAttValueObjects ) {
		// ECISValue values are appended with a trailing ';', while String elements are appended as
		// they stand with no separator added. For example, two ECISValues 5 and 7 give "5;7;".
		String tempAttValues = "";
 		Iterator tavObj = tempAttValueObjects.listIterator();
 		while (tavObj.hasNext()) {
 			Object tempObj = tavObj.next();
 			if(tempObj instanceof String) {
 				tempAttValues=tempAttValues + tempObj;
 			}
 			if(tempObj instanceof ECISValue) {
 		         ECISValue ecisValueObject = (ECISValue) tempObj;
 		         tempAttValues = tempAttValues + ecisValueObject.getValue() + ";";   
 	        }
 		}	    
 		return tempAttValues;   
	}
	
	// this method is called from the updateClassDataByBatch to get the 
	// UOM string associated with the attribute name that is being evaluated
	private String getPropertyUOM (Vector tempAttValueObjects, String tempPropertyAttr) { 
		// Returns the unit of the first ECISValue whose name equals the attribute; Strings are
		// skipped, and null is returned when nothing matches.
		String propertyUom=null;
		Iterator tavObj = tempAttValueObjects.listIterator();
		while (tavObj.hasNext()) {
 			Object tempObj = tavObj.next();
			String propertyName=null;
			ECISValue ecisValueObject;
	    	if(tempObj instanceof ECISValue) {
	            ecisValueObject = (ECISValue) tempObj;
	            propertyName = ecisValueObject.getName();   
	    	} else {
	    		continue;
	    	}
			if (propertyName.equals(tempPropertyAttr)) {
				propertyUom=ecisValueObject.getUom();
				break;
			}
		}
		return propertyUom;
	}
	
	/*
	* The purpose of this method is to allow us to identify an object if subselection of 
	* its properties matches the primary key search conditions
	*/
	private String findObject(String className, Document classData, String attributes, String values) throws Exception {
        StringTokenizer sta = null;
        StringTokenizer stv = null;
		String primaryKeysString="";  // e.g, "process;id", the key attribs
		boolean objectFound = false;
		List objects;
		List properties;
		int attributeCount;
		int propertiesFound;
		String foundObjectId=null;
		Element objectNodeId;
		String tempVal;
		String tempAttr;
		
		// An object matches only when the number of its key properties whose values equal the
		// supplied values reaches the number of key properties.
		List primaryKeys =  getPrimaryKeys (className);
		attributeCount = primaryKeys.size();
		primaryKeysString=getPrimaryKeysString (primaryKeys);
		
		objects=checkForExistingObjects(classData, false);
		// An empty response returns null, which callers treat as "create".
		if(objects.size() == 0) return foundObjectId;
    	
		Iterator objectsIterator = objects.iterator();
		// Loop over all the <object>s found
		while (objectsIterator.hasNext()) {
			Node objectNode = (Node) objectsIterator.next();
            properties = objectNode.selectNodes("property");
			propertiesFound=0;
	        Iterator propertiesIterator = properties.iterator();
			// Once a match is found, the property scan stops, and the outer loop then breaks as
			// well.
			while (propertiesIterator.hasNext() && !objectFound) {
				Node propertyNode = (Node) propertiesIterator.next();
				
				String propertyName = ((Element) propertyNode).attributeValue("name");
				if( checkStringsForAttribute(split(primaryKeysString), propertyName) ) {
					String propertyValue = ((Element) propertyNode).attributeValue("datavalue");
	        	    // The supplied lists are re-tokenized for each key property so that every
	        	    // supplied pair is scanned against it.
	        	    if( attributes!=null ) sta = new StringTokenizer(attributes, ";");
	        	    if( values!=null ) stv = new StringTokenizer(values, ";");
	        	    while(sta!=null && sta.hasMoreTokens()) {
	    	            tempAttr=sta.nextToken().trim();
	    	            tempVal=stv.nextToken().trim();
	        	        if( propertyName.equals(tempAttr)) {
	        	        	if(propertyValue.equals(tempVal)) {
	        	        		// With keys CODE and DAYTIME, and an object with CODE=A and
	        	        		// DAYTIME=d, the input "CODE;DAYTIME;X" with "A;d;1" reaches 2
	        	        		// matches, which equals 2 keys, so the object is found.
	        	        		if(++propertiesFound==attributeCount) {
	        	        			objectFound=true;
	        	        			break;
	        	        		}
	        	        	}
	        	        }
	        	    }
				}
			}
			if(objectFound) {
			    // The id of the first fully matching object in response order is returned.
			    objectNodeId = (Element) objectNode.selectSingleNode("id");
			    foundObjectId=objectNodeId.getText();
			    break;
			}
		}
		return foundObjectId;
	}
	
	/*
	* The purpose of this method is to copy all properties to the output XML document
	*/
	private void copyNodes(Element classNode, Document classData ) throws ExecutionException {
        	
		List classes;
		Node classElement = null;
		
		Node propertyElement = null;
		
		List properties;

 		// The path is relative to the document node, so it selects class elements under the root
 		// element "data".
 		classes = classData.selectNodes("data/class");
 		if(classes.size() == 0) throw new ExecutionException("No classes were found for the requested class.");
		Iterator classesIterator = classes.iterator();
		// Loop over all the <class>s found
		while (classesIterator.hasNext()) {
		    classElement = (Node) classesIterator.next();

		    properties = classElement.selectNodes("property");
	        Iterator propertiesIterator = properties.iterator();
			// Loop over all the <property>s found
			while (propertiesIterator.hasNext()) {
				propertyElement = (Node) propertiesIterator.next();  
				// The clone is added, so the response document keeps its own property elements.
				classNode.add((Element) propertyElement.clone());
			} 
		} 
	}

	
	/**
	 * Collects the names of class properties whose datarequired is "true" as a ';'-terminated
	 * list, such as "A;B;"; with no class element it throws NullPointerException.
	 */
	private String findRequiredAttributes(Document classData ) throws ExecutionException {
	
		String requiredProperty="";
		List dataClasses = classData.selectNodes("data/class");
		if(dataClasses.size() == 0) 
				throw new NullPointerException("No classes were found for the requested class.");
		List requiredPropertiesList =  classData.selectNodes("data/class/property[./@datarequired = 'true']");
		Iterator rplIterator = requiredPropertiesList.iterator();
		while (rplIterator.hasNext()) {
			Node propertyNode = (Node) rplIterator.next();
			String propElemValue = ((Element) propertyNode).attributeValue("name");
			requiredProperty=requiredProperty+propElemValue + ";";
		}
		return requiredProperty;
	}

	/**
	 * Returns true only when every entry of propertyList, after trimming, appears exactly in the
	 * split of attributeList; attributeList entries are not trimmed.
	 */
	public boolean checkStringsForAllAttributes(String  attributeList, String propertyList) {
		String[] attributes=split(attributeList);
		String  stringToCheck = null;
		boolean stringsFound = false;

		String[] properties = propertyList.split(";");
		if(properties != null) {
		    int propertyCount = properties.length;
		    int propertiesFound = 0;
		    for (int i = 0; i < propertyCount; i++) {
		    	stringToCheck =  properties[i].trim();
			    if(  checkStringsForAttribute(attributes, stringToCheck) ) {
    			     propertiesFound++;
			    }
		    }
		    if( propertiesFound == propertyCount ) {
                stringsFound = true;
		    }
		}
		return stringsFound;
	}

	/**
	 * The comparison is exact and case-sensitive, and the first hit returns true.
	 */
	public boolean checkStringsForAttribute(String[] attributes, String propertyName) {
		for(String a: attributes){
			if( a.equals(propertyName) ){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * With errorCheck true, an empty result raises ExecutionException; otherwise the list, which
	 * may be empty, is returned.
	 */
	private List checkForExistingObjects(Document document, boolean errorCheck ) throws ExecutionException {
		List objects = document.selectNodes("data/object");
	    if( objects.size() == 0 && errorCheck) {
	        throw new ExecutionException("No objects were found for the requested class.");
	    } else {
	    	return objects;  
	    }
	}
	
	/**
	 * Overwrites the file with doc.asXML() encoded in the platform default charset; failures are
	 * printed to standard error and never rethrown.
	 */
	public void writeXMLDocumentToFileForDebugging(String pathString, Document doc) {
		
		File xmlFile = new File(pathString);
        try {
			FileOutputStream os = new FileOutputStream(xmlFile, false);
			os.write( doc.asXML().getBytes() );
			os.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return;
	}
	
	  /**
	   * Only '<' and '>' are escaped, so "a<b" becomes "a&lt;b", while '&' and quotes are copied
	   * unchanged.
	   */
	  private String convertToXMLFormat(String xmlString) {
		  String convertedxmlChar = "";
		  char[] xmlChars = xmlString.toCharArray(); 
	      for (int i=0; i < xmlChars.length; i++) {
	    	  switch(xmlChars[i]) {
	    	     case '<': convertedxmlChar += "&lt;" ;
	    	              break;
    	    	 case '>': convertedxmlChar += "&gt;" ;
	    	              break;
	    	     default:  convertedxmlChar += xmlChars[i];
	    	  }	 
		   }
	      return convertedxmlChar;
	  }
	  
	  /**
	   * Formats the current time with the given SimpleDateFormat pattern; an invalid pattern
	   * throws IllegalArgumentException.
	   */
	  private String returnCurrentDate(String dateFormat){
			Date checkDate = Calendar.getInstance().getTime();
			SimpleDateFormat dateFormatHelper = new SimpleDateFormat(dateFormat);
			return dateFormatHelper.format(checkDate);
		}

   /*----------------------------------------------------------------------------------------------*/



	private Document getClassDAOData(String className, String[] attributes,
			Condition[] conditions) throws ExecutionException {
		// Goes straight to the proxy instead of selectDAO, so an ExecutionException from it is
		// wrapped again.
		try {
		    Document doc = makeRequestXML(className, attributes, conditions);
		    Document objects = ecDaoProxy.getObjects(doc, null);
		    
		    return objects;
		} catch (Exception e) {			
			throw new ExecutionException(e.getMessage(),e);	
		}		
	}



	/**
	 * attributes may be null, but conditions must not be, since every condition becomes a query
	 * property on the single object element.
	 */
	private Document makeRequestXML(String className, String[] attributes,Condition[] conditions) {
		Document doc = null;
		doc = createQueryDoc();
		Element classElem = addClass(doc, className);
		if( attributes!=null )
		                 for(String av: attributes ) 
                             addClassProperty( classElem, av );
		Element objectElem = addObject( doc, className, null, null, null);
		for(Condition condition: conditions)
			addObjectQueryProperty( objectElem, condition );

		return doc;
	}



	/**
	 * Unpacks the condition so that "is null" and the other operators follow the rules of the
	 * string overload.
	 */
	private Element addObjectQueryProperty(Element ecObject, Condition condition) {
		return addObjectQueryProperty( ecObject, condition.getAttribute(), condition.getValue(), condition.getOperator() );
	 
	}

	private Element addClassProperty(Element ecObject, AttributeValue av) {
		return addClassProperty(ecObject, av.getAttribute() );
	}
	
	/**
	 * An empty array makes the update query request no class properties; only the conditions
	 * select the objects.
	 */
	private static String[] REQUEST_ATTRIBUTES = new String[]{};
		
	/**
	 * Updates data based on the attributes parameter
	 */
	public void updateClassData(String className, AttributeValue[] attr, Condition[] conditions) throws ExecutionException
	{
		// Null arguments become empty arrays; with no conditions, the query carries no
		// restrictions on the object.
		if( attr == null ) attr = new AttributeValue[0]; 
		if( conditions == null ) conditions = new Condition[0];

		try {

			String dayTime = null;
			String[] attrs = REQUEST_ATTRIBUTES;
			Document classData = getClassDAOData(className, attrs, conditions);
			
			// No matching object raises ExecutionException, so an empty modify request is never
			// sent.
			List<Element> objects = (List<Element>)checkForExistingObjects(classData, true);
			
			String lastUpdated = null;
			String objectId = null;			

			// The array has exactly one slot per matched object, and each slot is filled once in
			// response order.
			AffectedObject[] aObjects = new AffectedObject[objects.size()]; 
			int i = 0;

			sObjects:
			for(Element e: objects){
				
				AffectedObject a = (aObjects[i++] = new AffectedObject());
				a.name = e.attributeValue("name");
				a.lastUpdated = e.attributeValue("datalastupdateddate");
				a.objectId = e.selectSingleNode("id").getText();
				
				List<Element> properties =  e.selectNodes("property");
				sProperties:
				for(Element prop: properties ){
					String propName = prop.attributeValue("name");
					// If both DAYTIME and OBJECT_START_DATE are present, the later one in the
					// response wins; if neither is present, dayTime stays null.
					if( !"DAYTIME".equals(propName) && !"OBJECT_START_DATE".equals(propName)) 
						continue sProperties;
					a.dayTime = prop.attributeValue("datavalue");
				}
						
			}
			
			Document updateDoc = makeUpdateRequestXML("modify", className, aObjects, attr);	
			// All matched objects go out in one modify request through the proxy directly, and
			// each object receives every attribute value.
			ecDaoProxy.changeObjects(updateDoc, null);
			 
		} catch (Exception x){
			// The message is fixed; the original failure is available only as the cause.
			throw new ExecutionException("Error updating data", x);
		}
	}

}
