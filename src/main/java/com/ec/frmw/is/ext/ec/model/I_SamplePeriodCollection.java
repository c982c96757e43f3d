package com.ec.frmw.is.ext.ec.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Collection of sample periods for a target tag
 * 
 */
public interface I_SamplePeriodCollection extends Serializable
{

    /**
     * Adds sample period to collection
     * 
     * @param samplePeriod
     */
    public void addSamplePeriod(I_SamplePeriod samplePeriod);

    /**
     * Retrieves a sample period from the collection based on a time stamp
     * 
     * @param timeStamp
     *            used for retrieving sample period
     * @return retrieve sample period
     */
    public I_SamplePeriod getSamplePeriod(Date timeStamp);

    /**
     * @return sample periods
     */
    public List<I_SamplePeriod> getSamplePeriods();

    /**
     * Removes a sample period from the collection
     * 
     * @param samplePeriod
     */
    public void removeSamplePeriod(I_SamplePeriod samplePeriod);
}
