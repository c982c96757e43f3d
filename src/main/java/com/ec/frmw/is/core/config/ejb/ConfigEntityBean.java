/*
 * Entity bean that holds one IConfig in memory together with its primary key, the container
 * context and a dirty flag. The container sets the context first; ejbActivate then reads the key
 * from it, ejbLoad and ejbStore clear the dirty flag, and ejbPassivate drops both key and config.
 * After reactivation the key comes back from the context, but the config stays null until
 * setConfig is called again.
 */
package com.ec.frmw.is.core.config.ejb;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.is.core.config.IConfig;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

/**
 * Entity bean holding an IConfig object.
 */

public class ConfigEntityBean implements EntityBean
{
	private ConfigEntityPK ePK;
	private IConfig config;
	private EntityContext ctx;
	/**
	 * Only setDirty sets this to true; ejbLoad and ejbStore always reset it to false.
	 */
	private boolean dirty;

	public ConfigEntityBean()
	{ }

	public void ejbActivate() throws EJBException, RemoteException
	{
		// Depends on setEntityContext having run first; after unsetEntityContext ctx is null and
		// this line throws NullPointerException.
		ePK = (ConfigEntityPK)ctx.getPrimaryKey();
	}

	public boolean isDirty()
	{
		return this.dirty;
	}

	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	public void ejbLoad() throws EJBException, RemoteException
	{
		dirty = false;
	}

	public void ejbPassivate() throws EJBException, RemoteException
	{
		ePK = null;
		config = null;
	}

	public void ejbRemove() throws RemoveException, EJBException, RemoteException
	{
	}

	public void ejbStore() throws EJBException, RemoteException
	{
		if(isDirty())
		{
		}
		
		dirty = false;
	}
	
	public ConfigEntityPK ejbCreate(String id, IConfig config)
	{
		return null;
	}
	
	public void ejbPostCreate(String id, IConfig config)
	{
	}
	
	public void setEntityContext(EntityContext ctx) throws EJBException, RemoteException
	{
		this.ctx = ctx;
	}

	public void unsetEntityContext() throws EJBException, RemoteException
	{
		ctx = null;
	}
	
	/**
	 * Opens a connection for the caller principal of the context and returns the given key
	 * unchanged when the query yields a row. A missing row raises ObjectNotFoundException, which
	 * the catch wraps like any other exception into an EJBException carrying the key and the cause
	 * text. The finally block hands connection, statement and result set to cleanUp in every case.
	 */
	public ConfigEntityPK ejbFindByPrimaryKey(ConfigEntityPK pk) throws FinderException
	{
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		
		try{
			conn = ConnectionFactory.getConnection(ctx.getCallerPrincipal());
			pstmt = null;
			rs = pstmt.executeQuery();
			if(!rs.next())throw new ObjectNotFoundException();
			return pk;
		}catch(Exception e){
			throw new EJBException("Cannot find class " + pk + "\n" + e.toString());
		}finally{
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}
	}
	
	public IConfig getConfig() 
	{
		return config;
	}
	
	public void setConfig(IConfig config) 
	{
		this.config = config;
	}
}
