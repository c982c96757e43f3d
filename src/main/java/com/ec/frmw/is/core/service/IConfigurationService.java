package com.ec.frmw.is.core.service;

import com.ec.frmw.is.core.exception.ExecutionException;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.xml.sax.SAXException;

/**
 * Mapping and template documents come back as dom4j Documents, and parsing or I/O failures surface
 * as checked exceptions. getResults declares none, so it has no checked way to report a failure.
 */
public interface IConfigurationService {
    /**
     * <p>Use this to fetch xml containing the data to help created data object values.</p>
     * <p>The document should be of the specified standards.</p>
     * @return
     * @throws ExecutionException
     * @throws IOException
     * @throws DocumentException
     * @throws SAXException
     * @throws ParserConfigurationException
     */
	public Document getMappingData() throws ExecutionException, IOException, DocumentException, SAXException, ParserConfigurationException;
	/**
	 * <p>Use this to fetch xml containing the data for making high level decision on which services
	 * to run for the data integration.</p>
	 * <p>These configuration don't help with DTO but help guide a job's execution </p>
     * <p>The document should be of the specified standards.</p>
	 * @return
	 * @throws ExecutionException
     * @throws IOException
     * @throws DocumentException
     * @throws SAXException
     * @throws ParserConfigurationException
	 */
	public Document getTemplate() throws ExecutionException, IOException, DocumentException, SAXException, ParserConfigurationException;
	/**
	 * <p>Answers metrics about the services performance after it has completed execution.</p>
	 * <p>These Metric should be created via a <code>IStatusListener</code></p>
	 * @return <code>Document</code>
	 */
	public Document getResults();
}
