/*
 * Reads staging data in chunks of at most MAX_ROWS_TO_READ rows, walking file by file and, within
 * each file, staging group by staging group. The constructor resolves the file names and fetches
 * the group names of every file up front. Each next() call then reads the following chunk of the
 * current group from StagingDAO, groups it with StagingGroupService and returns it as one DTO. The
 * DTO's header carries the file name, the interface code and whether this was the file's last
 * chunk. The flags nextFile and nextGroup, plus the lastProcessedRow offset, carry the position
 * between calls, and failures become status code 4 and an IllegalStateException.
 */
package com.ec.ecdm.is.advancedexcel.staging.jobaction;

import com.ec.ecdm.is.advancedexcel.staging.dao.StagingDAO;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingGroupRow;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingOutputDTOBody;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingRow;
import com.ec.ecdm.is.advancedexcel.staging.service.StagingGroupService;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;
import com.ec.ecdm.is.advancedexcel.validation.service.ConfigValidationService;
import com.ec.frmw.is.dc.core.data.DTO;
import com.ec.frmw.is.dc.core.exception.DAOException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class StagingDTOIteratorChunked implements Iterator<DTO> {
	private static final Logger log = Logger.getLogger(StagingJobActionSource.class);
	/**
	 * Chunk size and also the threshold for detecting the end of a group: any read returning fewer
	 * rows ends the group.
	 */
	public static final int MAX_ROWS_TO_READ = 500;

	private String interfaceCode = null;
	private StagingDAO stagingDAO = null;
	private int nRowsProduced = 0;
	private int nRowsReceived = 0;
	private StagingGroupService stagingGroupService = null;
	private ConfigValidationService validationService;
	private boolean configValidation = true;

	boolean checkValidation = true;

	private StagingJobActionSourceChunked stagingJobAction;

	private Iterator<String> filesIterator;
	private Iterator<String> groupsIterator;
	/**
	 * Group names for each file, loaded once in the constructor; next() looks up the current file
	 * here, so each file from filesIterator is expected as a key.
	 */
	private Map<String, List<String>> stagingGroupNamesPerFileName;

	private String fileName;
	private String groupName;
	/**
	 * Offset of the next row to read in the current group; reset to 0 whenever a new group starts.
	 */
	private int lastProcessedRow = 0;
	/**
	 * nextFile true means the next call must advance to another file; nextGroup true means it must
	 * advance to another group in the current file. The initial values make the first call take
	 * both steps.
	 */
	private boolean nextFile = true;
	private boolean nextGroup = false;

	public StagingDTOIteratorChunked(String fileName, String interfaceCode, boolean configValidation,
			StagingJobActionSourceChunked stagingJobAction, StagingDAO stagingDAO,
			ConfigValidationService validationService, StagingGroupService stagingGroupService) throws DAOException {

		this.interfaceCode = interfaceCode;
		this.configValidation = configValidation;
		this.stagingJobAction = stagingJobAction;
		this.stagingDAO = stagingDAO;
		this.validationService = validationService;
		this.stagingGroupService = stagingGroupService;

		List<String> fileNames = null;

		// Null, empty or exactly "*" lists every unprocessed file for interfaceCode. A name
		// containing "*" elsewhere is passed to the DAO as a pattern, and any other name is used
		// as is.
		if (fileName != null && !"".equals(fileName) && !"*".equals(fileName)) {
			if (fileName.contains("*")) {
				fileNames = stagingDAO.getFileNamesOfUnprocessedRows(interfaceCode, fileName);
			} else {
				fileNames = new LinkedList<String>();
				fileNames.add(fileName);
			}
		} else {
			fileNames = stagingDAO.getFileNamesOfUnprocessedRows(interfaceCode);
		}

		filesIterator = fileNames.iterator();
		stagingGroupNamesPerFileName = stagingDAO.getStagingGroupNames(fileNames, interfaceCode);

	}

	@Override
	public boolean hasNext() {
		// Stays true while files remain, while groups remain in the current file, or while the
		// current group's last read was a full chunk (nextGroup false), since more rows may
		// follow.
		return (!stagingGroupNamesPerFileName.isEmpty()
				&& (filesIterator.hasNext() || groupsIterator.hasNext() || !nextGroup));
	}

	@Override
	public DTO next() {
		DTO dto = null;

		String transactionType = "JOB";

		if (nextFile) {
			this.fileName = this.filesIterator.next();
			groupsIterator = stagingGroupNamesPerFileName.get(fileName).iterator();

			nextFile = false;
			nextGroup = true;
		}

		if (nextGroup) {
			this.groupName = this.groupsIterator.next();
			nextGroup = false;
			lastProcessedRow = 0;
		}

		
		try {
			List<StagingRow> stagingRows = new ArrayList<StagingRow>(MAX_ROWS_TO_READ);
			// Reads up to MAX_ROWS_TO_READ rows starting at lastProcessedRow into stagingRows and
			// returns how many were read.
			int rowsRead = this.stagingDAO.getStagingRows(fileName, groupName, interfaceCode, lastProcessedRow,
					MAX_ROWS_TO_READ, stagingRows);
			
			if (log.isDebugEnabled())
				log.debug("Read " + rowsRead + " rows for staging group " + groupName + " and file " + fileName);

			lastProcessedRow += rowsRead;
			// a short chunk means the current group is exhausted
			if (rowsRead < MAX_ROWS_TO_READ) {
				// Example: a group of 1200 rows is read as 500, 500 and 200, and only the 200-row
				// chunk ends it. A group of exactly 500 needs a second call that reads 0 rows and
				// returns a DTO with no group rows.
				nextGroup = true;
				// When the finished group was the file's last, the next call moves to the next
				// file and this DTO is flagged as the last chunk.
				if (!groupsIterator.hasNext())
					nextFile = true;
			}
			// Validation runs once, on the first chunk only, so it sees only the interface codes
			// of those rows.
			if (this.checkValidation) {
				this.checkValidation = false;
				boolean isConfigValid = true;

				if (this.configValidation) {
					Set<String> interfaceCodes = stagingJobAction.getInterfaceCodes(stagingRows);
					for (String interfaceCode : interfaceCodes) {
						// &= keeps validating every code after a failure; an empty chunk gives no
						// codes and passes.
						isConfigValid &= this.validationService.validateConfig(interfaceCode);
					}
				}

				if (!isConfigValid) {
					String errorMessage = "Configuration is not valid due to: " + this.validationService.getStatusInfo();
					String recommendation = "Please check that configuration is valid.";
					SolutionLogger.error(log, errorMessage, recommendation);

					stagingJobAction.setStatusCode(4);
					stagingJobAction.getStatusMessages().add(errorMessage);

					throw new IllegalStateException(errorMessage);
				}
			}

			// nRowsReceived counts staging rows and nRowsProduced counts groups; both are exposed
			// by the getters at the end.
			this.nRowsReceived += stagingRows.size();
			transactionType = getTransactionType(stagingRows);

			List<StagingGroupRow> stagingGroupRows  = this.stagingGroupService.groupStagingRows(stagingRows);

			// Create one DTO for this chunk of rows
			dto = stagingJobAction.getEmptyDTO();
			StagingOutputDTOBody stagingDTOBody = new StagingOutputDTOBody();

			for (StagingGroupRow groupRow : stagingGroupRows) {
				stagingDTOBody.addStagingGroupRow(groupRow);
				this.nRowsProduced++;
			}

			dto.setBody(stagingDTOBody);
			dto.getHeader().setParameter("ENGINE:DTO_FILE_NAME", fileName);
			dto.getHeader().setParameter("ENGINE:DTO_INTERFACE_CODE", interfaceCode);
			// nextFile has already been updated above, so this is true only for the chunk that
			// finished the file's final group.
			dto.getHeader().setParameter("ENGINE:DTO_IS_LAST_CHUNK", nextFile);
			return dto;

		} catch (InstantiationException e) {
			// Creating the empty DTO can fail reflectively. Each such failure marks the job action
			// with status 4 and a message, then rethrows unchecked because next() cannot declare
			// checked exceptions.
			String errorMessage = "Could not create initial DTO so that staging rows can be further processed.";
			String recommendation = "Check that the EC application / database is installed and running correctly";

			stagingJobAction.setStatusCode(4);
			stagingJobAction.getStatusMessages().add(errorMessage);

			SolutionLogger.error(log, errorMessage, recommendation, e);

			if ("JOB".equalsIgnoreCase(transactionType)) {
				throw new IllegalStateException(errorMessage, e);
			} else {
				throw new IllegalStateException(errorMessage, e);
			}
		} catch (IllegalAccessException e) {
			String errorMessage = "Could not create initial DTO so that staging rows can be further processed.";
			String recommendation = "Check that the EC application / database is installed and running correctly";

			stagingJobAction.setStatusCode(4);
			stagingJobAction.getStatusMessages().add(errorMessage);

			SolutionLogger.error(log, errorMessage, recommendation, e);

			throw new IllegalStateException(errorMessage, e);

		} catch (DAOException e) {
			// The DAO cause is logged only at debug level but kept as the cause of the thrown
			// exception.
			if (log.isDebugEnabled())
				log.debug("Could not get row information from database: " + e.getMessage(), e);

			stagingJobAction.setStatusCode(4);
			String errorMessage = "Could not get row information from database";
			stagingJobAction.getStatusMessages().add(errorMessage);

			throw new IllegalStateException("Could not get row information from database", e);

		}
	}

	public void setStagingDAO(StagingDAO stagingDAO) {
		this.stagingDAO = stagingDAO;
	}

	public StagingDAO getStagingDAO() {
		return this.stagingDAO;
	}

	@Override
	public void remove() {
		// Removes the current file name from the list built in the constructor; group names in
		// stagingGroupNamesPerFileName are left untouched.
		this.filesIterator.remove();
	}

	/**
	 * Returns "JOB" if any row in the chunk has that transaction type, ignoring case, else "ROW".
	 */
	private String getTransactionType(List<StagingRow> stagingRows) {
		String transactionType = "ROW";

		for (StagingRow row : stagingRows) {
			if ("JOB".equalsIgnoreCase(row.getTransactionType())) {
				transactionType = "JOB";
			}
		}

		return transactionType;

	}

	public int getNumRowsProduced() {
		return this.nRowsProduced;
	}

	public int getNumRowsReceived() {
		return this.nRowsReceived;
	}

}
