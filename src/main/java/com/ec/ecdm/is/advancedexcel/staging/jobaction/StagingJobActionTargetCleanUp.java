/*
 * Deletes staged data when the job runs and emits no DTOs. The constructor parses the three
 * limits, the immediate-delete flag and the status filter from configuration strings. processData
 * takes a connection from ConnectionFactory and then runs either the immediate delete or the row,
 * file and day clean-ups, each restricted to the status filter. The connection is released in
 * every case. SQL and naming errors are logged instead of thrown, so the job action still returns
 * an empty iterator and reports status 1.
 */
package com.ec.ecdm.is.advancedexcel.staging.jobaction;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.ecdm.is.advancedexcel.staging.dao.StagingCleanUpDAO;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingOutputBodyFormat;
import com.ec.frmw.is.dc.core.data.DTO;
import com.ec.frmw.is.dc.core.data.DTOBodyFormat;
import com.ec.frmw.is.dc.core.exception.DataProcessException;
import com.ec.frmw.is.dc.core.job.JobActionSource;
import com.ec.frmw.is.dc.core.monitor.JobActionStatusLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Specialized job action cleaning up staging data. Either an immediate delete is done, or the clean-up
 * is based on three parameters:<br>
 * - Maximum number of rows<br>
 * - Maximum number of staging files<br>
 * - Number of days<br>
 * All clean-ups are restricted to the configured status (all statuses by default).
 */
public class StagingJobActionTargetCleanUp extends JobActionSource implements JobActionStatusLogger {

	private static final Logger log = Logger.getLogger(StagingJobActionTargetCleanUp.class);

	private static final String CONFIG_DB_DRIVER = "CONFIG_DB_DRIVER";
	private static final String CONFIG_DB_PASSWORD = "CONFIG_DB_PASSWORD";
	private static final String CONFIG_DB_URL = "CONFIG_DB_URL";
	private static final String CONFIG_DB_USERNAME = "CONFIG_DB_USERNAME";

	private static final String MAX_NUMBER_OF_FILES = "MAX_NUMBER_OF_FILES";
	private static final String MAX_NUMBER_OF_ROWS = "MAX_NUMBER_OF_ROWS";
	private static final String NUMBER_OF_DAYS = "NUMBER_OF_DAYS";
	private static final String IMMEDIATE_DELETE = "IMMEDIATE_DELETE";
	private static final String STATUS = "STATUS";

	private String configDBDriver = null;
	private String configDBPassword = null;
	private String configDBURL = null;
	private String configDBUserName = null;
	private int maxNumberOfFiles;
	private int maxNumberOfRows;
	private int numberOfDays;
	private boolean immediateDelete = false;
	private String status = null;

	/** Contains the total number of rows (objects) produced. @see getNumberOfObjectsProcessed() */
	private int nRowsProduced = 0;

	/** Contains the total number of rows (objects) received (read). @see getStatusInformation() */
	private int nRowsReceived = 0;

	/** Contains the status code for the operation. @see getJobActionStatusCode() */
	private int statusCode = 1;

