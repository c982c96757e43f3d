/*
 * Splits a time range into request windows aligned to a fixed source interval in seconds, and
 * handles daylight-saving changes through the injected I_DSTInfo. The main getRequestIntervals
 * path can first shift both ends by a target time correction. It then builds one aligned main
 * interval in createInterval and walks it with IntervalIterator, which cuts pieces at DST
 * transitions. Finally it shifts the pieces back, and the max-size overload splits them into
 * chunks no longer than a given number of source intervals. The sample variants and the two align
 * methods use plain second arithmetic with no DST lookups. setDSTInfo must be called before any
 * method that consults dstInfo.
 */
package com.ec.frmw.is.engine.source.service;

import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.model.I_RequestInterval;
import com.ec.frmw.is.engine.model.impl.RequestInterval;
import com.ec.frmw.is.engine.source.I_RequestIntervalService;
import com.ec.frmw.is.engine.util.DateHelper;
import com.ec.frmw.is.engine.util.I_DSTInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class RequestIntervalService implements I_RequestIntervalService {
	Logger log = Logger.getLogger(this.getClass());

	/**
	 * Walks from startDate to endDate and yields consecutive intervals, each starting where the
	 * previous one ended. Set every field through the setters first. Then call hasNext before the
	 * first next, because only hasNext creates the position calendars that next reads and moves.
	 */
	public class IntervalIterator implements Iterator<I_RequestInterval> {
		private boolean previousIntervalDSTAdjusted = false;	//keeps track whether last interval had to be adjusted when dst offset occurred
		private I_DSTInfo dstInfo = null;
		
		private Date endDate = null;
		private Date startDate = null;
		
		/**
		 * A null value means iteration has not started. Outside next, start and end positions hold
		 * the same instant, which is the start of the interval still to be produced.
		 */
		private Calendar currentStartPosition = null;
		private Calendar currentEndPosition = null;
		
		private long sourceInterval;
		
		private String dstRegion = null;
		
		public void setDSTRegion(String dstReg) {
			dstRegion = dstReg;
		}
		
		public void setSourceInterval(long sourceInterval) {
			this.sourceInterval = sourceInterval;
		}
		
		@Override
		public boolean hasNext() {
			// On the first call, both positions start at startDate with milliseconds cleared, and
			// the check is only that some time remains before endDate.
			if(currentStartPosition == null) {
				this.currentStartPosition = DateHelper.toCalendar(startDate);
				this.currentEndPosition = DateHelper.toCalendar(startDate);
				
				this.currentStartPosition.set(Calendar.MILLISECOND, 0);
				this.currentEndPosition.set(Calendar.MILLISECOND, 0);
				
				if(currentStartPosition.getTime().before(endDate)) {
					return true;
				} else {
					return false;
				}
			} else {
				// Later calls continue only while at least one whole source interval fits before
				// endDate. For example, 600 seconds left with an 900-second interval gives 0, so a
				// shorter remainder never yields another interval.
				long nPeriods = ((endDate.getTime() - currentStartPosition.getTimeInMillis()) / 1000) / sourceInterval;
				if(nPeriods > 0) {
					return true;
				} else {
					return false;
				}				
			}
		}

		@Override
		public I_RequestInterval next() {
			I_RequestInterval interval = new RequestInterval();
			
			//find the next dst start in the timeline (if available)
			Calendar nextDST = null;
			try
			{
				nextDST = this.dstInfo.getNextDST(currentStartPosition, dstRegion);
			}
			catch(ConfigurationException e)
			{
				throw new IllegalStateException("Failed to find DST region information for region: " + dstRegion);
			}
			
			String dstStringValue = "N";
			int dstValue = 0;
			
			if(nextDST != null && nextDST.getTime().before(endDate)) {
				try 
				{
					dstStringValue = this.dstInfo.getSummerTimeFlag(nextDST.getTime(), dstRegion);
				} catch (
						ConfigurationException e) 
				{
					throw new IllegalStateException("Failed to find DST region information for region: " + dstRegion);
				}
			}

			// dstValue is 1 only when the transition instant is flagged as summer time, and it
			// steers both the period trimming and the offset check below.
			if("Y".equalsIgnoreCase(dstStringValue)) {
				dstValue = 1;
			} else {
				dstValue = 0;
			}
			
			//only use end date if nextDST is NULL or if it is after current end date (or current start position) 
			if(nextDST != null && nextDST.getTime().before(endDate))
			{
				// nPeriods counts whole source intervals from the current start up to the
				// transition, and modValue is the leftover seconds.
				long nPeriods = ((nextDST.getTimeInMillis() - currentStartPosition.getTimeInMillis()) / 1000) / sourceInterval;
				long modValue = ((nextDST.getTimeInMillis() - currentStartPosition.getTimeInMillis()) / 1000) % sourceInterval;
				
				// When the transition lands exactly on an interval boundary outside summer time,
				// the interval stops one period short. For example, with 900 s and a transition
				// 3600 s ahead, nPeriods drops from 4 to 3, so the end moves 2700 s.
				if(modValue == 0 && dstValue == 0 && nPeriods > 1)
				{
					nPeriods -= 1;
				}
				
				if(nPeriods > 0)
				{
					currentEndPosition.add(Calendar.SECOND, (int) (nPeriods * sourceInterval));
				} 
				else 
				{
					// When the transition is less than one period away, the interval is exactly
					// one source interval long; start already equals end here, so only the end
					// advances.
					currentStartPosition.setTime(this.currentEndPosition.getTime());
					currentEndPosition.add(Calendar.SECOND, (int) sourceInterval);
				}
				
				// The offset inside the new interval is checked only for intervals longer than an
				// hour or non-summer transitions, and not right after an adjusted interval, so
				// that two intervals in a row are never shortened.
				if((sourceInterval > 3600 || dstValue == 0) && !previousIntervalDSTAdjusted)
				{
					//check if interval includes a dst offset
					//if it does, then stop the interval
					int offset = 0;
					
					try
					{
						offset = dstInfo.getPeriodOffsetInIntervalIncludingEnd(currentStartPosition.getTime(), currentEndPosition.getTime(), dstRegion);
					}
					catch(ConfigurationException e)
					{
						throw new IllegalStateException("Failed to find DST offset according to current time position");
					}
					if(offset != 0)
					{
						// Moves the end back by the offset in hours, so the interval stops at the
						// clock change; the flag then skips the check for the next interval.
						currentEndPosition.add(Calendar.HOUR, -offset);
						previousIntervalDSTAdjusted = true;
					}
					else
					{
						previousIntervalDSTAdjusted = false;
					}
				}
				else
				{
					previousIntervalDSTAdjusted = false;
				}
			}
			else
			{
				// With no transition before endDate, the last interval runs to endDate. Start then
				// equals endDate, so hasNext returns false.
				currentEndPosition.setTime(this.endDate);
			}
			
			interval.setStartTime(this.currentStartPosition.getTime());
			interval.setEndTime(this.currentEndPosition.getTime());
			
			log.debug("Interval: " + currentStartPosition.getTime() + " - " + currentEndPosition.getTime());
			
			// Moving the start to this end makes the next interval contiguous with the one just
			// returned.
			currentStartPosition.setTime(this.currentEndPosition.getTime());
			
			return interval;
		}

		/**
		 * Removal is unsupported and silently ignored; the intervals are built on demand and not
		 * stored.
		 */
		@Override
		public void remove() {
			//does nothing, since there is no set-based operation for this.
		}
		
		public void setDstInfo(I_DSTInfo dstInfo) {
			this.dstInfo = dstInfo;
		}
		public void setEndDate(Date endDate) {
			this.endDate = endDate;
		}
		public void setStartDate(Date startDate) {
			this.startDate = startDate;
		}
	}
	/**
	 * Shared by the service methods and handed to each IntervalIterator; it is only set through
	 * setDSTInfo.
	 */
	private I_DSTInfo dstInfo = null;
	
	/**
	 * Returns one interval from nextRead (milliseconds cleared) to the last whole source-interval
	 * step that is not later than endTime minus sourceDelay. The delay and interval are converted
	 * to long milliseconds, so the multiplication cannot overflow int.
	 */
	private I_RequestInterval createInterval(Date nextRead, Integer sourceInterval, Integer sourceDelay, Date endTime, String dstRegion) throws ConfigurationException
	{
		Calendar nextReadAdjusted = DateHelper.toCalendar(nextRead);
		nextReadAdjusted.set(Calendar.MILLISECOND, 0);
		
		Calendar endDateAdjusted = DateHelper.toCalendar(endTime);
		endDateAdjusted.set(Calendar.MILLISECOND, 0);
		
		long nrMillis = nextReadAdjusted.getTimeInMillis();
		long etMillis = endDateAdjusted.getTimeInMillis();
		long sdMillis = sourceDelay * 1000L;
		long siMillis = sourceInterval * 1000L;
		
		// Integer division truncates toward zero. With nextRead 10:00:00, endTime 11:07:30, delay
		// 300 and interval 900, (4050−300)/900 = 4, so the end is 11:00:00. When endTime minus
		// delay is less than one interval past nextRead, the end equals nextRead.
		long nIntervals = (etMillis - sdMillis - nrMillis) / siMillis;
		long offsetMillis = nIntervals * siMillis;
		long toMillis = nrMillis + offsetMillis;
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(toMillis);
		c.set(Calendar.MILLISECOND, 0);
		
		I_RequestInterval interval = new RequestInterval();
		interval.setStartTime(nextReadAdjusted.getTime());
		interval.setEndTime(c.getTime());
		
		int intervalOffset = 0;

		// The offset is computed from the unrounded nextRead. It only changes the end for
		// intervals longer than one hour.
		intervalOffset = dstInfo.getPeriodOffsetInIntervalIncludingEnd(nextRead, c.getTime(), dstRegion);
		if(intervalOffset != 0 && sourceInterval > 3600) {
			//adjust according to the intervalOffset
			Calendar adjustedTime = Calendar.getInstance();
			adjustedTime.setTime(c.getTime());
			
			//check if the dst offset goes over the maximum endtime set
			adjustedTime.add(Calendar.HOUR, -intervalOffset);
		
			// If removing the offset hours would push the end past the requested endTime, the end
			// steps back one more source interval to stay inside it.
			if(adjustedTime.getTime().after(endTime)) {
				//if it does, then adjust interval one step back
				adjustedTime.add(Calendar.SECOND, -sourceInterval);
			}
			interval.setEndTime(adjustedTime.getTime());
		} 
		return interval;
	}

	/**
	 * Returns the source-interval window that ends at fromDate, with milliseconds cleared. For
	 * intervals longer than an hour that contain a DST offset, the start moves by that many hours
	 * so the window spans the intended local period.
	 */
	@Override
	public I_RequestInterval getPreviousPeriod(Date fromDate, Integer sourceInterval, String dstRegion) throws ConfigurationException {
		Calendar fromDateCalendar = DateHelper.toCalendar(fromDate);
		fromDateCalendar.set(Calendar.MILLISECOND, 0);
		
		Calendar toDateCalendar = DateHelper.toCalendar(fromDate);
		toDateCalendar.set(Calendar.MILLISECOND, 0);
		
		fromDateCalendar.add(Calendar.SECOND, -sourceInterval);
		
		int intervalOffset = dstInfo.getPeriodOffsetInIntervalIncludingEnd(fromDateCalendar.getTime(), toDateCalendar.getTime(), dstRegion);
		if(intervalOffset != 0 && sourceInterval > 3600) {
			//adjust according to the intervalOffset
			fromDateCalendar.add(Calendar.HOUR, intervalOffset);
		} 
		
		I_RequestInterval interval = new RequestInterval(fromDateCalendar.getTime(), toDateCalendar.getTime());
		return interval;
	}

	
	@Override
	public List<I_RequestInterval> getRequestIntervals(Date nextRead, Integer sourceInterval, Integer sourceDelay, String dstRegion, Integer targetTimeCorrection) throws ConfigurationException {
		// Uses the current time as the end of the range.
		return this.getRequestIntervals(nextRead, sourceInterval, sourceDelay, new Date(), dstRegion, targetTimeCorrection);
	}
	
	@Override
	public List<I_RequestInterval> getRequestIntervals(Date nextRead, Integer sourceInterval, Integer sourceDelay, Date endTime, String dstRegion, Integer targetTimeCorrection) throws ConfigurationException {
		Calendar nextReadCal = DateHelper.toCalendar(nextRead);
		Calendar endTimeCal = DateHelper.toCalendar(endTime);
		
		// Unboxing targetTimeCorrection throws NullPointerException when it is null. Both ends
		// shift forward by the correction in seconds, so alignment and DST lookups use corrected
		// time.
		if(targetTimeCorrection != 0) {
			nextReadCal.add(Calendar.SECOND, targetTimeCorrection);
			endTimeCal.add(Calendar.SECOND, targetTimeCorrection);
			
			if(log.isDebugEnabled()) {
				log.debug("Correcting next_read with targetTimeCorrection: " + targetTimeCorrection + " Next read was: " + nextRead.toString() + " new next read: " + nextReadCal.toString());
				log.debug("Moving end read due to targetTimeCorrection from " + endTime.toString() + " to " + endTimeCal.toString());
			}
		}
		
		List<I_RequestInterval> intervals = new LinkedList<I_RequestInterval>();
		
		// The main interval fixes the aligned outer bounds, and the iterator then cuts it at DST
		// transitions.
		I_RequestInterval mainInterval = this.createInterval(nextReadCal.getTime(), sourceInterval, sourceDelay, endTimeCal.getTime(), dstRegion);
		IntervalIterator intervalIterator = new IntervalIterator();
		intervalIterator.setDstInfo(dstInfo);
		intervalIterator.setStartDate(mainInterval.getStartTime());
		intervalIterator.setEndDate(mainInterval.getEndTime());
		intervalIterator.setSourceInterval(sourceInterval);
		intervalIterator.setDSTRegion(dstRegion);
		
		while(intervalIterator.hasNext()) {
			I_RequestInterval interval = intervalIterator.next();
			intervals.add(interval);
		}
		
		//moving intervals
		if(targetTimeCorrection != 0) {
			this.moveIntervalsDueToTargetTimeCorrection(intervals, targetTimeCorrection);
		}
		
		if(log.isDebugEnabled()) {
			log.debug("Number of intervals returned: " + intervals.size());
		}
		
		return intervals;
	}
	
	/**
	 * Changes the given intervals in place by subtracting the correction from both ends.
	 */
	private void moveIntervalsDueToTargetTimeCorrection(List<I_RequestInterval> intervals, Integer targetTimeCorrection) {
		for(I_RequestInterval requestInterval: intervals) {
			Calendar startTimeCal = DateHelper.toCalendar(requestInterval.getStartTime());
			Calendar endTimeCal = DateHelper.toCalendar(requestInterval.getEndTime());
			
			startTimeCal.add(Calendar.SECOND, -targetTimeCorrection);
			endTimeCal.add(Calendar.SECOND, -targetTimeCorrection);
			
			requestInterval.setStartTime(startTimeCal.getTime());
			requestInterval.setEndTime(endTimeCal.getTime());
		}
	}
	
	@Override
	public List<I_RequestInterval> getRequestIntervals(Date nextRead, Integer sourceInterval, Integer sourceDelay, Date endTime, Integer maxSourceIntervalsInRequest, String dstRegion, Integer targetTimeCorrection) throws ConfigurationException {
		// The chunk limit in seconds, for example 4 intervals of 900 s, gives chunks of at most
		// 3600 s.
		int maxInterval = maxSourceIntervalsInRequest * sourceInterval;
		List<I_RequestInterval> initialIntervals = this.getRequestIntervals(nextRead, sourceInterval, sourceDelay, endTime, dstRegion, targetTimeCorrection);
		List<I_RequestInterval> resultIntervals = reduceIntervalsToMaxSize(initialIntervals, maxInterval);
		
		if(log.isDebugEnabled()) {
			logRequestIntervals(resultIntervals);
		}
		
		return resultIntervals;
	}
	
	private void logRequestIntervals(List<I_RequestInterval> resultIntervals) {
		log.debug("Intervals that will be requested from SCADA-system: ");
		for(I_RequestInterval reqInterval : resultIntervals) {
			log.debug("StartTime: " + reqInterval.getStartTime() + " EndTime: " + reqInterval.getEndTime());
		}
	}

	/**
	 * Each input interval is cut into full chunks of maxInterval seconds plus one final remainder
	 * chunk, in input order. For example, 10:00–12:30 with 3600 s gives 10:00–11:00, 11:00–12:00
	 * and 12:00–12:30.
	 */
	private List<I_RequestInterval> reduceIntervalsToMaxSize(
			List<I_RequestInterval> initialIntervals, Integer maxInterval) {
		List<I_RequestInterval> resultList = new LinkedList<I_RequestInterval>();
		
		for(I_RequestInterval reqInterval : initialIntervals) {
			Calendar startTime = DateHelper.toCalendar(reqInterval.getStartTime());
			Calendar endTime = DateHelper.toCalendar(reqInterval.getEndTime());
			Calendar movableTime = DateHelper.toCalendar(reqInterval.getStartTime());
			movableTime.add(Calendar.SECOND, maxInterval);
			
			// The comparison is strict, so an interval of exactly maxInterval stays one chunk and
			// is not followed by an empty one.
			while(endTime.compareTo(movableTime) > 0) {
				I_RequestInterval newInterval = new RequestInterval(startTime.getTime(), movableTime.getTime());
				resultList.add(newInterval);
				
				movableTime.add(Calendar.SECOND, maxInterval);
				startTime.add(Calendar.SECOND, maxInterval);
			}
			
			I_RequestInterval newInterval = new RequestInterval(startTime.getTime(), endTime.getTime());
			resultList.add(newInterval);
		}
		
		return resultList;
	}

	@Override
	public void setDSTInfo(I_DSTInfo dstInfo) {
		this.dstInfo = dstInfo;
	}

	/**
	 * Returns a single interval from nextRead to endRead minus sourceDelay, with milliseconds
	 * cleared and no grid alignment or DST handling. The end can fall before the start when the
	 * delay exceeds the span.
	 */
	@Override
	public List<I_RequestInterval> getRequestIntervalsSample(Date nextRead,
			int sourceDelay, Date endRead) {
		List<I_RequestInterval> resultList = new LinkedList<I_RequestInterval>();
		
		Calendar endTime = DateHelper.toCalendar(endRead);
		endTime.set(Calendar.MILLISECOND, 0);
		endTime.add(Calendar.SECOND, -sourceDelay);
		
		Calendar startTime =  DateHelper.toCalendar(nextRead);
		startTime.set(Calendar.MILLISECOND, 0);
		RequestInterval interval = new RequestInterval(startTime.getTime(), endTime.getTime());
		resultList.add(interval);
		
		return resultList;
	}

	/**
	 * Splits nextRead up to endRead minus sourceDelay into chunks of sourceInterval ×
	 * maxRequestInterval seconds, with the last chunk clipped to the end. With 10:00 to 10:50 and
	 * 1200-second chunks, it gives 10:00–10:20, 10:20–10:40 and 10:40–10:50.
	 */
	@Override
	public List<I_RequestInterval> getRequestIntervalsSample(Date nextRead,
			int sourceInterval, int sourceDelay, Date endRead,
			int maxRequestInterval) {
		List<I_RequestInterval> resultList = new LinkedList<I_RequestInterval>();
		
		Calendar endTime = DateHelper.toCalendar(endRead);
		endTime.set(Calendar.MILLISECOND, 0);
		endTime.add(Calendar.SECOND, -sourceDelay);
		
		Calendar startTime =  DateHelper.toCalendar(nextRead);
		startTime.set(Calendar.MILLISECOND, 0);
		Calendar tmpTime = DateHelper.toCalendar(nextRead);
		tmpTime.set(Calendar.MILLISECOND, 0);
		
		int secondsInInterval = sourceInterval * maxRequestInterval;
		
		// If the start is already past the end, the loop never runs and the list is empty. If the
		// start equals the end, one zero-length interval is produced.
		while(!tmpTime.after(endTime)) {
			//add time to temp
			tmpTime.add(Calendar.SECOND, secondsInInterval);
			if(tmpTime.after(endTime)) {
				tmpTime.setTime(endTime.getTime());
			}
			
			RequestInterval interval = new RequestInterval(startTime.getTime(), tmpTime.getTime());
			resultList.add(interval);
			// Stops once the clipped chunk reaches the end, so no chunk starts at or after the
			// end.
			if(!tmpTime.before(endTime)) {
				break;
			}
			
			//add time to start time
			startTime.add(Calendar.SECOND, secondsInInterval);
			tmpTime.setTime(startTime.getTime());
		}
		
		return resultList;
	}

	/**
	 * Returns the latest point of the grid nextRead + k × sourceInterval that is at or before
	 * tagStartTime. With nextRead 10:00 and 900 s, a start of 10:20 gives 10:15 and 9:40 gives
	 * 9:30. An exact match returns tagStartTime unchanged, milliseconds included.
	 */
	@Override
	public Date alignTimeAccordingToNextRead(Date tagStartTime, Date nextReadTime, int sourceInterval) 
	{
		Calendar startTime = DateHelper.toCalendar(tagStartTime);
		startTime.set(Calendar.MILLISECOND, 0);
		Calendar nextRead = DateHelper.toCalendar(nextReadTime);
		nextRead.set(Calendar.MILLISECOND, 0);
		
		Calendar tmpTime = DateHelper.toCalendar(nextReadTime);
		tmpTime.set(Calendar.MILLISECOND, 0);
		
		int compareValue = startTime.compareTo(nextRead);
		
		if(compareValue == 0) {
			//same date dont change time
			return tagStartTime;
		} else {
			// Stepping back stops at the first grid point not after the start.
			if(compareValue < 0) {
				//nextRead is after start time
				//step back until read is before start time
				while(tmpTime.compareTo(startTime) > 0) {
					tmpTime.add(Calendar.SECOND, -sourceInterval);
				}
				
				return tmpTime.getTime();
			} else {
				//startTime is after nextRead
				//step forward until read is before end time
				Calendar tmpTime2 = DateHelper.toCalendar(nextReadTime);
				tmpTime2.set(Calendar.MILLISECOND, 0);
				
				// tmpTime2 trails one step behind, keeping the last grid point not after the
				// start.
				while(tmpTime.compareTo(startTime) <= 0) {
					tmpTime2.setTime(tmpTime.getTime());
					tmpTime.add(Calendar.SECOND, sourceInterval);
				}
				
				return tmpTime2.getTime();
			}
		}
	}

	/**
	 * Returns the earliest grid point nextRead + k × sourceInterval at or after tagEndTime. With
	 * nextRead 10:00 and 900 s, an end of 9:40 gives 9:45 and 10:20 gives 10:30.
	 */
	@Override
	public Date adjustEndTimeAlignNextRead(Date tagEndTime, Date nextReadTime,
			int sourceInterval) {
		Calendar endTime = DateHelper.toCalendar(tagEndTime);
		endTime.set(Calendar.MILLISECOND, 0);
		Calendar nextRead = DateHelper.toCalendar(nextReadTime);
		nextRead.set(Calendar.MILLISECOND, 0);
		
		Calendar tmpTime = DateHelper.toCalendar(nextReadTime);
		tmpTime.set(Calendar.MILLISECOND, 0);
		
		int compareValue = endTime.compareTo(nextRead);
		
		// An end equal to nextRead itself maps to nextRead plus one interval, not to nextRead.
		if(compareValue == 0) {
			//same date dont change time
			//add one interval 
			tmpTime.add(Calendar.SECOND, sourceInterval);
			return tmpTime.getTime();
		} else {
			if(compareValue < 0) {
				//nextRead is after end time
				//step back until read is before end time
				Calendar tmpTime2 = DateHelper.toCalendar(nextReadTime);
				tmpTime2.set(Calendar.MILLISECOND, 0);
				
				// tmpTime2 keeps the last grid point still at or after the end while tmpTime steps
				// below it.
				while(endTime.compareTo(tmpTime) <= 0) {
					tmpTime2.setTime(tmpTime.getTime());
					tmpTime.add(Calendar.SECOND, -sourceInterval);
				}
				return tmpTime2.getTime();
			} else {
				//endTime is after nextRead
				//step forward until read is at or after end time
				while(endTime.compareTo(tmpTime) > 0) {
					tmpTime.add(Calendar.SECOND, sourceInterval);
				}
				return tmpTime.getTime();
			}
		}
	}
}
