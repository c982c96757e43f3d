package com.ec.frmw.is.dc.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** This is a Date Helper class which does various dates formats and methods.
 *
 */
public class DateHelper {
    public static String getISODate(long longValue) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(longValue);

        return getSimpleDateFormater().format(c.getTime());
    }

    /**
     * A new formatter is made on each call, since SimpleDateFormat is not thread-safe and the
     * caller may change it.
     */
    public static SimpleDateFormat getSimpleDateFormater() {
        // The pattern has no zone or milliseconds. The default time zone applies, and a
        // format-then-parse round trip drops milliseconds.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }

    public static Date parse(String date) throws ParseException {
        return getSimpleDateFormater().parse(date);
    }

    /**
     * Truncates to whole seconds, matching what the ISO string keeps.
     */
    public static void setCalendarTimeZeroMilliseconds(Calendar cal, Date time) {
        cal.setTime(time);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Returns a {@link Date} in a {@link Calendar} representation
     * 
     * @param timeStamp a date
     * @return a calendar object of the date to convert
     * @throws NullPointerException if the date to be converted is null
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
     * Returns a ISO formatted String in a {@link Calendar} representation
     * 
     * @param isoDate a date in ISO format to convert
     * @return a calendar object of the date to convert
     * @throws NullPointerException if the date to be converted is null
     */
    public static Calendar toCalendar(String isoDate) throws ParseException {
        if (isoDate == null) {
            throw new NullPointerException("Date is null");
        }
        // Parsing stops at the end of the pattern, so trailing text is ignored. A non-matching
        // start throws ParseException.
        Date currentDate = getSimpleDateFormater().parse(isoDate);

        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);

        return cal;
    }

    /**
     * Creates a date
     * @param year
     * @param month
     * @param day
     * @param hour
     * @param minute
     * @return
     */
    public static Date createDate(int year, int month, int day, int hour, int minute) {
        // Month is zero-based as in Calendar, so 0 is January and 11 is December. Milliseconds
        // keep the current value from getInstance.
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, hour, minute, 0);
        return c.getTime();
    }
}
