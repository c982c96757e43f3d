package com.ec.frmw.is.engine.source.service;

import com.ec.frmw.is.engine.exception.SourceException;
import com.ec.frmw.is.engine.model.I_RequestPeriod;
import com.ec.frmw.is.engine.model.I_SourceIntervalGroup;
import com.ec.frmw.is.engine.model.I_SourceTag;
import com.ec.frmw.is.engine.model.impl.RequestPeriod;
import com.ec.frmw.is.engine.model.impl.SourceIntervalGroup;
import com.ec.frmw.is.engine.source.I_RequestPeriodService;
import com.ec.frmw.is.engine.util.DateHelper;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Splits the time between each source tag's next and end read into fixed periods on one shared
 * grid. Reads that don't line up with that grid go into secondary periods.
 */
public class RequestPeriodService implements I_RequestPeriodService {
	List<I_RequestPeriod> mainRequestPeriodList = new LinkedList<I_RequestPeriod>();

	int periodInterval = -1;

	List<I_RequestPeriod> requestPeriods = new LinkedList<I_RequestPeriod>();
	List<I_RequestPeriod> secondaryRequestPeriodList = new LinkedList<I_RequestPeriod>();

	/**
	 * The method setting up all periods covering the entire time range between
	 * the start read of the earliest source tag and the end read of the source
	 * tag that has the latest end read time.
	 */
	public void addTag(I_SourceTag sourceTag) throws SourceException {

		// periodInterval is in seconds and must be set to a positive value before the first tag.
		// With zero, the stepping loops never advance.
		if (periodInterval == -1)
			throw new SourceException("PeriodInterval not set, need to set before run.");

		// The first tag fixes the grid: periods of periodInterval seconds starting at its next
		// read.
		if (requestPeriods.size() == 0) {

			Date nextRead = sourceTag.getNextRead();
			requestPeriods.addAll(createPeriodsToEndRead(sourceTag, nextRead));
			Collections.sort(requestPeriods);

		} else {

			// if the start read date of the source tag is before beginning of
			// the first request period then create the earlier periods for it.
			Date nextRead = sourceTag.getNextRead();
			// requestPeriods is kept sorted, so index 0 is the earliest period.
			I_RequestPeriod firstMatchPeriod = requestPeriods.get(0);

			if (nextRead.before(firstMatchPeriod.getFromDate())) {
				createEarlierPeriod(sourceTag);
				return;
			}

			// This holds the end of the last period that ends at or before nextRead. It is the
			// lower bound when nextRead falls in a gap between periods.
			Date lastEndPeriod = firstMatchPeriod.getFromDate();
			boolean foundMatch = false;
			for (int i = 0; i < requestPeriods.size(); i++) {
				I_RequestPeriod matchPeriod = requestPeriods.get(i);

				// skip this period if the start trend date is greater than the
				// end of the period
				if (!nextRead.before(matchPeriod.getToDate())) {
					lastEndPeriod = matchPeriod.getToDate();
					continue;
				}

				// this is a match as next trend date is inside a period creation
				// date.
				foundMatch = true;

				if (nextRead.getTime() == matchPeriod.getFromDate().getTime()) {
					// its an exact match
					createOrAddPeriodsToEndRead(sourceTag, nextRead);
				} else if (nextRead.after(matchPeriod.getFromDate())) {
					// split request needs to occur in this period
					createSecondaryPeriodAndAddToRequestPeriods(i, sourceTag);
				} else {
					// create a new period between last period and this one
					createMissingPeriod(sourceTag, lastEndPeriod, matchPeriod.getFromDate());
				}
				break;
			}

			// nextRead is at or after the end of every period.
			if (!foundMatch)
				createPeriodForLaterSourceTag(sourceTag);
		}
	}

	public int getPeriodInterval() {
		return periodInterval;
	}

