/*
 * Home interface through which clients create a ConfigEntity from a config id and a system id, or
 * look one up by its ConfigEntityPK.
 */
package com.ec.frmw.is.core.config.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface ConfigEntityHome extends EJBHome
{
	ConfigEntity create(String configId, String systemId)
		throws CreateException, RemoteException;
	ConfigEntity findByPrimaryKey(ConfigEntityPK pk)
		throws FinderException, RemoteException;
}
