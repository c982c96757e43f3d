/*
 * Implements FileDropService by passing each file operation to a FileDAO, always scoped by the
 * interface code given at construction. Listing, reading, completing, failing and state updates go
 * through the DAO. DAOException is logged and rethrown as IOException so callers only handle the
 * interface's exception type. setFileDAO must be called before any DAO-backed method;
 * closeInputStream and getFileOwner never touch the DAO.
 */
package com.ec.ecdm.is.advancedexcel.sourcemapping.service;

import com.ec.eccore.util.session.ECSessionContext;
import com.ec.ecdm.is.advancedexcel.sourcemapping.dao.FileDAO;
import com.ec.ecdm.is.common.model.FileExtended;
import com.ec.ecdm.is.common.service.FileDropService;
import com.ec.frmw.is.dc.core.exception.DAOException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class DatabaseFileDropService implements FileDropService {
	private static final Logger log = Logger.getLogger(DatabaseFileDropService.class.getName());
	
	private String interfaceCode;
	private String fileFilter;
	
	/**
	 * Null until setFileDAO is called; the DAO-backed methods dereference it without a check and
	 * throw NullPointerException before it is set.
	 */
	private FileDAO fileDAO = null;
	
	public DatabaseFileDropService(String interfaceCode, String fileFilter) {
		this.interfaceCode = interfaceCode;
		this.fileFilter = fileFilter;
	}
		
	@Override
	public void completeFile(File filePath) throws IOException {
		try {
			fileDAO.completeFile(filePath, interfaceCode);
		} catch (DAOException e) {
			log.error("Failed to update file status to completed / successful", e);
			throw new IOException(e.getMessage(), e);
		}
	}
	
	@Override
	public void failFile(File filePath) throws IOException {
		try {
			fileDAO.failFile(filePath, interfaceCode);
		} catch (DAOException e) {
			log.error("Failed to update file status to error / failed", e);
			throw new IOException(e.getMessage(), e);
		}
	}
	
	@Override
	public List<File> getDroppedFiles() {
		// The DAO returns FileExtended objects, and a List<FileExtended> is not a List<File>, so
		// they are copied into a new list of the wider type.
		List<FileExtended> droppedFiles = fileDAO.getDroppedFiles(interfaceCode, fileFilter);
		List<File> files = new LinkedList<File>();
		files.addAll(droppedFiles);
		
		return files;
	}
	
	@Override
	public InputStream getInputStream(File file) throws IOException {
		try {
			return fileDAO.getInputStream(file, interfaceCode);
		} catch (DAOException e) {
			log.error("Failed retrieve file", e);
			throw new IOException(e.getMessage(), e);
		}
	}
	
	@Override
	public void closeInputStream(InputStream inputStream) throws IOException {
		// A null stream is ignored, so callers may pass whatever getInputStream returned, even
		// after a failure.
		if (inputStream != null) {
			inputStream.close();
		}
	}

	@Override
	public void setFileState(File file, String stateDetails,
			boolean forceUpdate) throws IOException {
		try {
			fileDAO.setFileStatus(file, interfaceCode, stateDetails, forceUpdate);
		} catch (DAOException e) {
			// Only the message of the DAOException is kept on the IOException, and nothing is
			// logged here.
			throw new IOException(e.getMessage());
		}
	}
	
	@Override
	public String getFileOwner(File file) {
		// Files listed by getDroppedFiles are FileExtended and report their creator; any other
		// File falls back to the user id of the current session.
		if(file instanceof FileExtended) {
			FileExtended fileExtended = (FileExtended) file;
			return fileExtended.getCreatedBy();
		} else {
			return ECSessionContext.getUserId();
		}
	}

	public void setFileDAO(FileDAO fileDAO) {
		this.fileDAO = fileDAO;		
	}
}
