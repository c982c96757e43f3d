/*
 * Answers metadata questions about database classes in two ways. The class list and attribute list
 * paths fetch a dom4j document through the injected WebserviceApi and hand it to the injected
 * Detangler, which turns it into ClassInfo or Attribute lists, so both setters must be called
 * before those methods. getClassAttributesDAOMeta instead reads the DaoMetaClassEJB singleton
 * directly. login sets up a JAAS login context for use outside a container.
 */
package com.ec.frmw.is.ext.ws.services.impl;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOClass;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOProperty;
import com.ec.eccommon.dao.model.ejb.ecdb.DaoMetaClassEJB;
import com.ec.eccore.util.security.AppCallbackHandler;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.ext.ws.Attribute;
import com.ec.frmw.is.ext.ws.ClassInfo;
import com.ec.frmw.is.ext.ws.services.DB;
import com.ec.frmw.is.ext.ws.services.Detangler;
import com.ec.frmw.is.ext.ws.services.WebserviceApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

/**
 * Contains metadata operations on the database.
 *
 */
public class DBImpl extends DB {

	static final Logger log = Logger.getLogger(DBImpl.class);

	/**
	 * Converts the documents returned by api into lists; getClassList and getClassAttributes both
	 * need it.
	 */
	private Detangler detangler;

	/**
	 * Source of the raw class and attribute documents; it must be set before the list methods are
	 * called.
	 */
	private WebserviceApi api;

	public void setApi(WebserviceApi api) {
		this.api = api;
	}

	public void setDetangler(Detangler detangler) {
		this.detangler = detangler;
	}

	public DBImpl() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.DB#login(java.lang.String, java.lang.String)
	 */
	@Override
	public void login(String username, String password) {
		log
				.warn("Manual login performed - should only be done out of container for testing purposes!");
		// The principal is the user name joined to the default system name with @, e.g. user u1
		// and system SYS give u1@SYS.
		AppCallbackHandler handler = new AppCallbackHandler(username + "@"
				+ ConnectionFactory.getDefaultSystemName(), password
				.toCharArray());
		try {
			// Uses the JAAS configuration entry named client-login. A failed login is logged and
			// not thrown, so the caller carries on without an authenticated context.
			LoginContext loginContext = new LoginContext("client-login",
					handler);
			loginContext.login();
		} catch (LoginException e) {
			e.printStackTrace();
			log.error("Unable to login to database:" + e.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.DB#test()
	 */
	@Override
	public void test() {
		log.info("Test method in db called");
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.DB#getClassMetaData(java.lang.String)
	 */
	@Override
	public DAOClass getClassMetaData(String className) {
		return DaoMetaClassEJB.getInstance().getClassObject(className);
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.DB#getClassAttributesDAOMeta(java.lang.String)
	 */
	@Override
	public List<Attribute> getClassAttributesDAOMeta(String className)
			throws ExecutionException {
		// Each DAO property becomes one Attribute carrying its property name and data type, in the
		// order getAllProperties returns them.
		DAOClass md = this.getClassMetaData(className);
		List<DAOProperty> props = md.getAllProperties();
		List<Attribute> list = new ArrayList<Attribute>();
		Iterator<DAOProperty> i = props.iterator();
		while (i.hasNext()) {
			DAOProperty p = i.next();
			Attribute a = new Attribute();
			a.setName(p.getPropertyName());
			a.setType(p.getDataType());
			list.add(a);
		}
		return list;
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.DB#getClassList()
	 */
	@Override
	public List<ClassInfo> getClassList() throws ExecutionException {
		// The class list document is fetched first and then parsed; an ExecutionException from the
		// fetch propagates unchanged.
		return detangler.parseClassList(api.getClasses());
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.DB#getClassAttributes(java.lang.String)
	 */
	@Override
	public List<Attribute> getClassAttributes(String className)
			throws ExecutionException {
		// Attributes come from the webservice API path, not from the DAO metadata that
		// getClassAttributesDAOMeta reads.
		return getClassAttributesApi(className);
	}

	private List<Attribute> getClassAttributesApi(String className)
			throws ExecutionException {
		return detangler.parseAttributeList(api.getAttributes(className));		
	}

}
