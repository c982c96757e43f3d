package com.ec.frmw.is.ext.ws;

/**
 * A condition on an attribute of a class (attribute, operator such as = or "is null", value), as a
 * web-service parameter.
 */
public class Condition {

	private String attribute;
	private String operator;
	private String value;

	public Condition() {
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