	/**
	 * Constructor, invoked from the job facility.
	 */
	public StagingJobActionTargetCleanUp(Map<String, Object> configParameters) {
		super(configParameters);
		log.debug("StagingJobActionTargetCleanUp()...");
		log.debug("Getting database config...");
		this.configDBDriver = (String) configParameters.get(CONFIG_DB_DRIVER);
		this.configDBURL = (String) configParameters.get(CONFIG_DB_URL);
		this.configDBUserName = (String) configParameters.get(CONFIG_DB_USERNAME);
		this.configDBPassword = (String) configParameters.get(CONFIG_DB_PASSWORD);
		log.debug("Getting other config...");
		// Each limit is parsed with new Integer(String), so a missing or non-numeric
		// MAX_NUMBER_OF_FILES, MAX_NUMBER_OF_ROWS or NUMBER_OF_DAYS makes the constructor throw
		// NumberFormatException.
		this.maxNumberOfFiles = new Integer((String) configParameters.get(MAX_NUMBER_OF_FILES));
		log.debug("maxNumberOfFiles=" + this.maxNumberOfFiles);
		this.maxNumberOfRows = new Integer((String) configParameters.get(MAX_NUMBER_OF_ROWS));
		log.debug("maxNumberOfRows=" + this.maxNumberOfRows);
		this.numberOfDays = new Integer((String) configParameters.get(NUMBER_OF_DAYS));
		log.debug("numberOfDays=" + this.numberOfDays);
		String temp = (String) configParameters.get(IMMEDIATE_DELETE);
		// Only Y in either letter case enables immediate delete; "Yes", "true" or a missing value
		// leave it off.
		if (temp != null && "Y".equalsIgnoreCase(temp)) {
			this.immediateDelete = true;
		} else {
			this.immediateDelete = false;
		}
		log.debug("immediateDelete=" + this.immediateDelete);
		this.status = (String) configParameters.get(STATUS);
		// Without STATUS, "%" is passed to every clean-up call, which the class comment describes
		// as covering all statuses.
		if (this.status == null) {
			this.status = "%";
		}
		log.debug("Status=" + this.status);
	}

	// ***********************************************************************************************************************
	// JobAction
	// ***********************************************************************************************************************
	@Override
	public void finalizeJobAction() {
		// do nothing here
	}

	@Override
	public String getName() {
		return "Staging Job Action Clean-Up";
	}

	@Override
	public DTOBodyFormat getOutputFormat() {
		return new StagingOutputBodyFormat();
	}

	@Override
	public void initializeJobAction() {
		// Nothing to do here
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public Iterator<DTO> processData() throws DataProcessException {
		// The clean-up produces no output rows, so an empty list backs the returned iterator.
		List<DTO> emptyList = new LinkedList<DTO>();
		Connection con = null;
		StagingCleanUpDAO cleanup = new StagingCleanUpDAO();
		log.debug("In Process Data...");
		try {
			con = ConnectionFactory.getConnection();
			// Immediate delete replaces the limit-based path entirely; the three limits are
			// ignored when it is on.
			if (this.immediateDelete) {
				cleanup.cleanImmediateDelete(con, this.immediateDelete, this.status);
			} else {
				// The limits run in a fixed order on the same connection: row count, then file
				// count, then age in days.
				cleanup.cleanMaxNumberOfRows(con, this.maxNumberOfRows, this.status);
				cleanup.cleanMaxNumberOfFiles(con, this.maxNumberOfFiles, this.status);
				cleanup.cleanNumberOfDays(con, this.numberOfDays, this.status);
			}
		} catch (SQLException e) {
			// Failures are only logged at fatal level, not rethrown, so the caller sees a normal
			// empty result and an unchanged status code.
			log.fatal("SQLException: " + e.toString());
		} catch (NamingException e) {
			log.fatal("NamingException: " + e.toString());
		} finally {
			// Runs after success or failure alike; con is still null here if getConnection itself
			// threw.
			ConnectionFactory.cleanUp(con);
		}

		return emptyList.iterator();
	}

	// ***********************************************************************************************************************
	// Utility methods and JobActionStatusLogger impl
	// ***********************************************************************************************************************
	@Override
	public int getNumberOfObjectsProcessed() {
		// processData never updates this counter, so it reports 0.
		return nRowsProduced;
	}

	@Override
	public String getStatusInformation() {
		// The text uses the inherited jobActionId rather than getName, and both counts read 0
		// because neither counter is updated.
		return this.jobActionId + " received and staged " + nRowsReceived + " and grouped them into " + getNumberOfObjectsProcessed()
				+ " rows";
	}

	@Override
	public boolean hasFinished() {
		return true;
	}

	// ***********************************************************************************************************************
	// JobActionStatusLogger
	// ***********************************************************************************************************************
	@Override
	public int getJobActionStatusCode() {
		// Nothing in this class changes statusCode, so it stays 1 even after a logged SQL or
		// naming error.
		return statusCode;
	}

}
