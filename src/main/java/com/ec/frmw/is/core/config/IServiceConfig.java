package com.ec.frmw.is.core.config;

import com.ec.frmw.is.core.exception.ConfigurationException;

import java.util.Map;

/**
 * This is the interface that is used for containing all the needed propertyValues for any Adapter/Executable to
 * function.
 */

public interface IServiceConfig
{
	/**
	 * Service property keys.
	 */
	public static final String MISSING_VALUES_PERCENTAGE	= "MISSING_VALUES_PERCENTAGE";
	public static final String DATA_FILE					= "DATA_FILE";
	
	/**
	 * Object and string service properties are separate stores. In PropertyConfig,
	 * getServicePropertyKeys reports a key found in both as Object.
	 */
	Object getServiceObjectProperty(String key) throws ConfigurationException;
	
	void setServiceObjectProperty(String key, Object object) throws ConfigurationException;
	
	String getServiceProperty(String key) throws ConfigurationException;

	void setServiceProperty(String key, String value) throws ConfigurationException;

	/**
	 * This method will return the service property keys of this IConfig instance mapped to their value types
	 * @return The service property keys of this IConfig instance mapped to their value types
	 */
	Map<String, Class> getServicePropertyKeys();
}
