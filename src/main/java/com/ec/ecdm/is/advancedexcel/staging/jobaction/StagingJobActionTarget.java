/*
 * Stages each incoming chunk of rows and hands the grouped result on in one output DTO.
 * processData maps key codes, runs the pre-staging user exits, inserts the rows through StagingDAO
 * and validates them. It then runs the post-staging user exits, stores the source file with its
 * status, and groups the rows. initializeJobAction must run before processData, because
 * processData uses the DAOs and services without null checks. The counters, statusCode and
 * statusMessages build up over every processData call and are read back by the status methods. If
 * any row says "JOB", user exit failures abort the chunk and thrown errors are flagged atomic;
 * otherwise they become warnings.
 */
package com.ec.ecdm.is.advancedexcel.staging.jobaction;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.ecdm.is.advancedexcel.exception.UserExitException;
import com.ec.ecdm.is.advancedexcel.exception.ValidationException;
import com.ec.ecdm.is.advancedexcel.factory.DAOFactory;
import com.ec.ecdm.is.advancedexcel.factory.ServiceFactory;
import com.ec.ecdm.is.advancedexcel.sourcemapping.dao.FileDAO;
import com.ec.ecdm.is.advancedexcel.staging.dao.CodeMappingDAO;
import com.ec.ecdm.is.advancedexcel.staging.dao.StagingDAO;
import com.ec.ecdm.is.advancedexcel.staging.model.CodeMappingSet;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingGroupRow;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingInputBodyFormat;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingInputDTOBody;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingOutputBodyFormat;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingOutputDTOBody;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingRow;
import com.ec.ecdm.is.advancedexcel.staging.service.StagingGroupService;
import com.ec.ecdm.is.advancedexcel.userexit.UserExit;
import com.ec.ecdm.is.advancedexcel.userexit.UserExitFactory;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;
import com.ec.ecdm.is.advancedexcel.validation.service.ConfigValidationService;
import com.ec.ecdm.is.common.service.FileDropService;
import com.ec.frmw.is.dc.core.data.DTO;
import com.ec.frmw.is.dc.core.data.DTOBodyFormat;
import com.ec.frmw.is.dc.core.data.DTOHeader;
import com.ec.frmw.is.dc.core.exception.DAOException;
import com.ec.frmw.is.dc.core.exception.DataProcessException;
import com.ec.frmw.is.dc.core.job.JobActionParameter;
import com.ec.frmw.is.dc.core.job.JobActionParameterProvider;
import com.ec.frmw.is.dc.core.job.JobActionTarget;
import com.ec.frmw.is.dc.core.monitor.JobActionStatusLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * One instance serves as the target, the status logger and the parameter provider at once, so the
 * status it reports is what processData gathered on this same instance.
 */
public class StagingJobActionTarget extends JobActionTarget implements JobActionStatusLogger, JobActionParameterProvider {

	private static final Logger log = Logger.getLogger(StagingJobActionTarget.class);
	/**
	 * Stays null until initializeJobAction fills it, since no setter exists for it.
	 */
	private CodeMappingDAO codeMappingDAO = null;
	/**
	 * Can be injected through setFileDAO; initializeJobAction creates one only while this is still
	 * null.
	 */
	private FileDAO fileDAO;
	/**
	 * Counts grouped rows placed into output DTOs over all calls, and is what
	 * getNumberOfObjectsProcessed reports.
	 */
	private int nRowsProduced = 0;
	/**
	 * Grows only after a chunk has been staged, validated and its file stored, so a chunk that
	 * throws adds nothing; zero makes the status methods add a warning.
	 */
	private int nRowsReceived = 0;
	private StagingDAO stagingDAO = null;
	private StagingGroupService stagingGroupService = null;
	/**
	 * Taken from each input DTO header and replaced on every processData call.
	 */
	private FileDropService fileDropService = null;
	/**
	 * Starts at 1, becomes 2 on warnings and 4 when staging fails; the two status getters never
	 * overwrite a 4.
	 */
	private int statusCode = 1;
	/**
	 * TreeSet keeps messages sorted and drops duplicates, so the same user exit failure on three
	 * rows yields one message, and the "Detail n" numbering follows sort order rather than arrival
	 * order.
	 */
	private Set<String> statusMessages = new TreeSet<String>();
	private ConfigValidationService validationService = null;
	