	/**
	 * This returns a new sorted list that merges the regular and secondary periods. Changing it
	 * does not change this service.
	 */
	public List<I_RequestPeriod> getRequestPeriods() {

		List<I_RequestPeriod> returnList = new LinkedList<I_RequestPeriod>();
		returnList.addAll(requestPeriods);
		returnList.addAll(secondaryRequestPeriodList);

		Collections.sort(returnList);

		return returnList;

	}

	public void setPeriodInterval(int periodInterval) {
		this.periodInterval = periodInterval;
	}

	/**
	 * Handles a source tag whose next read lies before the first request
	 * period. The timeNow and timeLast values step back from the first period
	 * by the fixed period time until timeLast is before the next read. Then the
	 * next read is incremented by the source interval, and timeLast by the
	 * period time, looking for a point where both meet before the end read. If
	 * there is a match, a secondary period from the next read to that point is
	 * added and the source tag joins the regular periods from there on. If
	 * there is no match, a single secondary period is added that ends at the
	 * last whole source interval before the end read.
	 * 
	 * @param sourceTag
	 */

	private void createEarlierPeriod(I_SourceTag sourceTag) {
		I_RequestPeriod firstRequestPeriod = requestPeriods.get(0);
		Date nextRead = sourceTag.getNextRead();
		Date endRead = sourceTag.getEndRead();

		Calendar timeNowCalendar = Calendar.getInstance();
		Calendar timeLastCalendar = Calendar.getInstance();

		DateHelper.setCalendarTimeZeroMilliseconds(timeNowCalendar, firstRequestPeriod.getFromDate());
		DateHelper.setCalendarTimeZeroMilliseconds(timeLastCalendar, timeNowCalendar.getTime());
		timeLastCalendar.add(Calendar.SECOND, -periodInterval);

		// Moves the grid back from the first period until timeLast is before nextRead. For
		// example, with a first period from 10:00 and periodInterval 600, timeLast goes 09:50,
		// 09:40 for nextRead 09:43.
		while (!timeLastCalendar.getTime().before(nextRead)) {
			timeNowCalendar.add(Calendar.SECOND, -periodInterval);
			timeLastCalendar.add(Calendar.SECOND, -periodInterval);
		}

		Calendar timeMatchCalendar = Calendar.getInstance();
		DateHelper.setCalendarTimeZeroMilliseconds(timeMatchCalendar, nextRead);

		// Steps the tag's reads forward by its source interval and the grid forward by
		// periodInterval until both hit the same instant, or the read passes endRead. For example,
		// with nextRead 09:43, a 60 s source interval and timeLast 09:40, the grid moves to 09:50
		// and the read steps up to 09:50, where they meet.
		while ((timeMatchCalendar.getTimeInMillis() != timeLastCalendar.getTimeInMillis())
				&& (!timeMatchCalendar.getTime().after(endRead))) {
			if (timeMatchCalendar.getTime().after(timeLastCalendar.getTime())) {
				timeLastCalendar.add(Calendar.SECOND, periodInterval);
			} else {
				timeMatchCalendar.add(Calendar.SECOND, sourceTag.getSourceInterval());
			}
		}

		// No meeting point before endRead, so one secondary period runs from nextRead to the last
		// whole source interval not after endRead. For example, 09:43 with 60 s and endRead
		// 09:47:30 ends at 09:47. If endRead is less than one interval after nextRead, the period
		// starts and ends at nextRead.
		if (timeMatchCalendar.getTime().after(endRead)) {
			DateHelper.setCalendarTimeZeroMilliseconds(timeLastCalendar, nextRead);
			timeLastCalendar.add(Calendar.SECOND, sourceTag.getSourceInterval());
			while (!timeLastCalendar.getTime().after(endRead)) {
				timeLastCalendar.add(Calendar.SECOND, sourceTag.getSourceInterval());
			}
			timeLastCalendar.add(Calendar.SECOND, -sourceTag.getSourceInterval());
			secondaryRequestPeriodList.add(createNewPeriod(nextRead, timeLastCalendar.getTime(), sourceTag));
		} else {
			secondaryRequestPeriodList.add(createNewPeriod(nextRead, timeMatchCalendar.getTime(), sourceTag));
			createOrAddPeriodsToEndRead(sourceTag, timeMatchCalendar.getTime());
		}
	}

