/*
 * Holds one source mapping as a plain bean: the mapping's own settings, the interface settings
 * copied onto it, its file or XML paths, an optional parent mapping and the key list read for it.
 * Most members are getters and setters that store what they are given without checks; only the
 * staging validation, incremental write and stageable rules derive a value. User exit settings
 * come as type and path pairs set together by one call. The lists start empty, while keyList and
 * parentSourceMapping stay null until set.
 */
package com.ec.ecdm.is.advancedexcel.sourcemapping.model;

import java.util.LinkedList;
import java.util.List;

/**
 * One source mapping of an interface (imp_source_mapping with its interface's settings from
 * imp_source_interface): where a value, key list or data range is found in a file, how it is typed
 * and keyed, and which user exits run for it.
 */
public class SourceMapping {
	private String code;
	/**
	 * Left null or empty for a mapping whose key list or key value is not staged, as isStageable
	 * checks.
	 */
	private String ecKey;
	private String name;
	private String navigationMethod;
	private String sourceType;
	private String pathOrigin;
	private String interfaceCode;
	private String interfaceType;
	private String stagingGroup;
	private String mappingType;
	private String valueType;
	private String transactionType;
	private String revText;
	private String strParentSourceMapping;
	private String ecValidationLevel;
	private String ecDataLevel;
	/**
	 * Derived in the setter from the interface indicator; false until setStagingValidation is
	 * called.
	 */
	private boolean stagingValidation;
	/**
	 * Derived in the setter from the overwrite setting; false when never set, the same value a
	 * FULL setting gives.
	 */
	private boolean incrementalWrite;
	private int sortOrder;
	/**
	 * Int fields read as zero until set, and their setters accept any int without a range check.
	 */
	private int columnSize;
	private int fileSize;
	private boolean parent;
	/**
	 * The lists start empty, so getters give an empty list rather than null until a setter
	 * replaces them; the setters keep the list passed in, so later changes to that list show here.
	 */
	private List<String> ecKeys = new LinkedList<String>();
	private List<SourceMappingPath> paths = new LinkedList<SourceMappingPath>();
	private List<SourceMappingXMLPath> xmlPaths = new LinkedList<SourceMappingXMLPath>();
	/**
	 * Null for a top-level mapping; the parent flag is set separately and is not derived from this
	 * reference.
	 */
	private SourceMapping parentSourceMapping;
	/**
	 * Null until setKeyList is called, so callers must check it before reading keys.
	 */
	private KeyList keyList;
	/**
	 * Interface-level user exits, each a type and a path assigned together by the paired setters
	 * below.
	 */
	private String interfacePreStagingType;
	private String interfacePreStagingPath;
	private String interfacePostStagingType;
	private String interfacePostStagingPath;
	private String interfacePreTargetType;
	private String interfacePreTargetPath;
	private String interfacePostTargetType;
	private String interfacePostTargetPath;
	/**
	 * Mapping-level user exits, held the same way as the interface ones.
	 */
	private String mappingPreStagingType;
	private String mappingPreStagingPath;
	private String mappingPostStagingType;
	private String mappingPostStagingPath;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getEcKey() {
		return ecKey;
	}

