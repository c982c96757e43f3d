/*
 * Holds the settings for one transfer target, mostly as strings, and is identified by the pair
 * tagId and targetTagId. equals and hashCode use only those two fields, so two targets with
 * different settings still count as equal. Several setters are aliases that write the same field,
 * and most fields are public, so they can also be set without any setter.
 */
package com.ec.frmw.is.engine.model.impl;

import com.ec.frmw.is.engine.model.I_TargetTag;

import java.util.Map;

public class TargetTag implements I_TargetTag{

	private static final long serialVersionUID = 1L;

	public String attribute;
	
	public String dataClass;
	
	/**
	 * Unlike most fields this one is private and only reachable through its getter and setter. Its
	 * default is 0.
	 */
	private int dataType;
	
	public String expectedValue;
	
	public String fromUnit;
	
	public String lastTransferDate;
	
	public String minimumSamples;
	
	/**
	 * The map is stored and returned as the same reference, so changes made by the caller show up
	 * here.
	 */
	public Map<String, String> pkVales;
	private String dstRegion;
	
	public String summerTime;
	
	public String tagId;
	
	public String targetDayTime;
	
	public String targetFunction;
	
	public String targetInterval;
	
	public String targetTagId;
	
	public String targetTruncate;
	
	/**
	 * Defaults to 0. Both setTimeCorrection and setTargetTimeCorrection write it.
	 */
	public int timeCorrection;

	public String toUnit;
	/**
	 * Starts as true, so last-transfer updates are on unless a caller turns them off.
	 */
	private boolean updateLastTransfer = true;
	
	/**
	 * Null ids count as equal to each other. Because hashCode uses the same two mutable ids,
	 * changing either id while the object sits in a hash-based collection makes it unfindable
	 * there.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TargetTag other = (TargetTag)obj;
		if (tagId == null) {
			if (other.tagId != null)
				return false;
		} else if (!tagId.equals(other.tagId))
			return false;
		if (targetTagId == null) {
			if (other.targetTagId != null)
				return false;
		} else if (!targetTagId.equals(other.targetTagId))
			return false;
		return true;
	}

	public String getAttribute() {
		return attribute;
	}

	public String getDataClass() {
		return dataClass;
	}

	public int getDataType() {
		return dataType;
	}

	/**
	 * Returns the one string stored by setExpectedValue. There is no splitting into several
	 * values.
	 */
	public String getExpectedValues() {
		return expectedValue;
	}

	public String getFromUnit() {
		return fromUnit;
	}

	public String getLastTransferDate() {
		return lastTransferDate;
	}

	public String getMinimumSamples() {
		return minimumSamples;
	}

	public Map<String, String> getPkValues() {
		return pkVales;
	}

	public String getSummerTime() {
		return summerTime;
	}

	public String getTagId() {
		return tagId;
	}

	public String getTargetDayTime() {
		return targetDayTime;
	}

	public String getTargetFunction() {
		return targetFunction;
	}

	public String getTargetInterval() {
		return targetInterval;
	}

	public String getTargetTagId() {
		return targetTagId;
	}

	public String getTargetTruncate() {
		return targetTruncate;
	}

	/**
	 * Returns the same field as getTargetTagId.
	 */
	public String getTCTargetId() {
		return targetTagId;
	}

	public int getTimeCorrection() {
		return timeCorrection;
	}

	/**
	 * With both ids null the result is 31 * (31 * 1 + 0) + 0 = 961.
	 */
	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + ((tagId == null) ? 0 : tagId.hashCode());
		result = PRIME * result + ((targetTagId == null) ? 0 : targetTagId.hashCode());
		return result;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public void setDataClass(String dataClass) {
		this.dataClass = dataClass;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public void setExpectedValue(String expectedValue) {
		this.expectedValue = expectedValue;
	}

	public void setFromUnit(String fromUnit) {
		this.fromUnit = fromUnit;
	}

	/**
	 * Alias of setLastTransferDate.
	 */
	public void setLastTransfer(String lastTransferDate) {
		this.lastTransferDate = lastTransferDate;
	}

	public void setLastTransferDate(String lastTransferDate) {
		this.lastTransferDate = lastTransferDate;
	}

	public void setMinimumSamples(String minimumSamples) {
		this.minimumSamples = minimumSamples;
	}

	/**
	 * setPKValues writes the same field.
	 */
	public void setPkVales(Map<String,String> pkVales) {
		this.pkVales = pkVales;
	}

	public void setPKValues(Map<String, String> pkValues) {
		pkVales = pkValues;
	}

	public void setSummerTime(String summerTime) {
		this.summerTime = summerTime;
	}

	/**
	 * Alias of setSummerTime.
	 */
	public void setSummerTimeUsage(String summerTime) {
		this.summerTime = summerTime;
	}
	
	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

	/**
	 * Alias of setTargetDayTime.
	 */
	public void setTargetDatetime(String targetDayTime) {
		this.targetDayTime = targetDayTime;
	}

	public void setTargetDayTime(String targetDayTime) {
		this.targetDayTime = targetDayTime;
	}

	public void setTargetFunction(String targetFunction) {
		this.targetFunction = targetFunction;
	}

	public void setTargetInterval(String targetInterval) {
		this.targetInterval = targetInterval;
	}

	public void setTargetTagId(String targetTagId) {
		this.targetTagId = targetTagId;
	}

	public void setTargetTimeCorrection(int timeCorrection) {
		this.timeCorrection = timeCorrection;
	}

	public void setTargetTruncate(String targetTruncate) {
		this.targetTruncate = targetTruncate;
	}

	public void setTimeCorrection(int timeCorrection) {
		this.timeCorrection = timeCorrection;
	}

	public void setToUnit(String toUnit) {
		this.toUnit = toUnit;
	}
	
	public String getToUnit() {
		return toUnit;
	}

	public String getDSTRegion() {
		return dstRegion;
	}

	public void setDSTRegion(String dstRegion) {
		this.dstRegion = dstRegion;
	}

	@Override
	public boolean isUpdateLastTransfer() {
		
		return updateLastTransfer;
	}

	@Override
	public void setUpdateLastTransfer(boolean updateLastTransfer) {
		this.updateLastTransfer = updateLastTransfer;
		
	}
}
