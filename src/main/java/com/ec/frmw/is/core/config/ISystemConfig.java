package com.ec.frmw.is.core.config;

import com.ec.frmw.is.core.exception.ConfigurationException;

/**
 * This is the interface that is used for containing all the needed information for any Adapter/Executable to
 * function.
 */
public interface ISystemConfig
{
	/**
	 * Key under which the property file location is read through getSystemProperty.
	 */
	public static final String PROPERTY_FILE_LOCATION	= "PROPERTY_FILE_LOCATION";
	
	String getSystemProperty(String key) throws ConfigurationException;

	void setSystemProperty(String key, String value) throws ConfigurationException;
}
