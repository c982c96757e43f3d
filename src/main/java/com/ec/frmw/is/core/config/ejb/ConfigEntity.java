package com.ec.frmw.is.core.config.ejb;

import com.ec.frmw.is.core.config.IConfig;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote view of a config entity. IConfig extends Serializable, so the config can be passed across
 * the remote getConfig and setConfig calls.
 */
public interface ConfigEntity extends EJBObject
{
	/**
	 * This method will return the actual serialized IConfig object
	 * @return The actual serialized IConfig object
	 * @throws RemoteException
	 */
	IConfig getConfig() throws RemoteException;
	
	/**
	 * This method will overwrite the current configuration setup with the specified one
	 * @param config The new IConfig object that will overwrite the current one
	 * @throws RemoteException
	 */
	void setConfig(IConfig config) throws RemoteException;
}
