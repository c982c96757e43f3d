package com.ec.frmw.is.core.config.ejb;

import com.ec.eccore.util.session.ECSessionContext;

public class ConfigEntityPK
{
	private String configId;
	private String systemId;
	
	/**
	 * The system id is not passed in. It is taken from the session context when the key is built.
	 */
	public ConfigEntityPK(String configId)
	{
		this.configId = configId;
		this.systemId = ECSessionContext.getSystemName();
	}
	
	public String getConfigId()
	{
		return this.configId;
	}
	
	public String getSystemId()
	{
		return this.systemId;
	}
}
