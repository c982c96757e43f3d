// Stand-in for the spreadsheet library the code is written for (not served): only the members the
// code calls, handing on to Apache POI.
package com.aspose.cells;

import java.util.Calendar;
import java.util.Date;

public class DateTime {

    private final Date date;

    DateTime(Date date) {
        this.date = date;
    }

    public Date toDate() {
        return date;
    }

    public Calendar toCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
