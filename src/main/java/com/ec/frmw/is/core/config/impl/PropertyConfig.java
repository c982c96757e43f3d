/*
 * Keeps a configuration in separate in-memory hash maps for the service, system and job scopes,
 * with the service and job scopes each split into string values and object values, plus a config
 * id. Setters overwrite any earlier value for a key, and getters return null for keys never set.
 * commitChanges hands the whole object to each registered listener in the order they were added,
 * so each listener sees every value set up to that call.
 */
package com.ec.frmw.is.core.config.impl;

import com.ec.frmw.is.core.config.IConfig;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.ICommitListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class represents a Configuration object that contains all the needed information for any Adapter/Executable to
 * function.
 */

public class PropertyConfig implements IConfig
{
	Map<String, Object> objectProperties;
	private String configId;
	/**
	 * The LinkedList keeps registration order, and adding the same listener twice makes it commit
	 * twice.
	 */
	private List<ICommitListener> listeners;
	/**
	 * String and object values of one scope live in separate maps, so the same key can hold one
	 * value of each kind at once.
	 */
	private Map<String, String> serviceProperties;
	private Map<String, Object> serviceObjectProperties;
	private Map<String, String> systemProperties;
	private Map<String, Object> jobObjectProperties;
	private Map<String, String> jobProperties;

	/**
	 * Creates an empty configuration with no properties and no commit listeners.
	 */
	public PropertyConfig()
	{
		this.objectProperties			= new HashMap<String, Object>();
		this.listeners					= new LinkedList<ICommitListener>();
		this.serviceProperties			= new HashMap<String, String>();
		this.serviceObjectProperties	= new HashMap<String, Object>();
		this.systemProperties			= new HashMap<String, String>();
		this.jobObjectProperties		= new HashMap<String, Object>();
		this.jobProperties				= new HashMap<String, String>();
	}
	
	public void addListener(ICommitListener listener)
	{
		this.listeners.add(listener);
	}
	
	public void setConfigId(String id)
	{
		this.configId = id;
	}

	public String getConfigId()
	{
		return this.configId;
	}
	
	/**
	 * An exception from one listener ends the loop, so listeners added after it are not called;
	 * with no listeners the method does nothing.
	 */
	public void commitChanges() throws ExecutionException, ConfigurationException
	{
		for(ICommitListener listener : this.listeners)
		{
			listener.commit(this);
		}
	}
	
	/**
	 * Reads only the string map, so a value stored under the same key with
	 * setServiceObjectProperty is not returned here.
	 */
	public String getServiceProperty(String key) throws ConfigurationException
	{
		return this.serviceProperties.get(key);
	}
	
	public Object getServiceObjectProperty(String key) throws ConfigurationException
	{
		return this.serviceObjectProperties.get(key);
	}
		
	public void setServiceProperty(String key, String value) throws ConfigurationException
	{
		this.serviceProperties.put(key, value);
	}
	
	public void setServiceObjectProperty(String key, Object object) throws ConfigurationException
	{
		this.serviceObjectProperties.put(key, object);
	}
	
	public String getSystemProperty(String key) throws ConfigurationException
	{
		return this.systemProperties.get(key);
	}
	
	public void setSystemProperty(String key, String value) throws ConfigurationException
	{
		this.systemProperties.put(key, value);
	}
	
	public String getJobProperty(String key) throws ConfigurationException
	{
		return this.jobProperties.get(key);
	}
	
	public void setJobProperty(String key, String value) throws ConfigurationException
	{
		this.jobProperties.put(key, value);
	}

	public Object getJobObjectProperty(String key) throws ConfigurationException
	{
		return this.jobObjectProperties.get(key);
	}
	
	public void setJobObjectProperty(String key, Object value) throws ConfigurationException
	{
		this.jobObjectProperties.put(key, value);
	}
	
	/**
	 * Maps each service key to String.class if it is in the string map or Object.class if it is in
	 * the object map. The object map is read second, so a key found in both maps is reported as
	 * Object.class; for example, key A in both maps gives {A=Object.class}.
	 */
	public Map getServicePropertyKeys()
	{
		Map<String, Class> properties = new HashMap<String, Class>();
		for(String key : this.serviceProperties.keySet())
		{
			properties.put(key, String.class);
		}
		for(String key : this.serviceObjectProperties.keySet())
		{
			properties.put(key, Object.class);
		}
		
		return properties;
	}
	
	/**
	 * Works the same way as getServicePropertyKeys: a job key present in both maps ends up as
	 * Object.class because the object map is read last.
	 */
	public Map<String, Class> getJobPropertyKeys()
	{
		Map<String, Class> properties = new HashMap<String, Class>();
		for(String key : this.jobProperties.keySet())
		{
			properties.put(key, String.class);
		}
		for(String key : this.jobObjectProperties.keySet())
		{
			properties.put(key, Object.class);
		}
		
		return properties;
	}
}
