/*
 * Holds one staged cell: its code, sheet position, the ten identifying keys, a typed value
 * (numeric, date or string) and the interface, level, group and user-exit settings that travel
 * with it. StagingGroupRow copies the header fields from the last row added to it, and the body
 * formats read the same getters to build 17-column samples. getNames, getClasses and getSamples
 * expose a row's own parallel column layout, in which position i of each array describes the same
 * column. The date value is copied on the way in, and incrementalWrite can be set from a boolean
 * or derived from a text mode.
 */
package com.ec.ecdm.is.advancedexcel.staging.model;

import java.util.Date;

public class StagingRow {

	private String code;
	private int column;
	private Date dateValue;
	private String ecDataLevel;
	private String ecKey;
	private String ecValidationLevel;
	private String fileName;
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
	private Double numericValue;
	/**
	 * row and column give the cell's position in the source sheet; stagingRowNo is a separate
	 * counter set only through its own setter.
	 */
	private int row;
	private String stagingGroup;
	private boolean stagingValidation;
	private boolean incrementalWrite;
	private String stringValue;
	private String transactionType;
	private String type;
	/**
	 * Each user exit is a type and path pair set together by setPreStagingUserExit or
	 * setPostStagingUserExit; both stay null until then.
	 */
	private String userExitPostStagingPath = null;
	private String userExitPostStagingType = null;
	private String userExitPreStagingPath = null;
	private String userExitPreStagingType = null;
	private String createdBy;
	private int stagingRowNo;
	/**
	 * Column names for getSamples, matched by position: index 0 is interface_code, index 14 is
	 * numeric_value and index 16 is string_value.
	 */
	private String[] names = new String[] { "interface_code", "code", "file_name", "ec_key", "key_1", "key_2", "key_3",
			"key_4", "key_5", "Key_6", "Key_7", "Key_8", "Key_9", "Key_10", "numeric_value", "date_value",
			"string_value" };
	/**
	 * Parallel to names and getSamples: entries 0 to 13 are String, 14 is Double, 15 is Date and
	 * 16 is String.
	 */
	private Class[] classes = new Class[] { String.class, String.class, String.class, String.class, String.class,
			String.class, String.class, String.class, String.class, String.class, String.class, String.class,
			String.class, String.class, Double.class, Date.class, String.class };
	private String revText;

	public String getCode() {
		return code;
	}

	public int getColumn() {
		return column;
	}

	public Date getDateValue() {
		return dateValue;
	}

	public String getECDataLevel() {
		return ecDataLevel;
	}

	public String getEcKey() {
		return ecKey;
	}

	public String getECValidationLevel() {
		return ecValidationLevel;
	}

	public String getFileName() {
		return fileName;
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

	public Double getNumericValue() {
		return numericValue;
	}

	public int getRow() {
		return row;
	}

	public String getStagingGroup() {
		return stagingGroup;
	}

	public String getStringValue() {
		return stringValue;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public String getType() {
		return type;
	}

	public String getUserExitPostStagingPath() {
		return userExitPostStagingPath;
	}

	public String getUserExitPostStagingType() {
		return userExitPostStagingType;
	}

	public String getUserExitPreStagingPath() {
		return userExitPreStagingPath;
	}

	public String getUserExitPreStagingType() {
		return userExitPreStagingType;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public int getStagingRowNo() {
		return stagingRowNo;
	}

	public boolean isStagingValidation() {
		return stagingValidation;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	/**
	 * Stores a copy so that later changes to the caller's Date do not alter this row; getDateValue
	 * returns the stored instance itself, not a copy.
	 */
	public void setDateValue(Date dateValue) {
		if (dateValue != null) {
			this.dateValue = new Date(dateValue.getTime());
		} else {
			this.dateValue = null;
		}

	}

	public void setECDataLevel(String ecDataLevel) {
		this.ecDataLevel = ecDataLevel;
	}

	public void setEcKey(String ecKey) {
		this.ecKey = ecKey;
	}

	public void setECValidationLevel(String ecValidationLevel) {
		this.ecValidationLevel = ecValidationLevel;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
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

	public void setNumericValue(Double numericValue) {
		this.numericValue = numericValue;
	}

	/**
	 * Type and path are set as a pair, so passing nulls clears both at once.
	 */
	public void setPostStagingUserExit(String userExitPostStagingType, String userExitPostStagingPath) {
		this.userExitPostStagingType = userExitPostStagingType;
		this.userExitPostStagingPath = userExitPostStagingPath;

	}

	public void setPreStagingUserExit(String userExitPreStagingType, String userExitPreStagingPath) {
		this.userExitPreStagingType = userExitPreStagingType;
		this.userExitPreStagingPath = userExitPreStagingPath;

	}

	public void setRow(int row) {
		this.row = row;
	}

	public void setStagingGroup(String stagingGroup) {
		this.stagingGroup = stagingGroup;
	}

	public void setStagingValidation(boolean stagingValidation) {
		this.stagingValidation = stagingValidation;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public void setStagingRowNo(int stagingRowNo) {
		this.stagingRowNo = stagingRowNo;
	}

	public boolean isIncrementalWrite() {
		return incrementalWrite;
	}

	public void setIncrementalWrite(boolean incrementalWrite) {
		this.incrementalWrite = incrementalWrite;
	}

	/**
	 * Any non-empty value other than "FULL", in any letter case, means incremental: null, "" and
	 * "full" give false, while "DELTA" gives true. There is no trimming, so " FULL" with a leading
	 * space gives true.
	 */
	public void setIncrementalWrite(String incrementalWrite) {
		if (incrementalWrite != null && !"".equals(incrementalWrite)
				&& !incrementalWrite.equalsIgnoreCase("FULL")) {
			this.incrementalWrite = true;
		} else {
			this.incrementalWrite = false;
		}
	}

	/**
	 * Prints position, key and values but not key1 to key10, the interface or the group, so two
	 * rows from different groups can log identically.
	 */
	@Override
	public String toString() {
		String toString = "Code: " + code + "\t";
		toString += "Row: " + row + "\t";
		toString += "Column: " + column + "\t";
		toString += "EC Key: " + ecKey + "\t";
		toString += "Type: " + type + "\t";
		toString += "Numeric Value: " + numericValue + "\t";
		toString += "Date Value: " + dateValue + "\t";
		toString += "String Value: " + stringValue;
		return toString;
	}

	public String[] getNames() {
		return names;
	}

	public Class[] getClasses() {
		return classes;
	}

	/**
	 * Builds a new array on each call in the same order as names and classes; slots with no value
	 * hold null.
	 */
	public Object[] getSamples() {
		Object[] obj = { interfaceCode, code, fileName, ecKey, key1, key2, key3, key4, key5, key6, key7, key8, key9,
				key10, numericValue, dateValue, stringValue };

		return obj;
	}

	public String getRevText() {
		return revText;
	}

	public void setRevText(String revText) {
		this.revText = revText;
	}
}
