/*
 * Holds one source tag's read settings as a plain bean: the dates that bound the read window, the
 * function, interval, delay, data type, region and target settings. Most fields are public and
 * also reachable through getters and setters, so callers may use either. The setters add no
 * checks.
 */
package com.ec.frmw.is.engine.model.impl;

import com.ec.frmw.is.engine.model.I_SourceTag;

import java.util.Date;

public class SourceTag
		implements I_SourceTag
{
	/**
	 * Date from which to take values.
	 */
	public Date fromTime;
	/**
	 * Date until which to take values.
	 */
	public Date toTime;

	/**
	 * Flag telling whether fromTime and toTime are shifted to the period start.
	 */
	public String shiftTimeToPeriodStart;
		
	public Date endRead;
	public int function;
	public Date nextRead;
	public int sourceInterval;
	public String tagId;
	public int sourceDelay;
	public String dstRegion;
	/**
	 * Unlike most fields this one is private, so it can be set only through setDataType. An unset
	 * tag reports 0.
	 */
	private int dataType;
	private String runContext;
	/**
	 * Package-private and stored as an int. getTargetTimeCorrection boxes it to Integer, so it
	 * never returns null and gives 0 until set.
	 */
	int targetTimeCorrection;
	public String targetFunction;
	

	public Date getFromTime() 
	{
		return fromTime;
	}

	public void setFromTime(Date fromTime) 
	{
		this.fromTime = fromTime;
	}

	public Date getToTime() 
	{
		return toTime;
	}

	public void setToTime(Date toTime) 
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
	
	/**
	 * Leaves every field at its default: Date and String fields are null and int fields are 0.
	 */
	public SourceTag()
	{
	}

	public void setSourceDelay(int sourceDelay) 
	{
		this.sourceDelay = sourceDelay;
	}

	public int getDataType() 
	{
		return dataType;
	}

	public Date getEndRead() 
	{
		return endRead;
	}

	public int getFunction() 
	{
		return function;
	}

	public Date getNextRead() 
	{
		return nextRead;
	}

	public String getRunContext() 
	{
		return this.runContext;
	}

	public int getSourceInterval() 
	{
		return sourceInterval;
	}

	public String getTagId() 
	{
		return tagId;
	}

	public void setDataType(int dataType) 
	{
		this.dataType = dataType;
		
	}

	public void setEndRead(Date endRead) 
	{
		this.endRead = endRead;
		
	}

	public void setFunction(int function) 
	{
		this.function = function;
	}

	public void setNextRead(Date nextRead) 
	{
		this.nextRead = nextRead;
	}

	/**
	 * Sets the value that getRunContext returns. No setter named setRunContext exists here.
	 */
	public void setOperationContext(String runContext) 
	{
		this.runContext = runContext;
		
	}

	public void setSourceInterval(int sourceInterval) 
	{
		this.sourceInterval = sourceInterval;
	}

	public void setTagId(String tagId) 
	{
		this.tagId = tagId;
	}

	public int getSourceDelay() 
	{
		return sourceDelay;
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

	public Integer getTargetTimeCorrection() 
	{
		return targetTimeCorrection;
	}

	public void setTargetTimeCorrection(int targetTimeCorrection) 
	{
		this.targetTimeCorrection = targetTimeCorrection;
		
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
