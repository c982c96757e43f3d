/*
 * Abstract API for listing classes and attributes and for reading, inserting, updating and
 * deleting a class's data. Reads return dom4j documents. Each data operation has two overloads.
 * One takes String arrays of names, values and conditions; the other takes AttributeValue and
 * Condition objects. The overloads differ in argument count, so calls never clash. WSModule
 * registers WebserviceApiImpl under this type.
 */
package com.ec.frmw.is.ext.ws.services;

import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.ext.ws.AttributeValue;
import com.ec.frmw.is.ext.ws.Condition;

import org.dom4j.Document;

public abstract class WebserviceApi {
	
	/**
	 * The read methods declare only ExecutionException; the insert, update and delete methods also
	 * declare ConfigurationException.
	 */
	public abstract Document getClasses() throws ExecutionException;

	public abstract Document getAttributes(String className) throws ExecutionException;

	public abstract Document getClassData(String className,
			String[] attributeNames, String[] colNames, String[] operations, String[] values) throws ExecutionException;

	public abstract void insertClassData(String className,
			String[] attributeNames, String[] values)
			throws ExecutionException, ConfigurationException;

	public abstract void deleteClassData(String className,
			String[] attributeNames, String[] values, String[] conditions)
			throws ConfigurationException, ExecutionException;

	public abstract void updateClassData(String className,
			String[] attributeNames, String[] updValues, String[] updAttrs,
			String[] selValues, String[] selConditions)
			throws ConfigurationException, ExecutionException;
		
	public abstract void insertClassData(String className, AttributeValue [] aval)
			throws ExecutionException, ConfigurationException;

	public abstract Document getClassData(String className,
			String[] attributeNames, Condition [] conditions)
			throws ExecutionException;

	public abstract void updateClassData(String className,
			AttributeValue [] updAttrs, Condition [] conditions)
			throws ConfigurationException, ExecutionException;

	public abstract void deleteClassData(String className, Condition [] conditions)
			throws ConfigurationException, ExecutionException;
		
}
