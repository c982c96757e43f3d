/*
 * Collects the flat staging rows read for one input, in arrival order, plus the owner recorded
 * through setCreatedBy. getBodyAsString renders the rows for logging with a size cap.
 */
package com.ec.ecdm.is.advancedexcel.staging.model;

import com.ec.frmw.is.dc.core.data.DTOBody;

import java.util.LinkedList;
import java.util.List;

public class StagingInputDTOBody implements DTOBody {

	private List<StagingRow> stagingRows;
	private String fileOwner;

	public StagingInputDTOBody() {
		stagingRows = new LinkedList<StagingRow>();
	}

	public String getFileOwner() {
		return fileOwner;
	}

	public void addStagingRow(StagingRow row) {
		stagingRows.add(row);
	}

	/**
	 * The length check runs after each row is appended, so at least one row is always printed and
	 * the result can pass 10000 characters by up to one row plus the trailing notice; an empty
	 * list returns an empty string.
	 */
	@Override
	public String getBodyAsString() {
		
		String returnString = "";
		for (StagingRow row : stagingRows) {
			returnString += row.toString();
			if (returnString.length() > 10000) {
				returnString += ".... There is " + stagingRows.size() + " stagingRows in total. Stopping here to avoid log flooding";
				break;
			}
		}
		return returnString;
	}

	public List<StagingRow> getStagingRows() {
		return stagingRows;
	}

	/**
	 * Stores into fileOwner, which getFileOwner returns.
	 */
	public void setCreatedBy(String fileOwner) {
		this.fileOwner = fileOwner;
	}
}
