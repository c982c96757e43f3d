package com.ec.frmw.is.core.config;

import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;

import java.io.Serializable;

/**
 * This is the interface that is used for containing all the needed information for any Adapter/Executable to
 * function.
 */

public interface IConfig extends IServiceConfig, ISystemConfig, IJobConfig, Serializable
{
	/**
	 * In PropertyConfig this hands the config to each registered listener in the order added, and
	 * an exception stops the remaining listeners.
	 */
	void commitChanges() throws ExecutionException, ConfigurationException;
	
	/**
	 * This method will set the configId of the config
	 * @param configId
	 */
	void setConfigId(String configId);
	
	/**
	 * This method will return the configId of the config
	 * @return The configId of the config
	 */
	String getConfigId();
}
