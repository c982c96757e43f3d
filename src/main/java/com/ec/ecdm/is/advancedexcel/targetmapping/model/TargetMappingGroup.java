/*
 * Describes the target of one staging group: up to ten class keys each with a type, the class name
 * and class type, SQL text for insert, update and merge, matching prepared statements, and the
 * TargetMapping entries added through addTargetMapping. It is a mutable holder filled by setters,
 * and TargetMappingDAO's executeInsert and executeUpdate take it together with a StagingGroupRow.
 * The statement strings start empty and the prepared statements start null until set.
 */
package com.ec.ecdm.is.advancedexcel.targetmapping.model;

import java.sql.PreparedStatement;
import java.util.LinkedHashMap;
import java.util.Map;

public class TargetMappingGroup {
	private String classKey1;
	private String classKey1Type;
	private String classKey2;
	private String classKey2Type;
	private String classKey3;
	private String classKey3Type;
	private String classKey4;
	private String classKey4Type;
	private String classKey5;
	private String classKey5Type;
	private String classKey6;
	private String classKey6Type;
	private String classKey7;
	private String classKey7Type;
	private String classKey8;
	private String classKey8Type;
	private String classKey9;
	private String classKey9Type;
	private String classKey10;
	private String classKey10Type;
	private String className;
	private String classType;

	/**
	 * Builds a debug string by concatenation. The ten key values run together on one line
	 * separated by tabs. Key types, class name, merge text and mappings are not included.
	 */
	@Override
	public String toString(){
		String ret = "";
		
		ret += "\t\tClass Key 1: " + classKey1;
		ret += "\t\tClass Key 2: " + classKey2;
		ret += "\t\tClass Key 3: " + classKey3;
		ret += "\t\tClass Key 4: " + classKey4;
		ret += "\t\tClass Key 5: " + classKey5;
		ret += "\t\tClass Key 6: " + classKey6;
		ret += "\t\tClass Key 7: " + classKey7;
		ret += "\t\tClass Key 8: " + classKey8;
		ret += "\t\tClass Key 9: " + classKey9;
		ret += "\t\tClass Key 10: " + classKey10;
		ret += "\t\tStaging Group: " + stagingGroup + "\n";
		ret += "\t\tInsert Stmt: " + insertStmt + "\n";
		ret += "\t\tUpdate Stmt: " + updateStmt;
		
		return ret;
	}
	
	/**
	 * Defaults to an empty string rather than null until setInsertStmt runs; the merge and update
	 * texts below do the same.
	 */
	private String insertStmt = "";
	private String mergeStmt = "";
	/**
	 * Not derived from the class keys; it only holds whatever value setNumKeys was given.
	 */
	private int numKeys;
	/**
	 * The prepared statements are stored here, but this class never creates or closes them;
	 * whoever sets them manages their lifetime.
	 */
	private PreparedStatement pstmtInsert = null;
	private PreparedStatement pstmtMerge = null;
	private PreparedStatement pstmtUpdate = null;
	private String stagingGroup;
	private String updateStmt = "";
	
	/**
	 * Package-private and kept in insertion order, so mappings iterate in the order they were
	 * added. getTargetMappings returns this same map, so changes made through it affect the group.
	 */
	Map<String, TargetMapping> targetMappings = new LinkedHashMap<String, TargetMapping>();

	
	
	/**
	 * The key joins ecKey, the mapping's runtime class and attribute, and a null ecKey becomes the
	 * text "null". Two mappings with the same ecKey, class and attribute give the same key. The
	 * later one replaces the earlier but keeps its original position in iteration order.
	 */
	public void addTargetMapping(TargetMapping tm){
		String mappingKey = tm.getEcKey() + "_" + tm.getClass() + "." + tm.getAttribute();
		targetMappings.put(mappingKey, tm);
		
	}
	