	private void createMissingPeriod(I_SourceTag sourceTag, Date lastEndPeriod,
			Date nextStartPeriod) {

		Date nextRead = sourceTag.getNextRead();
		Date endRead = sourceTag.getEndRead();

		Calendar timeNowCalendar = Calendar.getInstance();
		Calendar timeNextCalendar = Calendar.getInstance();

		DateHelper.setCalendarTimeZeroMilliseconds(timeNowCalendar, lastEndPeriod);
		DateHelper.setCalendarTimeZeroMilliseconds(timeNextCalendar, timeNowCalendar.getTime());
		timeNextCalendar.add(Calendar.SECOND, periodInterval);

		// Finds the grid slot holding nextRead, with timeNow not after nextRead and timeNext after
		// it. For example, from 10:00 with 600 and nextRead 10:25, this gives 10:20 and 10:30.
		while (!timeNextCalendar.getTime().after(nextRead)) {
			timeNowCalendar.add(Calendar.SECOND, periodInterval);
			timeNextCalendar.add(Calendar.SECOND, periodInterval);
		}

		Calendar timeMatchCalendar = Calendar.getInstance();
		DateHelper.setCalendarTimeZeroMilliseconds(timeMatchCalendar, nextRead);

		boolean matchFound = false;
		while ((timeMatchCalendar.getTimeInMillis() != timeNextCalendar.getTimeInMillis())
				&& (!timeMatchCalendar.getTime().after(endRead))) {
			if (timeMatchCalendar.getTime().after(timeNextCalendar.getTime())) {
				timeNextCalendar.add(Calendar.SECOND, periodInterval);
			} else {
				timeMatchCalendar.add(Calendar.SECOND, sourceTag.getSourceInterval());
			}
		}

		if (timeMatchCalendar.getTime().after(endRead)) {
			DateHelper.setCalendarTimeZeroMilliseconds(timeNextCalendar, nextRead);
			timeNextCalendar.add(Calendar.SECOND, sourceTag.getSourceInterval());
			while (!timeNextCalendar.getTime().after(endRead)) {
				timeNextCalendar.add(Calendar.SECOND, sourceTag.getSourceInterval());
			}
			timeNextCalendar.add(Calendar.SECOND, -sourceTag.getSourceInterval());
			secondaryRequestPeriodList.add(createNewPeriod(nextRead, timeNextCalendar.getTime(), sourceTag));
		} else {
			secondaryRequestPeriodList.add(createNewPeriod(nextRead, timeMatchCalendar.getTime(), sourceTag));
			createOrAddPeriodsToEndRead(sourceTag, timeMatchCalendar.getTime());
		}
	}

	/**
	 * Each new period holds one interval group containing only this tag.
	 */
	private I_RequestPeriod createNewPeriod(Date fromTime, Date toTime, I_SourceTag sourceTag) {
		I_RequestPeriod requestPeriod = new RequestPeriod(fromTime, toTime);
		I_SourceIntervalGroup sourceIntervalGroup = new SourceIntervalGroup(
				sourceTag.getSourceInterval());

		sourceIntervalGroup.addTag(sourceTag.getFunction(), sourceTag.getTagId(),
				sourceTag.getDataType(), sourceTag.getNextRead());

		requestPeriod.addSourceIntervalGroup(sourceIntervalGroup);

		return requestPeriod;
	}

	/**
	 * A TreeMap keeps the start dates ordered. With duplicate start dates, the later period
	 * replaces the earlier one.
	 */
	private Map<Date, I_RequestPeriod> createNextReadMap() {

		Map<Date, I_RequestPeriod> nextReadMap = new TreeMap<Date, I_RequestPeriod>();

		for (I_RequestPeriod requestPeriod : requestPeriods) {
			nextReadMap.put(requestPeriod.getFromDate(), requestPeriod);
		}

		return nextReadMap;
	}

