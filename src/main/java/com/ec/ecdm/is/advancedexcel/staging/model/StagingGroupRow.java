/*
 * Groups staging rows that share a staging group into one output record, keyed by each row's
 * ecKey. Rows are added one at a time through addStagingRow, which also copies the row's keys,
 * interface, level, incremental flag and revision text onto the group. The group's header
 * therefore always reflects the most recently added row, while the map keeps every distinct ecKey.
 * StagingOutputDTOBody holds lists of these groups, and toString prints the header followed by
 * each row in insertion order.
 */
package com.ec.ecdm.is.advancedexcel.staging.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class StagingGroupRow {

	private String ecDataLevel;
	private String ecValidationLevel;
	private String interfaceCode;
	private String interfaceType;
	private String key1;
	private String key2;
	private String key3;
	private String key4;
	private String key5;
	private String key6;
	private String key7;
	private String key8;
	private String key9;
	private String key10;
	private String stagingGroup;
	private boolean incrementalWrite;
	/**
	 * Keyed by StagingRow.getEcKey(); the LinkedHashMap keeps rows in the order they were first
	 * added, so toString and any iteration over the map follow insertion order.
	 */
	private Map<String, StagingRow> stagingRows;
	private String groupRowOwner;
	private String revText;

	public StagingGroupRow() {
		stagingRows = new LinkedHashMap<String, StagingRow>();
	}

	/**
	 * A second row with the same ecKey replaces the earlier row but keeps its original position,
	 * because re-putting an existing key does not reorder a LinkedHashMap. Every header field is
	 * overwritten on each call, so after adding rows A then B the group reports B's key1 to key10,
	 * interface, levels, incrementalWrite and revText. groupRowOwner is left untouched.
	 */
	public void addStagingRow(StagingRow row) {
		stagingRows.put(row.getEcKey(), row);

		key1 = row.getKey1();
		key2 = row.getKey2();
		key3 = row.getKey3();
		key4 = row.getKey4();
		key5 = row.getKey5();
		key6 = row.getKey6();
		key7 = row.getKey7();
		key8 = row.getKey8();
		key9 = row.getKey9();
		key10 = row.getKey10();

		interfaceCode = row.getInterfaceCode();
		interfaceType = row.getInterfaceType();
		stagingGroup = row.getStagingGroup();
		ecValidationLevel = row.getECValidationLevel();
		ecDataLevel = row.getECDataLevel();
		incrementalWrite = row.isIncrementalWrite();
		revText = row.getRevText();
		
	}

	public String getEcDataLevel() {
		return ecDataLevel;
	}

	public String getEcValidationLevel() {
		return ecValidationLevel;
	}

	public String getInterfaceCode() {
		return interfaceCode;
	}

	public String getInterfaceType() {
		return interfaceType;
	}

	public String getKey1() {
		return key1;
	}

	public String getKey2() {
		return key2;
	}

	public String getKey3() {
		return key3;
	}

	public String getKey4() {
		return key4;
	}

	public String getKey5() {
		return key5;
	}

	public String getKey6() {
		return key6;
	}

	public String getKey7() {
		return key7;
	}

	public String getKey8() {
		return key8;
	}

	public String getKey9() {
		return key9;
	}

	public String getKey10() {
		return key10;
	}

	/**
	 * Counts distinct ecKeys rather than calls to addStagingRow: adding three rows where two share
	 * an ecKey gives 2.
	 */
	public int getNumRows() {
		return stagingRows.size();
	}

	public String getStagingGroup() {
		return stagingGroup;
	}

	/**
	 * Returns the live map, so callers that add or remove entries change this group directly and
	 * bypass the header refresh done in addStagingRow.
	 */
	public Map<String, StagingRow> getStagingRows() {
		return stagingRows;
	}

	public void setEcDataLevel(String ecDataLevel) {
		this.ecDataLevel = ecDataLevel;
	}

	public void setEcValidationLevel(String ecValidationLevel) {
		this.ecValidationLevel = ecValidationLevel;
	}

	public void setInterfaceCode(String interfaceCode) {
		this.interfaceCode = interfaceCode;
	}

	public void setInterfaceType(String interfaceType) {
		this.interfaceType = interfaceType;
	}

	public void setKey1(String key1) {
		this.key1 = key1;
	}

	public void setKey2(String key2) {
		this.key2 = key2;
	}

	public void setKey3(String key3) {
		this.key3 = key3;
	}

	public void setKey4(String key4) {
		this.key4 = key4;
	}

	public void setKey5(String key5) {
		this.key5 = key5;
	}

	public void setKey6(String key6) {
		this.key6 = key6;
	}

	public void setKey7(String key7) {
		this.key7 = key7;
	}

	public void setKey8(String key8) {
		this.key8 = key8;
	}

	public void setKey9(String key9) {
		this.key9 = key9;
	}

	public void setKey10(String key10) {
		this.key10 = key10;
	}

	public boolean isIncrementalWrite() {
		return incrementalWrite;
	}

	public void setIncrementalWrite(boolean incrementalWrite) {
		this.incrementalWrite = incrementalWrite;
	}

	public void setStagingGroup(String stagingGroup) {
		this.stagingGroup = stagingGroup;
	}

	/**
	 * Numbers rows from 1 in map iteration order; null keys print as "null" through string
	 * concatenation.
	 */
	@Override
	public String toString() {
		String ret = "";
		ret += "\nStaging Group Identifier - " + "Key 1: " + key1 + " Key 2: " + key2 + " Key 3: " + key3 + " Key 4: "
				+ key4 + " Key 5: " + key5 + " ";
		ret += "Key 6: " + key6 + " Key 7: " + key7 + " Key 8: " + key8 + " Key 9: " + key9 + " Key 10: " + key10 + " ";
		ret += "Staging Group Content: " + stagingGroup;

		int rowNum = 1;
		for (String ecKey : stagingRows.keySet()) {
			StagingRow row = stagingRows.get(ecKey);
			ret += "\n\t\t* Staging Row " + rowNum + ": " + row.toString();
			rowNum++;
		}
		ret += "\n";
		return ret;
	}

	public String getGroupRowOwner() {
		return groupRowOwner;
	}

	/**
	 * Only set here; addStagingRow never fills it from the rows.
	 */
	public void setGroupRowOwner(String groupRowOwner) {
		this.groupRowOwner = groupRowOwner;
	}

	public String getRevText() {
		return revText;
	}

	public void setRevText(String revTex) {
		this.revText = revTex;
	}
}
