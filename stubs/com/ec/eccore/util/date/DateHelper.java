// Stand-in for the platform's date helper: ISO date text (yyyy-MM-dd'T'HH:mm:ss) in the time zone of
// the time.zone setting.
package com.ec.eccore.util.date;

import host.Settings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper {

    private static TimeZone timeZone() {
        return TimeZone.getTimeZone(Settings.get("time.zone"));
    }

    public static String toIsoDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(timeZone());
        return format.format(date);
    }

    public static String toIsoDate(Calendar calendar) {
        return toIsoDate(calendar.getTime());
    }

    public static Date getNow() {
        return new Date();
    }

    public static Calendar getCalendarInstance() {
        return Calendar.getInstance(timeZone());
    }

    /** The current time as ISO text. */
    public static String getCurrentSysdate() {
        return toIsoDate(getNow());
    }
}
