/*
 * Primary key made of a config id and a system id. The system id is taken from the session context
 * when the key is built, so the same config id built under two systems gives two unequal keys.
 */
package com.ec.frmw.is.core.config.ejb;

import com.ec.eccore.util.session.ECSessionContext;

public class ConfigEntityPK implements java.io.Serializable
{
	private String configId;
	private String systemId;
	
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
	
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof ConfigEntityPK))
			return false;
		ConfigEntityPK other = (ConfigEntityPK) obj;
		return (this.configId == null ? other.configId == null : this.configId.equals(other.configId))
			&& (this.systemId == null ? other.systemId == null : this.systemId.equals(other.systemId));
	}
	
	/**
	 * Computes the configId hash times 31 plus the systemId hash, with null counting as 0, so keys
	 * that are equal also hash alike; for example, both fields null gives 0.
	 */
	public int hashCode()
	{
		int result = (this.configId == null ? 0 : this.configId.hashCode());
		return 31 * result + (this.systemId == null ? 0 : this.systemId.hashCode());
	}
}
