/*
 * Sets default view attributes on every class property of a data document. The document is changed
 * in place and returned.
 */
package com.ec.ecdm.co.screens.model.web;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class ExcelModelLayoutHelper {

	private static final Logger log = Logger
			.getLogger(ExcelModelLayoutHelper.class.getName());

	public Document mergeDefault(Document dataDoc) {

		log.debug("Start merging layout...");

		List properties = dataDoc.selectNodes("//data/class/property");
		Iterator iterator = properties.iterator();

		while (iterator.hasNext()) {

			log.debug("Get property...");
			Element property = (Element) iterator.next();

			log.debug("Get property name...");
			String name = property.attribute("name").getValue();

			log.debug("Property name: " + name);

			// A property named "id" is only hidden; every other property becomes visible and
			// read-only with width 80. Existing values of these attributes are overwritten.
			if ("id".equals(name)) {
				property.addAttribute("viewhidden", "true");
			} else {
				property.addAttribute("vieweditable", "false").addAttribute(
						"viewhidden", "false").addAttribute("viewwidth", "80");
			}
		}

		return dataDoc;
	}
}
