/*
 * Holds one target tag's mapping settings: the function and tag ids that
 * SamplePeriod.completePeriod reads, plus interval, last transfer time, units, data class, primary
 * key values and time settings. Identity rests only on attribute, data class, primary key map and
 * tag id, so equals and hashCode ignore the function, interval, transfer time and target tag id.
 * Several fields have two setters with different spellings that write the same field.
 */
package com.ec.frmw.is.ext.ec.model;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Represents a target tag in the aggregation/transformation mapping
 * 
 */
public class TargetTag implements I_TargetTag
{
    String attribute;
    String fromUnit;
    /**
     * Kept as text; SamplePeriod's constructor parses its last-transfer argument with
     * DateHelper.toCalendar and throws a ConfigurationException if that fails.
     */
    String lastTransferDate;
    /**
     * Stored as text; nothing in this class converts it to a number.
     */
    String minimumSamples;
    /**
     * Part of equality and hashing, compared by map contents, so changing the map while the tag is
     * a hash key changes its hash code.
     */
    Map<String, String> pkValues;
    /**
     * Written into the TAG_ID column of each row by SamplePeriod.completePeriod, and kept apart
     * from targetTagId.
     */
    String tagId;
    /**
     * Matched case-sensitively against SAMPLE, AVG, MIN, MAX, MEAN and SUM by
     * SamplePeriod.completePeriod.
     */
    String targetFunction;
    /**
     * Kept as text; SamplePeriod's constructor parses its interval argument as whole seconds.
     */
    String targetInterval;

    String toUnit;
    private String dataClass;

    private String targetDayTime;
    private String summerTime;
    /**
     * Plain int that stays 0 until set.
     */
    int targetTimeCorrection;

    private String targetTruncate;
    /**
     * Read by completePeriod for its log line and not part of equality.
     */
    private String targetTagId;

    private static Logger log = Logger.getLogger(TargetTag.class);

    @Override
    public String getAttribute()
    {
        return attribute;
    }

    @Override
    public String getDataClass()
    {
        return dataClass;
    }

    @Override
    public String getFromUnit()
    {
        return fromUnit;
    }

    @Override
    public String getLastTransferDate()
    {
        return lastTransferDate;
    }

    @Override
    public String getMinimumSamples()
    {
        return minimumSamples;
    }

    @Override
    public Map<String, String> getPkValues()
    {
        return pkValues;
    }

    @Override
    public String getTagId()
    {
        return tagId;
    }

    @Override
    public String getTargetFunction()
    {
        return targetFunction;
    }

    @Override
    public String getTargetInterval()
    {
        return targetInterval;
    }

    @Override
    public String getToUnit()
    {
        return toUnit;
    }

    @Override
    public void setAttribute(String attribute)
    {
        this.attribute = attribute;
    }

    @Override
    public void setDataClass(String dataClass)
    {
        this.dataClass = dataClass;
    }

    @Override
    public void setFromUnit(String fromUnit)
    {
        this.fromUnit = fromUnit;
    }

    @Override
    public void setLastTransfer(String lastTransferDate)
    {
        this.lastTransferDate = lastTransferDate;
    }

    /**
     * Same field as setLastTransfer, so either name sets the value.
     */
    public void setLastTransferDate(String lastTransferDate)
    {
        this.lastTransferDate = lastTransferDate;
    }

    @Override
    public void setMinimumSamples(String minimumSamples)
    {
        this.minimumSamples = minimumSamples;
    }

    @Override
    public void setPKValues(Map<String, String> pkValues)
    {
        this.pkValues = pkValues;
    }

    @Override
    public void setTagId(String tagId)
    {
        this.tagId = tagId;
    }

    @Override
    public void setTargetFunction(String targetFunction)
    {
        this.targetFunction = targetFunction;
    }

    @Override
    public void setTargetInterval(String targetInterval)
    {
        this.targetInterval = targetInterval;
    }

    @Override
    public void setToUnit(String toUnit)
    {
        this.toUnit = toUnit;
    }

    @Override
    public void setTargetDatetime(String targetDayTime)
    {
        this.targetDayTime = targetDayTime;
    }

    @Override
    public String getTargetDayTime()
    {
        return targetDayTime;
    }

    @Override
    public int hashCode()
    {
        final int PRIME = 31;
        int result = 1;
        // Uses the same four fields as equals, so equal tags hash alike; a null field contributes
        // 0.
        result = PRIME * result + ((attribute == null) ? 0 : attribute.hashCode());
        result = PRIME * result + ((dataClass == null) ? 0 : dataClass.hashCode());
        result = PRIME * result + ((pkValues == null) ? 0 : pkValues.hashCode());
        result = PRIME * result + ((tagId == null) ? 0 : tagId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final TargetTag other = (TargetTag) obj;
        // Compares attribute, dataClass, pkValues and tagId in that order and returns false at the
        // first difference; two nulls match.
        if (attribute == null)
        {
            if (other.attribute != null)
                return false;
        }
        else if (!attribute.equals(other.attribute))
            return false;
        if (dataClass == null)
        {
            if (other.dataClass != null)
                return false;
        }
        else if (!dataClass.equals(other.dataClass))
            return false;
        if (pkValues == null)
        {
            if (other.pkValues != null)
                return false;
        }
        else if (!pkValues.equals(other.pkValues))
            return false;
        if (tagId == null)
        {
            if (other.tagId != null)
                return false;
        }
        else if (!tagId.equals(other.tagId))
            return false;
        return true;
    }

    @Override
    public void setSummerTimeUsage(String summerTime)
    {
        this.summerTime = summerTime;
    }

    @Override
    public String getSummerTimeUsage()
    {
        return summerTime;
    }

    @Override
    public int getTargetTimeCorrection()
    {
        return targetTimeCorrection;
    }

    @Override
    public void setTargetTimeCorrection(int targetTimeCorrection)
    {
        this.targetTimeCorrection = targetTimeCorrection;
    }

    /**
     * Same field as setTargetDatetime, so either name sets the value.
     */
    public void setTargetDayTime(String targetDayTime)
    {
        this.targetDayTime = targetDayTime;
    }

    /**
     * Same field as setPKValues, so either name sets the map.
     */
    public void setPkValues(Map<String, String> pkValues)
    {
        this.pkValues = pkValues;
    }

    @Override
    public void setTargetTruncate(String targetTruncate)
    {
        this.targetTruncate = targetTruncate;
    }

    /**
     * Not declared in I_TargetTag, so callers holding only the interface cannot read it.
     */
    public String getTargetTruncate()
    {
        return targetTruncate;
    }

    @Override
    public void setTargetTagId(String targetTagId)
    {
        this.targetTagId = targetTagId;
    }

    @Override
    public String getTargetTagId()
    {
        return targetTagId;
    }
}
