package com.ec.frmw.is.ext.ws;

/**
 * A name with a type, the common part of class and attribute descriptions.
 */
public class NameType {

	protected String name;
	protected String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
