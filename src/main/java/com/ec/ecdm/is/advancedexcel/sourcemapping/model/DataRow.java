package com.ec.ecdm.is.advancedexcel.sourcemapping.model;

import java.util.LinkedList;
import java.util.List;

/**
 * One row of a data range, its values in column order.
 */
public class DataRow {

	private final List<RowValue> values = new LinkedList<RowValue>();

	public void addValue(Object value, boolean valid) {
		values.add(new RowValue(value, valid));
	}

	public List<RowValue> getValues() {
		return values;
	}
}
