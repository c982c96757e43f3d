package com.ec.frmw.is.ext.ec.model;

import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IDataTransferObjectQueue;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.SortedMap;

/**
 * Represents data structure for capturing sample values that belong to the same sample period
 * 
 */
public interface I_SamplePeriod extends Serializable
{

    /**
     * Checks if no more values will arrive for this sample period and therefore timeout takes place
     * 
     * @return True or False depending on if timeout takes place or not
     */
    public boolean hasTimedOut();

    /**
     * When a sample period is completed due to e.g., timeout or enough values received then period is treated according to the defined function
     * 
     * @param targetTag
     *            TargetTag instance for treating sample period
     * @param targetQueue
     *            Queue to put transformed values on
     * @return true if any values were put on queue and otherwise false
     * @throws ConfigurationException
     *             In case of error during configuration
     * @throws ExecutionException
     *             In case of error during execution
     */
    public boolean completePeriod(I_TargetTag targetTag, IDataTransferObjectQueue targetQueue) throws ConfigurationException, ExecutionException;

    /**
     * Adding value to period
     * 
     * @param timeStamp
     *            for the value
     * @param value
     *            of the sample
     */
    public void addValue(Date timeStamp, Double value);

    /**
     * Retrieves the end time for the period
     * 
     * @return end time
     */
    public Date getEndPeriod();

    /**
     * Retrieves the expected number of values for the period
     * 
     * @return number of values
     */
    public int getExpectedValues();

    /**
     * Retrieves the minimum number of sample values to complete the period
     * 
     * @return number of sample values
     */
    public int getMimimumValues();

    /**
     * Retrieves the start time for the period
     * 
     * @return start time
     */
    public Date getStartPeriod();

    /**
     * Retrieves the timeout for the period
     * 
     * @return timeout
     */
    public Calendar getTimeOut();

    /**
     * Retrieves the values for the period
     * 
     * @return sorted map of values with time stamp as key
     */
    public SortedMap<Date, Double> getValues();

    /**
     * Checks the completion condition for the period
     * 
     * @return True or False depending on if completion condition is met or not
     */
    public boolean isCompleted();

    /**
     * Sets the end time for the period
     * 
     * @param endPeriod
     */
    public void setEndPeriod(Date endPeriod);

    /**
     * Sets the number of expected values for the period to be completed
     * 
     * @param expectedValues
     */
    public void setExpectedValues(int expectedValues);

    /**
     * Sets the minimum number of sample values to complete the period
     * 
     * @param mimimumValues
     */
    public void setMimimumValues(int mimimumValues);

    /**
     * Sets the start time for the period
     * 
     * @param startPeriod
     */
    public void setStartPeriod(Date startPeriod);

    /**
     * Sets the timeout for the period
     * 
     * @param timeOut
     */
    public void setTimeOut(Calendar timeOut);

    /**
     * Sets the values for the period collected so far
     * 
     * @param values
     */
    public void setValues(SortedMap<Date, Double> values);
}
