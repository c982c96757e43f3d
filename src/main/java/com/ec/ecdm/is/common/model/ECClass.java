package com.ec.ecdm.is.common.model;

/**
 * A class of the data model that class records are written to: its name, its type (DATA classes
 * are keyed by object code) and the view that is written.
 */
public class ECClass {

	private final String name;
	private final String type;
	private final String viewName;

	public ECClass(String name, String type, String viewName) {
		this.name = name;
		this.type = type;
		this.viewName = viewName;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getViewName() {
		return viewName;
	}
}
