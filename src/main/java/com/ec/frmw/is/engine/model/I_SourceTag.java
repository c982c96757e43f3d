/*
 * Declares the mutable read settings of one source tag. These cover its id, an int data type,
 * source interval, function and source delay, and the Dates bounding the read: next read, end
 * read, from time and to time. They also cover target-side settings: time correction, target
 * function, DST region, a run or operation context string and a shift-to-period-start value held
 * as a String.
 */
package com.ec.frmw.is.engine.model;

import java.util.Date;

public interface I_SourceTag {
    public void setDataType(int dataType);

    public int getDataType();

    public void setSourceInterval(int sourceInterval);

    public int getSourceInterval();

    public void setFunction(int function);

    public int getFunction();

    public void setTagId(String tagId);

    public String getTagId();

    public Date getNextRead();

    public void setNextRead(Date queryBegin);

    public Date getEndRead();

    public void setEndRead(Date queryEnd);

    public String getRunContext();

    public void setOperationContext(String context);
    
    public int getSourceDelay();
    
    public void setSourceDelay(int sourceDelay);
    
    public void setDSTRegion(String region);
    
    public String getDSTRegion();
    
    /**
     * The getter returns Integer while the setter takes an int, so by type the result may be null,
     * and callers that unbox it must check first.
     */
    public Integer getTargetTimeCorrection();

	public void setTargetTimeCorrection(int timeCorrection);

	public void setTargetFunction(String targetFunction);

	public String getTargetFunction();

	public void setShiftTimeToPeriodStart(String shiftPeriod);

	public String getShiftTimeToPeriodStart();
	
	
	public Date getFromTime();

	public void setFromTime(Date fromTime);

	public Date getToTime();

	public void setToTime(Date toTime);    
}
