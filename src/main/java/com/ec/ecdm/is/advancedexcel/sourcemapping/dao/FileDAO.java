package com.ec.ecdm.is.advancedexcel.sourcemapping.dao;

import com.ec.ecdm.is.common.model.FileExtended;
import com.ec.frmw.is.dc.core.exception.DAOException;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/** 
 * Interface to deal with the business specific actions for files.
 *
 */
public interface FileDAO {
    
    /**
     * Inserts the file inside a specific database implementation
     * 
     * @param inputStream - stream of the file to be inserted.
     * @param filename - name of the file.
     * @param interfaceCode - code of the interface.
     * @param incrementalLoad - if table is configured as incremental load.
     * @throws DAOException - if the persistence process fails.
     */
    public void insertFile(InputStream inputStream, String filename, String interfaceCode, boolean incrementalLoad) throws DAOException;
    
    /**
     * Marks a file as Completed.
     * 
     * @param file - File that needs to be marked.
     * @param interfaceCode - InterfaceCode from which the file is associated.
     * @throws DAOException - if the persistence process fails.
     */
    public void completeFile(File file, String interfaceCode) throws DAOException;
    
    /**
     * Marks a file as Failed.
     * 
     * @param file - File that needs to be marked.
     * @param interfaceCode - InterfaceCode from which the file is associated.
     * @throws DAOException - if the persistence process fails.
     */
    public void failFile(File file, String interfaceCode) throws DAOException;
    
    /**
     * Gets the list of not processed files.
     * 
     * @param fileName - Name of the file.
     * @param interfaceCode - InterfaceCode from which the file is associated.
     * @return - a List of the File.
     */
    public List<FileExtended> getDroppedFiles(String fileName, String interfaceCode);
    
    /**
     * Gets the stream of the file to be processed.
     * 
     * @param file - File.
     * @param interfaceCode - File InterfaceCode.
     * @return - a InputStream.
     * @throws DAOException if the recover process is failed. 
     */
    public InputStream getInputStream(File file, String interfaceCode) throws DAOException;
    
    /**
     * Sets the file Status.
     * 
     * @param file - File
     * @param interfaceCode - File InterfaceCode
     * @param fileStatus - File Status
     * @param isIncrementalMode - if the file is loaded in incremental mode.
     * @throws DAOException if the persistence process fails.
     */
    public void setFileStatus(File file, String interfaceCode, String fileStatus, boolean isIncrementalMode) throws DAOException;

	/**
	 * Gets the substituted file name of a source interface for the given date. The date is passed
	 * as a String, so its format is agreed between the caller and the implementation rather than
	 * fixed by this signature. Throws DAOException when the lookup fails, in the same way as the
	 * other persistence methods of this interface.
	 */
	public String getSubstitutedFileName(String sourceInterfaceCode, String currentDate) throws DAOException;

    
}
