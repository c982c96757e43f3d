package com.ec.ecdm.is.advancedexcel.sourcemapping.model;

/**
 * One value of a data row, with whether it was read as valid for its value type.
 */
public class RowValue {

	private final Object value;
	private final boolean valid;

	RowValue(Object value, boolean valid) {
		this.value = value;
		this.valid = valid;
	}

	public Object getValue() {
		return value;
	}

	public boolean getIsValid() {
		return valid;
	}
}
