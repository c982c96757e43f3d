/*
 * Reads the staged rows for one file, optionally limited to one interface code, through a chunked
 * DTO iterator, and reports how many rows were read and grouped. The constructor takes FILE_NAME,
 * INTERFACE_CODE and CONFIG_VALIDATION from the job configuration. initializeJobAction fills in
 * the DAO and services that were not injected, and processData hands them, with this action, to a
 * new StagingDTOIteratorChunked that it returns. The status methods read their counts from that
 * stored iterator, so before processData runs they see zero rows and flag the run as having read
 * nothing.
 */
package com.ec.ecdm.is.advancedexcel.staging.jobaction;

import com.ec.ecdm.is.advancedexcel.factory.DAOFactory;
import com.ec.ecdm.is.advancedexcel.factory.ServiceFactory;
import com.ec.ecdm.is.advancedexcel.staging.dao.StagingDAO;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingOutputBodyFormat;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingRow;
import com.ec.ecdm.is.advancedexcel.staging.service.StagingGroupService;
import com.ec.ecdm.is.advancedexcel.validation.service.ConfigValidationService;
import com.ec.frmw.is.dc.core.data.DTO;
import com.ec.frmw.is.dc.core.data.DTOBodyFormat;
import com.ec.frmw.is.dc.core.exception.DAOException;
import com.ec.frmw.is.dc.core.exception.DataProcessException;
import com.ec.frmw.is.dc.core.job.JobActionParameter;
import com.ec.frmw.is.dc.core.job.JobActionParameterProvider;
import com.ec.frmw.is.dc.core.job.JobActionSource;
import com.ec.frmw.is.dc.core.monitor.JobActionStatusLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Specialized job action to read staging data for a file, optionally filtered on interface code.
 * The data is produced through a chunked staging DTO iterator.
 * 
 */
public class StagingJobActionSourceChunked extends JobActionSource implements JobActionStatusLogger, JobActionParameterProvider {

	private static final Logger log = Logger.getLogger(StagingJobActionSource.class);

	private static final String FILE_NAME = "FILE_NAME";
	private static final String INTERFACE_CODE = "INTERFACE_CODE";
	private static final String CONFIG_VALIDATION = "CONFIG_VALIDATION";

	/** This is the name of the file to be read from staging */
	private String fileName = null;

	/** The interface code used to filter data (if needed) */
	private String interfaceCode = null;

	/** The staging DAO */
	private StagingDAO stagingDAO = null;

	/** The staging group service */
	private StagingGroupService stagingGroupService = null;

	/** Validation service */
	private ConfigValidationService validationService;

	/**
	 * Validation stays on unless CONFIG_VALIDATION is N, No, F or False in any letter case; a
	 * missing value or something like "yes" or "0" keeps it true.
	 */
	private boolean configValidation = true;

	/** Contains the status code for the operation. @see getJobActionStatusCode() */
	private int statusCode = 1;

	/** Contains the status messages for the operation. @see getStatusMessages() */
	private Set<String> statusMessages = new TreeSet<String>();

	/** Iterator */
	private StagingDTOIteratorChunked iterator = null;

	/**
	 * Constructor, invoked from the job facility.
	 */
	public StagingJobActionSourceChunked(Map<String, Object> configParameters) {
		super(configParameters);
		this.fileName = (String) configParameters.get(FILE_NAME);
		this.interfaceCode = (String) configParameters.get(INTERFACE_CODE);
		// Example: "false" or "NO" turns validation off, while "N " with a trailing space does not
		// match and leaves it on.
		String validationString = (String) configParameters.get(CONFIG_VALIDATION);
		if (validationString != null && (validationString.equalsIgnoreCase("N") || validationString.equalsIgnoreCase("No")
				|| validationString.equalsIgnoreCase("F") || validationString.equalsIgnoreCase("False"))) {
			this.configValidation = false;
		}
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
		return "Staging Job Action Source";
	}

	@Override
	public DTOBodyFormat getOutputFormat() {
		return new StagingOutputBodyFormat();
	}

