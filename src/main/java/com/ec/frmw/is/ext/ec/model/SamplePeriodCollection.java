/*
 * Holds sample periods in insertion order and finds the one whose time range covers a given time
 * stamp.
 */
package com.ec.frmw.is.ext.ec.model;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Represents a collection of sample periods for a tag
 * 
 */
public class SamplePeriodCollection implements I_SamplePeriodCollection
{
    private List<I_SamplePeriod> samplePeriods = new LinkedList<I_SamplePeriod>();

    private static Logger log = Logger.getLogger(SamplePeriodCollection.class);

    @Override
    public void addSamplePeriod(I_SamplePeriod samplePeriod)
    {
        samplePeriods.add(samplePeriod);
    }

    @Override
    public I_SamplePeriod getSamplePeriod(Date timeStamp)
    {
        // Iterate through the sample periods
        Iterator<I_SamplePeriod> samplePeriodIter = samplePeriods.iterator();
        // Returns the first period in insertion order with start <= timeStamp < end, the same
        // inclusive start and exclusive end that SamplePeriod uses; returns null when none
        // matches.
        while (samplePeriodIter.hasNext())
        {
            I_SamplePeriod period = samplePeriodIter.next();
            if (period.getStartPeriod().before(timeStamp) || period.getStartPeriod().equals(timeStamp))
            {
                if (period.getEndPeriod().after(timeStamp))
                {
                    return period;
                }
            }
        }
        return null;
    }

    @Override
    public List<I_SamplePeriod> getSamplePeriods()
    {
        return samplePeriods;
    }

    @Override
    public void removeSamplePeriod(I_SamplePeriod samplePeriod)
    {
        // Removes the first entry equal to the argument; SamplePeriod does not override equals, so
        // for it only the same instance is removed.
        samplePeriods.remove(samplePeriod);
    }
}
