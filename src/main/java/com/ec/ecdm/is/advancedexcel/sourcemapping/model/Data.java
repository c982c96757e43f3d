package com.ec.ecdm.is.advancedexcel.sourcemapping.model;

import com.ec.ecdm.is.advancedexcel.utils.AdvancedExcelConstants;

import java.util.LinkedList;
import java.util.List;

/**
 * The rows of a DATA mapping's range, staged as a table.
 */
public class Data {

	private final List<DataRow> rows = new LinkedList<DataRow>();

	public void addRow(DataRow row) {
		rows.add(row);
	}

	public List<DataRow> getRows() {
		return rows;
	}

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	/** The staging type of data read from a range. */
	public String getDataType() {
		return AdvancedExcelConstants.STAGING_TYPE_TABLE;
	}
}