	/**
	 * If there is a match for the next read then find that period and add the
	 * source tag to or create a new interval group with all of it's properties
	 * for that period. Continue down to the next period and so on until the end
	 * tag is less than the end of the period.
	 * 
	 * @param sourceTag
	 * @param fromTime
	 */
	private void createOrAddPeriodsToEndRead(I_SourceTag sourceTag, Date fromTime) {

		// The map is a snapshot of the periods that exist before this call, keyed by start date.
		// Periods created further down in this call are not in it, so the tag never joins them a
		// second time. Keys must match a period start to the exact millisecond.
		Map<Date, I_RequestPeriod> nextReadMap = createNextReadMap();

		Date endRead = sourceTag.getEndRead();

		Calendar timeNowCalendar = Calendar.getInstance();
		Calendar timeNextCalendar = Calendar.getInstance();

		DateHelper.setCalendarTimeZeroMilliseconds(timeNowCalendar, fromTime);
		DateHelper.setCalendarTimeZeroMilliseconds(timeNextCalendar, timeNowCalendar.getTime());
		timeNextCalendar.add(Calendar.SECOND, periodInterval);

		Date endOfLastPeriod = null;

		// Only whole periods that end at or before endRead are walked here.
		while (!timeNextCalendar.getTime().after(endRead)) {
			if (nextReadMap.containsKey(timeNowCalendar.getTime())) {
				// if this point has an existing interval group for same source
				// interval then add this source tag to that group, else create
				// group.

				I_RequestPeriod requestPeriod = nextReadMap.get(timeNowCalendar.getTime());

				endOfLastPeriod = requestPeriod.getToDate();

				List<I_SourceIntervalGroup> sourceIntervalGroups = requestPeriod
						.getSourceIntervalGroups();
				boolean matchFound = false;
				for (I_SourceIntervalGroup sourceIntervalGroup : sourceIntervalGroups) {
					if (sourceTag.getSourceInterval() == sourceIntervalGroup.getSourceInterval()) {
						sourceIntervalGroup.addTag(sourceTag.getFunction(), sourceTag.getTagId(),
								sourceTag.getDataType(), sourceTag.getNextRead());
						matchFound = true;
						break;
					}
				}

				if (!matchFound) {
					I_SourceIntervalGroup sourceIntervalGroup = new SourceIntervalGroup(
							sourceTag.getSourceInterval());
					sourceIntervalGroup.addTag(sourceTag.getFunction(), sourceTag.getTagId(),
							sourceTag.getDataType(), sourceTag.getNextRead());
					requestPeriod.addSourceIntervalGroup(sourceIntervalGroup);
				}
			} else {
				requestPeriods.add(createNewPeriod(timeNowCalendar.getTime(),
						timeNextCalendar.getTime(), sourceTag));
				endOfLastPeriod = timeNextCalendar.getTime();

				Collections.sort(requestPeriods);
			}

			timeNowCalendar.add(Calendar.SECOND, periodInterval);
			timeNextCalendar.add(Calendar.SECOND, periodInterval);
		}

		boolean matchedLastPeriod = false;

		// No whole period fitted, so the remainder starts at fromTime.
		if (endOfLastPeriod == null)
			endOfLastPeriod = timeNowCalendar.getTime();

		// Looks for an existing period that starts where the whole periods stopped. This can be an
		// earlier tag's shorter final period.
		if (nextReadMap.containsKey(endOfLastPeriod)) {
			// if this point has an existing interval group for same source
			// interval then add this source tag to that group, else create
			// group.
			I_RequestPeriod requestPeriod = nextReadMap.get(endOfLastPeriod);

			// The existing period ends exactly at endRead, so the tag joins it and nothing is left
			// over.
			if (requestPeriod.getToDate().getTime() == endRead.getTime()) {
				matchedLastPeriod = true;

				List<I_SourceIntervalGroup> sourceIntervalGroups = requestPeriod
						.getSourceIntervalGroups();
				boolean matchFound = false;
				for (I_SourceIntervalGroup sourceIntervalGroup : sourceIntervalGroups) {
					if (sourceTag.getSourceInterval() == sourceIntervalGroup.getSourceInterval()) {
						sourceIntervalGroup.addTag(sourceTag.getFunction(), sourceTag.getTagId(),
								sourceTag.getDataType(), sourceTag.getNextRead());
						matchFound = true;
						break;
					}
				}

				if (!matchFound) {
					I_SourceIntervalGroup sourceIntervalGroup = new SourceIntervalGroup(
							sourceTag.getSourceInterval());
					sourceIntervalGroup.addTag(sourceTag.getFunction(), sourceTag.getTagId(),
							sourceTag.getDataType(), sourceTag.getNextRead());
					requestPeriod.addSourceIntervalGroup(sourceIntervalGroup);
				}
			} else if (requestPeriod.getToDate().before(endRead)) {
				// the last period can end before the end read with an odd
				// duration

				Calendar timeMatchCalendar = Calendar.getInstance();
				DateHelper.setCalendarTimeZeroMilliseconds(timeMatchCalendar, endOfLastPeriod);

				boolean matchFound = false;

				// Checks whether this period's end lies on the tag's sample grid when counted from
				// its start. For example, for 11:00 to 11:04, a 60 s interval reaches 11:04
				// exactly, but 180 s goes to 11:06.
				while (timeMatchCalendar.getTime().before(requestPeriod.getToDate())) {
					timeMatchCalendar.add(Calendar.SECOND, sourceTag.getSourceInterval());
				}

				if (timeMatchCalendar.getTimeInMillis() == requestPeriod.getToDate().getTime()) {
					List<I_SourceIntervalGroup> sourceIntervalGroups = requestPeriod
							.getSourceIntervalGroups();

					for (I_SourceIntervalGroup sourceIntervalGroup : sourceIntervalGroups) {
						if (sourceTag.getSourceInterval() == sourceIntervalGroup.getSourceInterval()) {
							sourceIntervalGroup.addTag(sourceTag.getFunction(), sourceTag.getTagId(),
									sourceTag.getDataType(), sourceTag.getNextRead());
							matchFound = true;
							break;
						}
					}

					if (!matchFound) {
						I_SourceIntervalGroup sourceIntervalGroup = new SourceIntervalGroup(
								sourceTag.getSourceInterval());
						sourceIntervalGroup.addTag(sourceTag.getFunction(), sourceTag.getTagId(),
								sourceTag.getDataType(), sourceTag.getNextRead());
						requestPeriod.addSourceIntervalGroup(sourceIntervalGroup);
					}

					endOfLastPeriod = requestPeriod.getToDate();
					// The tag continues from the end of the existing period in secondary periods.
					secondaryRequestPeriodList
							.addAll(createPeriodsToEndRead(sourceTag, requestPeriod.getToDate()));
					matchedLastPeriod = true;
				} else {
					// The tag's reads don't land on the existing period's end, so separate
					// secondary periods start at that period's start. These already cover the
					// remainder up to endRead.
					secondaryRequestPeriodList
							.addAll(createPeriodsToEndRead(sourceTag, endOfLastPeriod));
					matchedLastPeriod = true;
				}
			}
		}

		// the remainder up to end read goes into a secondary period
		if (!matchedLastPeriod) {

			// The remainder runs from the end of the last whole period to the last whole source
			// interval not after endRead. For example, 12:00 with 60 s and endRead 12:03:30 gives
			// 12:03.
			DateHelper.setCalendarTimeZeroMilliseconds(timeNowCalendar, endOfLastPeriod);
			DateHelper.setCalendarTimeZeroMilliseconds(timeNextCalendar, timeNowCalendar.getTime());

			while (!timeNextCalendar.getTime().after(endRead)) {
				timeNextCalendar.add(Calendar.SECOND, sourceTag.getSourceInterval());
			}
			timeNextCalendar.add(Calendar.SECOND, -sourceTag.getSourceInterval());

			// don't request if same as time now
			if (timeNextCalendar.getTimeInMillis() != timeNowCalendar.getTimeInMillis())
				secondaryRequestPeriodList.add(createNewPeriod(timeNowCalendar.getTime(),
						timeNextCalendar.getTime(), sourceTag));
		}
	}

