// Stand-in for the platform scheduler's time helpers: the platform's time zone is the time.zone
// setting, local time that of this JVM.
package com.ec.eccore.util.quartz;

import host.Settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SchedulerUtil {

    public static TimeZone getTimeZone() {
        return TimeZone.getTimeZone(Settings.get("time.zone"));
    }

    /** A local ISO time (yyyy-MM-ddTHH:mm:ss) as the same instant in the platform's time zone. */
    public static String LocalToECDate(String localDate) throws ParseException {
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat ec = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        ec.setTimeZone(getTimeZone());
        return ec.format(local.parse(localDate));
    }
}
