package com.ec.frmw.is.core.config.impl;

import com.ec.eccore.util.CacheMgr;
import com.ec.frmw.is.core.config.IConfig;
import com.ec.frmw.is.core.exception.ConfigurationException;

import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class represents a Configuration Factory. This factory will initialize the Configuration objects that will be
 * used for the different execution time types.
 */

public class ConfigFactory
{
	/**
	 * Configs by id, registered with CacheMgr under a fixed name. Hashtable locks each single
	 * call, but a get followed by a put is not atomic.
	 */
	private static Map<String, IConfig> configList = CacheMgr.registerCacheableObject(new Hashtable<String, IConfig>(), 
		"com.ec.frmw.is.core::configList");

	static Logger log														= Logger.getLogger(ConfigFactory.class);

	public static IConfig getConfig(String configId) throws ConfigurationException
	{
		return null;
	}
}
