package com.ec.frmw.is.ext.ws;

/**
 * An attribute of a class and the value to write to it, as a web-service parameter.
 */
public class AttributeValue {

	private String attribute;
	private String value;

	public AttributeValue() {
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
