/*
 * Writes staging rows handed on by an earlier job action into EC through target mapping groups,
 * then approves the written rows and records a status for their file. processData casts each
 * incoming DTO body to a staging output body and runs an interface-level pre user exit. For every
 * staging group row it then looks up a TargetMappingGroup, runs per-mapping pre exits, inserts,
 * inserts-or-updates or updates according to the interface type, and runs per-mapping post exits.
 * Written rows are collected, approved through the staging DAO and given to an interface-level
 * post exit. Counters, status code and messages are fields that persist across calls and feed
 * getStatusInformation and getJobActionStatusCode. initializeJobAction must run before
 * processData, because the staging and file DAOs are set only there, while the mapping DAO is
 * dropped after every call and fetched again on the next.
 */
package com.ec.ecdm.is.advancedexcel.targetmapping.jobaction;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.ecdm.is.advancedexcel.exception.UserExitException;
import com.ec.ecdm.is.advancedexcel.factory.DAOFactory;
import com.ec.ecdm.is.advancedexcel.sourcemapping.dao.FileDAO;
import com.ec.ecdm.is.advancedexcel.staging.dao.StagingDAO;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingGroupRow;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingOutputBodyFormat;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingOutputDTOBody;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingRow;
import com.ec.ecdm.is.advancedexcel.targetmapping.dao.TargetMappingDAO;
import com.ec.ecdm.is.advancedexcel.targetmapping.model.TargetMapping;
import com.ec.ecdm.is.advancedexcel.targetmapping.model.TargetMappingGroup;
import com.ec.ecdm.is.advancedexcel.userexit.UserExit;
import com.ec.ecdm.is.advancedexcel.userexit.UserExitFactory;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;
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
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * This class defines the target mapping job action
 */
