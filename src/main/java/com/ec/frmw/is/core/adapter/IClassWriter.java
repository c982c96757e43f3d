package com.ec.frmw.is.core.adapter;

import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;

/**
 * Implementations of this Adapter type will allow for writing class structure object data
 * 
 */
public interface IClassWriter extends IAdapter
{
	/**
	 * This method will insert a new row of data for a given class
	 * @param dsName
	 * @param className
	 * @param jobId
	 * @throws ExecutionException
	 * @throws ConfigurationException
	 */
	public void insertClassData(String dsName, String className, String jobId)
		throws ExecutionException, ConfigurationException;
	
	/**
	 * This method will update the existing class data
	 * @param dsName
	 * @param className
	 * @param keyName
	 * @param keyValue
	 * @param action
	 * @param jobId
	 * @throws ExecutionException
	 * @throws ConfigurationException
	 */
	public void updateClassData(String dsName, String className, String keyName, String keyValue, String action,
		String jobId) throws ExecutionException, ConfigurationException;
		
	/**
	 * This method will delete the existing class data
	 * @param dsName
	 * @param className
	 * @param keyName
	 * @param keyValue
	 * @throws ExecutionException
	 * @throws ConfigurationException
	 */
	public void deleteClassData(String dsName, String className, String keyName, String keyValue)
		throws ConfigurationException, ExecutionException;
}
