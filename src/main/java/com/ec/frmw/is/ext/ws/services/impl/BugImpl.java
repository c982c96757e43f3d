/*
 * Writes each message to standard error and flushes it at once.
 */
package com.ec.frmw.is.ext.ws.services.impl;

import com.ec.frmw.is.ext.ws.services.Bug;

public class BugImpl implements Bug{

	public void bug(Object message) {
		System.err.println(message);
		System.err.flush();
	}
}
