/*
 * Holds the grouped output records, each a StagingGroupRow, in the order they are added.
 * getBodyAsString logs them with a size cap.
 */
package com.ec.ecdm.is.advancedexcel.staging.model;

import com.ec.frmw.is.dc.core.data.DTOBody;

import java.util.LinkedList;
import java.util.List;

public class StagingOutputDTOBody implements DTOBody {

	private List<StagingGroupRow> stagingRows;

	public StagingOutputDTOBody() {
		stagingRows = new LinkedList<StagingGroupRow>();
	}

	public void addStagingGroupRow(StagingGroupRow row) {
		stagingRows.add(row);
	}

	/**
	 * Stops after the first group that pushes the text past 10000 characters, so the output can
	 * exceed that limit by one group's text plus the notice.
	 */
	@Override
	public String getBodyAsString() {
		String returnString = "";
		for (StagingGroupRow row : stagingRows) {
			returnString += row.toString();
			if (returnString.length() > 10000) {
				returnString += ".... There is " + stagingRows.size() + " stagingRows in total. Stopping here to avoid log flooding";
				break;
			}
		}
		return returnString;
	}

	public List<StagingGroupRow> getStagingGroupRows() {
		return stagingRows;
	}

}
