/*
 * Mutable bean that carries a path string, up to three string parameters, an integer sort order
 * and a type string. The two constants are the type values named here. Nothing in the class checks
 * that type holds one of them, and every field can be set independently.
 */
package com.ec.ecdm.is.advancedexcel.sourcemapping.model;

public class SourceMappingPath {
	/**
	 * Candidate values for type; setType accepts any string, including null.
	 */
	public static final String PATH_TYPE_UPPER_LEFT = "UPPER_LEFT";
	public static final String PATH_TYPE_LOWER_RIGHT = "LOWER_RIGHT";

	private String path;
	private String pathParam1;
	private String pathParam2;
	private String pathParam3;
	
	/**
	 * Starts at 0 until setSortOrder is called.
	 */
	private int sortOrder;
	private String type;

	public String getPath() {
		return path;
	}
	
	public String getPathParam1() {
		return pathParam1;
	}

	public String getPathParam2() {
		return pathParam2;
	}
	
	public String getPathParam3() {
		return pathParam3;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public String getType() {
		return type;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setPathParam1(String pathParam1) {
		this.pathParam1 = pathParam1;
	}

	public void setPathParam2(String pathParam2) {
		this.pathParam2 = pathParam2;
	}
	
	public void setPathParam3(String pathParam3) {
		this.pathParam3 = pathParam3;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setType(String type) {
		this.type = type;
	}
}
