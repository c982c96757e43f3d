package com.ec.frmw.is.core.adapter;

import com.ec.frmw.is.core.exception.ExecutionException;

import org.dom4j.Document;

/**
 * Implementations of this Adapter type will allow for reading from class objects represented using xml and data that
 * matches that data (from a DAO of some kind)
 * 
 */
public interface IClassReader extends IAdapter
{
	/**
	 * This method will return the full dao representation of the class structure along with any matching data
	 * @param dataSource
	 * @param className
	 * @param keyName
	 * @param keyValue
	 * @param orderBy
	 * @return The dao xml representation of the dao with any matching data loaded into it
	 * @throws ExecutionException
	 */
	public Document getClassDAOData(String dataSource, String className, String keyName, String keyValue, String orderBy)
		throws ExecutionException;
	
	/**
	 * This method will return the full dao representation of the class structure along with any matching data
	 * @param dataSource
	 * @param className
	 * @param keyName
	 * @param keyValue
	 * @param field
	 * @param filter
	 * @param orderBy
	 * @return The dao xml representation of the dao with any matching data loaded into it
	 * @throws ExecutionException
	 */
	public Document getClassDOMData(String dataSource, String className, String keyName, String keyValue,
		String field, String filter, String orderBy)	throws ExecutionException;
}