	/**
	 * The method creates the request periods when the source tag being added to
	 * the list has a start read value not before the end of the last period.
	 * Stepping from the end of the last period by the fixed period time, the
	 * next read of the source tag, incremented by its source interval, is
	 * compared to find a match with the period boundaries. If a match is found
	 * before the end read, a secondary period between the next read and that
	 * match is added to the secondary list and regular periods are created
	 * from the match to the end read. If there is no match, a single secondary
	 * period is added that ends at the last whole source interval before the
	 * end read.
	 * 
	 * @param sourceTag
	 */

	private void createPeriodForLaterSourceTag(I_SourceTag sourceTag) {
		// requestPeriods is sorted, so the last entry ends latest.
		I_RequestPeriod lastPeriod = requestPeriods.get(requestPeriods.size() - 1);
		Date nextRead = sourceTag.getNextRead();
		Date endRead = sourceTag.getEndRead();

		Calendar timeNowCalendar = Calendar.getInstance();
		Calendar timeNextCalendar = Calendar.getInstance();

		DateHelper.setCalendarTimeZeroMilliseconds(timeNowCalendar, lastPeriod.getToDate());
		DateHelper.setCalendarTimeZeroMilliseconds(timeNextCalendar, timeNowCalendar.getTime());
		timeNextCalendar.add(Calendar.SECOND, periodInterval);

		Calendar timeMatchCalendar = Calendar.getInstance();
		DateHelper.setCalendarTimeZeroMilliseconds(timeMatchCalendar, nextRead);

		boolean matchFound = false;
		while ((timeMatchCalendar.getTimeInMillis() != timeNextCalendar.getTimeInMillis())
				&& (!timeMatchCalendar.getTime().after(endRead))) {
			if (timeMatchCalendar.getTime().after(timeNextCalendar.getTime())) {
				timeNextCalendar.add(Calendar.SECOND, periodInterval);
			} else {
				timeMatchCalendar.add(Calendar.SECOND, sourceTag.getSourceInterval());
			}
		}

		if (timeMatchCalendar.getTime().after(endRead)) {
			DateHelper.setCalendarTimeZeroMilliseconds(timeNextCalendar, nextRead);
			timeNextCalendar.add(Calendar.SECOND, sourceTag.getSourceInterval());
			while (!timeNextCalendar.getTime().after(endRead)) {
				timeNextCalendar.add(Calendar.SECOND, sourceTag.getSourceInterval());
			}
			timeNextCalendar.add(Calendar.SECOND, -sourceTag.getSourceInterval());
			secondaryRequestPeriodList.add(createNewPeriod(nextRead, timeNextCalendar.getTime(), sourceTag));
		} else {
			secondaryRequestPeriodList.add(createNewPeriod(nextRead, timeMatchCalendar.getTime(), sourceTag));
			requestPeriods.addAll(createPeriodsToEndRead(sourceTag, timeMatchCalendar.getTime()));
			Collections.sort(requestPeriods);
		}
	}

