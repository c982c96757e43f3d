/*
 * A row with no values of its own: every I_Row data method throws IllegalStateException, and its
 * only state is a map of target properties reached through the getter and setter.
 * SourceJdbcAdapterCollection puts one in its output list ahead of each sub-adapter's rows,
 * carrying that sub-adapter's parameters.
 */
package com.ec.frmw.is.engine.adapter.jdbc;

import com.ec.frmw.is.engine.model.I_Row;
import com.ec.frmw.is.engine.model.I_RowValue;

import java.util.HashMap;
import java.util.Map;

public class DTOSeperator implements I_Row {
	
	/**
	 * The setter replaces this map outright, so the empty map only remains when no properties are
	 * ever set.
	 */
	Map<String,Object> targetProperties = new HashMap<String,Object>();

	@Override
	public void addValue(int index, I_RowValue rowValue, String valueSeparator) {
		throw new IllegalStateException("The DTO Seporator is just a marker, letting the rowservice know how to split the rows in dtos");		
	}

	@Override
	public int getNumberOfValues() {
		throw new IllegalStateException("The DTO Seporator is just a marker, letting the rowservice know how to split the rows in dtos");		
	}

	@Override
	public I_RowValue getValue(int index) {
		throw new IllegalStateException("The DTO Seporator is just a marker, letting the rowservice know how to split the rows in dtos");
	}

	@Override
	public Map<Integer, I_RowValue> getValues() {
		throw new IllegalStateException("The DTO Seporator is just a marker, letting the rowservice know how to split the rows in dtos");
	}

	public Map<String,Object> getTargetProperties() {
		return targetProperties;
	}

	public void setTargetProperties(Map<String,Object> targetProperties) {
		this.targetProperties = targetProperties;
	}
	
}
