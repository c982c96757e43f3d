/*
 * Wraps one InitialContext, created in the constructor, and uses it for every lookup. Remote
 * objects are narrowed to their home interface, and for EJBs the home's create method is called by
 * reflection. The static user name and password, settable through loginAs, feed defaultLogin,
 * which performs a JAAS login for use outside a container. loginAs must be called before
 * defaultLogin for the new credentials to take effect.
 */
package com.ec.frmw.is.ext.ws.services.impl;

import com.ec.eccore.util.security.AppCallbackHandler;
import com.ec.frmw.is.ext.ws.services.JNDIHelper;

import java.lang.reflect.Method;

import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

/**
 * JNDI servcies. These can of course be invoked directly as well but having them encapsulated here avoids the repetitive tasks, casts and of course copy paste.
 *
 */
public class JNDIHelperImpl implements JNDIHelper {

	static final Logger log = Logger.getLogger(JNDIHelperImpl.class);

	/**
	 * Static and shared by all instances; only defaultLogin reads it.
	 */
	private static String password = "CHANGE_ME";

	private static String username = "sysadmin";

	/**
	 * Replaces the static credentials for every later defaultLogin call across all instances.
	 */
	public static void loginAs(String user, String pass) {
		password = pass;
		username = user;
	}

	/**
	 * Nothing in this class changes it, so isOutOfContainer returns false.
	 */
	private boolean outOfContainer = false;

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.JNDIHelper#isOutOfContainer()
	 */
	public boolean isOutOfContainer() {
		return outOfContainer;
	}

	/**
	 * Created once per helper; every lookup and listing goes through it.
	 */
	InitialContext ctx;

	public JNDIHelperImpl() throws NamingException, LoginException {
		setup();
		ctx = new InitialContext();
	}

	private void setup() throws LoginException {
	}

	public static void defaultLogin() throws LoginException {
		log
				.warn("Performing default login as " + username
						+ " - this should only happen when testing out of container");
		// The principal is the user name with the fixed suffix @ECDS. Unlike DBImpl.login, this
		// method lets a LoginException propagate to the caller.
		AppCallbackHandler handler = new AppCallbackHandler(username + "@ECDS",
				password.toCharArray());
		LoginContext loginContext = new LoginContext("client-login", handler);
		loginContext.login();
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.JNDIHelper#lookupEJB(java.lang.String, java.lang.Class, java.lang.Class)
	 */
	public <T> T lookupEJB(String name, Class<T> ejb, Class homeInterface) throws Exception {
		Object raw = ctx.lookup(name);
		// Narrowing casts the remote stub to the home interface, as RMI-IIOP requires.
		Object home = PortableRemoteObject.narrow(raw, homeInterface);
		// The no-argument create method is looked up on the home's runtime class, so any home that
		// exposes create() works; its result is cast to T unchecked.
		Method m = home.getClass().getMethod("create");
		return (T) m.invoke(home);
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.JNDIHelper#lookupHome(java.lang.String, java.lang.Class)
	 */
	public <T> T lookupHome(String name, Class<T> homeInterface) throws Exception {
		Object raw = ctx.lookup(name);
		return (T) PortableRemoteObject.narrow(raw, homeInterface);
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.JNDIHelper#lookup(java.lang.String)
	 */
	public Object lookup(String jndiName) throws NamingException {
		return ctx.lookup(jndiName);
	}
	
	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.JNDIHelper#listBindings(java.lang.String)
	 */
	public NamingEnumeration<NameClassPair> listBindings(String context) throws NamingException{
		// Returns the name and class pairs of the bindings directly under the given context, not
		// the bound objects themselves.
		return ctx.list(context);
	}

}
