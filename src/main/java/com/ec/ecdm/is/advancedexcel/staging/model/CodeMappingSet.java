package com.ec.ecdm.is.advancedexcel.staging.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Basic Bean to Map Codes
 * This Bean has all the information about the mapping between codes.
 *
 */

public class CodeMappingSet {

	Map<String, String> codeMapping = new HashMap<String, String>();

	/**
	 * A repeated fromCode replaces its earlier mapping. getToCode returns null for any code never
	 * added.
	 */
	public void addMapping(String fromCode, String toCode) {
		codeMapping.put(fromCode, toCode);
	}

	public String getToCode(String fromCode) {
		return codeMapping.get(fromCode);
	}

}
