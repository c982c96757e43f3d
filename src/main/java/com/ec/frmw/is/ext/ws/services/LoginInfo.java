package com.ec.frmw.is.ext.ws.services;

/**
 * Information about the currently logged in user, if any.
 */
public interface LoginInfo {
	/**
	 * Get the ID of the currently logged in user.
	 * 
	 * @return The ID of the current user.
	 */
	public String getUserID();
}
