package com.ec.ecdm.co.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.view.web.ViewEventException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;

public class ExcelModel extends AbstractWebModel implements DocumentModel {

	private static final Logger log = Logger.getLogger(ExcelModel.class
			.getName());

	String interfaceName = null;
	String filename = null;
	String dataSection = null;
	String fromDate = null;
	String toDate = null;
	boolean loadHistoric = false;

	private ExcelModelUtil util = new ExcelModelUtil();

	protected ViewEvent viewEvent = null;

	/**
	 * Any exception here becomes a WebModelInitException with no cause attached.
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
		log.debug("ExcelModel.toXml()");
		String xml = null;
		xml = this.toDocument().asXML();
		return xml;
	}

	public Document toDocument() throws ViewEventException {

		Document doc = null;
		Connection conn = null;
		String tempLoadHistoric = null;

		interfaceName = viewEvent
				.getParameter("RetrieveArgs.StandardNavigator.INTERFACE_CODE");
		filename = viewEvent.getParameter("RetrieveArgs.StandardNavigator.FILE_NAME");
		dataSection = viewEvent.getParameter("RetrieveArgs.imp_staging_code_table.CODE");
		fromDate = viewEvent
				.getParameter("RetrieveArgs.StandardNavigator.FROM_DATE");
		toDate = viewEvent
				.getParameter("RetrieveArgs.StandardNavigator.TO_DATE");
		tempLoadHistoric = viewEvent
				.getParameter("RetrieveArgs.StandardNavigator.LOAD_HISTORIC");

		// Only the text "true", in any letter case, switches historic loading on; a missing or
		// other value leaves the field as it is.
		if ("true".equalsIgnoreCase(tempLoadHistoric)) {
			this.loadHistoric = true;
		}

		log.debug("Interface Code: " + interfaceName);
		log.debug("Filename: " + filename);
		log.debug("Data Section: " + dataSection);
		log.debug("From Date: " + fromDate);
		log.debug("To Date: " + toDate);
		log.debug("Load Historic: " + this.loadHistoric);

		try {

			conn = ConnectionFactory.getConnection();

			// The special data section "[TABLE]" merges the documents of all sections; any other
			// value, including null, fetches a single section.
			if ("[TABLE]".equalsIgnoreCase(dataSection)) {
				log.debug("Need to merge all documents");
				doc = util.getAllDocuments(conn, interfaceName, filename,
						dataSection, fromDate, toDate, this.loadHistoric);
			} else {
				doc = util.getSingleDocument(conn, interfaceName, filename,
						dataSection, fromDate, toDate, this.loadHistoric);
			}
			// These steps run in this order on the fetched document, and validation runs last,
			// still on the open connection.
			doc = util.addRowNumber(doc);
			doc = util.fixColumnWidth(doc);
			doc = util.validateData(conn, interfaceName, filename, dataSection,
					doc);

		} catch (NamingException e) {
			log.fatal(e);
			throw new RuntimeException("Could not build the staging data document", e);
		} catch (SQLException e) {
			log.fatal(e);
			throw new RuntimeException("Could not build the staging data document", e);
		} finally {
			// The connection is released even when fetching fails and the error is rethrown as a
			// RuntimeException.
			ConnectionFactory.cleanUp(conn);
		}
		return doc;
	}

}
