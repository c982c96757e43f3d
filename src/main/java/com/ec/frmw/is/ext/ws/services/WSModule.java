/*
 * Module of build methods that Reg scans by reflection. Every public method whose name starts with
 * "build" is registered under its return type, so that type is the key callers must pass to
 * Reg.getService. Each method takes no arguments and runs only when its service is first
 * requested; Reg then caches the result. Some methods use Reg.autobuild, which creates the class
 * and fills its one-argument setters with other services. Others fetch dependencies through
 * Reg.getService, so building one service can trigger building others.
 */
package com.ec.frmw.is.ext.ws.services;

import com.ec.eccommon.dao.model.ejb.util.DAO;
import com.ec.eccommon.dao.model.ejb.util.DAOUtil;
import com.ec.eccore.util.security.ObjectAccess;
import com.ec.eccore.util.security.ObjectAccessInfo;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.util.XMLUtil;
import com.ec.frmw.is.core.util.XMLUtilImpl;
import com.ec.frmw.is.ext.ec.adapter.ECAdapter;
import com.ec.frmw.is.ext.ec.data.DAOProxy;
import com.ec.frmw.is.ext.ec.security.ACLChecker;
import com.ec.frmw.is.ext.ec.security.IACLChecker;
import com.ec.frmw.is.ext.ec.service.ECClassService;
import com.ec.frmw.is.ext.ws.services.impl.BugImpl;
import com.ec.frmw.is.ext.ws.services.impl.DBImpl;
import com.ec.frmw.is.ext.ws.services.impl.DetanglerImpl;
import com.ec.frmw.is.ext.ws.services.impl.JNDIHelperImpl;
import com.ec.frmw.is.ext.ws.services.impl.WSDLGeneratorImpl;
import com.ec.frmw.is.ext.ws.services.impl.WebserviceApiImpl;
import com.ec.frmw.is.ext.ws.services.impl.XMLNilFilterImpl;
import com.ec.frmw.is.ext.ws.services.impl.XSDGeneratorImpl;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.login.LoginException;

public class WSModule {
	
	public Bug buildBug()
	{
		return new BugImpl();
	}
	
	
	public XSDGenerator buildXSDGenerator()
	{
		return Reg.autobuild(XSDGeneratorImpl.class);
	}
	
	public DB buildDB()
	{
		return Reg.autobuild(DBImpl.class);
	}
	
	public Detangler buildDetangler()
	{
		return Reg.autobuild(DetanglerImpl.class);
	}
	
	public JNDIHelper buildJNDIHelper() throws NamingException, LoginException
	{
		return new JNDIHelperImpl();
	}
	
	public XMLUtil buildXMLUtil()
	{
		return new XMLUtilImpl();
	}

	public XMLNilFilter buildXMLNilFilter() {
		return Reg.autobuild(XMLNilFilterImpl.class);
	}
	
	public WebserviceApi buildWebserviceApi() {
		return Reg.autobuild(WebserviceApiImpl.class);
	}

	/**
	 * The registry key is IACLChecker, the return type, so asking for ACLChecker.class finds no
	 * constructor.
	 */
	public IACLChecker buildAclChecker() {
		return Reg.autobuild(ACLChecker.class);
	}
	
	/**
	 * Get a JDBC connection.
	 * @return
	 * @throws NamingException 
	 * @throws SQLException 
	 */
	public Connection buildConnection() throws SQLException, NamingException {
		// Reg caches the result like any other service, so every getService(Connection.class)
		// caller gets this same connection.
		return ConnectionFactory.getConnection("ECDS");
	}
	
	public ObjectAccessInfo buildObjectAccessInfo() throws Exception
	{
		JNDIHelper helper = Reg.getService(JNDIHelper.class);
		InitialContext ctx = new InitialContext();
		// The ObjectAccess bean is looked up by its portable JNDI name, not through the JNDIHelper
		// service.
		ObjectAccess oa = (ObjectAccess)ctx.lookup("java:app/frmw-core/ObjectAccess");
		return oa.getObjectAccess();
		
	}

	public DAOProxy buildDAOProxy() {
		return Reg.autobuild(DAOProxy.class);
	}

	public ECAdapter buildECAdapter() throws ConfigurationException, ExecutionException {
		ECAdapter ec = new ECAdapter();
		// Getting DAOProxy through Reg builds it on first use, and the adapter shares it with
		// other callers of that service.
		ec.setDAO(Reg.getService(DAOProxy.class));
		return ec;
	}
	
	public DAO buildDao() throws Exception {
		DAO dao = DAOUtil.getDAO();
		return dao;
	}
	
	public WSDLGenerator buildWSDLGenerator() {
		return Reg.autobuild(WSDLGeneratorImpl.class);
	}
	
	public ECClassService buildECClassService() {
		ECClassService ret = new ECClassService();
		// The adapter comes from Reg as well, so building ECClassService can also build ECAdapter
		// and DAOProxy.
		ret.setAdapter(Reg.getService(ECAdapter.class));
		return ret;
	}

}
