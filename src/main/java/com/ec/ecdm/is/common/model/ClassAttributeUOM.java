package com.ec.ecdm.is.common.model;

/**
 * Represents a UOM conversion for an ECClassAttribute
 */
public class ClassAttributeUOM {
	
	/**
	 * UOM to convert to
	 */
	private String toUOM;

	/**
	 * UOM to convert from
	 */
	private String fromUOM;
	
	public void setFromUOM(String fromUOM) {
		this.fromUOM = fromUOM;
	}

	public String getToUOM() {
		return toUOM;
	}

	public String getFromUOM() {
		return fromUOM;
	}
	
	public void setToUOM(String toUOM) {
		this.toUOM = toUOM;
	}
	
	/**
	 * True only when both UOMs are set. Either being null means the value is used without
	 * conversion.
	 */
	public boolean convertible() {
		if (fromUOM == null || toUOM == null)
			return false;
		else
			return true;
	}
	
}
