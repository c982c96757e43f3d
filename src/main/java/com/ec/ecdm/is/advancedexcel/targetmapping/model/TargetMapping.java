/*
 * Holds one target mapping: the attribute it feeds, up to three conditions, an optional constant
 * in string, numeric or date form, from and to units, data type, key and staging group. It also
 * stores pre- and post-target user exits, each as a type and path pair. It is a mutable bean with
 * no validation, and isConstant is its only derived answer.
 */
package com.ec.ecdm.is.advancedexcel.targetmapping.model;

import java.util.Date;

public class TargetMapping {
	private String attribute;
	private String condition1;
	private String condition2;
	private String condition3;
	private String constantStringValue;
	/**
	 * Boxed Double, so null can mean there is no numeric constant, which isConstant relies on.
	 */
	private Double constantNumericValue;
	private Date constantDateValue;
	private String dataType;
	private String ecKey;
	private String fromUnit;
	private String stagingGroup;
	private String toUnit;
	private String preTargetUserExitType;
	private String preTargetUserExitPath;
	private String postTargetUserExitType;
	private String postTargetUserExitPath;
	
	public String getPreTargetUserExitType() {
		return preTargetUserExitType;
	}
	public String getPreTargetUserExitPath() {
		return preTargetUserExitPath;
	}
	public String getPostTargetUserExitType() {
		return postTargetUserExitType;
	}
	public String getPostTargetUserExitPath() {
		return postTargetUserExitPath;
	}
	public String getAttribute() {
		return attribute;
	}
	public String getCondition1() {
		return condition1;
	}
	public String getCondition2() {
		return condition2;
	}
	public String getCondition3() {
		return condition3;
	}
	public String getConstantStringValue() {
		return constantStringValue;
	}
	public Double getConstantNumericValue() {
		return constantNumericValue;
	}
	public Date getConstantDateValue() {
		return constantDateValue;
	}
	public String getDataType() {
		return dataType;
	}
	public String getEcKey() {
		return ecKey;
	}
	public String getFromUnit() {
		return fromUnit;
	}
	public String getStagingGroup() {
		return stagingGroup;
	}
	public String getToUnit() {
		return toUnit;
	}
	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}
	public void setCondition1(String condition1) {
		this.condition1 = condition1;
	}
	public void setCondition2(String condition2) {
		this.condition2 = condition2;
	}
	public void setCondition3(String condition3) {
		this.condition3 = condition3;
	}
	public void setConstantStringValue(String constantStringValue) {
		this.constantStringValue = constantStringValue;
	}
	public void setConstantNumericValue(Double constantNumericValue) {
		this.constantNumericValue = constantNumericValue;
	}
	public void setConstantDateValue(Date constantDateValue) {
		this.constantDateValue = constantDateValue;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public void setEcKey(String ecKey) {
		this.ecKey = ecKey;
	}
	public void setFromUnit(String fromUnit) {
		this.fromUnit = fromUnit;
	}
	public void setStagingGroup(String stagingGroup) {
		this.stagingGroup = stagingGroup;
	}
	public void setToUnit(String toUnit) {
		this.toUnit = toUnit;
	}
	
	/**
	 * True when any of the three constant fields is non-null. For example, setting only
	 * constantDateValue gives true, and leaving all three null gives false. An empty string still
	 * counts as set, because only null is tested.
	 */
	public boolean isConstant(){
		if(constantStringValue == null
		&& constantNumericValue == null
		&& constantDateValue == null){
			return false;
		}
		return true;
	}
	
	/**
	 * Sets type and path together, so the pair always changes as one; there are no setters for
	 * either half alone.
	 */
	public void setPreTargetUserExit(String preTargetUserExitType,
			String preTargetUserExitPath) {
		this.preTargetUserExitType = preTargetUserExitType;
		this.preTargetUserExitPath = preTargetUserExitPath;
	}
	
	/**
	 * Same paired update for the post-target exit.
	 */
	public void setPostTargetUserExit(String postTargetUserExitType,
			String postTargetUserExitPath) {
		this.postTargetUserExitType = postTargetUserExitType;
		this.postTargetUserExitPath = postTargetUserExitPath;
	}
}