public class TargetMappingJobAction extends JobActionTarget implements
		JobActionStatusLogger, JobActionParameterProvider {
	private static Logger log = Logger
			.getLogger(TargetMappingJobAction.class);
	/**
	 * Set by initializeJobAction, setMappingDAO or the start of processData, and set back to null
	 * in processData's finally block, so one instance serves a single processData call.
	 */
	private TargetMappingDAO mappingDAO;
	/**
	 * Recomputed as received minus inserted minus updated at the end of processData and again in
	 * getStatusInformation, so increments made in the catch blocks are overwritten by that
	 * difference.
	 */
	private int nRowsFailed = 0;
	/**
	 * The four row counters grow across every processData call on this instance and are counted
	 * per staging group row: one successful insert of a group adds 1, however many staging rows
	 * the group holds.
	 */
	private int nRowsInserted = 0;
	private int nRowsReceived = 0;
	private int nRowsUpdated = 0;
	private StagingDAO stagingDAO;
	private FileDAO fileDAO;
	/**
	 * Starts at 1, is set to 2 for row-level or partial failures and to 4 for failures that abort
	 * the DTO; each assignment overwrites the earlier value instead of keeping the highest.
	 */
	private int statusCode = 1;
	/**
	 * A TreeSet, so identical messages are kept once and getStatusMessages lists them in
	 * alphabetical order rather than in the order they were added.
	 */
	private Set<String> statusMessages = new TreeSet<String>();
	
	/**
	 * Creates a TargetMappingJobAction based on the configuration parameters
	 * 
	 * @param configParameters
	 *            the configuration parameters
	 */
	public TargetMappingJobAction(Map<String, Object> configParameters) {
		super(configParameters);
	}

	/**
	 * Finalizes the job action.
	 * 
	 * @see com.ec.frmw.is.dc.core.job.JobAction#finalizeJobAction()
	 */
	public void finalizeJobAction() {

	}

	/**
	 * Get the input format.
	 * 
	 * @see com.ec.frmw.is.dc.core.job.JobAction#getInputFormat()
	 */
	public DTOBodyFormat getInputFormat() {
		// Matches the cast in processData, which treats every incoming body as a
		// StagingOutputDTOBody.
		return new StagingOutputBodyFormat();
	}

	/**
	 * Get the name.
	 * 
	 * @return The name of the job action
	 * @see com.ec.frmw.is.dc.core.job.JobAction#getName()
	 */
	public String getName() {
		return "Target Mapping Job Action";
	}

	/**
	 * Get the number of object processed.
	 * 
	 * @see com.ec.frmw.is.dc.core.job.JobAction#getNumberOfObjectsProcessed()
	 */
	public int getNumberOfObjectsProcessed() {
		// Counts only inserted groups; groups written by update are not included.
		return nRowsInserted;
	}

	/**
	 * Get the output format.
	 * 
	 * @see com.ec.frmw.is.dc.core.job.JobAction#getOutputFormat()
	 */
	public DTOBodyFormat getOutputFormat() {
		// No output format, since processData always returns an empty iterator and this action
		// produces nothing for a following action.
		return null;
	}

	/**
	 * Get the status.
	 * 
	 * @see com.ec.frmw.is.dc.core.job.JobAction#getStatusInformation()
	 */
	public String getStatusInformation() {
		// Has a side effect on each call: with nothing received it adds a message and sets the
		// status code to 2, whatever code processData left.
		if (nRowsReceived == 0) {
			statusMessages.add("No rows received from previous job action");
			statusCode = 2;
		}
		// Example: 5 groups received, 2 inserted and 1 updated gives 5 - (2 + 1) = 2 failed.
		nRowsFailed = nRowsReceived - (nRowsInserted + nRowsUpdated);
		String currentStatus = getName() + " received " + nRowsReceived
				+ " and inserted " + nRowsInserted + " rows to the database. "
				+ nRowsUpdated + " rows was updated. " + nRowsFailed + " rows failed to be written to the database.\n";
		currentStatus += getStatusMessages(statusMessages);
		return currentStatus;
	}

	/**
	 * Returns a string of the status messages of the job. 
	 * 
	 * @param messages A set of Strings of all status messages of the job
	 * @return The status messages in the set formatted as one String 
	 */
	protected String getStatusMessages(Set<String> messages)
	{
		// Numbering starts at 1 and follows the set's iteration order; an empty set yields an
		// empty string, so the status ends after the counts line.
		String completeStatus = "";
		int counter = 1;
		for (String message : messages) {
			completeStatus += "\tDetail "+counter+": " + message + "\n";
			counter++;
		}
		return completeStatus;
	}
	
	/**
	 * Checks if the job action has finished.
	 * 
	 * @see com.ec.frmw.is.dc.core.job.JobAction#hasFinished()
	 */
	public boolean hasFinished() {
		return true;
	}

	/**
	 * Initializes the job action.
	 * 
	 * @see com.ec.frmw.is.dc.core.job.JobAction#initializeJobAction()
	 */
	public void initializeJobAction() {
		// Each DAO is fetched only when still null, so one injected through setMappingDAO before
		// initialization is kept.
		if (mappingDAO == null) {
			if (log.isDebugEnabled())
				log.debug("Initializing target mapping DAO");
			mappingDAO = DAOFactory.getTargetMappingDAO();
		}
		if (stagingDAO == null) {
			if (log.isDebugEnabled())
				log.debug("Initializing staging DAO");
			stagingDAO = DAOFactory.getStagingDAO();
		}
		if (fileDAO == null) {
			if (log.isDebugEnabled())
				log.debug("Initializing file DAO");
			fileDAO = DAOFactory.getFileDAO();
		}
	}

	/**
	 * Checks if the job action is valid.
	 * 
	 * @see com.ec.frmw.is.dc.core.job.JobAction#isValid()
	 */
	public boolean isValid() {
		return true;
	}

	/**
	 * Runs the incoming DTO
	 * 
	 * @param dto
	 *            An input DTO
	 * @return An iterator of DTOs. The returned iterator will be empty.
	 * @see com.ec.frmw.is.dc.core.job.JobAction#processData(com.ec.frmw.is.dc.core.data.DTO)
	 */
	public Iterator<DTO> processData(DTO dto) throws DataProcessException {
		// Needed because the finally block of the previous processData call sets mappingDAO to
		// null; without this the second and later DTOs would fail on a null DAO. The staging and
		// file DAOs get no such check and rely on initializeJobAction.
		if (mappingDAO == null) {
			if (log.isDebugEnabled())
				log.debug("Initializing target mapping DAO");
			mappingDAO = DAOFactory.getTargetMappingDAO();
		}
		// The cast fails for any body type other than StagingOutputDTOBody.
		StagingOutputDTOBody dtoBody = (StagingOutputDTOBody) dto.getBody();
		List<StagingGroupRow> stagingGroupRows = dtoBody.getStagingGroupRows();
		// Starts as "JOB" so that a failure before the group loop, such as in the pre interface
		// user exit, is reported as atomic. Inside the loop it is replaced by each group's type,
		// and after the loop it holds the last group's type, which later checks and the finally
		// block use.
		String transactionType = "JOB";
		// Counts groups, not individual staging rows, and adds to the totals of earlier calls.
		nRowsReceived += stagingGroupRows.size();
		if (log.isDebugEnabled())
			log.debug("Staging Group Rows Received: \n"
					+ stagingGroupRows.size());
		boolean ecWriteFailed = false;
		String currentFileName = null;
		String currentInterfaceCode = null;
		Connection con = null;
		try {
			// Both values come from the last group in the list and are used only in the finally
			// block to set the file status; they stay null for an empty list, which skips that
			// update.
			currentFileName = getCurrentFileName(stagingGroupRows);
			currentInterfaceCode = getCurrentInterfaceCode(stagingGroupRows);
			// One connection serves every group, user exit and prepared statement in this call and
			// is released only at the very end of the finally block.
			con = ConnectionFactory.getConnection();
			try {
				performPreInterfaceBasedUserExit(stagingGroupRows, dto
						.getHeader(), con);
			} catch (UserExitException e) {
				String errorMessage = "Could not perform interface based user exit before target (writing against EC)";
				statusCode = 4;
				statusMessages.add(errorMessage);
				throw new DataProcessException(this, dto, errorMessage, e,
						isAtomicTransaction(transactionType));
			}
			// Collects written rows across all groups, keyed by staging row number through
			// mergeSucceededRows; only these rows are approved afterwards.
			Map<String, StagingRow> succeededRows = new HashMap<String, StagingRow>();
			for (StagingGroupRow groupRow : stagingGroupRows) {
				// "JOB" if any staging row in the group says JOB, otherwise "ROW"; it decides
				// whether a failure of this group aborts the whole DTO.
				transactionType = getTransactionType(groupRow.getStagingRows());
				try {
					if (log.isDebugEnabled())
						log.debug("Current Row: " + groupRow);
					String interfaceCode = groupRow.getInterfaceCode();
					String stagingGroup = groupRow.getStagingGroup();
					// A missing staging group throws a DataProcessException rather than skipping
					// the group.
					if (stagingGroup == null || "".equals(stagingGroup)) {
						String errorMessage = "Staging group was missing for group of rows. Configuration is incorrect.";
						String recommendation = "Check the detailed and correct the source configuration. Check that all codes and staging groupes are consistent.";
						statusCode = 4;
						statusMessages.add(errorMessage);
						SolutionLogger.error(log, errorMessage,recommendation);
						throw new DataProcessException(this, dto, errorMessage,
								isAtomicTransaction(transactionType));
					}
					// The returned group may be null; the pre and post target exits then return at
					// once and no write is made, so the group adds nothing to succeededRows and
					// ends up counted as failed.
					TargetMappingGroup tmg = mappingDAO
							.getTargetMappingGroup(stagingGroup, interfaceCode,
									groupRow.getEcValidationLevel(), groupRow
											.isIncrementalWrite(), groupRow
											.getEcDataLevel(), con, groupRow
											.getRevText());

					// Perform any pre user exit
					performPreTargetUserExit(groupRow.getStagingRows(), tmg,
							con);

					// The three interface types are compared ignoring case; any other value,
					// including null, reaches the error branch.
					if (tmg != null) {
						Map<String, StagingRow> succeededRowsAtInsert;
						if ("INSERT".equalsIgnoreCase(groupRow
								.getInterfaceType())) {
							succeededRowsAtInsert = executeAsInsert(groupRow,
									tmg, con);
							mergeSucceededRows(succeededRows,
									succeededRowsAtInsert);
						} else if ("INSERT_UPDATE".equalsIgnoreCase(groupRow
								.getInterfaceType())) {
							succeededRowsAtInsert = executeAsInsertUpdate(
									groupRow, tmg, con);
							mergeSucceededRows(succeededRows,
									succeededRowsAtInsert);
						} else if ("UPDATE".equalsIgnoreCase(groupRow
								.getInterfaceType())) {
							succeededRowsAtInsert = executeAsUpdate(groupRow,
									tmg, con);
							mergeSucceededRows(succeededRows,
									succeededRowsAtInsert);
						} else {
							String errorMessage = "The target mapping could not be done because of invalid interface type specified for current interface "
									+ groupRow.getInterfaceCode()
									+ ". Configuration is incorrect.";
							String recommendation = "Change the type of the interface "+groupRow.getInterfaceCode();
							statusCode = 4;
							statusMessages.add(errorMessage);				
							SolutionLogger.error(log, errorMessage,
									recommendation);
							throw new DataProcessException(this, dto,
									errorMessage, isAtomicTransaction(transactionType));
							
						}
					}

					// Perform any post user exit
					performPostTargetUserExit(succeededRows.values(), tmg, con);

				} catch (DAOException e) {
					// Reached when an execute method rethrows for a JOB group, or when the DAO
					// lookup or an update fails. JOB groups abort the whole DTO; ROW groups are
					// skipped and the loop goes on.
					ecWriteFailed = true;
					if (log.isDebugEnabled())
						log
								.debug("The target mapping could not be done because of invalid interface type specified for current interface "
										+ groupRow.getInterfaceCode());
					if (isAtomicTransaction(transactionType)) {						
						String errorMessage = "Failed during process of staging rows into EC.";
						String recommendation = "If this failure is unexpected, please change to ROW specific transaction type to write single successfull rows or change configuration to map all rows correctly.";
						statusCode = 4;
						statusMessages.add(errorMessage);
						SolutionLogger.error(log, errorMessage,recommendation,e);
						throw new DataProcessException(this, dto, errorMessage, e,
								true);
					} else {
						nRowsFailed++;
					}
				} catch (UserExitException e)
				{
					// In a ROW group a failed user exit only lowers the status to 2 and the loop
					// continues with the next group.
					ecWriteFailed = true;
					if (log.isDebugEnabled())
						log
								.debug("The target mapping could run one of it's user exits.");
					if (isAtomicTransaction(transactionType)) {						
						String errorMessage = "Failed during process of user exit on specific row.";
						String recommendation = "Please check that user exit exists. The expected input format should be (interface_code<String>, code<String>, file_name<String>, ec_key<String>, key_1<String>, key_2<String>, key_3<String>, key_4<String>, key_5<String>, key_6<String>, key_7<String>, key_8<String>, key_9<String>, key_10<String>, numeric_value<Double>, date_value<java.util.Date>, string_value<String>) for row specific user exits.";
						statusCode = 4;
						statusMessages.add(errorMessage);
						SolutionLogger.error(log, errorMessage,recommendation,e);
						throw new DataProcessException(this, dto, errorMessage, e,
								true);
					} else {
						String errorMessage = "Failed during process of user exit on specific row.";
						String recommendation = "Please check that user exit exists. The expected input format should be (interface_code<String>, code<String>, file_name<String>, ec_key<String>, key_1<String>, key_2<String>, key_3<String>, key_4<String>, key_5<String>, key_6<String>, key_7<String>, key_8<String>, key_9<String>, key_10<String>, numeric_value<Double>, date_value<java.util.Date>, string_value<String>) for row specific user exits.";
						statusCode = 2;
						statusMessages.add(errorMessage);
						SolutionLogger.error(log,errorMessage, recommendation, e);
						nRowsFailed++;
					}
				}
			}
			try
			{
				// Approval runs once after all groups, so a later JOB group that aborts the DTO
				// leaves earlier written rows unapproved.
				updateStagingStatus(succeededRows);
				performPostInterfaceBasedUserExit(stagingGroupRows,dto.getHeader(),con);
			} catch (UserExitException e) {
				ecWriteFailed = true;
				String errorMessage= "Could not perform interface based user exit after target (writing against EC)";
				String recommendation = "The expected format should be (interface_code<String>, code<String>, file_name<String>, ec_key<String>, key_1<String>, key_2<String>, key_3<String>, key_4<String>, key_5<String>, numeric_value<Double>, date_value<java.util.Date>, string_value<String>) for row specific user exits.";
				statusCode = 4;
				statusMessages.add(errorMessage);				
				SolutionLogger.error(log,errorMessage, recommendation, e);
			   	throw new DataProcessException(this, dto, errorMessage, e, isAtomicTransaction(transactionType));
			}
			catch (DAOException e)
			{
				// A failed approval or post-exit DAO call aborts only when the last group's type
				// is JOB.
				ecWriteFailed = true;
				if (log.isDebugEnabled())
					log.debug("The target mapping could not be done because of invalid interface type specified for current interface");
				if (isAtomicTransaction(transactionType)) {				
					String errorMessage= "Failed during approval of staging rows.";
					String recommendation = "If this failure is unexpected, please change to ROW specific transaction type to write single successfull rows or change configuration to map all rows correctly.";
					statusCode = 4;
					statusMessages.add(errorMessage);					
					SolutionLogger.error(log, errorMessage,recommendation,e);
					throw new DataProcessException(this, dto, errorMessage, e,
							true);
				} else {
					nRowsFailed++;
				}
			}
			// Nothing written at all is always thrown, but with the atomic flag false when the
			// last group is ROW; the status code is 2 for ROW and 4 for JOB.
			if (nRowsReceived > 0 && nRowsInserted == 0 && nRowsUpdated == 0) {
				ecWriteFailed = true;
				String errorMessage = "The job action received "+nRowsReceived+" rows for processessing, but no rows were written to the database.";
				String recommendation = "Please check that the target configuration and the matching classes suits the incoming staging rows";
				statusMessages.add(errorMessage);
				if ("ROW".equalsIgnoreCase(transactionType)) {
					statusMessages.add("Since running in a row based transaction, process will try to complete");
					statusCode = 2;
				} else {
					statusCode = 4;
				}
				SolutionLogger.error(log, errorMessage, recommendation);				

				throw new DataProcessException(this, dto, errorMessage, null, isAtomicTransaction(transactionType));
			}
			// Example: 4 groups received, 2 inserted and 1 updated gives 1 failed; with a last
			// group of type ROW this sets status 2 and a message.
			nRowsFailed = nRowsReceived - (nRowsInserted + nRowsUpdated);	
			if ((nRowsInserted>0 || nRowsUpdated>0) && nRowsFailed>0 && "ROW".equalsIgnoreCase(transactionType)){
				statusCode = 2;
				statusMessages.add("Failed rows were ignored because interface is set to row based transactions");				
			}
				
		} catch (SQLException e) {
			// The SQLException and NamingException catches always throw with the atomic flag true,
			// whatever the transaction type.
			ecWriteFailed = true;
			String errorMessage = "Failed during execution of database update. ";
			String recommendation = "Please check detailed log and correct problems.";
			statusCode = 4;
			statusMessages.add(errorMessage);
			SolutionLogger.error(log,errorMessage,recommendation, e);
			
			throw new DataProcessException(this, dto, errorMessage, e, true);
		} catch (NamingException e) {
			ecWriteFailed = true;
			String errorMessage = "Could not connect to database.";
			String recommendation = "Please check detailed log and correct problems.";
			statusCode = 4;
			statusMessages.add(errorMessage);			
			SolutionLogger.error(log,errorMessage,recommendation, e);
			
			throw new DataProcessException(this, dto, errorMessage, e, true);
		} finally {
			try {
				// Because this sits in finally, the file status is written on success and on every
				// failure path, provided a file name was found.
				if (currentFileName != null) {
					// On row based transaction, update the status representing whether the file has been written or not.
					boolean forceUpdate = "ROW".equalsIgnoreCase(transactionType);
					if (ecWriteFailed)
						fileDAO.setFileStatus(new File(currentFileName),
								currentInterfaceCode, "WRITE_TO_EC_FAILED", forceUpdate);
					else
						fileDAO.setFileStatus(new File(currentFileName),
								currentInterfaceCode, "WRITTEN_TO_EC", forceUpdate);
				}
			} catch (DAOException e) {
				String errorMessage = "Could not update file status.";
				String recommendation = "Please check detailed log and correct problems.";
				statusCode = 4;
				statusMessages.add(errorMessage);					
				SolutionLogger.error(log,errorMessage, recommendation, e);
				
				// An exception thrown here, inside finally, replaces any exception already leaving
				// the try block.
				throw new DataProcessException(this, dto, errorMessage, e, true);
			} finally {
			// The nested finally closes the prepared statements even when the file status update
			// throws. It covers every group cached by the DAO for each interface code, not only
			// those used in this call.
			if (mappingDAO != null) {
				Map<String, List<TargetMappingGroup>> tmgMap = mappingDAO.getTargetMappingGroups();
				if (tmgMap != null) {
					for (String iCode : tmgMap.keySet()){
						List<TargetMappingGroup> tmgGroup = tmgMap.get(iCode);
						if (tmgGroup != null) {
							for (TargetMappingGroup tmpTmg : tmgGroup) {
								ConnectionFactory.cleanUp(null, tmpTmg.getPstmtInsert(), null);
								ConnectionFactory.cleanUp(null, tmpTmg.getPstmtMerge(), null);
								ConnectionFactory.cleanUp(null, tmpTmg.getPstmtUpdate(), null);
							}
						}
					}
				}
				// Dropping the DAO here is what forces the null check at the start of processData
				// on the next call.
				mappingDAO = null;
			}

			// Released after the statements above, which were prepared on this connection.
			ConnectionFactory.cleanUp(con);
			}
		}

		// Always empty; written rows go to the database and are not passed on as DTOs.
		List<DTO> emptyReturnSet = new LinkedList<DTO>();
		return emptyReturnSet.iterator();

	}	
	private void mergeSucceededRows(Map<String, StagingRow> succeededRows,
			Map<String, StagingRow> additionalSucceededRows) {
		// Rows are re-keyed by staging row number, so rows from different groups that share a key
		// in their own maps do not collide, while the same row number seen twice keeps the later
		// row. Example: keys "a" and "b" with row numbers 7 and 8 are stored under "7" and "8".
		for (String key : additionalSucceededRows.keySet()) {
			StagingRow tmpRow = additionalSucceededRows.get(key);
			String rowNo = "" + tmpRow.getStagingRowNo();
			succeededRows.put(rowNo, tmpRow);
		}

	}

	private boolean isAtomicTransaction(String transactionType) {
		// Only "JOB", ignoring case, counts as atomic; "ROW", null or any other value do not.
		return "JOB".equalsIgnoreCase(transactionType);
	}

	private String getCurrentInterfaceCode(
			List<StagingGroupRow> stagingGroupRows) {
		// Uses the last group only; an empty list yields null.
		if (stagingGroupRows.size() > 0)
			return stagingGroupRows.get(stagingGroupRows.size() - 1).getInterfaceCode();
		else
			return null;
	}

	private String getCurrentFileName(List<StagingGroupRow> stagingGroupRows) {
		if (stagingGroupRows.size() > 0) {
			// Takes the last staging row of the last group in the map's iteration order, so that
			// group must hold at least one staging row.
			Map<String, StagingRow> stagingRows = stagingGroupRows
					.get(stagingGroupRows.size() - 1).getStagingRows();
			StagingRow[] stagingRowArray = stagingRows.values().toArray(
					new StagingRow[stagingRows.size()]);
			StagingRow lastRow = stagingRowArray[stagingRowArray.length - 1];
			return lastRow.getFileName();
		} else {
			return null;
		}
	}

	public void setMappingDAO(TargetMappingDAO mappingDAO) {
		// An injected DAO lasts for one processData call only, since processData sets the field to
		// null when it finishes.
		this.mappingDAO = mappingDAO;
	}

	private Map<String, StagingRow> executeAsInsert(StagingGroupRow groupRow,
			TargetMappingGroup tmg, Connection con) throws DAOException {
		// Returns the group's whole staging row map when the single insert succeeds and an empty
		// map when a ROW group fails; a JOB group failure is rethrown as DAOException for the
		// caller to abort.
		boolean insertSucceeded = true;
	
		try {			
			mappingDAO.executeInsert(tmg, groupRow, con);	
				
		} catch (SQLException e) {
			insertSucceeded = false;
			if (log.isDebugEnabled())
				log.debug("Failed to execute insert: " + e.getMessage(), e);
			// Gives the same answer as getTransactionType: a group is a row transaction exactly
			// when no staging row says JOB.
			if (isRowTransaction(groupRow)) {				
				String warnMessage = "Failed to insert data into EC";
				String details = "SQL run: " + tmg.getUpdateStmt();
				String recommendation = "Since the transaction is row based, no specific action is needed." ;
				SolutionLogger.warn(log, warnMessage, details, recommendation);
			} else {				
				String errorMessage = "Failed to insert data into EC";
				String recommendation = "Check the detailed log and correct the target configuration.";
				String details = "SQL run: " + tmg.getUpdateStmt();					
				SolutionLogger.error(log,errorMessage,details,recommendation,e);
				throw new DAOException(errorMessage, e);
			}
		}
		// nRowsInserted grows by 1 per group, whatever the number of staging rows in it.
		if (insertSucceeded) {
			nRowsInserted++;
			if (log.isDebugEnabled())
				log.debug("Insert successfull");
			return groupRow.getStagingRows();
		} else {
			return new LinkedHashMap<String, StagingRow>();
		}
	}

	private Map<String, StagingRow> executeAsInsertUpdate(
			StagingGroupRow groupRow, TargetMappingGroup tmg, Connection con)
			throws DAOException {
		// Filled only by a successful insert or a successful fallback update; an empty result
		// marks the group as not written.
		Map<String, StagingRow> succededRows = new LinkedHashMap<String, StagingRow>();
		boolean insertSucceeded = true;
		try {			
			mappingDAO.executeInsert(tmg, groupRow, con);
			nRowsInserted++;
			succededRows.putAll(groupRow.getStagingRows());
			if (log.isDebugEnabled())
				log.debug("Insert successfull");
		} catch (SQLException e) {
			insertSucceeded = false;
			if (log.isDebugEnabled())
				log.debug("Failed to execute insert: " + e.getMessage(), e);
			// In a ROW group every SQL error leads to the update attempt below, not only unique
			// constraint violations.
			if (isRowTransaction(groupRow)) {				
				String warnMessage = "Failed to insert data into EC";
				String details = "SQL run: " + tmg.getUpdateStmt();
				String recommendation = "Since the transaction is row based, no specific action is needed." ;
				SolutionLogger.warn(log, warnMessage, details, recommendation);					
			} else {
				// Error code 1 is a unique constraint violation; anything else is fatal
				if (e.getErrorCode() != 1) {	
					String errorMessage = "Failed to insert data into EC";
					String recommendation = "Check the detailed log and correct the target configuration.";
					String details = "SQL run: " + tmg.getUpdateStmt();					
					SolutionLogger.error(log,errorMessage,details,recommendation,e);
					throw new DAOException(errorMessage,e);						
				}
				else
				{		
					String warnMessage = "Failed to insert data into EC, got unique constraint";
					String details = "SQL run: " + tmg.getUpdateStmt();
					String recommendation = "Since the transaction is insert then update, no action needs to be done. An update attempt will follow." ;
					SolutionLogger.warn(log, warnMessage, details, recommendation);						
				}
			}
		}
		// Example: a JOB group whose insert fails with error code 1 reaches this update; with any
		// other code it has already thrown. If the update returns false the group is neither
		// counted nor approved.
		if (!insertSucceeded) {
			if (log.isDebugEnabled())
				log.debug("Failed to insert row:\nTrying to update");
			// Any DAOException from the update propagates to processData, where JOB groups abort
			// the DTO.
			boolean updateSucceeded = mappingDAO.executeUpdate(tmg, groupRow,
					con);
			if (updateSucceeded) {
				nRowsUpdated++;
				succededRows.putAll(groupRow.getStagingRows());
				if (log.isDebugEnabled())
					log.debug("Update successfull");
			}
		}

		return succededRows;

	}

	private Map<String, StagingRow> executeAsUpdate(StagingGroupRow groupRow,
			TargetMappingGroup tmg, Connection con) throws DAOException {
		// A false result leaves the counters unchanged and returns an empty map, so the group is
		// neither approved nor given to the post exits.
		boolean updateSucceeded = mappingDAO.executeUpdate(tmg, groupRow, con);
		if (updateSucceeded) {
			nRowsUpdated++;
			return groupRow.getStagingRows();
		} else {
			return new LinkedHashMap<String, StagingRow>();
		}
	}
	
	/**
	 * True unless some staging row has "JOB" in any case. An empty group counts as a
	 * row transaction.
	 */
	private boolean isRowTransaction(StagingGroupRow row)
	{
		// Starts true, so a group with no staging rows counts as a row transaction.
		boolean isRowTransaction = true;
		for (StagingRow sRow: row.getStagingRows().values())
			if ("JOB".equalsIgnoreCase(sRow.getTransactionType()))
				isRowTransaction=false;
		return isRowTransaction;
	}

	private String getTransactionType(Map<String, StagingRow> stagingRows) {
		// Defaults to "ROW"; a single JOB row makes the whole group "JOB". Example: rows of type
		// ROW, job and ROW give "JOB"; an empty map gives "ROW".
		String transactionType = "ROW";
		for (StagingRow row : stagingRows.values()) {
			if ("JOB".equalsIgnoreCase(row.getTransactionType())) {
				transactionType = "JOB";
			}
		}
		return transactionType;
	}
	
	private void performPostInterfaceBasedUserExit(
			List<StagingGroupRow> stagingGroupRows, DTOHeader header,
			Connection con)
			throws UserExitException {
		// The exit runs only when both header parameters are present; with either one missing the
		// method does nothing.
		String postTargetTypeInterface = (String) header
				.getParameter("USER_EXIT_POST_TARGET_TYPE");
		String postTargetPathInterface = (String) header
				.getParameter("USER_EXIT_POST_TARGET_PATH");
		if (postTargetTypeInterface != null && postTargetPathInterface != null) {
			if (log.isDebugEnabled())
				log
						.debug("Performing Interface Based User Exit Post Target with the following params "
								+ postTargetTypeInterface
								+ ":"
								+ postTargetPathInterface);
			UserExit ue = UserExitFactory.getUserExit(postTargetTypeInterface,
					postTargetPathInterface);
			// Flattens the rows of every group in list order, written or not, into one list for a
			// single call of the exit.
			List<StagingRow> stagingRows = new LinkedList<StagingRow>();
			for (StagingGroupRow stagingGroupRow : stagingGroupRows) {
				stagingRows.addAll(stagingGroupRow.getStagingRows().values());
			}
			ue.performUserExit(con, stagingRows);
		}
	}
	
	private void performPostTargetUserExit(Collection<StagingRow> stagingRows,
			TargetMappingGroup tmg, Connection con) throws UserExitException {
		// A null mapping group means no exits, matching the skipped write in processData.
		if (tmg == null) {
			return;
		}
		Map<String, TargetMapping> targetMappings = tmg.getTargetMappings();
		// Each mapping with both a type and a path gets its own exit instance, and each is handed
		// the full row list, not filtered by EC key.
		for (TargetMapping targetMapping : targetMappings.values()) {
			String postTargetType = targetMapping.getPostTargetUserExitType();
			String postTargetPath = targetMapping.getPostTargetUserExitPath();
			if (postTargetType != null && postTargetPath != null) {
				if (log.isDebugEnabled())
					log
							.debug("Performing Row Based User Exit Post Target with the following params "
									+ postTargetType
									+ ":"
									+ postTargetPath);
				UserExit ue = UserExitFactory.getUserExit(postTargetType,
						postTargetPath);
				List<StagingRow> stagingRowList = new ArrayList<StagingRow>(stagingRows);
				
				ue.performUserExit(con, stagingRowList);

			}
		}
	}
	
	private void performPreInterfaceBasedUserExit(List<StagingGroupRow> stagingGroupRows, DTOHeader header, Connection con) throws UserExitException {
		// Same rule as the post exit: both header parameters are needed, and it runs once before
		// any group is written.
		String preTargetTypeInterface = (String) header.getParameter("USER_EXIT_PRE_TARGET_TYPE");
		String preTargetPathInterface = (String) header.getParameter("USER_EXIT_PRE_TARGET_PATH");
		if (preTargetTypeInterface != null && preTargetPathInterface != null) {
			if (log.isDebugEnabled())
				log.debug("Performing Interface Based User Exit Pre Target with the following params "+preTargetTypeInterface+":"+preTargetPathInterface);
			UserExit ue = UserExitFactory.getUserExit(preTargetTypeInterface, preTargetPathInterface);
			List<StagingRow> stagingRows = new LinkedList<StagingRow>();
			for (StagingGroupRow stagingGroupRow:stagingGroupRows)
				stagingRows.addAll(stagingGroupRow.getStagingRows().values());
			ue.performUserExit(con, stagingRows);
		}
	}
	
	private void performPreTargetUserExit(Map<String, StagingRow> stagingRows,
				TargetMappingGroup tmg, Connection con)
				throws UserExitException {
			if (tmg == null) {
				return;
			}
			// Unlike the post exits, each row is handed to the exit on its own, and only rows
			// whose EC key equals the mapping's EC key; rows matching no mapping with an exit are
			// never passed to one.
			Map<String, TargetMapping> targetMappings = tmg.getTargetMappings();
			for (TargetMapping targetMapping : targetMappings.values()) {

				String preTargetType = targetMapping.getPreTargetUserExitType();
				String preTargetPath = targetMapping.getPreTargetUserExitPath();
				if (preTargetType != null && preTargetPath != null) {
					if (log.isDebugEnabled())
						log
								.debug("Performing Row Based User Exit Pre Target with the following params "
										+ preTargetType
										+ ":"
										+ preTargetPath);
					UserExit ue = UserExitFactory.getUserExit(preTargetType,
							preTargetPath);
					List<StagingRow> stagingRowList = new ArrayList<StagingRow>(stagingRows
							.values());
					for (StagingRow stagingRow : stagingRowList) {
						if (targetMapping.getEcKey().equals(
								stagingRow.getEcKey()))
							ue.performUserExit(con, stagingRow);
					}
					
				}
			}
	}
	
	private void updateStagingStatus(Map<String, StagingRow> succededRows) throws DAOException
	{
		// Copies the map values into a list for the DAO; with no written rows an empty list is
		// passed.
		List<StagingRow> rowList = new LinkedList<StagingRow>();
		rowList.addAll(succededRows.values());		
		stagingDAO.approveStagingData(rowList);
	}
	
	/**
	 * Get job action parameters
	 * 
	 * @see com.ec.frmw.is.dc.core.job.JobActionParameterProvider#getJobActionParameters()
	 */
	public Map<String, JobActionParameter> getJobActionParameters() {
		// Returns a new empty map on every call; this action exposes no parameters.
		Map<String, JobActionParameter> params = new HashMap<String, JobActionParameter>();
		return params;
	}
	
	/**
	 * Get job action status code
	 */
	public int getJobActionStatusCode(){
		// Returns the last value set by processData or getStatusInformation.
		return(statusCode);
	}
	
}
