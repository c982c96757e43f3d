/*
 * Turns staging rows into one DTO per source file. The constructor fixes the list of file names.
 * Each next() call loads that file's rows through StagingDAO, groups them with StagingGroupService
 * and wraps the groups in a StagingOutputDTOBody inside an empty DTO from the owning
 * StagingJobActionSource. The first next() call also validates the configuration of every
 * interface code found in that file's rows. Failures are recorded on the job action as status code
 * 4 plus a message, then surface as IllegalStateException, since Iterator.next cannot throw
 * checked exceptions.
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

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class StagingDTOIterator implements Iterator<DTO> {
	private static final Logger log = Logger.getLogger(StagingJobActionSource.class);

	private String interfaceCode = null;
	private StagingDAO stagingDAO = null;
	private int nRowsProduced = 0;
	private int nRowsReceived = 0;
	private StagingGroupService stagingGroupService = null;
	private ConfigValidationService validationService;
	private boolean configValidation = true;

	/**
	 * Cleared by the first next() call, so the configuration check runs once per iterator and only
	 * sees the rows of the first file.
	 */
	boolean checkValidation = true;

	private StagingJobActionSource stagingJobAction;
	private Iterator<String> filesIterator = null;

	public StagingDTOIterator(String fileName, String interfaceCode, boolean configValidation,
			StagingJobActionSource stagingJobAction, StagingDAO stagingDAO, ConfigValidationService validationService,
			StagingGroupService stagingGroupService) throws DAOException {

		this.interfaceCode = interfaceCode;
		this.configValidation = configValidation;
		this.stagingJobAction = stagingJobAction;
		this.stagingDAO = stagingDAO;
		this.validationService = validationService;
		this.stagingGroupService = stagingGroupService;

		List<String> fileNames = null;

		// A concrete name gives a one-element list, and null, empty or "*" asks the DAO for every
		// file with unprocessed rows for interfaceCode. Unlike the chunked iterator, a name
		// holding other wildcards is put in the list as it stands.
		if (fileName != null && !"".equals(fileName) && !"*".equals(fileName)) {
			fileNames = new LinkedList<String>();
			fileNames.add(fileName);
		} else {
			fileNames = stagingDAO.getFileNamesOfUnprocessedRows(interfaceCode);
		}

		this.filesIterator = fileNames.iterator();

	}

	@Override
	public boolean hasNext() {
		return filesIterator.hasNext();
	}

	@Override
	public DTO next() {
		DTO dto = null;

		String fileName = this.filesIterator.next();
		String transactionType = "JOB";

		try {
			List<StagingGroupRow> stagingGroupRows = new LinkedList<StagingGroupRow>();
			List<StagingRow> stagingRows = new LinkedList<StagingRow>();
			// request all staging rows of the current file
			if (fileName != null) {
				if (this.interfaceCode != null) {
					stagingRows = this.stagingDAO.getStagingRows(fileName, this.interfaceCode);
				} else {
					stagingRows = this.stagingDAO.getStagingRows(fileName);
				}
			} else {
				if (this.interfaceCode != null) {
					stagingRows = this.stagingDAO.getStagingRows(null, this.interfaceCode);
				} else {
					stagingRows = this.stagingDAO.getStagingRows();
				}
			}

			if (this.checkValidation) {
				this.checkValidation = false;
				boolean isConfigValid = true;

				if (this.configValidation) {
					Set<String> interfaceCodes = stagingJobAction.getInterfaceCodes(stagingRows);
					for (String interfaceCode : interfaceCodes) {
						// &= does not short-circuit, so every interface code is validated even
						// after one fails; an empty row list yields no codes and counts as valid.
						isConfigValid &= this.validationService.validateConfig(interfaceCode);
					}
				}

				// With configValidation off, isConfigValid stays true, so this path runs only when
				// a validated code failed; the IllegalStateException thrown here is not caught by
				// the catch clauses below.
				if (!isConfigValid) {
					String errorMessage = "Configuration is not valid due to: " + this.validationService.getStatusInfo();
					String recommendation = "Please check that configuration is valid.";
					SolutionLogger.error(log, errorMessage, recommendation);

					stagingJobAction.setStatusCode(4);
					stagingJobAction.getStatusMessages().add(errorMessage);

					throw new IllegalStateException(errorMessage);
				}
			}

			// nRowsReceived counts raw staging rows while nRowsProduced below counts groups, so 12
			// rows grouped into 3 groups add 12 and 3.
			this.nRowsReceived += stagingRows.size();
			transactionType = getTransactionType(stagingRows);

			stagingGroupRows = this.stagingGroupService.groupStagingRows(stagingRows);

			// Create one DTO for each set of rows with same file name
			dto = stagingJobAction.getEmptyDTO();
			StagingOutputDTOBody stagingDTOBody = new StagingOutputDTOBody();

			for (StagingGroupRow groupRow : stagingGroupRows) {
				stagingDTOBody.addStagingGroupRow(groupRow);
				this.nRowsProduced++;
			}

			dto.setBody(stagingDTOBody);
			return dto;

		} catch (InstantiationException e) {
			// getEmptyDTO can fail with InstantiationException or IllegalAccessException; both set
			// status code 4 and add the same message before rethrowing unchecked.
			String errorMessage = "Could not create initial DTO so that staging rows can be further processed.";
			String recommendation = "Check that the EC application / database is installed and running correctly";

			this.stagingJobAction.setStatusCode(4);
			this.stagingJobAction.getStatusMessages().add(errorMessage);

			SolutionLogger.error(log, errorMessage, recommendation, e);

			if ("JOB".equalsIgnoreCase(transactionType)) {
				throw new IllegalStateException(errorMessage, e);
			} else {
				throw new IllegalStateException(errorMessage, e);
			}
		} catch (IllegalAccessException e) {
			String errorMessage = "Could not create initial DTO so that staging rows can be further processed.";
			String recommendation = "Check that the EC application / database is installed and running correctly";

			this.stagingJobAction.setStatusCode(4);
			this.stagingJobAction.getStatusMessages().add(errorMessage);

			SolutionLogger.error(log, errorMessage, recommendation, e);

			throw new IllegalStateException(errorMessage, e);

		} catch (DAOException e) {
			// The database cause is logged only at debug level, but the job action still gets
			// status 4 and a fixed message, and the cause travels inside the
			// IllegalStateException.
			if (log.isDebugEnabled())
				log.debug("Could not get row information from database: " + e.getMessage(), e);

			this.stagingJobAction.setStatusCode(4);
			String errorMessage = "Could not get row information from database";
			stagingJobAction.getStatusMessages().add(errorMessage);

			throw new IllegalStateException("Could not get row information from database", e);

		}
	}

	public void setStagingDAO(StagingDAO stagingDAO) {
		this.stagingDAO = stagingDAO;
	}

	public StagingDAO getStagingDAO() {
		return stagingDAO;
	}

	@Override
	public void remove() {
		// Removes the last returned file name from the list built in the constructor, which works
		// only if that list's iterator supports removal.
		filesIterator.remove();
	}

	/**
	 * Returns "JOB" if any row's transaction type equals "JOB" ignoring case, otherwise "ROW",
	 * including for an empty list.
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

}
