package com.ec.frmw.is.ext.ws.services;

/**
 * Registry service. WSModule builds it as a plain BugImpl.
 */
public interface Bug {
	/**
	 * Just a test method
	 */
	public void bug(Object context);	 
	
}
