package com.ec.ecdm.is.common.model;

import com.ec.eccore.util.session.ECSessionContext;

import java.io.File;

/**
 * Extend File by adding the user who created the file.
 *
 */
public class FileExtended extends File {

	String createdBy = null;



	public FileExtended(String fileName, String createdBy) {
		super(fileName);
		this.createdBy = createdBy;
	}

	/**
	 * Falls back to the current session's user id when no creator was given.
	 */
	public String getCreatedBy() {
		return createdBy == null ? ECSessionContext.getUserId() : createdBy;
	}

}