	public void setEcKey(String ecKey) {
		this.ecKey = ecKey;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNavigationMethod() {
		return navigationMethod;
	}

	public void setNavigationMethod(String navigationMethod) {
		this.navigationMethod = navigationMethod;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getPathOrigin() {
		return pathOrigin;
	}

	public void setPathOrigin(String pathOrigin) {
		this.pathOrigin = pathOrigin;
	}

	public String getInterfaceCode() {
		return interfaceCode;
	}

	public void setInterfaceCode(String interfaceCode) {
		this.interfaceCode = interfaceCode;
	}

	public String getInterfaceType() {
		return interfaceType;
	}

	public void setInterfaceType(String interfaceType) {
		this.interfaceType = interfaceType;
	}

	public String getStagingGroup() {
		return stagingGroup;
	}

	public void setStagingGroup(String stagingGroup) {
		this.stagingGroup = stagingGroup;
	}

	public String getMappingType() {
		return mappingType;
	}

	public void setMappingType(String mappingType) {
		this.mappingType = mappingType;
	}

	public String getValueType() {
		return valueType;
	}

	public void setValueType(String valueType) {
		this.valueType = valueType;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public String getRevText() {
		return revText;
	}

	public void setRevText(String revText) {
		this.revText = revText;
	}

	public void setStrParentSourceMapping(String strParentSourceMapping) {
		this.strParentSourceMapping = strParentSourceMapping;
	}

	public String getEcValidationLevel() {
		return ecValidationLevel;
	}

	public void setECValidationLevel(String ecValidationLevel) {
		this.ecValidationLevel = ecValidationLevel;
	}

	public String getEcDataLevel() {
		return ecDataLevel;
	}

	public void setECDataLevel(String ecDataLevel) {
		this.ecDataLevel = ecDataLevel;
	}

	public boolean isStagingValidation() {
		return stagingValidation;
	}

	/** The interface's staging_validation_ind: only "Y" turns staging validation on. */
	public void setStagingValidation(String stagingValidationInd) {
		// Compared ignoring case, so "y" also turns it on; null, "N" or any other text turns it
		// off, and putting the constant first means null needs no check.
		this.stagingValidation = "Y".equalsIgnoreCase(stagingValidationInd);
	}

	public boolean isIncrementalWrite() {
		return incrementalWrite;
	}

	/** The interface's overwrite setting, by the same rule as StagingRow: any non-empty value but FULL. */
	public void setIncrementalWrite(String overwrite) {
		// Examples: null gives false, "" gives false, "full" gives false through the
		// case-insensitive compare, and other text such as "DELTA" gives true. The null check must
		// come first because equalsIgnoreCase is called on overwrite itself.
		this.incrementalWrite = overwrite != null && !"".equals(overwrite) && !overwrite.equalsIgnoreCase("FULL");
	}

	/** A key list or key value is staged only when the mapping names an EC key. */
	public boolean isStageable() {
		// Examples: null or "" gives false, while " " gives true because the key is not trimmed.
		return ecKey != null && !"".equals(ecKey);
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public int getColumnSize() {
		return columnSize;
	}

	public void setColumnSize(int columnSize) {
		this.columnSize = columnSize;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public boolean isParent() {
		return parent;
	}

	public void setParent(boolean parent) {
		this.parent = parent;
	}

	/** The keys key_1 .. key_10 that are set, in order. */
	public List<String> getEcKeys() {
		return ecKeys;
	}

	public void setKeys(List<String> keys) {
		// Keeps the given list itself; passing null makes getEcKeys return null.
		this.ecKeys = keys;
	}

	public List<SourceMappingPath> getPaths() {
		return paths;
	}

	public void setSourceMappingPaths(List<SourceMappingPath> paths) {
		// Replaces the list reference; passing null makes getPaths return null.
		this.paths = paths;
	}

	public List<SourceMappingXMLPath> getXMLPaths() {
		return xmlPaths;
	}

	public void setSourceMappingXMLPaths(List<SourceMappingXMLPath> xmlPaths) {
		this.xmlPaths = xmlPaths;
	}

	public SourceMapping getParentSourceMapping() {
		return parentSourceMapping;
	}

	public void setParentSourceMapping(SourceMapping parentSourceMapping) {
		this.parentSourceMapping = parentSourceMapping;
	}

	public KeyList getKeyList() {
		return keyList;
	}

	public void setKeyList(KeyList keyList) {
		this.keyList = keyList;
	}

	/**
	 * Type and path are assigned in one call, so this pair is always set together.
	 */
	public void setInterfacePreStaging(String type, String path) {
		this.interfacePreStagingType = type;
		this.interfacePreStagingPath = path;
	}

	public String getInterfacePreStagingType() {
		return interfacePreStagingType;
	}

	public String getInterfacePreStagingPath() {
		return interfacePreStagingPath;
	}

	public void setInterfacePostStaging(String type, String path) {
		this.interfacePostStagingType = type;
		this.interfacePostStagingPath = path;
	}

	public String getInterfacePostStagingType() {
		return interfacePostStagingType;
	}

	public String getInterfacePostStagingPath() {
		return interfacePostStagingPath;
	}

	public void setInterfacePreTarget(String type, String path) {
		this.interfacePreTargetType = type;
		this.interfacePreTargetPath = path;
	}

	public String getInterfacePreTargetType() {
		return interfacePreTargetType;
	}

	public String getInterfacePreTargetPath() {
		return interfacePreTargetPath;
	}

	public void setInterfacePostTarget(String type, String path) {
		this.interfacePostTargetType = type;
		this.interfacePostTargetPath = path;
	}

	public String getInterfacePostTargetType() {
		return interfacePostTargetType;
	}

	public String getInterfacePostTargetPath() {
		return interfacePostTargetPath;
	}

	public void setMappingPreStaging(String type, String path) {
		this.mappingPreStagingType = type;
		this.mappingPreStagingPath = path;
	}

	public String getMappingPreStagingType() {
		return mappingPreStagingType;
	}

	public String getMappingPreStagingPath() {
		return mappingPreStagingPath;
	}

	public void setMappingPostStaging(String type, String path) {
		this.mappingPostStagingType = type;
		this.mappingPostStagingPath = path;
	}

	public String getMappingPostStagingType() {
		return mappingPostStagingType;
	}

	public String getMappingPostStagingPath() {
		return mappingPostStagingPath;
	}
}
