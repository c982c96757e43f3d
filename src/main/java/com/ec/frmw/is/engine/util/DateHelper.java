package com.ec.frmw.is.engine.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateHelper {

	/**
	 * The pattern has no zone and no milliseconds, so formatting and parsing use the JVM default
	 * time zone and drop sub-second parts.
	 */
	public static final String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";

	public static String getISODate(long longValue) {

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(longValue);

		return getSimpleDateFormater().format(c.getTime());
	}

	/**
	 * Returns a new formatter on every call because SimpleDateFormat keeps parse state and must
	 * not be shared between threads.
	 */
	public static SimpleDateFormat getSimpleDateFormater(){
		return new SimpleDateFormat( dateFormat );
	}

	public static Date parse(String date) throws ParseException {
		// Parsing is lenient and reads only as much of the text as matches the pattern.
		// ParseException is thrown only when the start of the text does not match.
		return getSimpleDateFormater().parse(date);
	}

	/**
	 * Sets the calendar to the time with milliseconds cleared. For example, 12:00:00.750 becomes
	 * 12:00:00.000, which matches what dateFormat can represent.
	 */
	public static void setCalendarTimeZeroMilliseconds( Calendar cal, Date time ){
		cal.setTime( time );
		cal.set( Calendar.MILLISECOND, 0 );
	}

	/**
	 * Converts the date to a calendar instance.
	 *
	 * @param timeStamp TimeStamp
	 * @return Calendar Instance of Calendar
	 */
	public static Calendar toCalendar(Date timeStamp) {
		if (timeStamp == null) {
			throw new NullPointerException("Date is null");
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(timeStamp);
		return cal;
	}

	/**
	 * Converts the date to a calendar instance.
	 *
	 * @param isoDate String in ISO format (yyyy-MM-dd'T'HH:mm:ss)
	 * @return Calendar Instance of Calendar
	 */
	public static Calendar toCalendar(String isoDate) throws ParseException {
		if (isoDate == null) {
			throw new NullPointerException("Date is null");
		}
		Date currentDate = getSimpleDateFormater().parse(isoDate);

		Calendar cal = Calendar.getInstance();
		cal.setTime(currentDate);
		return cal;
	}


	/**
	 * Helper method to create a Date object
	 *
	 * @param year ;   Year inputted as yyyy format (e.g. 2001)
	 * @param month ;  Month as a Calendar month value (0-based)
	 * @param day ;    Day inputted as dd format (e.g. 12)
	 * @param hour;    Hour inputted as hh24 format (e.g. 17)
	 * @param minute;  Minute inputted as mi format (e.g. 58)
	 * @return java.util.Date
	 */
	public static Date createDate(
			int year,
			int month,
			int day,
			int hour,
			int minute) {
		Calendar c = Calendar.getInstance();
		// The month is 0-based and the calendar is lenient, so month 12 rolls over into January of
		// the next year.
		c.set(year, month, day, hour, minute, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}
}