	/**
	 * Lets a caller inject the service; initializeJobAction keeps an injected one.
	 */
	public void setValidationService(ConfigValidationService validationService) {
		this.validationService = validationService;
	}

	public StagingJobActionTarget(Map<String, Object> configParameters) {
		super(configParameters);
	}

	/**
	 * Nothing to release here, because processData cleans up its connection at the end of every
	 * call.
	 */
	@Override
	public void finalizeJobAction() {
	}

	@Override
	public DTOBodyFormat getInputFormat() {
		return new StagingInputBodyFormat();
	}

	@Override
	public String getName() {
		return "Staging Job Action Target";
	}

	@Override
	public int getNumberOfObjectsProcessed() {
		// Reports grouped output rows, not the raw rows received.
		return nRowsProduced;
	}

	@Override
	public DTOBodyFormat getOutputFormat() {
		return new StagingOutputBodyFormat();
	}

	/**
	 * Example: with 10 rows received and grouped into 3, this returns "Staging Job Action Target
	 * received and staged 10 rows and grouped them into 3 rows" followed by one tab-indented
	 * Detail line per message.
	 */
	@Override
	public String getStatusInformation() {
		// Every call with no rows received adds this message and sets the status code to 2 unless
		// it is already 4. The set ignores the message if it is already present.
		if (nRowsReceived == 0){
			statusMessages.add("No rows received from previous job action");
			if (statusCode != 4){
				statusCode = 2;
			}
		}
		String currentStatus = getName() + " received and staged " + nRowsReceived + " rows and grouped them into "
				+ getNumberOfObjectsProcessed() + " rows\n";
		currentStatus += getStatusMessages(statusMessages);

		return currentStatus;
	}
	
	/**
	 * Same zero check as getStatusInformation but with different text, so calling both adds two
	 * distinct messages to the set.
	 */
	private void validateNumberOfRowsRecieved() {
		if (nRowsReceived == 0){
			statusMessages.add("No rows where received by the " + getName());
			if (statusCode!=4){
				statusCode = 2;
			}
		}
	}

	/**
	 * Numbers messages in iteration order from 1; for {"A","B"} this gives "\tDetail 1:
	 * A\n\tDetail 2: B\n", and an empty set gives "".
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
		// Each DTO is fully handled inside processData, so nothing is left pending between calls.
		return true;
	}

	/**
	 * Each dependency is created only if a setter has not already supplied it, so injected test
	 * doubles survive this call.
	 */
	@Override
	public void initializeJobAction() {

		if (stagingDAO == null) {
			if (log.isDebugEnabled()) {
				log.debug("Creating staging DAO instance");
			}

			stagingDAO = DAOFactory.getStagingDAO();
		}

		if (codeMappingDAO == null) {
			if (log.isDebugEnabled()) {
				log.debug("Creating code mapping DAO instance");
			}
			codeMappingDAO = DAOFactory.getCodeMappingDAO();
		}

		if (fileDAO == null) {
			if (log.isDebugEnabled()) {
				log.debug("Creating file DAO instance");
			}

			fileDAO = DAOFactory.getFileDAO();
		}

		if (stagingGroupService == null) {
			if (log.isDebugEnabled()) {
				log.debug("Creating staging group service instance");
			}
			stagingGroupService = ServiceFactory.getStagingGroupService();
		}
		if (validationService == null) {
			if (log.isDebugEnabled()) {
				log.debug("Creating validation service instance");
			}
			validationService = ServiceFactory.getValidationService();
		}
	}

	@Override
	public boolean isValid() {
		// No configuration is checked before the action runs.
		return true;
	}

