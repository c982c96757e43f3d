package com.ec.frmw.is.engine.util;

import com.ec.frmw.is.engine.exception.ConfigurationException;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps one zone per region name. A region exists only after addTime or setDefaultOffset has named
 * it; every query on any other region throws ConfigurationException. The TreeMap throws
 * NullPointerException for a null region.
 */
public class DSTInfo implements I_DSTInfo {

	private static final long serialVersionUID = 1L;

	Map<String,I_DSTZone> dstZones = new TreeMap<String,I_DSTZone>();

	 /**
	  * Adds information about a daylight saving time change.
	  * @param daytime - time of the change
	  * @param offset - only daylight offsets are handled in this structure. Negative offsets are treated as 0!
	  * @param region - region name
	  * @throws ParseException if daytime is nonsense
	  */
	public void addTime(Date daytime, int offset, String region) throws ParseException{
		// The first call for a region creates its zone, with a default offset of 0.0.
		if(dstZones.containsKey(region)){
			I_DSTZone dstZone = dstZones.get(region);
			dstZone.addTime(daytime, offset);
		}else{
			I_DSTZone dstZone = new DSTZone();
			dstZone.addTime(daytime, offset);
			dstZones.put(region, dstZone);
		}
	}

	/**
	 * Returns the default offset for the region
	 * @return the default offset
	 * @throws ConfigurationException if region is unknown
	 */
	public double getDefaultOffset(String region)throws ConfigurationException {
		// This is 0.0 for a region that has only been given change times.
		if(dstZones.containsKey(region)){
			I_DSTZone dstZone = dstZones.get(region);
			return dstZone.getDefaultOffset();
		}else{
			throw new ConfigurationException("Unknown timezone region: "+region);
		}
	}

	/**
	 * Returns the last time where daylight saving time [changed (on or off), was on or was off]
	 * @param fromDate - date from which to get the last daylight saving time switch
	 * @return Calendar with the time of the last dst switch / null if no data is set
	 * @throws ConfigurationException if region is unknown
	 */
	public Calendar getLastDST(Calendar fromDate, String region)throws ConfigurationException {
		if(dstZones.containsKey(region)){
			I_DSTZone dstZone = dstZones.get(region);
			return dstZone.getLastDST(fromDate);
		}else{
			throw new ConfigurationException("Unknown timezone region: "+region);
		}
	}

	/**
	 * Returns the next time where daylight saving time [changes (on or off), is set to on or is set to off]
	 * @param fromDate - date from which to get the next daylight saving time switch
	 * @return Calendar with the time of the next dst switch / null if no data is set
	 * @throws ConfigurationException if region is unknown
	 */
	public Calendar getNextDST(Calendar fromDate, String region)throws ConfigurationException {
		if(dstZones.containsKey(region)){
			I_DSTZone dstZone = dstZones.get(region);
			return dstZone.getNextDST(fromDate);
		}else{
			throw new ConfigurationException("Unknown timezone region: "+region);
		}
	}


	/**
	 * Counts the daylight saving time changes between the two given times.
	 * @param fromTime - from this time on the calculation is done (time is on the calculation)
	 * @param toTime - until this time the calculation is done (time is NOT on the calculation)
	 * @return number of changes switching daylight saving time on minus number of changes
	 *         switching it off, during the period given
	 * @throws ConfigurationException if region is unknown
	 */
	public int getPeriodOffsetInInterval(Date fromTime, Date toTime, String region)throws ConfigurationException {
		if(dstZones.containsKey(region)){
			I_DSTZone dstZone = dstZones.get(region);
			// The order of fromTime and toTime does not matter; the zone sorts them.
			return dstZone.getPeriodOffset(fromTime, toTime);
		}else{
			throw new ConfigurationException("Unknown timezone region: "+region);
		}
	}


	/**
	 * Counts the daylight saving time changes between the two given times.
	 * @param fromTime - from this time on the calculation is done (time is on the calculation)
	 * @param toTime - until this time the calculation is done (time is also on the calculation)
	 * @return number of changes switching daylight saving time on minus number of changes
	 *         switching it off, during the period given
	 * @throws ConfigurationException if region is unknown
	 */
	public int getPeriodOffsetInIntervalIncludingEnd(Date fromTime,
			Date toTime, String region)throws ConfigurationException {
		if(dstZones.containsKey(region)){
			I_DSTZone dstZone = dstZones.get(region);
			return dstZone.getPeriodOffsetIncludingEnd(fromTime, toTime);
		}else{
			throw new ConfigurationException("Unknown timezone region: "+region);
		}
	}

	/**
	 * Returns the "Y" if the the given time is within a period where summer time is set,
	 * otherwise "N".
	 * @param timeStamp when
	 * @return "Y" if summer time is set otherwise "N"
	 * @throws ConfigurationException if region is unknown
	 */
	public String getSummerTimeFlag(Date timeStamp, String region)throws ConfigurationException {
		if(dstZones.containsKey(region)){
			I_DSTZone dstZone = dstZones.get(region);
			return dstZone.getSummerTimeFlag(timeStamp);
		}else{
			throw new ConfigurationException("Unknown timezone region: "+region);
		}
	}

	/**
	 * Returns the UTC to local time conversion offset for the given time.
	 * @param timeStamp when
	 * @return the UTC to local time conversion offset
	 * @throws ConfigurationException if region is unknown
	 */
	public double getUTC2LocalOffset(Date timeStamp, String region) throws ConfigurationException{
		if(dstZones.containsKey(region)){
			I_DSTZone dstZone = dstZones.get(region);
			return dstZone.getUTC2LocalOffset(timeStamp);
		}else{
			throw new ConfigurationException("Unknown timezone region: "+region);
		}
	}

	/**
	 * Sets the default offset for the daylight saving time data structure for a given region
	 * @param defaultOffset
	 * @param region
	 */
	public void setDefaultOffset(double defaultOffset, String region){
		if(dstZones.containsKey(region)){
			I_DSTZone dstZone = dstZones.get(region);
			dstZone.setDefaultOffset(defaultOffset);
		}else{
			// A region created here has no change times. It then reports "N", no switches, and the
			// default offset alone.
			I_DSTZone dstZone = new DSTZone();
			dstZone.setDefaultOffset(defaultOffset);
			dstZones.put(region, dstZone);
		}
	}

	/**
	 * Counts changes in the one-millisecond range starting at atTime. The result is 1 if a
	 * switch-on lies exactly at atTime, -1 for a switch-off, and 0 otherwise. Adding one
	 * millisecond does not depend on the calendar's time zone.
	 */
	public int getPeriodOffsetAtTime(Date atTime, String dstRegion) throws ConfigurationException {
		if(dstZones.containsKey(dstRegion)){
			I_DSTZone dstZone = dstZones.get(dstRegion);
			Calendar fromTime =  Calendar.getInstance();
			Calendar toTime = Calendar.getInstance();
			fromTime.setTime(atTime);
			toTime.setTime(atTime);
			toTime.add(Calendar.MILLISECOND, 1);
			return dstZone.getPeriodOffset(fromTime.getTime(), toTime.getTime());
		}else{
			throw new ConfigurationException("Unknown timezone region: "+dstRegion);
		}
	}


}
