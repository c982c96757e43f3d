package com.ec.frmw.is.engine.model.impl;

import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.TagValueCastException;
import com.ec.frmw.is.engine.model.I_Sample;
import com.ec.frmw.is.engine.model.I_SamplePeriod;
import com.ec.frmw.is.engine.model.I_TagValue;
import com.ec.frmw.is.engine.model.I_TargetTag;
import com.ec.frmw.is.engine.util.DateHelper;
import com.ec.frmw.is.engine.util.I_DSTInfo;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class SamplePeriod implements I_SamplePeriod {
	
	
	
	
	
	private static final String FUNCTION_AVG = "AVG";
	private static final String FUNCTION_MAX = "MAX";
	private static final String FUNCTION_MEAN = "MEAN";
	private static final String FUNCTION_MIN = "MIN";
	private static final String FUNCTION_SAMPLE = "SAMPLE";
	private static final String FUNCTION_SUM = "SUM";
	public static final String FUNCTION_LATEST= "LATEST";
	public class Period {
		public Calendar endPeriod;
		public Calendar startPeriod;
	}

	private static Logger log = Logger.getLogger(SamplePeriod.class);
	
	/**
	 * Evaluates to 3600*3/2 = 5400 seconds, because 5400 never exceeds Integer.MAX_VALUE; this
	 * caps the timeout offset at 90 minutes.
	 */
	private static final int MAX_TIMEOUT_SECONDS = 3600*1.5d > Integer.MAX_VALUE ? Integer.MAX_VALUE : 3600*3/2;
	private static final long serialVersionUID = 1L;
	public I_SamplePeriod nextPeriod = null;
	private I_DSTInfo dstInfo;
	private String dstRegion;
	private Date endPeriod;
	private int expectedValues;
	private int minimumValues;
	private int sampleSize = 0;
	private Date startPeriod;
	private Calendar timeOut;
	private int timeOutOffset = 0;
	private String recordStatus= null;
	
	/**
	 * Sorted by timestamp ascending; the aggregations rely on this order.
	 */
	private SortedMap<Date,I_TagValue> values = new TreeMap<Date,I_TagValue>();

	/**
	 * This constructor is used to define the SamplePeriod object
	 * @param dstInfo
	 * @param dstRegion
	 */
	public SamplePeriod(I_DSTInfo dstInfo, String dstRegion) {
		this.dstInfo = dstInfo;
		this.dstRegion = dstRegion;
	}
	
	/**
	 * This constructor is used to define the SamplePeriod object
	 * @param targetInterval
	 * @param lastTransfer
	 * @param timeStamp
	 * @throws ConfigurationException
	 */
	public SamplePeriod(String targetInterval, String lastTransfer,
			Date timeStamp, I_DSTInfo dstInfo, String dstRegion) throws ConfigurationException {
		this.dstInfo = dstInfo;
		this.dstRegion = dstRegion;
		if (log.isDebugEnabled()) {
			log.debug("Last transfer is "+lastTransfer+" and timeStamp is "+timeStamp);
		}

		// The period bounds must exist before the timeout is derived from endPeriod.
		setPeriodInterval(targetInterval, lastTransfer, timeStamp);
		
		timeOut = Calendar.getInstance();
		timeOut.setTime(this.endPeriod);
		// The timeout falls twice the interval after the period end, capped at 5400; for example
		// 900 gives 1800 seconds, and 3600 would give 7200 but is capped to 5400.
		timeOutOffset = Integer.parseInt(targetInterval) * 2;
		
		if (timeOutOffset > MAX_TIMEOUT_SECONDS) {
			timeOutOffset = MAX_TIMEOUT_SECONDS;
		}
		timeOut.add(Calendar.SECOND, timeOutOffset);
		
		
		if (log.isDebugEnabled()) {
			log.debug("Sample Period created: "+startPeriod+" - "+endPeriod);
		}
	}
	
	@Override
	public void addValue(Date timeStamp, I_TagValue value, I_TargetTag targetTag) throws ConfigurationException {
		// date data type
		if (targetTag.getDataType() == 2)
		{
			try
			{			
				Date dateValue = value.getDate();
				if (dateValue != null)
				{
					// A timestamp already present replaces its earlier value and is not counted again.
					if (values.put(timeStamp, value) == null) {
						sampleSize++;
					}
					
					// Each value accepted after the minimum, while still below the expected count,
					// pushes the timeout out by half of the original offset, not half of the last
					// extension; for example an offset of 1800 adds 900 seconds per value.
					if (sampleSize < expectedValues && sampleSize >= minimumValues) {
						int newOffset = timeOutOffset/2;
						timeOut.add(Calendar.SECOND, newOffset);
					}
				}
				else
				{
					throw new ConfigurationException("Could not interpret date");
				}
			}
			catch(TagValueCastException e)
			{
				log.error("the value passed is not a date value");
				throw new ConfigurationException("Could not interpret date", e);
			}
		}
		// double data type: a value is accepted if it is a double or a string
		if (targetTag.getDataType() == 1) {
			
			try{
				// A value that is neither double nor string is dropped without being counted. A
				// string is stored unparsed and parsed with Double.parseDouble at completion,
				// where a NumberFormatException escapes unchecked.
				if (value.isDouble())
				{
					
					if (values.put(timeStamp, value) == null) {
						sampleSize++;
					}
					
					if (sampleSize < expectedValues && sampleSize >= minimumValues) {
						int newOffset = timeOutOffset/2;
						timeOut.add(Calendar.SECOND, newOffset);
					}
				}
				else if(value.isString())
				{   // a string in a double context is stored as is and parsed when the period is completed
					try{
					    if (values.put(timeStamp, value) == null) {
					    	sampleSize++;
					    }
					    
					    if (sampleSize < expectedValues && sampleSize >= minimumValues) {
							int newOffset = timeOutOffset/2;
							timeOut.add(Calendar.SECOND, newOffset);
					    }
					    
					}catch (NumberFormatException e ){
						throw new ConfigurationException("Could not interpret string as number", e);
					}
				}
			}catch (RuntimeException e){
				log.error("the value passed is not a double value");
				throw new ConfigurationException("Could not interpret double", e);
			}
			
		}
		
		// string data type
		if (targetTag.getDataType() == 3) {
			
			try{
				if (values.put(timeStamp, value) == null) {
					sampleSize++;
				}
				
				if (sampleSize < expectedValues && sampleSize >= minimumValues) {
					int newOffset = timeOutOffset/2;
					timeOut.add(Calendar.SECOND, newOffset);
				}
			
			}catch (RuntimeException e){
				log.error("the value passed is not a string value");
				throw new ConfigurationException("Could not interpret string", e);
			}
		}
		
	}
	
	// periods are ordered by their start
	@Override
	public int compareTo(I_SamplePeriod o) {
		// Only the start is compared, so two periods with the same start compare as equal.
		return startPeriod.compareTo(o.getStartPeriod());
	}
	
	
	@Override
	public I_Sample completePeriod(I_TargetTag targetTag, I_SamplePeriod previous, boolean forceComplete) throws ConfigurationException {
		
		log.debug("Completing period "+getStartPeriod()+" to "+getEndPeriod()+
				" for target tag "+targetTag.getTargetTagId()+" with target function "+targetTag.getTargetFunction());
		
		I_Sample sample = null;
		// Any non-null previous period counts as valid for the LATEST rule.
		if (isCompletable(forceComplete, previous != null, targetTag.getTargetFunction())) {
			
			sample = new Sample();
			
			String targetFunction = targetTag.getTargetFunction();
			SortedMap<Date, I_TagValue> values = getValues();
			sample.setTagId(targetTag.getTargetTagId());
			String stringValue = null;
			
			//if the data consists of double, then aggregation function has to be implemented
			//else the function agg is skipped because a sample can not be aggregated
			
			if(validateDataType(values,targetTag.getDataType())){  //a list of double values
				
				if (targetFunction.equals(FUNCTION_SAMPLE))
				{
					handleFuncSample(sample, values);
				}
				
				else if (targetFunction.equals(FUNCTION_AVG))
				{
					
					handeFuncAvg(previous, sample, values);
				}
		
				else if (targetFunction.equals(FUNCTION_MIN))
				{
					handleFuncMin(sample, values);
				}
				
				else if (targetFunction.equals(FUNCTION_MAX))
				{
					
					handleFuncMax(sample, values);
				}

				else if (targetFunction.equals(FUNCTION_MEAN))
				{
					
					handleMeanFunc(sample, values);
				}
				else if (targetFunction.equals(FUNCTION_SUM))
				{
					
					handleFuncSum(sample, values);
				}
				else if (targetFunction.equals(FUNCTION_LATEST))
				{
					
						handleLatestFunc(previous, sample, values);
				}
				else
				{
					throw new ConfigurationException("Target function "+targetFunction+" not supported by the system");
				}
			}
			else
			{	// strings or dates
				Date dateValue = null;
				log.debug("Since value is a date or a string it is passed as samples");
				
				// no aggregation can be done on the string so just pass the last value
				for (Date date : values.keySet()) {
						I_TagValue value = values.get(date);
						
						int dataType = targetTag.getDataType(); 
						
						// date data type
						if (dataType == 2)
						{
							try
							{
								dateValue = value.getDate();
								if(dateValue != null)
								{
									sample.setTimeStamp(DateHelper.getSimpleDateFormater().format(getStartPeriod()));
									sample.setValue(new TagValue(dateValue)); 
								}
							}
							catch(TagValueCastException e)
							{
								log.error("the value passed is not a date value");
							}
						}
						
						// string data type
						if (dataType == 3)
						{   
							try
							{  
								stringValue = value.getString();
								if (stringValue == null){
									// A null string falls back to the value's own text form.
									stringValue =String.valueOf(value);
								}
									
								sample.setTimeStamp(DateHelper.getSimpleDateFormater().format(getStartPeriod()));
								sample.setValue(new TagValue(stringValue)); 							
								
							}
							catch(RuntimeException e)
							{
								log.error("the value passed is not a string value");
							}
						}
				}
			}
			
			// Only the counter is reset; the values stay so the next period can carry the last one
			// over for AVG.
			sampleSize = 0;
		}
		else {
			log.debug("Period : "+startPeriod+" - "+endPeriod+" could not be completed yet because it did not satisfy the completion rules");
		}
		// The record status is set only when a sample was produced; otherwise null is returned.
		if(sample != null){
			sample.setRecordStatus(this.recordStatus);
		}
		return sample;
	}

	private void handleFuncSum(I_Sample sample,
			SortedMap<Date, I_TagValue> values) {
		
		double sumValue = 0.0;
		for (Date timeStamp: values.keySet()) {
			I_TagValue value = values.get(timeStamp);
			if (value.isDouble()) {
				sumValue = sumValue + value.getDouble();
			}
			else{
				sumValue = sumValue + Double.parseDouble(value.getString());
			}
		}
		sample.setTimeStamp(DateHelper.getSimpleDateFormater().format(getStartPeriod()));
		sample.setValue(new TagValue(sumValue));
		
	}

	private void handleFuncMax(I_Sample sample,
			SortedMap<Date, I_TagValue> values) {
		
		// Starts from the first value seen, so no sentinel bound is needed; an empty map leaves it
		// null.
		Double maxValue = null;
		for (Date timeStamp: values.keySet()) {
			I_TagValue value = values.get(timeStamp);
			if (value.isDouble()) {
				if (maxValue != null) {
					if (value.getDouble()>maxValue) {
						maxValue=value.getDouble();
					}
				}
				else {
					maxValue = value.getDouble();
				}
			}
			else{
				if (maxValue != null) {
					if (Double.parseDouble(value.getString())>maxValue) {
						maxValue=Double.parseDouble(value.getString());
					}
				}
				else {
					maxValue = Double.parseDouble(value.getString());
				}
			}
		}
		sample.setTimeStamp(DateHelper.getSimpleDateFormater().format(getStartPeriod()));
		sample.setValue(new TagValue(maxValue.doubleValue()));
	}

	private void handleFuncMin(I_Sample sample,
			SortedMap<Date, I_TagValue> values) {
		
		Double minValue = null;
		for (Date timeStamp: values.keySet()) {
			I_TagValue value = values.get(timeStamp);
			if (value.isDouble()) {
				if (minValue != null) {
					if (value.getDouble()<minValue) {
						minValue=value.getDouble();
					}
				}
				else {
					minValue = value.getDouble();
				}
			}
			else{
				if (minValue != null) {
					if (Double.parseDouble(value.getString())<minValue) {
						minValue=Double.parseDouble(value.getString());
					}
				}
				else {
					minValue = Double.parseDouble(value.getString());
				}
			}
		}
		sample.setTimeStamp(DateHelper.getSimpleDateFormater().format(getStartPeriod()));
		sample.setValue(new TagValue(minValue.doubleValue()));
	}

	private void handeFuncAvg(I_SamplePeriod previous, I_Sample sample,
			SortedMap<Date, I_TagValue> values) {
		
		// Time-weighted average. When the first value comes after the period start, the last value
		// of the previous period is inserted at the start into this period's own map, so it stays
		// there afterwards. This expects at least one value, because firstKey throws
		// NoSuchElementException on an empty map.
		if (values.firstKey().after(getStartPeriod()) && previous != null) {
			//new value required at start date from previous period
			SortedMap<Date, I_TagValue> previousValues = previous.getValues();
			if (previousValues != null && previousValues.size() > 0) {
				values.put(getStartPeriod(), previousValues.get(previousValues.lastKey()));
			}
		}
		
		Date previousKey = null;
		
		double averageValue = 0.0;
		long totalSeconds = 0;
		// Each value is weighted by the seconds until the next timestamp, and the last one until
		// the period end; for example 10 at 00:00 and 20 at 00:30 in 00:00-01:00 give
		// (10*1800+20*1800)/3600 = 15.
		for (Date timeStamp: values.keySet()) {

			if (previousKey != null)
			{
				long secondWeight = (timeStamp.getTime()-previousKey.getTime())/1000;

				totalSeconds += secondWeight;
				
				I_TagValue value = values.get(previousKey);
				
				if (value.isDouble()) {
					averageValue += (value.getDouble()*secondWeight);
				}
				else{
					averageValue += (Double.parseDouble(value.getString())*secondWeight) ;
				}
				
			}
			
			previousKey = timeStamp;
		}
		
		long secondWeight = (getEndPeriod().getTime()-previousKey.getTime())/1000;
		
		totalSeconds += secondWeight;
		
		I_TagValue value = values.get(previousKey);
		
		if (value.isDouble()) {
			averageValue += (value.getDouble()*secondWeight);
		}
		else{
			averageValue += (Double.parseDouble(value.getString())*secondWeight) ;
		}
		
		averageValue = averageValue / totalSeconds;	
		
		sample.setTimeStamp(DateHelper.getSimpleDateFormater().format(getStartPeriod()));
		sample.setValue(new TagValue(averageValue));
	}

	private void handleFuncSample(I_Sample sample, SortedMap<Date, I_TagValue> values) {
		
		// The map iterates in ascending time order, so the value at the latest timestamp is the
		// one left in the sample.
		for (Date timeStamp : values.keySet()) {
			I_TagValue value = values.get(timeStamp);
			double doubleValue;

			if (value.isDouble()) {
				doubleValue = value.getDouble();
			} else {
				doubleValue = Double.parseDouble(value.getString());
			}

			sample.setTimeStamp(DateHelper.getSimpleDateFormater().format(getStartPeriod()));
			sample.setValue(new TagValue(doubleValue));

		}
	}

	private void handleMeanFunc(I_Sample sample,
			SortedMap<Date, I_TagValue> values) {
		
		double meanValue = 0.0;
		for (Date timeStamp: values.keySet()) {
			I_TagValue value = values.get(timeStamp);
			if (value.isDouble()) {
				meanValue += value.getDouble();
			}
			else{
				meanValue += Double.parseDouble(value.getString());
			}
		}
		
		
		// Divides by the number of map entries.
		meanValue /= values.size();
		sample.setTimeStamp(DateHelper.getSimpleDateFormater().format(getStartPeriod()));
		sample.setValue(new TagValue(meanValue));
	}
	
	private void handleLatestFunc(I_SamplePeriod previous, I_Sample sample,
			SortedMap<Date, I_TagValue> values) {
		
			sample.setTimeStamp(DateHelper.getSimpleDateFormater().format(getStartPeriod()));
			I_TagValue value;
			if (values.isEmpty() && previous != null && previous.getValues() != null) {
				// no value in this period yet, so the latest value of the previous period is used
				values = previous.getValues();
			}
			Date latestTimeStamp = values.firstKey();
			
			for (Date timeStamp: values.keySet()) {
				
				if (timeStamp.after(latestTimeStamp)) {
					latestTimeStamp = timeStamp;
				}
			}
			
			// Uses copy() of the stored value rather than the instance held in the map; the loop
			// result equals the last key of the sorted map.
			value  = values.get(latestTimeStamp).copy();
			sample.setValue(value);
			
	}
	/**
	 * @return the endPeriod
	 */
	@Override
	public Date getEndPeriod() {
		return endPeriod;
	}
	/**
	 * @return the expectedValues
	 */
	@Override
	public int getExpectedValues() {
		return expectedValues;
	}
	/**
	 * @return the minimumValues
	 */
	@Override
	public int getMinimumValues() {
		return minimumValues;
	}
	/**
	 * @return the nextPeriod
	 */
	@Override
	public I_SamplePeriod getNextPeriod() {
		return nextPeriod;
	}
	/**
	 * @return the startPeriod
	 */
	@Override
	public Date getStartPeriod() {
		return startPeriod;
	}
	/**
	 * @return the timeOut
	 */
	@Override
	public Calendar getTimeOut() {
		return timeOut;
	}
	/**
	 * @return the values
	 */
	@Override
	public SortedMap<Date, I_TagValue> getValues() {
		return values;
	}
	@Override
	public boolean isCompletable(boolean forceComplete, boolean hasValidPrePeriod, String function) {
		boolean completable = false;
		if (forceComplete) {

			if (hasMinimumSamples()) {
				completable = true;
			}
		}
		else {

			if (hasExpectedSamples()) {
				completable = true;
			}
			else if (hasMinimumSamples()) {

				if  (hasTimedOut()) {
					completable = true;
				}
			}

		}

		//special rule for special functions
		if (!completable && hasValidPrePeriod) {

			if (FUNCTION_LATEST.equals(function)) {
				completable = true;
			}
		}

		return completable;
	}
	public void setDstInfo(I_DSTInfo dstInfo) {
		this.dstInfo = dstInfo;
	}

	/**
	 * @param endPeriod the endPeriod to set
	 */
	@Override
	public void setEndPeriod(Date endPeriod) {
		this.endPeriod = endPeriod;
	}
	/**
	 * @param expectedValues the expectedValues to set
	 */
	@Override
	public void setExpectedValues(int expectedValues) {
		this.expectedValues = expectedValues;
	}
	/**
	 * @param mimimumValues the minimumValues to set
	 */
	@Override
	public void setMimimumValues(int mimimumValues) {
		this.minimumValues = mimimumValues;
	}
	/**
	 * @param nextPeriod the nextPeriod to set
	 */
	public void setNextPeriod(I_SamplePeriod nextPeriod) {
		this.nextPeriod = nextPeriod;
	}
	/**
	 * @param startPeriod the startPeriod to set
	 */
	@Override
	public void setStartPeriod(Date startPeriod) {
		this.startPeriod = startPeriod;
	}
	/**
	 * @param timeOut the timeOut to set
	 */
	@Override
	public void setTimeOut(Calendar timeOut) {
		this.timeOut = timeOut;
	}
	/**
	 * @param values the values to set
	 */
	@Override
	public void setValues(SortedMap<Date, I_TagValue> values) {
		this.values = values;
	}
	
	private Calendar calcPeriodEnd(Calendar periodStartTime, int resolution) throws ConfigurationException
	{
		Calendar endTime = Calendar.getInstance();
		endTime.setTimeInMillis(periodStartTime.getTimeInMillis());
		endTime.add(Calendar.SECOND, resolution);
		
		return endTime;
	}

	private Calendar calcPeriodStart(Calendar referenceTime, Calendar sampleTime, int resolution)
	{
		// Counts the whole periods from reference to sample; for example reference 00:00, sample
		// 00:37:10 and resolution 900 give 2230/900 = 2, so the start is 00:30. The count is rounded
		// down, so the start is at or before the sample also when the sample is earlier than the
		// reference.
		long diffSeconds = (sampleTime.getTimeInMillis()-referenceTime.getTimeInMillis())/1000;
		long nPeriods = diffSeconds / resolution;
		if (diffSeconds % resolution < 0)
		{
			nPeriods--;
		}

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(referenceTime.getTimeInMillis());
		c.add(Calendar.SECOND, resolution*(int)nPeriods);
		return c;
	}

	private boolean hasExpectedSamples()
	{
		if (sampleSize >= expectedValues)
		{
			return true;
		}
		
		return false;
	}

	private boolean hasMinimumSamples()
	{
		if (sampleSize >= minimumValues)
		{
			return true;
		}
		
		return false;
	}
	private boolean hasTimedOut()
	{
		// The timeout counts as reached when the current time is at or after it.
		Date nowDate = Calendar.getInstance().getTime();
		Date timeoutDate = timeOut.getTime();
		
		
		if (timeoutDate.after(nowDate))
		{
			return false;
		}
		return true;
	} 
	private boolean sampleInPeriod(Calendar fromTime, Calendar toTime, Calendar sampleTime)
	{
		// Periods are half-open: the start is inclusive and the end exclusive.
		if (sampleTime.getTimeInMillis() >= fromTime.getTimeInMillis() && sampleTime.getTimeInMillis() < toTime.getTimeInMillis())
		{
			return true;
		}
		return false;
	}

	private void setPeriodInterval(String targetInterval, String lastTransfer, Date timeStamp) throws ConfigurationException {
		try {
			Calendar lastTransferTime = DateHelper.toCalendar(lastTransfer);
			Calendar sampleTime = DateHelper.toCalendar(timeStamp);
			Calendar periodStartTime = null;
			Calendar periodEndTime = null;
			
			
			// Clearing milliseconds keeps period boundaries on whole seconds, so the divisions by
			// 1000 below are exact.
			lastTransferTime.set(Calendar.MILLISECOND, 0);
			sampleTime.set(Calendar.MILLISECOND, 0);
			
			int resolution  = Integer.parseInt(targetInterval);
			
			
			// Intervals up to 3600 seconds use plain arithmetic from the last transfer, with no
			// DST handling.
			if (resolution <= 60*60) // hourly sampling intervals or smaller are not affected by dst
			{
				periodStartTime = calcPeriodStart(lastTransferTime, sampleTime, resolution);
				periodEndTime = calcPeriodEnd(periodStartTime, resolution);
			}
			else
			{
				//Move last transfer to before or equal sampleTime
				if (sampleTime.before(lastTransferTime))
				{
					// Keeps the old reference only for the debug message.
					Calendar tmpCalendar = lastTransferTime;
					lastTransferTime = moveLastTransferTimeBeforeSampleTime(lastTransferTime, sampleTime, resolution);
					if (log.isDebugEnabled()){
					log.debug("Moving last transfer from "+tmpCalendar.getTime()+" to "+lastTransferTime.getTime()+" due to last transfer after sampletime. ");
					}
				}
				
				periodStartTime = calcPeriodStart(lastTransferTime, sampleTime, resolution);
				periodEndTime = calcPeriodEnd(periodStartTime, resolution);
				
				boolean samplePeriodFound = false;
				Calendar lastDSTCorrected = null;
				{   // if there are any transitions to dst between lasttransfer and the calculated start period,
					// the period might actually be adjusted by one hour to account for dst
					int periodOffset = dstInfo.getPeriodOffsetInInterval(lastTransferTime.getTime(), periodStartTime.getTime(), dstRegion);

					if (periodOffset != 0)
					{
						// get last dst in the calculated project tz time period
						// then check if a next dst has started within that project tz time period
						Calendar dstTime = dstInfo.getLastDST(periodStartTime, dstRegion);
						lastDSTCorrected = dstTime;
						
						Calendar dstPeriodStart = calcPeriodStart(lastTransferTime, dstTime, resolution);
						// A negative offset with the transition exactly on a period boundary steps
						// that period back by one resolution.
						if (periodOffset < 0 && dstTime.equals(dstPeriodStart))
						{	// if the period start is at the dst moment, move it back by one resolution
							dstPeriodStart = adjustTimeInSeconds(dstPeriodStart, resolution);
						}
						Calendar dstPeriodEnd = calcPeriodEnd(dstPeriodStart, resolution);
						dstPeriodEnd = adjustTimeInHours(dstPeriodEnd, periodOffset);
						// The DST-corrected end becomes the new reference, so the recalculation
						// below counts whole periods from after the shift.
						lastTransferTime = dstPeriodEnd;
						
					
						if (sampleInPeriod(dstPeriodStart, dstPeriodEnd, sampleTime))
						{	// no need to analyze more
							samplePeriodFound = true;
							periodStartTime = dstPeriodStart;
							periodEndTime = dstPeriodEnd;
						}
					}
				}
			
				if (!samplePeriodFound)
				{
					// No period could be found in handling of dst correction handling
					// Analyze again by finding beginning of upper level period and then its parameters, including dst settings
					// compared to the beginning of the lower level period, if they differ, do the adjustments
					
					periodStartTime = calcPeriodStart(lastTransferTime, sampleTime, resolution);
					periodEndTime = calcPeriodEnd(periodStartTime, resolution);
				
					// Determine if the period to be calculated is affected in any way by dst
					// i.e. the beginning of the period or the end of the period or even during the interval the offset might shift
					int periodOffsetAtStartOfPeriod = dstInfo.getPeriodOffsetAtTime(periodStartTime.getTime(), dstRegion);
					int periodOffsetInInterval = dstInfo.getPeriodOffsetInInterval(periodStartTime.getTime(), periodEndTime.getTime(), dstRegion);
				
					// if dst regime at the end of the period is different from the beginning, then adjust the end with the delta in dst regime.
					int periodOffsetAtEndOfPeriod = dstInfo.getPeriodOffsetAtTime(periodEndTime.getTime(), dstRegion);
				
					// last dst transition up to one second after the period end
					Calendar dstTime = dstInfo.getLastDST(addSecond(periodEndTime.getTime()), dstRegion);
				
					// Skips the corrections when the transition found here is the one already
					// applied above, so one shift is not applied twice.
					if (lastDSTCorrected == null || !lastDSTCorrected.equals(dstTime))
					{
					
						if (periodOffsetInInterval > 0)
						{
							periodEndTime = adjustTimeInHours(periodEndTime, periodOffsetInInterval);
						}
					
						if (periodOffsetAtStartOfPeriod < 0)
						{
							// step back one period when the start falls in the switch from dst to regular time
							periodStartTime = adjustTimeInSeconds(periodStartTime, resolution);
							periodEndTime = calcPeriodEnd(periodStartTime, resolution);
						}
					
						if (periodOffsetInInterval < 0 || periodOffsetAtEndOfPeriod < 0)
						{
							// The end is moved by the sum of the in-interval offset and the offset
							// at the end time.
							periodEndTime = adjustTimeInHours(periodEndTime, periodOffsetInInterval+periodOffsetAtEndOfPeriod);
						}
					}
				
					// Realigns from the corrected end so that the chosen period contains the
					// sample.
					if (!sampleInPeriod(periodStartTime,  periodEndTime, sampleTime))
					{
						periodStartTime = calcPeriodStart(periodEndTime, sampleTime, resolution);
						periodEndTime = calcPeriodEnd(periodStartTime, resolution);
					}
				}
			}
			startPeriod = periodStartTime.getTime();
			endPeriod = periodEndTime.getTime();

		} catch (ParseException e) {
			throw new ConfigurationException("Could not interpret date", e);
		}
	}
	private Calendar addSecond(Date time) 
{
		Calendar c = Calendar.getInstance();
		c.setTime(time);
		c.add(Calendar.SECOND, 1);
		return c;
	}
	private Calendar moveLastTransferTimeBeforeSampleTime(
			Calendar lastTransferTime, Calendar sampleTime,
			int resolution) throws ConfigurationException
	{
		// The +1 puts the result at or before the sample time; for example a lastTransfer 100000 s
		// after the sample at resolution 86400 gives 1+1 = 2 periods back, which lands 72800 s
		// before the sample. An exact multiple lands one full period earlier.
		long nPeriods = ((lastTransferTime.getTimeInMillis()-sampleTime.getTimeInMillis())/1000) / resolution;
		nPeriods += 1;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(lastTransferTime.getTimeInMillis());
		// roll back to last period start
		c.add(Calendar.SECOND, -1*resolution*(int)nPeriods);
		
		
		{	// check for a dst transition in the interval
			Calendar dstTime = null;
			int offset = dstInfo.getPeriodOffsetInInterval(c.getTime(), lastTransferTime.getTime(), dstRegion);
			if (offset != 0)
			{
				dstTime = dstInfo.getNextDST(c, dstRegion);
				// Shifts by the DST offset in hours, then steps back one period if this reached
				// the transition, and again if the result is still after the sample.
				c.add(Calendar.HOUR, offset);
				if (c.after(dstTime) || c.equals(dstTime))
				{
					c.add(Calendar.SECOND, -resolution);
				}
				if (c.after(sampleTime))
				{
					c.add(Calendar.SECOND, -resolution);
				}
			}
			
		}
		
		
		return c;
	}
	
	/**
	 * Mutates and returns the Calendar passed in, moving it back by the given seconds; callers
	 * pass resolution to step back one period.
	 */
	private Calendar adjustTimeInSeconds(Calendar time, int periodOffset) 
	{
		Calendar c = time;
		c.add(Calendar.SECOND, -periodOffset);
		return c;
	}
	/**
	 * Mutates and returns the Calendar passed in, subtracting the offset in hours, so a negative
	 * offset moves it forward.
	 */
	private Calendar adjustTimeInHours(Calendar time, int periodOffset) 
	{
		Calendar c = time;
		c.add(Calendar.HOUR, -periodOffset);
		return c;
	}

		
		
			
			
			
			
	/**
	 * This method validates whether it is a double or it is a date or a string
	 * it returns true if 'double' data type
	 * it returns false otherwise
	 * @param sampleValues
	 * @param dataType 
	 * @return boolean
	 */
	private boolean validateDataType(SortedMap<Date, I_TagValue> sampleValues, int dataType) {
		
		// The result depends on dataType alone, and only type 1 goes through aggregation.
		boolean accepted = false;
        if(dataType == 1)
        {
        	accepted = true;
        }
        else{
        	accepted = false;
        }
        return accepted;
	}
	@Override
	public String getRecordStatus() {
		return recordStatus;
	}
	@Override
	public void setRecordStatus(String recordStatus) {
		this.recordStatus = recordStatus;
	}

}
