/*
 * Pairs an int status, 0 by default, with one value. addValue replaces the value rather than
 * adding to it.
 */
package com.ec.frmw.is.engine.model.impl;

import com.ec.frmw.is.engine.model.I_ValueStatus;

public class ValueStatus implements I_ValueStatus{

	private int status = 0;
	private Object values = null;
	
	public void addValue(Object value) {
		this.values = value;
	}
	
	public int getStatus() {
		return status;
	}
	
	public Object getValue() {
		return this.values;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
}