	public String getClassKey1() {
		return classKey1;
	}
	public String getClassKey1Type() {
		return classKey1Type;
	}
	public String getClassKey2() {
		return classKey2;
	}
	public String getClassKey2Type() {
		return classKey2Type;
	}
	public String getClassKey3() {
		return classKey3;
	}
	public String getClassKey3Type() {
		return classKey3Type;
	}
	public String getClassKey4() {
		return classKey4;
	}
	public String getClassKey4Type() {
		return classKey4Type;
	}
	public String getClassKey5() {
		return classKey5;
	}
	public String getClassKey5Type() {
		return classKey5Type;
	}
	public String getClassName() {
		return className;
	}
	public String getClassType() {
		return classType;
	}
	public String getInsertStmt() {
		return insertStmt;
	}
	public String getMergeStmt() {
		return mergeStmt;
	}
	public int getNumKeys() {
		return numKeys;
	}
	/**
	 * Returns the stored statement as is, or null if none was set.
	 */
	public PreparedStatement getPstmtInsert() {
		return pstmtInsert;
	}
	public PreparedStatement getPstmtMerge() {
		return pstmtMerge;
	}
	public PreparedStatement getPstmtUpdate() {
		return pstmtUpdate;
	}
	public String getStagingGroup() {
		return stagingGroup;
	}
	/**
	 * Returns the live map rather than a copy, so callers can add or remove mappings directly.
	 */
	public Map<String, TargetMapping> getTargetMappings() {
		return targetMappings;
	}
	public String getUpdateStmt() {
		return updateStmt;
	}
	public void setClassKey1(String classKey1) {
		this.classKey1 = classKey1;
	}
	public void setClassKey1Type(String type) {
		this.classKey1Type = type;
	}
	public void setClassKey2(String classKey2) {
		this.classKey2 = classKey2;
	}
	public void setClassKey2Type(String type) {
		this.classKey2Type = type;
	}
	public void setClassKey3(String classKey3) {
		this.classKey3 = classKey3;
	}
	public void setClassKey3Type(String type) {
		this.classKey3Type = type;
	}
	public void setClassKey4(String classKey4) {
		this.classKey4 = classKey4;
	}
	public void setClassKey4Type(String type) {
		this.classKey4Type = type;
	}
	public void setClassKey5(String classKey5) {
		this.classKey5 = classKey5;
	}
	public void setClassKey5Type(String type) {
		this.classKey5Type = type;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public void setClassType(String classType) {
		this.classType = classType;
	}
	public void setInsertStmt(String insertStmt) {
		this.insertStmt = insertStmt;
	}
	public void setMergeStmt(String mergeStmt) {
		this.mergeStmt = mergeStmt;
	}
	public void setNumKeys(int numKeys) {
		this.numKeys = numKeys;
	}
	public void setPstmtInsert(PreparedStatement pstmtInsert) {
		this.pstmtInsert = pstmtInsert;
	}
	public void setPstmtMerge(PreparedStatement pstmtMerge) {
		this.pstmtMerge = pstmtMerge;
	}
	public void setPstmtUpdate(PreparedStatement pstmtUpdate) {
		this.pstmtUpdate = pstmtUpdate;
	}
	public void setStagingGroup(String stagingGroup) {
		this.stagingGroup = stagingGroup;
	}
	public void setUpdateStmt(String updateStmt) {
		this.updateStmt = updateStmt;
	}

	public String getClassKey6() {
		return classKey6;
	}

	public void setClassKey6(String classKey6) {
		this.classKey6 = classKey6;
	}

	public String getClassKey6Type() {
		return classKey6Type;
	}

	public void setClassKey6Type(String classKey6Type) {
		this.classKey6Type = classKey6Type;
	}

	public String getClassKey7() {
		return classKey7;
	}

	public void setClassKey7(String classKey7) {
		this.classKey7 = classKey7;
	}

	public String getClassKey7Type() {
		return classKey7Type;
	}

	public void setClassKey7Type(String classKey7Type) {
		this.classKey7Type = classKey7Type;
	}

	public String getClassKey8() {
		return classKey8;
	}

	public void setClassKey8(String classKey8) {
		this.classKey8 = classKey8;
	}

	public String getClassKey8Type() {
		return classKey8Type;
	}

	public void setClassKey8Type(String classKey8Type) {
		this.classKey8Type = classKey8Type;
	}

	public String getClassKey9() {
		return classKey9;
	}

	public void setClassKey9(String classKey9) {
		this.classKey9 = classKey9;
	}

	public String getClassKey9Type() {
		return classKey9Type;
	}

	public void setClassKey9Type(String classKey9Type) {
		this.classKey9Type = classKey9Type;
	}

	public String getClassKey10() {
		return classKey10;
	}

	public void setClassKey10(String classKey10) {
		this.classKey10 = classKey10;
	}

	public String getClassKey10Type() {
		return classKey10Type;
	}

	public void setClassKey10Type(String classKey10Type) {
		this.classKey10Type = classKey10Type;
	}


}
