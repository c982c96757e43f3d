package com.ec.frmw.is.ext.ws.services.impl;

import com.ec.frmw.is.ext.ws.services.Bug;

/**
 * Base class for services that report through a Bug. Subclasses read the protected field directly.
 */
public abstract class StdService {

	protected Bug bug;

	/**
	 * Sets the bug service. Needed to enable bugging.
	 * 
	 * @param b
	 *            Bug implementation
	 */
	public void setBug(Bug b) {
		this.bug = b;
	}

}
