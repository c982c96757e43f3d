/*
 * Declares the target side of a transfer configuration for one tag, with almost every setting held
 * as a String. These include data class, attribute, interval, function, day time, summer time,
 * last transfer date, minimum samples, from and to units, DST region and truncation. Only the time
 * corrections are int, and primary-key values travel as a String-to-String map.
 */
package com.ec.frmw.is.engine.model;

import java.util.Map;

public interface I_TCTarget {
    /**
     * Only a getter is declared for the target id, so it cannot be set through this interface.
     */
    public String getTCTargetId();

    public String getTagId();

    public void setTagId(String tagId);

    public String getDataClass();

    public void setDataClass(String dataClass);

    public String getAttribute();

    public void setAttribute(String attribute);

    public int getTimeCorrection();

    public void setTimeCorrection(int timeCorrection);

    public String getTargetInterval();

    public void setTargetInterval(String targetInterval);

    public String getTargetFunction();

    public void setTargetFunction(String targetFunction);

    public String getTargetDayTime();

    public void setTargetDayTime(String targetDayTime);

    /**
     * Summer time has two setters, setSummerTimeUsage and setSummerTime, and one getter,
     * getSummerTime.
     */
    public void setSummerTimeUsage(String summerTime);

    public String getSummerTime();

    public void setSummerTime(String summerTime);

    /**
     * Two setters take a last-transfer String, setLastTransferDate and setLastTransfer, but only
     * getLastTransferDate reads one back.
     */
    public String getLastTransferDate();

    public void setLastTransferDate(String lastTransferDate);

    public String getTargetTagId();

    public void setTargetTagId(String targetId);

    public String getMinimumSamples();

    public void setMinimumSamples(String minimumSamples);

    public String getFromUnit();

    public void setFromUnit(String fromUnit);

    public String getToUnit();

    public void setToUnit(String toUnit);

    /**
     * getConfigValues has no setter of the same name here.
     */
    public String getConfigValues();

    public void setTargetDatetime(String configValues);

    public void setPKValues(Map<String, String> pkValues);

    public void setLastTransfer(String lastTransfer);

    public Map<String, String> getPkVales();

	/**
	 * Besides setTimeCorrection, this also takes an int, but getTimeCorrection is the only
	 * time-correction getter declared.
	 */
	public void setTargetTimeCorrection(int targetTimeCorrection);

	public void setDSTRegion(String dstRegion);
	
    public String getDSTRegion();
    
	public String getTargetTruncate();
	
	public void setTargetTruncate(String targetTruncate);
}
