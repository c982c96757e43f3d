package com.ec.frmw.is.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * ECIS document containing helper methods related to
 * java.util.date & java.util.calendar class.
 */
public class DateHelper {
	
	/**
	 * Method that converts the date passed (ISO format) to java.util.Calendar 
	 * format.
	 * @param isoDate string presentation of date in ISO format.
	 * @return Date (in java.util.Calendar)
	 * @throws ParseException
	 * @throws NullPointerException
	 */
	public static Calendar toCalendar(String isoDate) throws ParseException {
		if (isoDate == null) throw new NullPointerException("Date is null");
		// A new formatter is made on every call because SimpleDateFormat is not thread-safe. The
		// pattern has no zone or fractional seconds, so the text is read in the JVM default time
		// zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date currentDate = sdf.parse(isoDate);
		// The Calendar uses the default zone and locale, and each call returns a new instance.
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentDate);
		return cal;
	}
	
	/**
	 * Return a calendar object of the timestamp passed.
	 * @param timeStamp
	 * @return Calendar object set to the timestamp date.
	 */
	public static Calendar toCalendar(Date timeStamp) {
		if (timeStamp == null) throw new NullPointerException("Date is null");
		Calendar cal = Calendar.getInstance();
		cal.setTime(timeStamp);
		return cal;
	}

}
