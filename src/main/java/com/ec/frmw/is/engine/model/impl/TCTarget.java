package com.ec.frmw.is.engine.model.impl;

import com.ec.frmw.is.engine.model.I_TCTarget;

import java.util.Map;

/**
 * Target-side configuration. All values except timeCorrection are strings. Several fields have two
 * setters that write the same field, so the later call wins.
 */
public class TCTarget
	implements I_TCTarget
{
	public String attribute;
	public String dataClass;
	public String fromUnit;
	public String lastTransferDate;
	public String minimumSamples;
	public Map<String,String> pkVales;
	public String summerTime;
	public String tagId;
	public String targetDayTime;
	public String targetFunction;
	public String targetInterval;
	public String targetTagId;
	public String targetTruncate;
	public int timeCorrection;
	public String toUnit;
	
	/**
	 * @return the attribute
	 */
	public String getAttribute() 
	{
		return attribute;
	}

	/**
	 * Method for getting a string with the config properties, one per line.
	 * 
	 * @return config values
	 */
	public String getConfigValues()
	{
		// Builds one "name: value" line per field in the fixed order below. Unset strings print as
		// "null", pkVales prints in Map toString form, and dstRegion is not included.
		StringBuffer sb = new StringBuffer();
		
		sb.append("targetTagId: " + this.targetTagId + "\n");
		sb.append("attribute: " + this.attribute + "\n");
		sb.append("dataClass: " + this.dataClass + "\n");
		sb.append("fromUnit: " + this.fromUnit + "\n");
		sb.append("lastTransferDate: " + this.lastTransferDate + "\n");
		sb.append("minimumSamples: " + this.minimumSamples + "\n");
		sb.append("pkVales: " + this.pkVales + "\n");
		sb.append("summerTime: " + this.summerTime + "\n");
		sb.append("tagId: " + this.tagId + "\n");
		sb.append("targetDayTime: " + this.targetDayTime + "\n");
		sb.append("targetFunction: " + this.targetFunction + "\n");
		sb.append("targetInterval: " + this.targetInterval + "\n");
		sb.append("targetTruncate: " + this.targetTruncate + "\n");
		sb.append("timeCorrection: " + this.timeCorrection + "\n");
		sb.append("toUnit: " + this.toUnit + "\n");

		return sb.toString();
	}

	/**
	 * @return the dataClass
	 */
	public String getDataClass() 
	{
		return dataClass;
	}

	/**
	 * @return the fromUnit
	 */
	public String getFromUnit() 
	{
		return fromUnit;
	}

	/**
	 * @return the lastTransferDate
	 */
	public String getLastTransferDate() 
	{
		return lastTransferDate;
	}

	/**
	 * @return the minimumSamples
	 */
	public String getMinimumSamples() 
	{
		return minimumSamples;
	}

	/**
	 * @return the pkVales
	 */
	public Map<String, String> getPkVales() 
	{
		return pkVales;
	}

	/**
	 * @return the summerTime
	 */
	public String getSummerTime() 
	{
		return summerTime;
	}

	/**
	 * @return the tagId
	 */
	public String getTagId() 
	{
		return tagId;
	}

	/**
	 * @return the targetDayTime
	 */
	public String getTargetDayTime() 
	{
		return targetDayTime;
	}

	/**
	 * @return the targetFunction
	 */
	public String getTargetFunction() 
	{
		return targetFunction;
	}

	/**
	 * @return the targetInterval
	 */
	public String getTargetInterval() 
	{
		return targetInterval;
	}

	/**
	 * @return the targetTagId
	 */
	public String getTargetTagId() 
	{
		return targetTagId;
	}

	/**
	 * @return the targetTruncate
	 */
	public String getTargetTruncate() 
	{
		return targetTruncate;
	}

	/**
	 * Method to get the TCTarget id. Same as the getTargetTagId.
	 */
	public String getTCTargetId() 
	{
		// Returns the same field as getTargetTagId, so the two always agree.
		return this.targetTagId;
	}
	/**
	 * @return the timeCorrection
	 */
	public int getTimeCorrection() 
	{
		return timeCorrection;
	}

	/**
	 * @return the toUnit
	 */
	public String getToUnit() 
	{
		return toUnit;
	}

	/**
	 * @param attribute the attribute to set
	 */
	public void setAttribute(String attribute) 
	{
		this.attribute = attribute;
	}

	/**
	 * @param dataClass the dataClass to set
	 */
	public void setDataClass(String dataClass) 
	{
		this.dataClass = dataClass;
	}

	/**
	 * @param fromUnit the fromUnit to set
	 */
	public void setFromUnit(String fromUnit) 
	{
		this.fromUnit = fromUnit;
	}

	/**
	 * Writes the same field as setLastTransferDate.
	 */
	public void setLastTransfer(String lastTransferDate) {
		this.lastTransferDate = lastTransferDate;
	}


	/**
	 * @param lastTransferDate the lastTransferDate to set
	 */
	public void setLastTransferDate(String lastTransferDate) 
	{
		this.lastTransferDate = lastTransferDate;
	}

	/**
	 * @param minimumSamples the minimumSamples to set
	 */
	public void setMinimumSamples(String minimumSamples) 
	{
		this.minimumSamples = minimumSamples;
	}

	/**
	 * @param pkVales the pkVales to set
	 */
	public void setPkVales(Map<String, String> pkVales) 
	{
		// Keeps a reference to the caller's map, so later changes to that map show through here.
		// setPKValues writes the same field.
		this.pkVales = pkVales;
	}
	/**
	 * Method to set the primary key values
	 * 
	 * @param pkValues map which contains the pk values. 
	 */
	public void setPKValues(Map<String, String> pkValues)
	{
		this.pkVales = pkValues;
	}

	/**
	 * @param summerTime the summerTime to set
	 */
	public void setSummerTime(String summerTime) 
	{
		this.summerTime = summerTime;
	}
	/**
	 * @param summerTime the summerTime to set
	 */
	public void setSummerTimeUsage(String summerTime) 
	{
		// Writes the same field as setSummerTime.
		this.summerTime = summerTime;
	}

	/**
	 * @param tagId the tagId to set
	 */
	public void setTagId(String tagId) 
	{
		this.tagId = tagId;
	}

	/**
	 * @param targetDayTime the targetDayTime to set
	 */
	public void setTargetDatetime(String targetDayTime) 
	{
		// Writes the same field as setTargetDayTime, despite the different spelling.
		this.targetDayTime = targetDayTime;
	}

	/**
	 * @param targetDayTime the targetDayTime to set
	 */
	public void setTargetDayTime(String targetDayTime) 
	{
		this.targetDayTime = targetDayTime;
	}

	/**
	 * @param targetFunction the targetFunction to set
	 */
	public void setTargetFunction(String targetFunction) 
	{
		this.targetFunction = targetFunction;
	}

	/**
	 * @param targetInterval the targetInterval to set
	 */
	public void setTargetInterval(String targetInterval) 
	{
		this.targetInterval = targetInterval;
	}

	/**
	 * Method to set the Time correction value
	 * 
	 * @param timeCorrection
	 */
	public void setTargetTimeCorrection(int timeCorrection)
	{
		// Writes timeCorrection, the same field as setTimeCorrection.
		this.timeCorrection = timeCorrection;
	}
	
	/**
	 * @param targetTagId the targetTagId to set
	 */
	public void setTargetTagId(String targetTagId) 
	{
		this.targetTagId = targetTagId;
	}

	/**
	 * @param targetTruncate the targetTruncate to set
	 */
	public void setTargetTruncate(String targetTruncate) 
	{
		this.targetTruncate = targetTruncate;
	}

	
	
	/**
	 * @param timeCorrection the timeCorrection to set
	 */
	public void setTimeCorrection(int timeCorrection) 
	{
		this.timeCorrection = timeCorrection;
	}

	/**
	 * @param toUnit the toUnit to set
	 */
	public void setToUnit(String toUnit) 
	{
		this.toUnit = toUnit;
	}

	/**
	 * @return the dst region
	 */
	public String getDSTRegion() 
	{
		return dstRegion;
	}

	/**
	 * @param dstRegion the dst region to set
	 */
	public void setDSTRegion(String dstRegion) 
	{
		this.dstRegion = dstRegion;
	}

	/**
	 * Declared after the methods but otherwise a normal public field; getConfigValues does not
	 * print it.
	 */
	public String dstRegion;
}
