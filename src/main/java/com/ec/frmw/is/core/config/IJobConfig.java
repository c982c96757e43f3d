package com.ec.frmw.is.core.config;

import com.ec.frmw.is.core.exception.ConfigurationException;

import java.util.Map;

/**
 * This is the interface that is used for containing all the needed propertyValues for any Adapter/Executable to
 * function.
 */

public interface IJobConfig
{
	/**
	 * Job property keys. SOURCE_SYSTEM holds a space rather than an underscore, so always use the
	 * constant instead of retyping the text.
	 */
	public static final String SOURCE_SYSTEM		= "SOURCE SYSTEM";
	public static final String TARGET_TAGS			= "TARGET_TAGS";
	public static final String SOURCE_TAGS			= "SOURCE_TAGS";
	public static final String SAMPLES_PROCESSED	= "SAMPLES_PROCESSED";

	/**
	 * String and object job properties are kept in separate stores, so one key can hold a value in
	 * each.
	 */
	String getJobProperty(String key)
		throws ConfigurationException;

	void setJobProperty(String key, String value)
		throws ConfigurationException;
	
	Object getJobObjectProperty(String key)
		throws ConfigurationException;

	void setJobObjectProperty(String key, Object obj)
		throws ConfigurationException;
	
	/**
	 * This method will return the job property keys of this IConfig instance mapped to their value types
	 * @return The job property keys of this IConfig instance mapped to their value types
	 */
	Map<String, Class> getJobPropertyKeys();
}
