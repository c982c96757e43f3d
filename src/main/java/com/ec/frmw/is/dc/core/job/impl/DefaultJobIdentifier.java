package com.ec.frmw.is.dc.core.job.impl;

import com.ec.frmw.is.dc.core.job.JobIdentifier;

import org.apache.log4j.Logger;

/**
 * Provides the default implementation of the JobIdentifier interface.
 * This default implementation is to be used for cases where there is no requirement for special implementation of
 * the JobIdentifier component.
 */
public class DefaultJobIdentifier implements JobIdentifier {
	
	private static Logger log = Logger.getLogger(DefaultJobIdentifier.class);
	
	private String id;
	private String runId;
	private String configType = "DB";

	@Override
	public String getConfigType() {
		return this.configType;
	}
	
	@Override
	public void setConfigType(String configType) {
		// Null leaves the current value (default DB) unchanged. DB, PARAMETERIZED and XML match
		// case-insensitively and are stored as given, e.g. "xml" stays lowercase.
		if (configType != null) {
			if (  (configType == null) || 
					(!configType.equalsIgnoreCase("DB") && 
					!configType.equalsIgnoreCase("PARAMETERIZED") &&
					!configType.equalsIgnoreCase("XML") ) ) {
				String errorMessage = null;
				if (configType == null) {
					errorMessage = "The config type was empty. Please set config type and try again.";
				} else {
					errorMessage = "The config type was not valid. Please set config type (DB, XML or PARAMETERIZED) and try again.";
				}
				log.error(errorMessage);
				// Invalid values are logged and rejected, leaving the previous config type in
				// place.
				throw new IllegalArgumentException(errorMessage); 
			}
			this.configType = configType;
		}
	}
	
	/**
	 * Creates a JobIdentifier for the specified internal id.
	 * @param id internal id for the job.
	 */
	public DefaultJobIdentifier (String id) {
		// runId stays null with this constructor.
		this.id = id;
	}

	/**
	 * Creates a JobIdentifier for the specified internal id and run id.
	 * @param id internal id for the job.
	 * @param runId id of the job run.
	 */
	public DefaultJobIdentifier (String id, String runId) {
		this.id = id;
		this.runId = runId;
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public String getRunId() {
		return this.runId;
	}
}
