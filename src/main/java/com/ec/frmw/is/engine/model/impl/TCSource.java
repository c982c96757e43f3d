/*
 * Carries a source tag's configuration as text, with every field a String except the integer
 * source function. The public fields and the accessors reach the same storage. Some setters have
 * names that differ from their getters, such as setStartDate and setEndDate for getStartTime and
 * getEndTime.
 */
package com.ec.frmw.is.engine.model.impl;

import com.ec.frmw.is.engine.model.I_TCSource;

public class TCSource
		implements I_TCSource
{

	public String dstRegion;
	
	/**
	 * Date from which to take values.
	 */
	public String fromTime;
	/**
	 * Date until which to take values.
	 */
	public String toTime;

	/**
	 * Flag telling whether fromTime and toTime are shifted to the period start.
	 */
	public String shiftTimeToPeriodStart;
	
	public String DataType;
	public String endTime;
	public String sourceDelay;
	/**
	 * Stored as an int, unlike the other settings. Both setSourceFunction and
	 * setSourceFunctionValue write it, getSourceFunction reads it, and it is 0 until set.
	 */
	public int sourceFunctionValue;
	/**
	 * sourceInterval, sourceDelay and targetTimeCorrection are text here, while SourceTag holds
	 * them as int. Neither class converts between the two forms.
	 */
	public String sourceInterval;
	public String startTime;
	public String tagId;
	public String targetTimeCorrection;
	public String targetFunction;
	
	public String getFromTime() 
	{
		return fromTime;
	}

	public void setFromTime(String fromTime) 
	{
		this.fromTime = fromTime;
	}

	public String getToTime() 
	{
		return toTime;
	}

	public void setToTime(String toTime) 
	{
		this.toTime = toTime;
	}

	public String getShiftTimeToPeriodStart() 
	{
		return shiftTimeToPeriodStart;
	}

	public void setShiftTimeToPeriodStart(String shiftTimeToPeriodStart) 
	{
		this.shiftTimeToPeriodStart = shiftTimeToPeriodStart;
	}

	public String getDataType() 
	{
		return DataType;
	}

	public String getEndTime() 
	{
		return endTime;
	}

	public String getSourceDelay() 
	{
		return sourceDelay;
	}

	public int getSourceFunction() 
	{
		return sourceFunctionValue;
	}

	public String getSourceInterval() 
	{
		return sourceInterval;
	}

	public String getStartTime() 
	{
		return startTime;
	}

	public String getTagId() 
	{
		return tagId;
	}

	public void setDataType(String DataType) 
	{
		this.DataType = DataType;
	}

	/**
	 * Writes endTime, which getEndTime returns. There is no setEndTime.
	 */
	public void setEndDate(String endTime) 
	{
		this.endTime = endTime;
	}

	public void setSourceDelay(String sourceDelay) 
	{
		this.sourceDelay = sourceDelay;
	}

	public void setSourceFunction(int sourceFunctionValue) 
	{
		this.sourceFunctionValue = sourceFunctionValue;
		
	}
	
	public void setSourceFunctionValue(int sourceFunctionValue) 
	{
		this.sourceFunctionValue = sourceFunctionValue;
	}

	public void setSourceInterval(String sourceInterval) 
	{
		this.sourceInterval = sourceInterval;
	}

	public void setStartDate(String startTime) 
	{
		this.startTime = startTime;
	}

	public void setTagId(String tagId) 
	{
		this.tagId = tagId;
		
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

	public void setTargetTimeCorrection(String targetTimeCorrection) 
	{
		this.targetTimeCorrection = targetTimeCorrection;
	}
	
	public String getTargetTimeCorrection() 
	{
		return targetTimeCorrection;
	}

	public String getTargetFunction() 
	{
		return targetFunction;
	}

	public void setTargetFunction(String targetFunction) 
	{
		this.targetFunction = targetFunction;
		
	}	

}
