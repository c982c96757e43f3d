/*
 * Declares the storage operations for staging rows. Rows can be read for all interfaces, one
 * interface code, or one interface code and file, or read page by page within a group. Rows can be
 * inserted per file and approved. File names with unprocessed rows can be listed, optionally for a
 * UI session. Group names can be looked up for a set of files. Every operation reports failure as
 * DAOException.
 */
package com.ec.ecdm.is.advancedexcel.staging.dao;

import com.ec.ecdm.is.advancedexcel.staging.model.StagingRow;
import com.ec.frmw.is.dc.core.exception.DAOException;

import java.util.List;
import java.util.Map;

public interface StagingDAO {

	public List<StagingRow> getStagingRows() throws DAOException;
	
	public List<StagingRow> getStagingRows(String interfaceCode) throws DAOException;
	
	public List<StagingRow> getStagingRows(String interfaceCode, String fileName) throws DAOException;
	
	public void insertStagingRows(List<StagingRow> stagingRows, String interfaceCode, String fileName) throws DAOException;
	
	public void approveStagingData(List<StagingRow> stagingRows) throws DAOException;
	
	public List<String> getFileNamesOfUnprocessedRows(String interfaceCode) throws DAOException;
	
	public List<String> getFileNamesOfUnprocessedRows(String interfaceCode, String uiSessionId) throws DAOException; 

	/**
	 * Takes a caller-supplied list together with from_staging_no and maxRows and returns an int;
	 * the meaning of both is defined by the implementation.
	 */
	public int getStagingRows(String interfaceCode, String fileName, String groupName, int from_staging_no, int maxRows, List<StagingRow> stagingRows) throws DAOException;
	
	public Map<String, List<String>> getStagingGroupNames(List<String> fileNames, String interfaceCode) throws DAOException;	
}
