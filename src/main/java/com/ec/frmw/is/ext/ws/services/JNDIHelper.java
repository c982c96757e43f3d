package com.ec.frmw.is.ext.ws.services;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Registry service. WSModule returns a new JNDIHelperImpl, whose constructor may throw
 * NamingException or LoginException. Reg then prints the error and getService returns null, and it
 * tries again on the next call.
 */
public interface JNDIHelper {
	/**
	 * Helper lookup method for EJB's
	 *    
	 * @param jndiName
	 * @param homeClass
	 * @param sessionClass
	 * @return
	 * @throws Exception
	 */
	public <T> T lookupEJB(String jndiName, Class<T> homeClass, Class sessionClass) throws Exception;
	
	/**
	 * Helper lookup method for any object
	 *    
	 * @param jndiName
	 * @param homeClass
	 * @return
	 * @throws Exception
	 */
	public <T> T lookupHome(String jndiName, Class<T> homeClass) throws Exception;
	
	/**
	 * Helper lookup method for any object
	 *    
	 * @param jndiName
	 * @return
	 * @throws NamingException
	 */
	public Object lookup(String jndiName) throws NamingException;

	/**
	 * List all objects in a given directory
	 * 
	 * @param dirName The directory to list, may be null for the root directory
	 * @return NameClassPair enumeration
	 * @throws NamingException
	 */
	public NamingEnumeration<NameClassPair> listBindings(String dirName) throws NamingException;
	
	/**
	 * Returns true if not within a container.
	 * @return true if not within a container.
	 */
	public boolean isOutOfContainer();

}
