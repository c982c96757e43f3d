/*
 * Builds a row key for a staging object by joining the datavalue attributes of its KEY_1 to KEY_5
 * properties with ':'. A key that is missing, has no datavalue or has an empty value is skipped.
 */
package com.ec.ecdm.co.screens.model.web;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Element;

public class ExcelModelHelper {

	private static final Logger log = Logger
			.getLogger(ExcelModelHelper.class.getName());

	/**
	 * Joins the non-empty KEY_1 to KEY_5 values of the object with ':'.
	 */
	public String getRowKeys(Element object) {

		// The first key gets no leading ':', but each later key always does. KEY_1 "A", KEY_2
		// missing and KEY_3 "C" give "A:C", while KEY_1 missing and KEY_2 "B" give ":B".
		String rowKeys = "";
		String keyValue = null;

		keyValue = this.getRowKey("KEY_1", object);
		if (keyValue != null) {
			rowKeys += keyValue;
		}

		keyValue = this.getRowKey("KEY_2", object);
		if (keyValue != null) {
			rowKeys += ":" + keyValue;
		}

		keyValue = this.getRowKey("KEY_3", object);
		if (keyValue != null) {
			rowKeys += ":" + keyValue;
		}

		keyValue = this.getRowKey("KEY_4", object);
		if (keyValue != null) {
			rowKeys += ":" + keyValue;
		}

		keyValue = this.getRowKey("KEY_5", object);
		if (keyValue != null) {
			rowKeys += ":" + keyValue;
		}

		return rowKeys;

	}

	/**
	 * Returns null unless the object has a child property with this name that carries a non-empty
	 * datavalue.
	 */
	private String getRowKey(String attribute, Element object) {

		Element element = null;
		Attribute dataValue = null;
		String rowKey = null;
		String value = null;

		element = (Element) object.selectSingleNode("property[@name='"
				+ attribute + "']");
		if (element != null) {
			dataValue = element.attribute("datavalue");
			if (dataValue != null) {
				value = dataValue.getValue();
				if (value != null && !value.equals("")) {
					rowKey = dataValue.getValue();
				}
			}
		}

		return rowKey;
	}

}
