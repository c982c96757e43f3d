/*
 * Contract for logging a user in by name and logging out again.
 */
package com.ec.frmw.is.engine.security;

public interface I_LoginHelper
{
	public boolean login(String userName);
	public void logout();
}
