/*
 * Declares a serializable set of I_SamplePeriod objects. Periods can be added, removed, listed,
 * looked up by a Date, and asked for the period before a given one.
 */
package com.ec.frmw.is.engine.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public interface I_SamplePeriodCollection extends Serializable {
    public void addSamplePeriod(I_SamplePeriod samplePeriod);
    public I_SamplePeriod getSamplePeriod(Date period);
    public List<I_SamplePeriod> getSamplePeriods();
    public void removeSamplePeriod(I_SamplePeriod periodToRemove);
    public I_SamplePeriod getPreviousSamplePeriod(I_SamplePeriod samplePeriod);
}
