package com.ec.frmw.is.dc.core.data.impl;

import com.ec.frmw.is.dc.core.data.DTOHeader;

import java.util.HashMap;
import java.util.Map;

public class DefaultDTOHeader implements DTOHeader {

	private Map<String, Object> parameters = new HashMap<String, Object>();

	@Override
	public Object getParameter(String name) {
		return parameters.get(name);
	}

	/**
	 * Overwrites any existing value and returns the previous one, or null if the name was unset.
	 */
	@Override
	public Object setParameter(String name, Object value) {
		// TODO: Add a check to see if a property is editable or overwritable
		// TODO: Then add an exception on that
		return parameters.put(name, value);
	}
}
