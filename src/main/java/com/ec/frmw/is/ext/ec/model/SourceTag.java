/*
 * Plain holder for one source tag's mapping settings, whose identity is the tag id, source
 * interval and source function value. equals and hashCode use exactly those three fields, so two
 * instances that differ only in start or end date are equal and hash alike.
 */
package com.ec.frmw.is.ext.ec.model;

import org.apache.log4j.Logger;

/**
 * Represents a source tag in the aggregation/transformation mapping
 * 
 */
public class SourceTag implements I_SourceTag
{
    /**
     * Package-private fields, so classes in this package can read and write them without going
     * through the setters.
     */
    String endDate;
    int sourceFunctionValue;
    String sourceInterval;
    String startDate;
    String tagId;

    private static Logger log = Logger.getLogger(SourceTag.class);

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final SourceTag other = (SourceTag) obj;
        // Start and end dates are not compared; a null interval or tag id matches only another
        // null.
        if (sourceFunctionValue != other.sourceFunctionValue)
            return false;
        if (sourceInterval == null)
        {
            if (other.sourceInterval != null)
                return false;
        }
        else if (!sourceInterval.equals(other.sourceInterval))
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
    public String getEndDate()
    {
        return endDate;
    }

    @Override
    public int getSourceFunctionValue()
    {
        return sourceFunctionValue;
    }

    @Override
    public String getSourceInterval()
    {
        return sourceInterval;
    }

    @Override
    public String getStartDate()
    {
        return startDate;
    }

    @Override
    public String getTagId()
    {
        return tagId;
    }

    @Override
    public int hashCode()
    {
        final int PRIME = 31;
        int result = 1;
        // Combines the same three fields as equals with the multiplier 31, so equal objects get
        // equal hash codes; a null field contributes 0.
        result = PRIME * result + sourceFunctionValue;
        result = PRIME * result + ((sourceInterval == null) ? 0 : sourceInterval.hashCode());
        result = PRIME * result + ((tagId == null) ? 0 : tagId.hashCode());
        return result;
    }

    @Override
    public void setEndDate(String endDate)
    {
        this.endDate = endDate;
    }

    @Override
    public void setSourceFunction(int sourceFunctionValue)
    {
        this.sourceFunctionValue = sourceFunctionValue;
    }

    /**
     * Writes the same field as setSourceFunction, so either name sets the function value.
     */
    public void setSourceFunctionValue(int sourceFunctionValue)
    {
        this.sourceFunctionValue = sourceFunctionValue;
    }

    @Override
    public void setSourceInterval(String sourceInterval)
    {
        this.sourceInterval = sourceInterval;
    }

    @Override
    public void setStartDate(String startDate)
    {
        this.startDate = startDate;
    }

    @Override
    public void setTagId(String tagId)
    {
        this.tagId = tagId;
    }
}