	/**
	 * Returns a new list and leaves requestPeriods untouched, so the caller chooses the target
	 * list. For example, from 10:00 with a period of 600, an interval of 60 and endRead 10:25:30,
	 * it gives 10:00 to 10:10, 10:10 to 10:20, then 10:20 to 10:25.
	 */
	private List<I_RequestPeriod> createPeriodsToEndRead(I_SourceTag sourceTag, Date startTime) {
		List<I_RequestPeriod> reqPeriods = new LinkedList<I_RequestPeriod>();
		
		Date endRead = sourceTag.getEndRead();

		Calendar timeNowCalendar = Calendar.getInstance();
		Calendar timeNextCalendar = Calendar.getInstance();

		DateHelper.setCalendarTimeZeroMilliseconds(timeNowCalendar, startTime);
		DateHelper.setCalendarTimeZeroMilliseconds(timeNextCalendar, startTime);

		timeNextCalendar.add(Calendar.SECOND, periodInterval);

		while (!timeNextCalendar.getTime().after(endRead)) {
			reqPeriods.add(createNewPeriod(timeNowCalendar.getTime(), timeNextCalendar.getTime(),
					sourceTag));
			Collections.sort(requestPeriods);

			timeNowCalendar.add(Calendar.SECOND, periodInterval);
			timeNextCalendar.add(Calendar.SECOND, periodInterval);
		}

		DateHelper.setCalendarTimeZeroMilliseconds(timeNextCalendar, timeNowCalendar.getTime());
		timeNextCalendar.add(Calendar.SECOND, sourceTag.getSourceInterval());
		while (!timeNextCalendar.getTime().after(endRead)) {
			timeNextCalendar.add(Calendar.SECOND, sourceTag.getSourceInterval());
		}
		timeNextCalendar.add(Calendar.SECOND, -sourceTag.getSourceInterval());

		// Equal times mean less than one source interval is left, so no short period is added.
		if (timeNextCalendar.getTimeInMillis() != timeNowCalendar.getTimeInMillis()) {
			reqPeriods.add(createNewPeriod(timeNowCalendar.getTime(), timeNextCalendar.getTime(),
					sourceTag));
		}
		
		return reqPeriods;
	}

