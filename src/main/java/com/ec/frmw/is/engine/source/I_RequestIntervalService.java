package com.ec.frmw.is.engine.source;

import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.model.I_RequestInterval;
import com.ec.frmw.is.engine.util.I_DSTInfo;

import java.util.Date;
import java.util.List;

/**
 * I_IntervalService is used for determining the times
 * that should be read in a day. 
 * 
 */

public interface I_RequestIntervalService {

	/**
	 * Method to retrieve the time intervals for the day
	 * when the requested interval is <= 1 day and the
	 * start time is midnight
	 * 
	 * @param date
	 * @param intervalInMs
	 * @return
	 */
	List<I_RequestInterval> getRequestIntervals(Date date, Integer intervalInMs, Integer offset, String reason, Integer softLimit) throws ConfigurationException;

	/**
	 * Method to retrieve the time intervals for the day
	 * when the requested interval is > 1 day
	 * 
	 * @param startTime
	 * @param intervalInMs
	 * @param endTime
	 * @return
	 */
	List<I_RequestInterval> getRequestIntervals(Date startTime, Integer intervalInMs, Integer offset,
			Date endTime, String reason, Integer softLimit) throws ConfigurationException;


	/**
	 * Same as the overload above, plus a limit argument passed next to softLimit.
	 */
	List<I_RequestInterval> getRequestIntervals(Date startTime, Integer intervalInMs, Integer offset,
			Date endTime, Integer limit, String reason, Integer softLimit) throws ConfigurationException;

	
	/**
	 * Method to return a sample time interval
	 * 
	 * @param startTime
	 * @param intervalInMs
	 * @param endTime
	 * @return
	 */
	List<I_RequestInterval> getRequestIntervalsSample(Date startTime, int intervalInMs, Date endTime);

	/**
	 * Method to return a sample time interval
	 * 
	 * @param startTime
	 * @param intervalInMs
	 * @param endTime
	 * @return
	 */
	List<I_RequestInterval> getRequestIntervalsSample(Date startTime, int intervalInMs, int limit, Date endTime, int offset);
	
	/**
	 * Method to handle the DSTInfo 
	 * 
	 * @param dstInfo
	 * 
	 */
	void setDSTInfo(I_DSTInfo dstInfo);

	/**
	 * Method to retrieve the previous period interval
	 * 
	 * @param time
	 * @param interval
	 * @param tag
	 * @return
	 */
	I_RequestInterval getPreviousPeriod(Date time, Integer interval, String tag) throws ConfigurationException;

	/**
	 * method to align times 
	 * @param startTime
	 * @param endTime
	 * @param intervalInMs
	 */
	Date alignTimeAccordingToNextRead(Date startTime, Date endTime, int intervalInMs);

	/**
	 * Takes an end time and the next read time together with the interval in milliseconds, and
	 * returns the adjusted end time.
	 */
	Date adjustEndTimeAlignNextRead(Date adjustedEnd, Date nextReadTime, int intervalInMS);


}