	/**
	 * Handles one chunk: stages it inside a try whose catches all rethrow, then builds a single
	 * output DTO from the grouped rows. Every failure marks the file WRITE_TO_STAGING_FAILED, sets
	 * statusCode to 4 and raises DataProcessException.
	 */
	@Override
	public Iterator<DTO> processData(DTO dto) throws DataProcessException {
		// The cast requires a body of the format that getInputFormat announces; any other body
		// type fails here with ClassCastException.
		StagingInputDTOBody stagingBody = (StagingInputDTOBody) dto.getBody();
		List<StagingRow> stagingRows = stagingBody.getStagingRows();
		// Decided first because it drives the atomic flag on every thrown DataProcessException and
		// whether user exit failures abort the chunk.
		String transactionType = getTransactionType(stagingRows);
		// The header must carry a File under this key; it is opened later and named in error
		// messages.
		File sourceFile = (File) dto.getHeader().getParameter("SOURCE_FILE_PATH");

		fileDropService = (FileDropService) dto.getHeader().getParameter("FILE_DROP_SERVICE");

		List<DTO> dtos = new LinkedList<DTO>();
		InputStream inputStream = null;
		Connection con = null;
		String currentFileName = null;
		String currentInterfaceCode = null;
		boolean stagingFailed = false;
		// True for ROW chunks and false for JOB chunks; passed to every setFileStatus call in this
		// method.
		boolean forceStatusUpdate = !isAtomicTransaction(transactionType);
		

		List<StagingGroupRow> stagingGroupRows = new LinkedList<StagingGroupRow>();
		// An empty chunk skips staging, the file insert and all status updates, yet still returns
		// one DTO with an empty body.
		if (stagingRows.size() > 0) {
			try {
				// Both values come from the last row only; other rows do not affect which file or
				// interface is recorded.
				currentFileName = getCurrentFileName(stagingRows);
				currentInterfaceCode = getCurrentInterfaceCode(stagingRows);
				// One connection serves code mapping and both rounds of user exits, and the
				// innermost finally releases it on every path.
				con = ConnectionFactory.getConnection();
				// Mapping runs before the user exits and the insert, so both the exits and the
				// staged rows see the mapped keys.
				stagingRows = performCodeMapping(stagingRows, con);
				performPreStagingUserExit(stagingRows, dto.getHeader(), con, transactionType);
				// Inserted after the pre-staging exits so that any changes they make to the rows
				// are what gets stored.
				stagingDAO.insertStagingRows(stagingRows, transactionType, stagingBody.getFileOwner());

				// Validation gets the shared message set and may add to it directly; a non-null
				// returned string is added as well.
				String status = validationService.validateStagingData(currentInterfaceCode, currentFileName, statusMessages, transactionType);
				if(status!=null){
					statusMessages.add(status);
				}
				
				// Post-staging exits run only after the insert and validation have succeeded.
				performPostStagingUserExit(stagingRows, dto.getHeader(), con, transactionType);
				StagingRow lastStagingRow = stagingRows.get(stagingRows.size() - 1);
				// The source file is read through the drop service from this call's header, and
				// fileDAO stores that stream under the last row's file name.
				inputStream = fileDropService.getInputStream(sourceFile);
				fileDAO.insertFile(inputStream, currentFileName, currentInterfaceCode, false);
				// A missing flag counts as the last chunk, so single-chunk input is still marked;
				// with several chunks only the final one sets WRITTEN_TO_STAGING.
				Boolean isLastChunk = (Boolean)dto.getHeader().getParameter("ENGINE:DTO_IS_LAST_CHUNK");
				if(isLastChunk==null || isLastChunk){
					fileDAO.setFileStatus(new File(currentFileName), currentInterfaceCode, "WRITTEN_TO_STAGING", forceStatusUpdate);
				}
				
				nRowsReceived += stagingRows.size();
				// Grouping happens last, so only fully staged chunks produce output rows.
				stagingGroupRows = stagingGroupService.groupStagingRows(stagingRows);

			} catch (DAOException e) {
				stagingFailed = true;
				String errorMessage = "Could not get row information from database.";
				String recommendation = "Please check that the EC application / database is installed and running correctly";
				statusMessages.add(errorMessage);
				SolutionLogger.error(log, errorMessage, recommendation, e);
				throw new DataProcessException(this, dto, errorMessage, e, isAtomicTransaction(transactionType));
			} catch (UserExitException e) {
				stagingFailed = true;
				String errorMessage = "Failed to run user exit.";
				statusMessages.add(errorMessage);
				throw new DataProcessException(this, dto, errorMessage, e, isAtomicTransaction(transactionType));
			} catch (IOException e) {
				stagingFailed = true;
				String errorMessage = "Could not open source file " + sourceFile.getName() + ".";
				String recommendation = "Please check that source file exists and that it is not locked.";
				statusMessages.add(errorMessage);
				SolutionLogger.error(log, errorMessage, recommendation, e);
				throw new DataProcessException(this, dto, errorMessage, e, isAtomicTransaction(transactionType));
			} catch (SQLException e) {
				stagingFailed = true;
				String errorMessage = "Could not update database";
				String recommendation = "Please check detailed log.";
				statusMessages.add(errorMessage);
				SolutionLogger.error(log, errorMessage, recommendation, e);
				throw new DataProcessException(this, dto, errorMessage, e, isAtomicTransaction(transactionType));
			} catch (NamingException e) {
				stagingFailed = true;
				String errorMessage = "Could not connect to database";
				String recommendation = "Please check detailed log.";
				statusMessages.add(errorMessage);
				SolutionLogger.error(log, errorMessage, recommendation, e);
				throw new DataProcessException(this, dto, errorMessage, e, isAtomicTransaction(transactionType));
			} catch (ValidationException e) {
				stagingFailed = true;
				String errorMessage = "Error during validation of data";
				statusMessages.add(errorMessage);
				throw new DataProcessException(this, dto, errorMessage, e, isAtomicTransaction(transactionType));
			}
			finally {
				try {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						String errorMessage = "Could not close source file " + sourceFile.getName() + ".";
						String recommendation = "Please check that is not locked.";
						SolutionLogger.error(log, errorMessage, recommendation, e);
						// A close failure counts as a staging failure, so the next finally block
						// marks the file failed as well.
						statusCode = 4;
						stagingFailed = true;
						statusMessages.add(errorMessage);
						throw new DataProcessException(this, dto, errorMessage, e, isAtomicTransaction(transactionType));
					}
				}

				} finally {
				try {
				// Reached with true only after one of the catches above or a close failure.
				if (stagingFailed) {
					statusCode = 4;

					try {
						fileDAO.setFileStatus(new File(currentFileName), currentInterfaceCode,
								"WRITE_TO_STAGING_FAILED",forceStatusUpdate);
					} catch (DAOException e) {
						String errorMessage = "Could not update file status";
						String recommendation = "Please check detailed log.";
						SolutionLogger.error(log, errorMessage, recommendation, e);
						throw new DataProcessException(this, dto, errorMessage, e, isAtomicTransaction(transactionType));
					}
				}
				} finally {
				// Runs on every path, success or failure.
				ConnectionFactory.cleanUp(con);
				}
				}
			}
		}

		// Builds the output even for an empty chunk, in which case the body holds no group rows.
		try {
			// The two catches below handle the checked exceptions that getEmptyDTO declares.
			DTO returnDTO = getEmptyDTO();
			StagingOutputDTOBody stagingDTOBody = new StagingOutputDTOBody();
			for (StagingGroupRow groupRow : stagingGroupRows) {
				// Each group row gets the file owner from the input body; for example, 10 staged
				// rows grouped into 3 raise nRowsProduced by 3.
				groupRow.setGroupRowOwner(stagingBody.getFileOwner());
				stagingDTOBody.addStagingGroupRow(groupRow);
				nRowsProduced++;
			}
			returnDTO.setBody(stagingDTOBody);
			dtos.add(returnDTO);
		} catch (InstantiationException e) {
			stagingFailed = true;
			String errorMessage = "Could not create initial DTO so that staging rows can be further processed.";
			String recommendation = "Please check that the EC application / database is installed and running correctly";
			statusMessages.add(errorMessage);
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new DataProcessException(this, dto, errorMessage, e, isAtomicTransaction(transactionType));
		} catch (IllegalAccessException e) {
			stagingFailed = true;
			String errorMessage = "Could not create initial DTO so that staging rows can be further processed.";
			String recommendation = "Please check that the EC application / database is installed and running correctly";
			statusMessages.add(errorMessage);
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new DataProcessException(this, dto, errorMessage, e, isAtomicTransaction(transactionType));
		}
		finally {
			// Earlier failures have already thrown, so this only sees true when creating the
			// output DTO failed.
			if (stagingFailed) {
				statusCode = 4;

				try {
					fileDAO.setFileStatus(new File(currentFileName), currentInterfaceCode, "WRITE_TO_STAGING_FAILED",forceStatusUpdate);
				} catch (DAOException e) {
					String errorMessage = "Could not update file status";
					String recommendation = "Please check detailed log.";
					SolutionLogger.error(log, errorMessage, recommendation, e);
					throw new DataProcessException(this, dto, errorMessage, e, isAtomicTransaction(transactionType));
				}
				
			}
		}

		// The iterator always holds exactly one DTO.
		return dtos.iterator();
	}

	/**
	 * Requires a non-empty list; processData calls it only when rows are present.
	 */
	private String getCurrentInterfaceCode(List<StagingRow> stagingRows) {
		StagingRow lastStagingRow = stagingRows.get(stagingRows.size() - 1);
		return lastStagingRow.getInterfaceCode();
	}

	/**
	 * processData calls this only after checking that the list has rows, so the last row is used.
	 */
	private String getCurrentFileName(List<StagingRow> stagingRows) {
		StagingRow lastStagingRow;
		if(stagingRows.size()>0){
			lastStagingRow = stagingRows.get(stagingRows.size() - 1);
		}else{
			lastStagingRow = stagingRows.get(stagingRows.size());
		}
		
		return lastStagingRow.getFileName();
	
	}

	public void setFileDAO(FileDAO fileDAO) {
		this.fileDAO = fileDAO;
	}

	public void setStagingDAO(StagingDAO stagingDAO) {
		this.stagingDAO = stagingDAO;
	}

	public void setStagingGroupService(StagingGroupService stagingGroupService) {
		this.stagingGroupService = stagingGroupService;
	}

	/**
	 * Makes one DAO lookup per distinct interface code; whatever the DAO returns is stored, and
	 * performCodeMapping skips rows whose set is null.
	 */
	private Map<String, CodeMappingSet> getCodeMappingSets(Set<String> interfaceCodes) throws DAOException {
		Map<String, CodeMappingSet> codeMappingSets = new HashMap<String, CodeMappingSet>();
		for (String interfaceCode : interfaceCodes) {
			CodeMappingSet codeMappingSet = codeMappingDAO.getMappingCodes(interfaceCode);
			codeMappingSets.put(interfaceCode, codeMappingSet);
		}
		return codeMappingSets;
	}

	/**
	 * The HashSet removes duplicates, so rows with codes A, A and B lead to only two lookups.
	 */
	private Set<String> getInterfaceCodes(List<StagingRow> stagingRows) {
		Set<String> interfaceCodes = new HashSet<String>();
		for (StagingRow stagingRow : stagingRows) {
			String interfaceCode = stagingRow.getInterfaceCode();
			interfaceCodes.add(interfaceCode);
		}
		return interfaceCodes;
	}

	/**
	 * Keys without a mapping pass through unchanged; with a mapping X to Y, key "X" becomes "Y"
	 * and key "Z" stays "Z".
	 */
	private String getKeyMapping(String key, CodeMappingSet codeMappingSet) {
		String toKey = codeMappingSet.getToCode(key);
		if (toKey != null) {
			return toKey;
		}
		return key;
	}

	private String getTransactionType(List<StagingRow> stagingRows) {
		// An empty list or a list with no JOB row yields "ROW".
		String transactionType = "ROW";
		for (StagingRow row : stagingRows) {
			// A single row marked JOB, in any letter case, makes the whole chunk JOB.
			if ("JOB".equalsIgnoreCase(row.getTransactionType())) {
				transactionType = "JOB";
			}
		}
		return transactionType;
	}

	private boolean isAtomicTransaction(String transactionType) {
		if ("JOB".equalsIgnoreCase(transactionType)) {
			return true;
		}
		return false;
	}

	/**
	 * Rows are changed in place and collected into a new list in the same order; an empty input
	 * gives an empty code map, so the input list is returned as it is.
	 */
	private List<StagingRow> performCodeMapping(List<StagingRow> stagingRows, Connection connectionn)
			throws DAOException {

		Set<String> interfaceCodes = getInterfaceCodes(stagingRows);

		Map<String, CodeMappingSet> codeMappingSets = getCodeMappingSets(interfaceCodes);

		if (codeMappingSets.size() > 0) {
			List<StagingRow> codeMappedStagingRows = new LinkedList<StagingRow>();

			for (StagingRow stagingRow : stagingRows) {

				CodeMappingSet codeMappingSet = codeMappingSets.get(stagingRow.getInterfaceCode());

				// All ten keys of a row are mapped through the same set, the one for that row's
				// interface code.
				if (codeMappingSet != null) {
					stagingRow.setKey1(getKeyMapping(stagingRow.getKey1(), codeMappingSet));
					stagingRow.setKey2(getKeyMapping(stagingRow.getKey2(), codeMappingSet));
					stagingRow.setKey3(getKeyMapping(stagingRow.getKey3(), codeMappingSet));
					stagingRow.setKey4(getKeyMapping(stagingRow.getKey4(), codeMappingSet));
					stagingRow.setKey5(getKeyMapping(stagingRow.getKey5(), codeMappingSet));
					stagingRow.setKey6(getKeyMapping(stagingRow.getKey6(), codeMappingSet));
					stagingRow.setKey7(getKeyMapping(stagingRow.getKey7(), codeMappingSet));
					stagingRow.setKey8(getKeyMapping(stagingRow.getKey8(), codeMappingSet));
					stagingRow.setKey9(getKeyMapping(stagingRow.getKey9(), codeMappingSet));
					stagingRow.setKey10(getKeyMapping(stagingRow.getKey10(), codeMappingSet));
				}
				codeMappedStagingRows.add(stagingRow);
			}
			return codeMappedStagingRows;
		}
		return stagingRows;
	}

	/**
	 * First applies the interface-wide exit named in the header to every row, then each row's own
	 * exit, so a row with both configured passes through both.
	 */
	private void performPostStagingUserExit(List<StagingRow> stagingRows, DTOHeader header, Connection con,
			String transactionType) throws UserExitException {
		// Interface Based User Exit
		String postStagingTypeInterface = (String) header
				.getParameter("USER_EXIT_POST_STAGING_TYPE");
		String postStagingPathInterface = (String) header
				.getParameter("USER_EXIT_POST_STAGING_PATH");

		// Both type and path must be present, or the interface exit is skipped.
		if (postStagingTypeInterface != null && postStagingPathInterface != null) {
			if (log.isDebugEnabled()) {
				log.debug("Performing Interface Based User Exit Post Staging with the following params "
						+ postStagingTypeInterface + ":" + postStagingPathInterface);
			}
			// A single exit instance is reused for every row of the chunk.
			UserExit ue = UserExitFactory.getUserExit(postStagingTypeInterface, postStagingPathInterface);

			for (int i = 0; i < stagingRows.size(); i++) {
				StagingRow row = stagingRows.get(i);
				try {
					ue.performUserExit(con, row);
				} catch (UserExitException e) {
					// JOB chunks log an error and rethrow, so rows after the failing one are not
					// passed to the exit; ROW chunks log a warning, record a message, set
					// statusCode to 2 and go on to the next row.
					if ("JOB".equalsIgnoreCase(transactionType)) {
						String errorMessage = "Failed to run user exit.";
						String recommendation = "Please check that the configured package exists and the the expected input parameters are correct.";
						recommendation = "The expected format should be (interface_code<String>, code<String>, file_name<String>, ec_key<String>, key_1<String>, key_2<String>, key_3<String>, key_4<String>, key_5<String>, key_6<String>, key_7<String>, key_8<String>, key_9<String>, key_10<String>, numeric_value<Double>, date_value<java.util.Date>, string_value<String>) for row specific user exits and (interface_code<String>, file_name<String>) for interface specific user exits";
						SolutionLogger.error(log, errorMessage, recommendation, e);
						throw e;
					} else {
						String errorMessage = "Failed to run user exit.";
						String recommendation = "Please check that the configured package exists and the the expected input parameters are correct.";
						recommendation = "The expected format should be (interface_code<String>, code<String>, file_name<String>, ec_key<String>, key_1<String>, key_2<String>, key_3<String>, key_4<String>, key_5<String>, key_6<String>, key_7<String>, key_8<String>, key_9<String>, key_10<String>, numeric_value<Double>, date_value<java.util.Date>, string_value<String>) for row specific user exits and (interface_code<String>, file_name<String>) for interface specific user exits";
						
						log.warn("Failed to run user exit:",e);
						statusMessages.add(errorMessage);
						statusCode = 2;

						SolutionLogger.warn(log, errorMessage, recommendation);
					}
				}
			}
		}

		// Row Based User Exit
		for (StagingRow stagingRow : stagingRows) {
			// Row exits are configured per row, so a new exit is obtained for every row that names
			// one.
			String postStagingTypeRow = stagingRow.getUserExitPostStagingType();
			String postStagingPathRow = stagingRow.getUserExitPostStagingPath();

			if (postStagingTypeRow != null && postStagingPathRow != null) {
				if (log.isDebugEnabled()) {
					log.debug("Performing Row Based User Exit Post Staging with the following params "
							+ postStagingTypeRow + ":" + postStagingPathRow);
				}
				UserExit ue = UserExitFactory.getUserExit(postStagingTypeRow, postStagingPathRow);
				try {
					ue.performUserExit(con, stagingRow);
				} catch (UserExitException e) {
					// Same failure policy as the interface exit above: rethrow for JOB, warn and
					// continue for ROW.
					if ("JOB".equalsIgnoreCase(transactionType)) {
						String errorMessage = "Failed to run user exit.";
						String recommendation = "Please check that the configured package exists and the the expected input parameters are correct.";
						recommendation = "The expected format should be (interface_code<String>, code<String>, file_name<String>, ec_key<String>, key_1<String>, key_2<String>, key_3<String>, key_4<String>, key_5<String>, key_6<String>, key_7<String>, key_8<String>, key_9<String>, key_10<String>, numeric_value<Double>, date_value<java.util.Date>, string_value<String>) for row specific user exits and (interface_code<String>, file_name<String>) for interface specific user exits";
						SolutionLogger.error(log, errorMessage, recommendation, e);
						throw e;
					} else {
						String errorMessage = "Failed to run user exit.";
						String recommendation = "Please check that the configured package exists and the the expected input parameters are correct.";
						recommendation = "The expected format should be (interface_code<String>, code<String>, file_name<String>, ec_key<String>, key_1<String>, key_2<String>, key_3<String>, key_4<String>, key_5<String>, key_6<String>, key_7<String>, key_8<String>, key_9<String>, key_10<String>, numeric_value<Double>, date_value<java.util.Date>, string_value<String>) for row specific user exits and (interface_code<String>, file_name<String>) for interface specific user exits";
						log.warn("Failed to run user exit:",e);

						statusMessages.add(errorMessage);
						statusCode = 2;

						SolutionLogger.warn(log, errorMessage, recommendation);
					}
				}
			}
		}
	}

	/**
	 * Mirrors the post-staging exits using the PRE header keys and row fields; it runs before the
	 * insert, so any changes the exits make to the rows are stored.
	 */
	private void performPreStagingUserExit(List<StagingRow> stagingRows, DTOHeader header, Connection con,
			String transactionType) throws UserExitException {
		// Interface Based User Exit
		String preStagingTypeInterface = (String) header
				.getParameter("USER_EXIT_PRE_STAGING_TYPE");
		String preStagingPathInterface = (String) header
				.getParameter("USER_EXIT_PRE_STAGING_PATH");

		if (preStagingTypeInterface != null && preStagingPathInterface != null) {
			if (log.isDebugEnabled()) {
				log.debug("Performing Interface Based User Exit Pre Staging with the following params "
						+ preStagingTypeInterface + ":" + preStagingPathInterface);
			}
			// A single exit instance handles every row, and with JOB a failure stops it at that
			// row.
			UserExit ue = UserExitFactory.getUserExit(preStagingTypeInterface, preStagingPathInterface);

			for (int i = 0; i < stagingRows.size(); i++) {
				StagingRow row = stagingRows.get(i);
				try {
					ue.performUserExit(con, row);
				} catch (UserExitException e) {
					if ("JOB".equalsIgnoreCase(transactionType)) {
						String errorMessage = "Failed to run user exit.";
						String recommendation = "Please check that the configured package exists and the the expected input parameters are correct.";
						recommendation = "The expected format should be (interface_code<String>, code<String>, file_name<String>, ec_key<String>, key_1<String>, key_2<String>, key_3<String>, key_4<String>, key_5<String>, key_6<String>, key_7<String>, key_8<String>, key_9<String>, key_10<String>, numeric_value<Double>, date_value<java.util.Date>, string_value<String>) for row specific user exits and (interface_code<String>, file_name<String>) for interface specific user exits";
						SolutionLogger.error(log, errorMessage, recommendation, e);
						throw e;
					} else {
						String errorMessage = "Failed to run user exit.";
						String recommendation = "Please check that the configured package exists and the the expected input parameters are correct.";
						recommendation = "The expected format should be (interface_code<String>, code<String>, file_name<String>, ec_key<String>, key_1<String>, key_2<String>, key_3<String>, key_4<String>, key_5<String>, key_6<String>, key_7<String>, key_8<String>, key_9<String>, key_10<String>, numeric_value<Double>, date_value<java.util.Date>, string_value<String>) for row specific user exits and (interface_code<String>, file_name<String>) for interface specific user exits";
						log.warn("Failed to run user exit:", e);

						statusMessages.add(errorMessage);
						statusCode = 2;

						SolutionLogger.warn(log, errorMessage, recommendation);
					}
				}
			}
		}

		// Row Based User Exit
		for (StagingRow stagingRow : stagingRows) {
			// Only rows naming both a type and a path run an exit of their own.
			String preStagingTypeRow = stagingRow.getUserExitPreStagingType();
			String preStagingPathRow = stagingRow.getUserExitPreStagingPath();

			if (preStagingTypeRow != null && preStagingPathRow != null) {
				if (log.isDebugEnabled()) {
					log.debug("Performing Row Based User Exit Pre Staging with the following params "
							+ preStagingTypeRow + ":" + preStagingPathRow);
				}
				UserExit ue = UserExitFactory.getUserExit(preStagingTypeRow, preStagingPathRow);
				try {
					ue.performUserExit(con, stagingRow);
				} catch (UserExitException e) {
					if ("JOB".equalsIgnoreCase(transactionType)) {
						String errorMessage = "Failed to run user exit.";
						String recommendation = "Please check that the configured package exists and the the expected input parameters are correct.";
						recommendation = "The expected format should be (interface_code<String>, code<String>, file_name<String>, ec_key<String>, key_1<String>, key_2<String>, key_3<String>, key_4<String>, key_5<String>, key_6<String>, key_7<String>, key_8<String>, key_9<String>, key_10<String>, numeric_value<Double>, date_value<java.util.Date>, string_value<String>) for row specific user exits and (interface_code<String>, file_name<String>) for interface specific user exits";
						SolutionLogger.error(log, errorMessage, recommendation, e);
						throw e;
					} else {
						String errorMessage = "Failed to run user exit.";
						String recommendation = "Please check that the configured package exists and the the expected input parameters are correct.";
						recommendation = "The expected format should be (interface_code<String>, code<String>, file_name<String>, ec_key<String>, key_1<String>, key_2<String>, key_3<String>, key_4<String>, key_5<String>, key_6<String>, key_7<String>, key_8<String>, key_9<String>, key_10<String>, numeric_value<Double>, date_value<java.util.Date>, string_value<String>) for row specific user exits and (interface_code<String>, file_name<String>) for interface specific user exits";
						log.warn("Failed to run user exit:",e);

						statusMessages.add(errorMessage);
						statusCode = 2;

						SolutionLogger.warn(log, errorMessage, recommendation);
					}
				}
			}
		}
	}

	/**
	 * No parameters are offered; each call returns a new empty map.
	 */
	@Override
	public Map<String, JobActionParameter> getJobActionParameters() {

		Map<String, JobActionParameter> params = new HashMap<String, JobActionParameter>();

		return params;
	}

	/**
	 * May add the zero-rows message first; then any recorded message turns status 1 into 2. For
	 * example, status 1 with one validation message returns 2, while status 4 stays 4.
	 */
	@Override
	public int getJobActionStatusCode() {
		validateNumberOfRowsRecieved();
		if (statusMessages.size() > 0 && statusCode != 4){
			statusCode = 2;
		}

		return statusCode;
	}

}