	/**
	 * Called when nextRead lies strictly inside the period at index. When the read steps past
	 * timeMatch, timeMatch moves to the start of the next period, or by periodInterval once past
	 * the last period. For example, with period 10:00 to 10:10, nextRead 10:03 and 60 s, they meet
	 * at 10:10.
	 */
	private void createSecondaryPeriodAndAddToRequestPeriods(int index, I_SourceTag sourceTag) {

		I_RequestPeriod splitPeriod = requestPeriods.get(index);
		Date nextRead = sourceTag.getNextRead();
		Date endRead = sourceTag.getEndRead();

		Calendar timeNowCalendar = Calendar.getInstance();
		Calendar timeNextCalendar = Calendar.getInstance();
		Calendar timeMatchCalendar = Calendar.getInstance();
		
		DateHelper.setCalendarTimeZeroMilliseconds(timeNowCalendar, nextRead);
		DateHelper.setCalendarTimeZeroMilliseconds(timeNextCalendar, nextRead);
		DateHelper.setCalendarTimeZeroMilliseconds(timeMatchCalendar, splitPeriod.getToDate());

		timeNextCalendar.add(Calendar.SECOND, sourceTag.getSourceInterval());


		while ((timeNextCalendar.getTimeInMillis() != timeMatchCalendar.getTimeInMillis()) &&
				!timeNextCalendar.getTime().after(endRead)) {
			if (timeNextCalendar.getTime().after(timeMatchCalendar.getTime())) {
				index++;
				if (index < requestPeriods.size()) {
					splitPeriod = requestPeriods.get(index);
					DateHelper.setCalendarTimeZeroMilliseconds(timeMatchCalendar, splitPeriod.getFromDate());
				}
				else
					timeMatchCalendar.add(Calendar.SECOND, periodInterval);
			} else {
				timeNextCalendar.add(Calendar.SECOND, sourceTag.getSourceInterval());
			}
		}
		

		// The read passed endRead, so it steps back one interval to the last whole read not after
		// endRead.
		if (timeNextCalendar.getTime().after(endRead)) {
			timeNextCalendar.add(Calendar.SECOND, -sourceTag.getSourceInterval());
			secondaryRequestPeriodList.add(createNewPeriod(nextRead, timeNextCalendar.getTime(), sourceTag));
		} else {
			// don't forget to create or add the request period.
			secondaryRequestPeriodList.add(createNewPeriod(nextRead, timeMatchCalendar.getTime(), sourceTag));
			createOrAddPeriodsToEndRead(sourceTag, timeMatchCalendar.getTime());
		}
	}
}
