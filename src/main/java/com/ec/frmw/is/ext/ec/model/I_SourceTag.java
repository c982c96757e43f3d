package com.ec.frmw.is.ext.ec.model;

import java.io.Serializable;

/**
 * Represents a source tag in the aggregation/transformation mapping
 * 
 */
public interface I_SourceTag extends Serializable
{

    /**
     * Sets the tag id
     * 
     * @param tagId
     */
    public void setTagId(String tagId);

    /**
     * Sets the source interval
     * 
     * @param sourceInterval
     */
    public void setSourceInterval(String sourceInterval);

    /**
     * Sets the source function value
     * 
     * @param sourceFunctionValue
     */
    public void setSourceFunction(int sourceFunctionValue);

    /**
     * Sets the start date
     * 
     * @param startDate
     */
    public void setStartDate(String startDate);

    /**
     * Sets the end date
     * 
     * @param endDate
     */
    public void setEndDate(String endDate);

    /**
     * Retrieves the end date
     * 
     * @return end date
     */
    public String getEndDate();

    /**
     * Retrieves the source function value
     * 
     * @return source function value
     */
    public int getSourceFunctionValue();

    /**
     * Retrieves the source interval
     * 
     * @return source interval
     */
    public String getSourceInterval();

    /**
     * Retrieves the start date
     * 
     * @return start date
     */
    public String getStartDate();

    /**
     * Retrieves the tag id
     * 
     * @return tag id
     */
    public String getTagId();
}