	@Override
	public void initializeJobAction() {
		// Only missing collaborators are created, so a DAO or group service injected through the
		// setters before this call is kept.
		if (this.stagingDAO == null) {
			if (log.isDebugEnabled()) {
				log.debug("Creating staging DAO instance");
			}
			this.stagingDAO = DAOFactory.getStagingDAO();
		}
		if (this.stagingGroupService == null) {
			if (log.isDebugEnabled()) {
				log.debug("Creating staging group service instance");
			}
			this.stagingGroupService = ServiceFactory.getStagingGroupService();
		}
		// No setter exists for the validation service, so it is only ever obtained from the
		// factory here.
		if (this.validationService == null) {
			this.validationService = ServiceFactory.getValidationService();
		}
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public Iterator<DTO> processData() throws DataProcessException {
		try {
			// The collaborators are passed as they stand, so initializeJobAction (or the setters)
			// must run first or null references are handed to the iterator.
			iterator = new StagingDTOIteratorChunked(this.fileName, this.interfaceCode, this.configValidation, this, this.stagingDAO, validationService, this.stagingGroupService);
		} catch (DAOException e) {
			// Nothing to do print and throw exception
			log.error("Error while creating StagingDTOIteratorChunked. Could not get row information from database: "
					+ e.getMessage(), e);
			// The DAO failure is logged and then rethrown as a DataProcessException carrying this
			// action and the original cause, so processData never returns null.
			throw new DataProcessException(
					this,
					null,
					"Error while creating StagingDTOIteratorChunked. Could not get row information from database: ",
					e, true);
		}
		return iterator;
	}

	/**
	 * Collapses the rows' interface codes into distinct values; rows with codes A, B, A give {A,
	 * B}, and an empty list gives an empty set.
	 */
	protected Set<String> getInterfaceCodes(List<StagingRow> stagingRows) {
		Set<String> interfaceCodes = new HashSet<String>();
		for (StagingRow row : stagingRows) {
			String interfaceCode = row.getInterfaceCode();
			interfaceCodes.add(interfaceCode);
		}
		return interfaceCodes;
	}
	
	/**
	 * One row marked JOB in any letter case makes the whole list JOB; an empty list or rows with
	 * any other value give ROW.
	 */
	protected String getTransactionType(List<StagingRow> stagingRows) {
		String transactionType = "ROW";
		for (StagingRow row : stagingRows) {
			if ("JOB".equalsIgnoreCase(row.getTransactionType()))
				transactionType = "JOB";
		}
		return transactionType;
	}

	// ***********************************************************************************************************************
	// Strategies
	// ***********************************************************************************************************************
	/**
	 * This strategy allows for injection of the StagingDAO if it needs to be custom or mocked.
	 * 
	 * @param stagingDAO
	 */
	public void setStagingDAO(StagingDAO stagingDAO) {
		this.stagingDAO = stagingDAO;
	}

	/**
	 * This strategy is used to replace the staging group service, for example with a stub.
	 * 
	 * @param stagingGroupService
	 */
	public void setStagingGroupService(StagingGroupService stagingGroupService) {
		this.stagingGroupService = stagingGroupService;
	}

	// ***********************************************************************************************************************
	// Utility methods and JobActionStatusLogger impl
	// ***********************************************************************************************************************
	@Override
	public int getNumberOfObjectsProcessed() {
		return iterator != null ? iterator.getNumRowsProduced() : 0;
	}

	private int getNumberOfRowsReceived() {
		return iterator != null ? iterator.getNumRowsReceived() : 0;
	}

	@Override
	public String getStatusInformation() {
		// Uses the validation service directly, so initializeJobAction must have run before status
		// is requested.
		String validationInfo = validationService.getStatusInfo();
		if (validationInfo != null) {
			statusMessages.add(validationInfo);
		}
		// Runs before the text is built so a zero-row run already carries its "No rows" detail and
		// status code 2.
		validateNumberOfRowsProduced();
		// Example: 10 rows read and grouped into 4 gives "Staging Job Action Source read 10 rows
		// from the database and grouped them into 4 rows" followed by the numbered details.
		String currentStatus = getName() + " read " + getNumberOfRowsReceived() + " rows from the database and grouped them into " + getNumberOfObjectsProcessed() + " rows\n";
		currentStatus += getStatusMessages(statusMessages);

		return currentStatus;
	}

	private void validateNumberOfRowsProduced() {
		// Also true before processData has created the iterator, since the received count is then
		// 0.
		if (getNumberOfRowsReceived() == 0) {
			statusMessages.add("No rows where read by the " + getName());
			statusCode = 2;
		}
	}

	/**
	 * Provide a list of status messages for the log
	 * 
	 * @return Status message for logging explaining errors in the Job Action status.
	 */
	protected String getStatusMessages(Set<String> messages) {
		// Numbers the messages in set order; {"a", "b"} gives "\tDetail 1: a\n\tDetail 2: b\n",
		// and an empty set gives "".
		String completeStatus = "";
		int counter = 1;
		for (String message : messages) {
			completeStatus += "\tDetail " + counter + ": " + message + "\n";
			counter++;
		}
		return completeStatus;
	}

	@Override
	public boolean hasFinished() {
		return true;
	}

	//------------------------------------------------------------------------------------
	// JobActionParameterProvider
	//------------------------------------------------------------------------------------
	@Override
	public Map<String, JobActionParameter> getJobActionParameters() {
		// Builds a new map on each call: FILE_NAME is mandatory, CONFIG_VALIDATION defaults to Y,
		// and INTERFACE_CODE is optional with no default.
		Map<String, JobActionParameter> parameters = new HashMap<String, JobActionParameter>();

		JobActionParameter fileName = new JobActionParameter(FILE_NAME);
		fileName.setDescription("The source file read into staging. Supports wild cards * and ?.");
		fileName.setMandatory(true);
		parameters.put(FILE_NAME, fileName);

		JobActionParameter configValidation = new JobActionParameter(CONFIG_VALIDATION);
		configValidation.setDescription("Turns validation of the configuration on or off.");
		configValidation.setDefaultValue("Y");
		parameters.put(CONFIG_VALIDATION, configValidation);

		JobActionParameter interfaceCode = new JobActionParameter(INTERFACE_CODE);
		interfaceCode.setDescription("Specifies which interface to look for staging data from.");
		parameters.put(INTERFACE_CODE, interfaceCode);

		return parameters;
	}

	//------------------------------------------------------------------------------------
	// JobActionStatusLogger
	//------------------------------------------------------------------------------------
	@Override
	public int getJobActionStatusCode() {
		// Rechecks the row count, so code 2 is returned for an empty read even if
		// getStatusInformation was never called; once set to 2 it stays there unless setStatusCode
		// changes it.
		validateNumberOfRowsProduced();
		return statusCode;
	}

	/**
	 * Returns the live set, so messages added by callers appear in the next getStatusInformation
	 * text.
	 */
	public Set<String> getStatusMessages() {
		return statusMessages;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

}
