/*
 * Turns a flat list of staging objects into a cross table with one object per staging row and one
 * column per distinct value of the column-key property. Objects that share a STAGING_ROW must come
 * next to each other, because a row closes only when that number changes. Row objects are found
 * again by their code, which is built by ExcelModelHelper. A column's definitions are collected in
 * a map while scanning and written to the class element at the end.
 */
package com.ec.ecdm.co.screens.model.web;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ExcelModelMultiDimTable {

	/**
	 * Turns the staging objects into a cross table: one object per staging
	 * row, with one property per value of the column key.
	 */
	public Document convertDocument(Document doc, String columnKey,
			String interfaceName, String dataSection) {

		// lastRowNumber starts at 0, so the first staging row always differs from it and opens the
		// first object.
		int lastRowNumber = 0;
		int rowNumber = 0;
		String row = null;
		String lastRow = null;
		int colOffset = 1;
		String col = null;
		String value = null;
		Element element = null;
		String objectId = null;
		String valueKey = null;
		String columnKeyFormat = null;
		Document xtabDocument = null;
		Element xtabRoot = null;
		Element object = null;
		Element thisElement = null;
		String id = null;
		String objectIdSeparator = "";
		String classAttributes = null;
		Element lastNode = null;

		// Maps each column name to its attributes. "code" and "id" are seeded, and every column
		// value found adds "datatype=<VALUE_TYPE>"; repeated columns overwrite, leaving one entry
		// per distinct name.
		Map<String, String> classProperties = new HashMap<String, String>();

		/* Add the mandatory code */

		objectId = "";
		classProperties.put("code", Integer
				.toString(colOffset++));
		classProperties.put("id", "0");

		xtabDocument = DocumentHelper.createDocument();
		xtabRoot = xtabDocument.addElement("data");

		xtabRoot.addElement("class").addAttribute("name", dataSection);

		/* Setup the data for the document */
		ExcelModelHelper excelModelHelper = new ExcelModelHelper();

		Iterator iter = doc.selectNodes("//data/object").iterator();

		row = null;

		while (iter.hasNext()) {
			object = ((Element) iter.next());
			// Ids of the staging objects in one row are joined with '$'. Staging ids 7 and 8 on
			// row 1 and 9 on row 2 give row ids "7$8" and "9".
			id = object.selectSingleNode("id").getText();

			row = excelModelHelper.getRowKeys(object);

			element = ((Element) object
					.selectSingleNode("property[@name='" + columnKey + "']"));
			Attribute dataValue = element.attribute("datavalue");
			col = null;
			if (dataValue != null) {
				col = dataValue.getValue();
			}

			// The value is read from the property named "VALUE_" plus this object's VALUE_TYPE, so
			// a VALUE_TYPE of T reads VALUE_T.
			element = ((Element) object
					.selectSingleNode("property[@name='VALUE_TYPE']"));
			columnKeyFormat = element.attribute("datavalue").getValue();
			valueKey = "VALUE_" + columnKeyFormat;

			element = ((Element) object
					.selectSingleNode("property[@name='" + valueKey + "']"));
			value = element.attribute("datavalue").getValue();

			element = ((Element) object
					.selectSingleNode("property[@name='STAGING_ROW']"));
			rowNumber = Integer.valueOf(
					element.attribute("datavalue").getValue()).intValue();

			classAttributes = "datatype=" + columnKeyFormat;
			classProperties.put(col, classAttributes);

			// A new STAGING_ROW opens a new object coded with the row key and finishes the
			// previous one. The previous object receives its code property and the ids gathered so
			// far, after which the id collection starts over.
			if (lastRowNumber != rowNumber) {
				xtabRoot
						.addElement("object")
						.addAttribute("name", dataSection)
						.addAttribute("code", row)
						.addAttribute("status", "unchanged");

				// Skipped on the first row, where there is nothing to finish yet.
				if (lastRowNumber > 0) {
					element = ((Element) xtabRoot
							.selectSingleNode("/data/object[@code=" + ExcelModelUtil.xpathLiteral(lastRow)
									+ "]"));

					if (element != null) {
						element
								.addElement("property")
								.addAttribute("name", "code")
								.addAttribute("datavalue", lastRow)
								.addAttribute("status", "unchanged");

						element.addElement("id").addText(objectId);

					}

					objectIdSeparator = "";
					objectId = "";
				}

			}

			// Each staging object adds one property, named by its column value, to the current
			// row's object.
			thisElement = (Element) xtabRoot
					.selectSingleNode("/data/object[@code=" + ExcelModelUtil.xpathLiteral(row) + "]");

			if (thisElement != null) {
				thisElement
						.addElement("property")
						.addAttribute("name", col)
						.addAttribute("datavalue", value)
						.addAttribute("status", "unchanged");
			}

			lastRowNumber = rowNumber;
			lastRow = row;
			objectId += objectIdSeparator + id;
			objectIdSeparator = "$";
		}

		// The loop leaves the last row unfinished, so it gets its id and code property here; with
		// no staging objects no row exists and nothing is added.
		lastNode = ((Element) xtabRoot.selectSingleNode("/data/object[@code="
				+ ExcelModelUtil.xpathLiteral(row) + "]"));
		
		if (lastNode != null){
			lastNode.addElement("id").addText(objectId);
			((Element) xtabRoot.selectSingleNode("/data/object[@code=" + ExcelModelUtil.xpathLiteral(row)
					+ "]")).addElement("property")
					.addAttribute("name", "code").addAttribute(
							"datavalue", row).addAttribute(
							"status", "unchanged");
		}
	

		/* Create the class attributes */
		String propertyName = null;
		String propertyValue = null;
		if (!classProperties.isEmpty()) {
			Element classElement = (Element) xtabRoot
					.selectSingleNode("/data/class");
			Iterator setProperties = classProperties.keySet().iterator();

			// Data columns are numbered from 2 on, since code uses column 1 and id column 0. The
			// numbers follow HashMap iteration order, not the order the columns appeared in the
			// data.
			int columnNumber = 2;

			while (setProperties.hasNext()) {
				propertyName = (String) setProperties.next();
				propertyValue = classProperties.get(propertyName);

				if ("code".equalsIgnoreCase(propertyName)) {
					classElement
							.addElement("property")
							.addAttribute("name", propertyName)
							.addAttribute("viewlabel", dataSection)
							.addAttribute("vieweditable", "false")
							.addAttribute("datatype", "STRING")
							.addAttribute("viewhidden", "false").addAttribute(
									"viewcol", "1")
							.addAttribute("viewwidth", "90");
				} else if ("id".equalsIgnoreCase(propertyName)) {
					classElement.addElement("property")
							.addAttribute("name", propertyName).addAttribute(
									"datatype", "STRING").addAttribute(
									"viewlabel", propertyName).addAttribute(
									"viewcol", "0")
							.addAttribute("viewhidden", "true");
				} else {
					classElement
							.addElement("property")
							.addAttribute("name", propertyName)
							.addAttribute("datatype", "NUMBER")
							.addAttribute("viewformatmask", "###,##0.0")
							.addAttribute("viewlabel", propertyName)
							.addAttribute(
									"datatype",
									propertyValue.substring(propertyValue
											.indexOf('=') + 1, propertyValue
											.length()))
							.addAttribute("vieweditable", "false")
							.addAttribute("viewhidden", "false").addAttribute(
									"viewwidth", "80")
							.addAttribute("viewcol",
									Integer.toString(columnNumber++));
				}
			}
		}

		return xtabDocument;
	}

	/**
	 * Returns the text before the first 'T'. The result is null for null input, for input with no
	 * 'T' and for input that starts with 'T'.
	 */
	private String formatIsoDate(String date) {
		String formatedDate = null;
		int i;

		if (date != null) {
			i = date.indexOf('T');
			if (i > 0)
				formatedDate = date.substring(0, i);
		}
		return formatedDate;
	}
}
