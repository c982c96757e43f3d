/*
 * Turns each class data request into a call on the injected ECAdapter. Array arguments for
 * attributes, values and conditions are flattened by join into semicolon-terminated strings before
 * the call. The overloads that take AttributeValue or Condition arrays pass them through
 * unchanged. Both getClassData variants send the adapter's document through the XMLNilFilter with
 * the class name, so the filter must be set before any class data is read.
 */
package com.ec.frmw.is.ext.ws.services.impl;

import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.util.XMLUtil;
import com.ec.frmw.is.ext.ec.adapter.ECAdapter;
import com.ec.frmw.is.ext.ws.AttributeValue;
import com.ec.frmw.is.ext.ws.Condition;
import com.ec.frmw.is.ext.ws.services.WebserviceApi;
import com.ec.frmw.is.ext.ws.services.XMLNilFilter;

import org.dom4j.Document;

/**
 * This is a facade of sorts to encapsulate conversions and make modules loosely coupled. 
 *
 */
public class WebserviceApiImpl extends WebserviceApi {

	/**
	 * Performs every read and write, so it must be injected before any method is called.
	 */
	private ECAdapter classAdapter;

	private XMLUtil xmlUtil;

	/**
	 * Applied only to the results of the two getClassData methods.
	 */
	private XMLNilFilter filter;

	public void setClassAdapter(ECAdapter classAdapter) {
		this.classAdapter = classAdapter;
	}

	public void setXmlUtil(XMLUtil xmlUtil) {
		this.xmlUtil = xmlUtil;
	}

	public void setFilter(XMLNilFilter f) {
		this.filter = f;
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.WebserviceApi#getClasses()
	 */
	@Override
	public Document getClasses() throws ExecutionException {
		// Asks the adapter for the CLASS source, selecting CLASS_NAME and CLASS_TYPE with no
		// condition. The column order matches DetanglerImpl, which reads the name from the first
		// node of each record and the type from the second.
		return classAdapter.getClassDOMData("CLASSES", "CLASS", "CLASS",
				"CLASS_NAME;CLASS_TYPE", null, null, null);
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.WebserviceApi#getAttributes(java.lang.String)
	 */
	@Override
	public Document getAttributes(String className) throws ExecutionException {
		// Same shape as getClasses, but on CLASS_ATTRIBUTE with the condition CLASS_NAME =
		// className. Each record returns the attribute name and then the data type.
		return classAdapter.getClassDOMData("ATTRIBUTES", "ATTRIBUTE",
				"CLASS_ATTRIBUTE", "ATTRIBUTE_NAME;DATA_TYPE", "CLASS_NAME",
				className, "=");
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.WebserviceApi#getClassData(java.lang.String, java.lang.String[], java.lang.String[], java.lang.String[], java.lang.String[])
	 */
	@Override
	public Document getClassData(String className, String[] attributes,
			String[] conditionList, String[] conditionValues,
			String[] conditionOperators) throws ExecutionException {
		// className serves as both the record element name and the source. A null array becomes an
		// empty string through join, so omitted conditions are passed as "".
		Document doc = classAdapter.getClassDOMData("OBJECTS", className, className,
				join(attributes), join(conditionList), join(conditionValues),
				join(conditionOperators));
		// Every read of class data goes through the filter before it is returned.
		return filter.filterDaoXml(doc,className);
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.WebserviceApi#insertClassData(java.lang.String, java.lang.String[], java.lang.String[])
	 */
	@Override
	public void insertClassData(String className, String[] attributes,
			String[] values) throws ExecutionException, ConfigurationException {
		// Positions in the two joined strings correspond, e.g. {"A","B"} and {"1","2"} give "A;B;"
		// and "1;2;".
		classAdapter.insertClassData(className, join(attributes),
				join(values));
	}

	/**
	 * Joins strings in the format used for batched calls.
	 * 
	 * @param attributes
	 *            Attributes to join
	 * @return The attributes joined by a semicolon
	 */
	public static String join(String[] attributes) {
		// A null array yields an empty string instead of failing, so optional arrays can be left
		// out.
		if (attributes == null)
			return "";
		StringBuffer buf = new StringBuffer();
		// Every element, including the last, is followed by a semicolon: {"A","B"} gives "A;B;",
		// an empty array gives "", and a null element appends the text null.
		for (String s : attributes) {
			buf.append(s);
			buf.append(';');
		}
		return buf.toString();
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.WebserviceApi#deleteClassData(java.lang.String, java.lang.String[], java.lang.String[], java.lang.String[])
	 */
	@Override
	public void deleteClassData(String className, String[] conditionList,
			String[] conditionValues, String[] conditionOperators)
			throws ConfigurationException, ExecutionException {
		// Condition names, values and operators are joined separately and matched by position,
		// e.g. {"X"}, {"5"} and {"="} give "X;", "5;" and "=;".
		classAdapter.deleteClassData(className, join(conditionList),
				join(conditionValues), join(conditionOperators));
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.WebserviceApi#updateClassData(java.lang.String, java.lang.String[], java.lang.String[], java.lang.String[], java.lang.String[], java.lang.String[])
	 */
	@Override
	public void updateClassData(String className, String[] attributes,
			String[] values, String[] conditionList,
			String[] conditionValues, String[] conditionOperators)
			throws ConfigurationException, ExecutionException {
		// Each of the five arrays is joined on its own and passed in argument order after the
		// class name.
		classAdapter.updateClassData(className, join(attributes),
				join(values), join(conditionList),
				join(conditionValues), join(conditionOperators));
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.WebserviceApi#insertClassData(java.lang.String, com.ec.frmw.is.ext.ws.AttributeValue[])
	 */
	@Override
	public void insertClassData(String className, AttributeValue[] data)
			throws ExecutionException, ConfigurationException {
		// The structured overloads skip join and leave the encoding to the adapter.
		classAdapter.insertClassData(className, data);
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.WebserviceApi#getClassData(java.lang.String, java.lang.String[], com.ec.frmw.is.ext.ws.Condition[])
	 */
	@Override
	public Document getClassData(String className, String[] attributes,
			Condition[] conditions) throws ExecutionException {
		// Unlike the string-array variant, the attributes stay an array and no OBJECTS container
		// name is passed. The result still goes through the same filter.
		Document doc = classAdapter.getClassData(className, attributes, conditions);
		return filter.filterDaoXml(doc,className);
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.WebserviceApi#updateClassData(java.lang.String, com.ec.frmw.is.ext.ws.AttributeValue[], com.ec.frmw.is.ext.ws.Condition[])
	 */
	@Override
	public void updateClassData(String className, AttributeValue[] attr,
			Condition[] conditions) throws ConfigurationException,
			ExecutionException {
		classAdapter.updateClassData(className, attr, conditions);
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.WebserviceApi#deleteClassData(java.lang.String, com.ec.frmw.is.ext.ws.Condition[])
	 */
	@Override
	public void deleteClassData(String className, Condition[] conditions)
			throws ConfigurationException, ExecutionException {
		classAdapter.deleteClassData(className, conditions);
	}
	

}
