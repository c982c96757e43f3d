package com.ec.ecdm.is.advancedexcel.sourcemapping.model;

/**
 * One XML path of a source mapping (tv_imp_source_xml_path): the XPath, an optional condition and
 * the code of the mapping it is nested in.
 */
public class SourceMappingXMLPath {

	private String path;
	private String condition;
	private int sortOrder;
	private String parentSourceMapping;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getParentSourceMapping() {
		return parentSourceMapping;
	}

	public void setParentSourceMapping(String parentSourceMapping) {
		this.parentSourceMapping = parentSourceMapping;
	}
}
