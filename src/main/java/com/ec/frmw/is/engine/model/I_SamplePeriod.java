/*
 * Declares a time window that gathers I_TagValue readings keyed by Date and reduces them to one
 * I_Sample. addValue brings readings in together with the I_TargetTag they belong to, and may
 * throw ConfigurationException. isCompletable tells, from an end-read flag, a flag to skip the
 * minimum-value check and a read string, whether the period can be closed. completePeriod then
 * builds the sample from the target tag, the next period and the end-read flag. The window has
 * start and end Dates, expected and minimum value counts, a timeout Calendar and a record status,
 * and it is Comparable and Serializable.
 */
package com.ec.frmw.is.engine.model;

import com.ec.frmw.is.engine.exception.ConfigurationException;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.SortedMap;

public interface I_SamplePeriod extends Comparable<I_SamplePeriod>, Serializable {
    public void addValue(Date timestamp, I_TagValue tagValue, I_TargetTag mdTag) throws ConfigurationException;
    public I_Sample completePeriod(I_TargetTag metaDataTag, I_SamplePeriod nextPeriod, boolean endRead) throws ConfigurationException;
    public boolean isCompletable(boolean endRead, boolean skipMinValueCheck, String read);
    public Date getEndPeriod();
    public void setEndPeriod(Date endPeriod);
    public int getExpectedValues();
    public void setExpectedValues(int expectedValues);
    public int getMinimumValues();
    public void setMimimumValues(int mimimumValues);
    //value always should be sorted by date
    public SortedMap<Date, I_TagValue> getValues();
    public void setValues(SortedMap<Date, I_TagValue> values);
    public Date getStartPeriod();
    public void setStartPeriod(Date startPeriod);
    public Calendar getTimeOut();
    public void setTimeOut(Calendar timeOut);
    public I_SamplePeriod getNextPeriod();
	public void setRecordStatus(String recordStatus);
	public String getRecordStatus();
}
