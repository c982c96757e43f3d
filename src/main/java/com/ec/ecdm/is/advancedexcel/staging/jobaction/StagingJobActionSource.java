/*
 * Job action source that turns staging rows, selected by the FILE_NAME and INTERFACE_CODE
 * parameters, into an iterator of DTOs and reports status on them. The constructor reads the
 * parameters, and initializeJobAction supplies any DAO or service not injected through the
 * setters. processData builds a StagingDTOIterator and separately reads and groups all matching
 * rows to fill the counters used in status reports. The iterator writes back into the shared
 * status code and message set when it fails. The status code starts at 1, rises to 2 when no rows
 * were read and is set to 4 on errors.
 */
package com.ec.ecdm.is.advancedexcel.staging.jobaction;

import com.ec.ecdm.is.advancedexcel.factory.DAOFactory;
import com.ec.ecdm.is.advancedexcel.factory.ServiceFactory;
import com.ec.ecdm.is.advancedexcel.staging.dao.StagingDAO;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingGroupRow;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingOutputBodyFormat;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingOutputDTOBody;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class StagingJobActionSource extends JobActionSource implements JobActionStatusLogger,
		JobActionParameterProvider
{
	private static final Logger log = Logger.getLogger(StagingJobActionSource.class);

	private static final String FILE_NAME = "FILE_NAME";
	private static final String INTERFACE_CODE = "INTERFACE_CODE";
	private static final String CONFIG_VALIDATION = "CONFIG_VALIDATION";

	private String fileName = null;
	private String interfaceCode = null;
	private StagingDAO stagingDAO = null;
	private int nRowsProduced = 0;
	private int nRowsReceived = 0;
	private StagingGroupService stagingGroupService = null;
	private ConfigValidationService validationService;
	private boolean configValidation = true;
	/**
	 * 1 by default; raised to 2 when no rows were read and set to 4 by errors here or in the
	 * iterator.
	 */
	private int statusCode = 1;
	/**
	 * A TreeSet, so messages are reported sorted and each distinct text only once.
	 */
	private Set<String> statusMessages = new TreeSet<String>();

	public StagingJobActionSource(Map<String, Object> configParameters) {
		super(configParameters);

		this.fileName = (String) configParameters.get(FILE_NAME);
		this.interfaceCode = (String) configParameters.get(INTERFACE_CODE);

		String validationString = (String) configParameters.get(CONFIG_VALIDATION);
		// Only N, No, F or False, in any case, turn validation off; a missing or other value keeps
		// it on, matching the "Y" default declared in getJobActionParameters.
		if (validationString != null && (validationString.equalsIgnoreCase("N") || validationString.equalsIgnoreCase("No")
				|| validationString.equalsIgnoreCase("F") || validationString.equalsIgnoreCase("False"))) {
			this.configValidation = false;
		}

	}

	@Override
	public void finalizeJobAction() {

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
		// Only missing collaborators are created, so ones set through setStagingDAO or
		// setStagingGroupService beforehand are kept. This must run before processData, which
		// passes these fields to the iterator.
		if (this.stagingDAO == null) {
			if (StagingJobActionSource.log.isDebugEnabled())
				StagingJobActionSource.log.debug("Creating staging DAO instance");

			this.stagingDAO = DAOFactory.getStagingDAO();
		}

		if (this.stagingGroupService == null) {
			if (StagingJobActionSource.log.isDebugEnabled())
				StagingJobActionSource.log.debug("Creating staging group service instance");

			this.stagingGroupService = ServiceFactory.getStagingGroupService();
		}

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
		Iterator<DTO> iterator;
		try {
			// Constructing the iterator already queries the file names, so a DAO failure here
			// becomes a DataProcessException before any row is read.
			iterator = new StagingDTOIterator(this.fileName, this.interfaceCode, this.configValidation, this,
					this.stagingDAO, this.validationService, this.stagingGroupService);
		} catch (DAOException e) {
			StagingJobActionSource.log.error(
					"Error while creating StagingDTOIterator. Could not get row information from database: " + e.getMessage(), e);
			throw new DataProcessException(this, null,
					"Error while creating StagingDTOIterator. Could not get row information from database: ", e, true);
		}

		List<StagingGroupRow> stagingGroupRows = new LinkedList<StagingGroupRow>();
		List<StagingRow> stagingRows = new LinkedList<StagingRow>();
		String transactionType = "JOB";

		try {
			// read all matching rows to update the row counters
			if (this.fileName != null) {
				// The filter choice mirrors StagingDTOIterator.next, but covers all matching rows
				// at once rather than one file at a time.
				if (this.interfaceCode != null) {
					stagingRows = this.stagingDAO.getStagingRows(this.fileName, this.interfaceCode);
				} else {
					stagingRows = this.stagingDAO.getStagingRows(this.fileName);
				}
			} else {
				if (this.interfaceCode != null) {
					stagingRows = this.stagingDAO.getStagingRows(null, this.interfaceCode);
				} else {
					stagingRows = this.stagingDAO.getStagingRows();
				}
			}

			// The counters reported by getStatusInformation and getNumberOfObjectsProcessed come
			// from this read and grouping, not from the returned iterator. For example, 10 rows
			// forming 3 groups give 10 received and 3 produced.
			this.nRowsReceived += stagingRows.size();
			transactionType = getTransactionType(stagingRows);

			stagingGroupRows = this.stagingGroupService.groupStagingRows(stagingRows);

			StagingOutputDTOBody stagingDTOBody = new StagingOutputDTOBody();

			for (StagingGroupRow groupRow : stagingGroupRows) {
				stagingDTOBody.addStagingGroupRow(groupRow);
				this.nRowsProduced++;
			}

			return iterator;

		} catch (DAOException e) {
			if (log.isDebugEnabled())
				log.debug("Could not get row information from database: " + e.getMessage(), e);

			this.statusCode = 4;
			String errorMessage = "Could not get row information from database";
			this.statusMessages.add(errorMessage);

			// If the read itself fails, transactionType still holds its initial "JOB", so the
			// exception is raised with the extra true argument.
			if ("JOB".equalsIgnoreCase(transactionType)) {
				throw new DataProcessException(this, null, "Could not get row information from database", e, true);
			} else {
				throw new DataProcessException(this, null, "Could not get row information from database", e);
			}

		}

	}

	/**
	 * Collects the distinct interface codes of the rows, including null if a row has none.
	 */
	protected Set<String> getInterfaceCodes(List<StagingRow> stagingRows) {
		Set<String> interfaceCodes = new HashSet<String>();
		for (StagingRow row : stagingRows) {
			String interfaceCode = row.getInterfaceCode();
			interfaceCodes.add(interfaceCode);
		}
		return interfaceCodes;
	}

	protected String getTransactionType(List<StagingRow> stagingRows) {
		String transactionType = "ROW";

		for (StagingRow row : stagingRows) {
			if ("JOB".equalsIgnoreCase(row.getTransactionType())) {
				transactionType = "JOB";
			}
		}

		return transactionType;

	}

	public void setStagingDAO(StagingDAO stagingDAO) {
		this.stagingDAO = stagingDAO;
	}

	public void setStagingGroupService(StagingGroupService stagingGroupService) {
		this.stagingGroupService = stagingGroupService;
	}

	@Override
	public int getNumberOfObjectsProcessed() {
		return this.nRowsProduced;
	}

	@Override
	public String getStatusInformation() {
		// The validation service's status text is added as one more detail when present.
		String validationInfo = this.validationService.getStatusInfo();
		if (validationInfo != null)
			this.statusMessages.add(validationInfo);

		// Runs before the summary, so an empty run adds its "no rows" detail. It also raises a
		// lower status code to 2 and keeps a higher one, such as 4.
		validateNumberOfRowsProduced();

		// Example: 10 rows in 3 groups with one message gives "Staging Job Action Source read 10
		// rows from the database and grouped them into 3 rows" followed by a line "\tDetail 1:
		// ...".
		String currentStatus = getName() + " read " + nRowsReceived + " rows from the database and grouped them into "
				+ getNumberOfObjectsProcessed() + " rows\n";
		currentStatus += getStatusMessages(this.statusMessages);
		return currentStatus;
	}

	private void validateNumberOfRowsProduced() {
		if (this.nRowsReceived == 0) {
			this.statusMessages.add("No rows where read by the " + getName());
			this.statusCode = Math.max(this.statusCode, 2);
		}
	}

	/**
	 * Numbers the messages from 1 in iteration order, one tab-indented line each; an empty set
	 * gives an empty string.
	 */
	protected String getStatusMessages(Set<String> messages) {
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

	@Override
	public Map<String, JobActionParameter> getJobActionParameters() {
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

	@Override
	public int getJobActionStatusCode() {
		// Repeating the row check is harmless: Math.max and the set leave the code and messages
		// unchanged on later calls.
		validateNumberOfRowsProduced();
		return this.statusCode;
	}

	/**
	 * Returns the live set itself, which the iterators add their messages to.
	 */
	public Set<String> getStatusMessages() {
		return statusMessages;
	}

	/**
	 * Overwrites the code outright, unlike validateNumberOfRowsProduced, which never lowers it.
	 */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

}
