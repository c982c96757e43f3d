/*
 * Declares a text-based source tag configuration. Apart from the int source function, every
 * setting is passed and returned as a String, unlike the typed values in I_SourceTag. These
 * settings are tag id, data type, start and end, interval, delay, DST region, target time
 * correction and function, shift flag, from time and to time.
 */
package com.ec.frmw.is.engine.model;

public interface I_TCSource {
    public String getTagId();

    public void setTagId(String tagId);

    public String getDataType();

    public void setDataType(String dataType);

    /**
     * No getStartDate or getEndDate is declared; the only start and end getters here are
     * getStartTime and getEndTime.
     */
    public void setStartDate(String date);

    public String getStartTime();

    public void setEndDate(String date);

    public String getEndTime();

    public void setSourceFunction(int sourceFunction);

    public int getSourceFunction();

    public void setSourceInterval(String sourceInterval);

    public String getSourceInterval();

    public void setSourceDelay(String sourceDelay);

    public String getSourceDelay();
    
    public void setDSTRegion(String dstRegion);
    
    public String getDSTRegion();

    public void setTargetTimeCorrection(String targetTimeCorrection);

	public String getTargetTimeCorrection();
    
	public void setTargetFunction(String targetFunction);
	
	public String getTargetFunction();
	
	public void setShiftTimeToPeriodStart(String shiftPeriod);

	public String getShiftTimeToPeriodStart();	
	
	public String getFromTime();

	public void setFromTime(String fromTime);
	
	public String getToTime();

	public void setToTime(String toTime);	
	
}
