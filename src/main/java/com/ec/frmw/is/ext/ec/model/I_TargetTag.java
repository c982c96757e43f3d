package com.ec.frmw.is.ext.ec.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Represents a target tag in the aggregation/transformation mapping
 * 
 */
public interface I_TargetTag extends Serializable
{

    /**
     * Sets the tag id
     * 
     * @param tagId
     */
    public void setTagId(String tagId);

    /**
     * Sets target function
     * 
     * @param targetFunction
     */
    public void setTargetFunction(String targetFunction);

    /**
     * Sets target interval
     * 
     * @param targetInterval
     */
    public void setTargetInterval(String targetInterval);

    /**
     * Sets data class
     * 
     * @param dataClass
     */
    public void setDataClass(String dataClass);

    /**
     * Sets attribute
     * 
     * @param attribute
     */
    public void setAttribute(String attribute);

    /**
     * Sets from unit
     * 
     * @param fromUnit
     */
    public void setFromUnit(String fromUnit);

    /**
     * Sets to unit
     * 
     * @param toUnit
     */
    public void setToUnit(String toUnit);

    /**
     * Sets last transfer date
     * 
     * @param lastTransferDate
     */
    public void setLastTransfer(String lastTransferDate);

    /**
     * Sets minimum number of samples
     * 
     * @param minimumSamples
     */
    public void setMinimumSamples(String minimumSamples);

    /**
     * Sets primary key values
     * 
     * @param pkValues
     */
    public void setPKValues(Map<String, String> pkValues);

    /**
     * Retrieves attribute
     * 
     * @return attribute
     */
    public String getAttribute();

    /**
     * Retrieves data class
     * 
     * @return data class
     */
    public String getDataClass();

    /**
     * Retrieves from unit
     * 
     * @return from unit
     */
    public String getFromUnit();

    /**
     * Retrieves last transfer date
     * 
     * @return last transfer date
     */
    public String getLastTransferDate();

    /**
     * Retrieves minimum number of samples
     * 
     * @return minimum samples
     */
    public String getMinimumSamples();

    /**
     * Retrieves primary key values
     * 
     * @return primary key values
     */
    public Map<String, String> getPkValues();

    /**
     * Retrieves tag id
     * 
     * @return tag id
     */
    public String getTagId();

    /**
     * Retrieves target function
     * 
     * @return target function
     */
    public String getTargetFunction();

    /**
     * Retrieves target interval
     * 
     * @return target interval
     */
    public String getTargetInterval();

    /**
     * Retrieves to unit
     * 
     * @return to unit
     */
    public String getToUnit();

    /**
     * Sets target daytime
     * 
     * @param targetDayTime
     */
    public void setTargetDatetime(String targetDayTime);

    /**
     * Retrieves target daytime
     * 
     * @return target daytime
     */
    public String getTargetDayTime();

    /**
     * Sets summer time usage
     * 
     * @param summerTime
     */
    public void setSummerTimeUsage(String summerTime);

    /**
     * Reteieves summer time usage
     * 
     * @return summer time usage
     */
    public String getSummerTimeUsage();

    /**
     * Declared here so every target tag implementation must define its own equality. TargetTag
     * compares only attribute, data class, primary key values and tag id. Two tags that differ
     * only in function, interval, last transfer or target tag id are therefore equal.
     */
    @Override
    public boolean equals(Object obj);

    /**
     * Must stay consistent with equals: objects that are equal must return the same hash code.
     * TargetTag hashes the same four fields it compares. If a field is added to one method, add it
     * to the other too, or hash-based collections will misplace the tags.
     */
    @Override
    public int hashCode();

    /**
     * Sets time correction for target time
     * 
     * @param targetTimeCorrection
     */
    public void setTargetTimeCorrection(int targetTimeCorrection);

    /**
     * Sets target truncate value
     * 
     * @param targetTruncate
     */
    public void setTargetTruncate(String targetTruncate);

    /**
     * Sets target tag id
     * 
     * @param targetTagId
     */
    public void setTargetTagId(String targetTagId);

    /**
     * Retrieves target tag id
     * 
     * @return target tag id
     */
    public String getTargetTagId();

    /**
     * Retrieves time correction for target time
     * 
     * @return time correction
     */
    public int getTargetTimeCorrection();
}
