/*
 * Exposes the scheduler model's login helper through I_LoginHelper; both methods pass straight to
 * the inherited implementations unchanged.
 */
package com.ec.frmw.is.engine.security.impl;

import com.ec.frmw.is.engine.security.I_LoginHelper;

public class LoginHelper extends com.ec.frmw.scheduler.model.LoginHelper	implements I_LoginHelper
{
	@Override
	public boolean login(String userName) 
	{
		return super.login(userName);
	}

	@Override
	public void logout()
	{
		super.logout();
	}
}
