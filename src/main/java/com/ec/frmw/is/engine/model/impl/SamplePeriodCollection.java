/*
 * Keeps sample periods in a list ordered by start time, and finds which period holds a given time
 * or which period precedes another. Each add re-sorts the whole list, so the lookups can rely on
 * that order. Removal keeps the order without re-sorting.
 */
package com.ec.frmw.is.engine.model.impl;

import com.ec.frmw.is.engine.model.I_SamplePeriod;
import com.ec.frmw.is.engine.model.I_SamplePeriodCollection;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
	Class for keeping track of which sample period corresponds to a certain time.
 */
public class SamplePeriodCollection<T> 
		implements I_SamplePeriodCollection
{
	/**
	 * Orders periods by start date only. Two periods with the same start compare as equal and keep
	 * the order they were added in, because Collections.sort is stable.
	 */
	public class SamplePeriodComparator 
			implements Comparator<I_SamplePeriod>
	{
		@Override
		public int compare(I_SamplePeriod o1, I_SamplePeriod o2) 
		{
			return (o1.getStartPeriod().compareTo(o2.getStartPeriod()));
		}
	}
	private static Logger log = Logger.getLogger(SamplePeriodCollection.class);
	
	
	private static final long serialVersionUID = 1L;

	public List<I_SamplePeriod> samplePeriods
		= new LinkedList<I_SamplePeriod>();

	public void addSamplePeriod(I_SamplePeriod samplePeriod) 
	{
		samplePeriods.add(samplePeriod);
		Collections.sort(samplePeriods, new SamplePeriodComparator());
	}

	public I_SamplePeriod getPreviousSamplePeriod(I_SamplePeriod samplePeriod) 
	{
		if (log.isDebugEnabled()){
			log.debug("Getting previous sample period for period: " + samplePeriod.getStartPeriod() + " - " + samplePeriod.getEndPeriod());
		}
		// indexOf matches by equals. A missing period gives -1 and the first period gives 0, so
		// both cases fall through to null.
		int currentIndex = samplePeriods.indexOf(samplePeriod);
		if (currentIndex > 0){
			return samplePeriods.get(currentIndex - 1);
		}
		else{
			return null;
		}
	}

	public I_SamplePeriod getSamplePeriod(Date timeStamp) 
	{
		if (log.isDebugEnabled()){
			log.debug("Getting sample period for time: "+timeStamp);
		}
		Iterator<I_SamplePeriod> iter = samplePeriods.iterator();
		while(iter.hasNext()){
			I_SamplePeriod period = iter.next();
			// A period covers its start instant but not its end. For a period from 10:00 to 11:00,
			// both 10:00 and 10:59 match, while 11:00 belongs to the next period.
			if ((period.getStartPeriod().before(timeStamp)
					|| period.getStartPeriod().equals(timeStamp)) && 
					period.getEndPeriod().after(timeStamp)){
				return period;
			}
		}
		return null;
	}

	public List<I_SamplePeriod> getSamplePeriods() 
	{
		return samplePeriods;
	}

	public void removeSamplePeriod(I_SamplePeriod samplePeriod) 
	{
		samplePeriods.remove(samplePeriod);
	}

}
