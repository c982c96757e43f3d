package com.ec.frmw.is.engine.util;

import com.ec.frmw.is.engine.exception.ConfigurationException;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Both maps are keyed by change time, so iteration is in ascending time order. Adding the same
 * time again replaces the earlier entry in both maps.
 */
public class DSTZone implements I_DSTZone {


	private static final long serialVersionUID = 1L;
	private Double defaultOffset = 0.0;
	Map<Date,Boolean> dstChanges = new TreeMap<Date,Boolean>();
	Map<Date,Integer> dstOffsets = new TreeMap<Date,Integer>();

	/**
	 * Adds information about a daylight saving time change.
	 * @param daytime - time of the change
	 * @param offset - daylight offset from this time on; 0 or negative means dst is turned off
	 * @throws ParseException if daytime is nonsense
	 */
	public void addTime(Date daytime, int offset) throws ParseException {
		// A negative offset is stored as 0, which marks the switch as turning daylight saving time
		// off.
		if(offset < 0){
			offset = 0;
		}
		if(offset==0){
			this.dstChanges.put(daytime,false);
		}else{
			this.dstChanges.put(daytime,true);
		}
		this.dstOffsets.put(daytime,offset);
	}

	/**
	 * Returns the default offset for the region
	 * @return the default offset
	 */
	public double getDefaultOffset() {
		return this.defaultOffset;
	}

	/**
	 * Returns the last time where daylight saving time [changed (on or off), was on or was off]
	 * @param fromDate - date from which to get the last daylight saving time switch
	 * @return Calendar with the time of the last dst switch / null if no data is set
	 */
	public Calendar getLastDST(Calendar fromDate) {
		Date lastDate = null;
		Calendar c = null;
		// Ascending order means the last match is the latest change at or before fromDate. A
		// change exactly at fromDate counts.
		for (Date changeDate : this.dstChanges.keySet()) {
			if (fromDate.getTimeInMillis()>= changeDate.getTime()){
				lastDate = changeDate;
			}
		}
		if(lastDate != null){
			c = DateHelper.toCalendar(lastDate);
		}
		return c;
	}

	/**
	 * Returns the next time where daylight saving time [changes (on or off), is set to on or is set to off]
	 * @param fromDate - date from which to get the next daylight saving time switch
	 * @return Calendar with the time of the next dst switch / null if no data is set
	 */
	public Calendar getNextDST(Calendar fromDate) {
		Date lastDate = null;
		Calendar c = null;
		for (Date changeDate : this.dstChanges.keySet()) {
			// The first change at or after fromDate. A change exactly at fromDate is returned here
			// and by getLastDST.
			if(fromDate.getTimeInMillis()<= changeDate.getTime()){
				lastDate = changeDate;
				break;
			}
		}
		if(lastDate != null){
			c = DateHelper.toCalendar(lastDate);
		}
		return c;
	}


	/**
	 * Counts the daylight saving time changes between the two given times.
	 * @param fromTime - from this time on the calculation is done (time is on the calculation)
	 * @param toTime - until this time the calculation is done (time is NOT on the calculation)
	 * @return number of changes switching daylight saving time on minus number of changes
	 *         switching it off, during the period given
	 */
	@Override
	public int getPeriodOffset(Date fromTime, Date toTime)
			throws ConfigurationException {
		int dstValue = 0;
		Date time1 =null;
		Date time2 =null;
		// Equal times give an empty range and return 0.
		if(fromTime.before(toTime)){
			time1 = fromTime;
			time2 = toTime;
		}else{
			time1 = toTime;
			time2 = fromTime;
		}
		for (Date changeDate : this.dstChanges.keySet()) {
			// The range is half-open, [time1, time2). Example: a switch-on in March and a
			// switch-off in October give 1 for a range covering only March and 0 for one covering
			// both.
			if ((changeDate.after(time1)||( 0== changeDate.compareTo(time1)))&&changeDate.before(time2)){
				Boolean dstOn = this.dstChanges.get(changeDate);
				if(dstOn){
					dstValue += 1;
				}else{
					dstValue -= 1;
				}
			}
		}
		return dstValue;
	}


	/**
	 * Counts the daylight saving time changes between the two given times.
	 * @param fromTime - from this time on the calculation is done (time is on the calculation)
	 * @param toTime - until this time the calculation is done (time is also on the calculation)
	 * @return number of changes switching daylight saving time on minus number of changes
	 *         switching it off, during the period given
	 */
	@Override
	public int getPeriodOffsetIncludingEnd(Date fromTime, Date toTime) throws ConfigurationException {
		int dstValue = 0;
		Date time1 =null;
		Date time2 =null;
		if(fromTime.before(toTime)){
			time1 = fromTime;
			time2 = toTime;
		}else{
			time1 = toTime;
			time2 = fromTime;
		}
		for (Date changeDate : this.dstChanges.keySet()) {
			if (( changeDate.after(time1)||( 0== changeDate.compareTo(time1)))
					&&(changeDate.before(time2)||( 0== changeDate.compareTo(time2)))){
				Boolean dstOn = this.dstChanges.get(changeDate);
				if(dstOn){
					dstValue += 1;
				}else{
					dstValue -= 1;
				}
			}
		}
		return dstValue;
	}


	/**
	 * Returns the "Y" if the the given time is within a period where summer time is set,
	 * otherwise "N".
	 * @param timeStamp when
	 * @return "Y" if summer time is set otherwise "N"
	 */
	public String getSummerTimeFlag(Date timeStamp) {
		Date lastDate = null;
		for (Date changeDate : this.dstChanges.keySet()) {
			if(timeStamp.getTime()>= changeDate.getTime()){
				lastDate = changeDate;
			}
		}
		if(lastDate!=null){
			Boolean summerTime = this.dstChanges.get(lastDate);
			if(summerTime){
				return "Y";
			}else{
				return "N";
			}
		}else{
			// Before the first recorded change, or with none, the flag is "N".
			return "N";
		}
	}


	/**
	 * Returns the UTC to local time conversion offset for the given time.
	 * @param timeStamp when
	 * @return the UTC to local time conversion offset
	 */
	public double getUTC2LocalOffset(Date timeStamp){
		long offset = 0;
		for (Date changeDate : this.dstChanges.keySet()) {
			if(timeStamp.getTime()>= changeDate.getTime()){
				// The offset of the latest change at or before timeStamp wins. Example: default
				// 1.0 plus an active offset of 1 gives 2.0.
				offset = this.dstOffsets.get(changeDate);
			}
		}
		return this.defaultOffset+offset;
	}

	public void setDefaultOffset(double defaultOffset) {
		this.defaultOffset=defaultOffset;
	}



}
