package com.ec.ecdm.co.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.view.web.ViewEventException;
import com.ec.ecdm.is.advancedexcel.exception.ValidationException;
import com.ec.ecdm.is.advancedexcel.validation.service.DefaultValidationService;
import com.ec.frmw.is.dc.core.exception.DAOException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ExcelModelInfobox extends AbstractWebModel implements
		DocumentModel {

	private static final Logger log = Logger.getLogger(ExcelModelInfobox.class
			.getName());

	String interfaceCode = null;
	String filename = null;

	/**
	 * Separates the lines of the message shown in the text area.
	 */
	static String LINE_BREAK = "\r\n";

	protected ViewEvent viewEvent = null;

	/*
	 * (non-Javadoc)
	 * @see com.ec.eccore.model.DocumentModel#init(com.ec.eccore.controller.event.ViewEvent)
	 */
	public void init(ViewEvent viewEvent) throws WebModelInitException {
		try {
			if (log.isDebugEnabled()) {
				log.debug("Initializing ExcelModel");
			}
			this.viewEvent = viewEvent;

		} catch (Exception e) {
			throw new WebModelInitException();
		}
	}

	public String toXml() throws ViewEventException {
		log.debug("ExcelModelInfobox.toXml()");
		String xml = null;
		xml = this.toDocument().asXML();
		return xml;
	}

	public Document toDocument() throws ViewEventException {

		Document doc = null;
		String message = null;
		String statusInfo = null;

		interfaceCode = viewEvent
				.getParameter("RetrieveArgs.StandardNavigator.INTERFACE_CODE");
		log.debug("Interface Code: " + interfaceCode);
		filename = viewEvent.getParameter("RetrieveArgs.StandardNavigator.FILE_NAME");
		log.debug("Filename: " + filename);

		try {

			// One service instance runs both checks, and its status info is read right after the
			// check that failed.
			DefaultValidationService validationService = new DefaultValidationService();

			/* Config Validation */
			boolean isConfigValid = validationService
					.validateConfig(interfaceCode);

			if (isConfigValid) {
				message = interfaceCode + "-> Configuration is OK";
			} else {
				message = interfaceCode + "-> Configuration is NOT OK";
				message = message + LINE_BREAK;
				message = message + validationService.getStatusInfo();
			}

			/* Data Validation */
			statusInfo = validationService.validateStagingData(interfaceCode,
					filename, null, null);

			if (statusInfo == null) {
				// The flag is reused to hold the data-validation outcome, so the config result is
				// no longer needed past this point.
				isConfigValid = true;
			} else {
				isConfigValid = false;
			}

			// Together with the break added in either branch, this leaves a blank line between the
			// sections. A full pass yields "X-> Configuration is OK\r\n\r\nX-> Datavalidation is
			// OK" for interface X.
			message = message + LINE_BREAK;

			if (isConfigValid) {
				message = message + LINE_BREAK;
				message = message + interfaceCode + "-> Datavalidation is OK";
			} else {
				message = message + LINE_BREAK;
				message = message + interfaceCode
						+ "-> Datavalidation is NOT OK";
				message = message + LINE_BREAK;
				message = message + validationService.getStatusInfo();
			}

			doc = this.createOutput(message);

		} catch (DAOException e) {
			log.fatal(e);
			doc = this.createOutput(interfaceCode + "-> Validation failed"
					+ LINE_BREAK + e.getMessage());
		} catch (ValidationException e) {
			log.fatal(e);
			doc = this.createOutput(interfaceCode + "-> Validation failed"
					+ LINE_BREAK + e.getMessage());
		}
		return doc;

	}

	private Document createOutput(String message) {

		Document doc = null;
		Element docRoot = null;
		Element classElement = null;
		Element objectElement = null;

		String objectName = "infobox";

		doc = DocumentHelper.createDocument();
		docRoot = doc.addElement("data");
		docRoot.addElement("class").addAttribute("name", interfaceCode);

		// Fetches back the class element just added so the property definition can be attached to
		// it.
		classElement = (Element) docRoot.selectSingleNode("//data/class[@name='"
				+ interfaceCode + "']");

		// Defines the field as a visible, non-editable text area of 15 rows by 150 columns, placed
		// at row 1, column 1, group 1.
		classElement
				.addElement("property")
				.addAttribute("name", objectName)
				.addAttribute("datatype", "STRING")
				.addAttribute("viewhidden", "false")
				.addAttribute("viewlabel", "Infobox")
				.addAttribute("viewtype", "textarea")
				.addAttribute("viewtextarearows", "15")
				.addAttribute("viewtextareacols", "150")
				.addAttribute("vieweditable", "false")
				.addAttribute("viewrow", "1")
				.addAttribute("viewcol", "1")
				.addAttribute("viewgroup", "1");

		docRoot.addElement("object")
				.addAttribute("name", interfaceCode)
				.addAttribute("status", "unchanged");

		objectElement = (Element) docRoot.selectSingleNode("//data/object[@name='"
				+ interfaceCode + "']");

		// The object id is the fixed text "message_id"; the message itself goes into the datavalue
		// of the matching property.
		objectElement.addElement("id").setText("message_id");
		objectElement
				.addElement("property")
				.addAttribute("name", objectName)
				.addAttribute("datavalue", message)
				.addAttribute("status", "unchanged");

		return doc;

	}

}
