/*
 * Checks two time calculations of the engine in UTC, using summer-time data for CET: the target
 * period a sample falls into, and the request intervals a source reads. cet builds summer-time
 * data with one start and one end of summer time, and both helpers format results as ISO start–end
 * strings. The cases cover a 15-minute period stepped from the last transfer, local days of 23, 24
 * and 25 hours, and request intervals that stop before a delay and break at the summer-time
 * change.
 */
package com.ec.frmw.is.engine.model.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ec.frmw.is.engine.model.I_RequestInterval;
import com.ec.frmw.is.engine.source.service.RequestIntervalService;
import com.ec.frmw.is.engine.util.DSTInfo;
import com.ec.frmw.is.engine.util.DateHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Target periods and source request intervals of the engine, in UTC, for a region with summer time. */
class PeriodAndIntervalRulesTest {

    static String iso(java.util.Date date) {
        return DateHelper.getSimpleDateFormater().format(date);
    }

    static DSTInfo cet() throws Exception {
        DSTInfo dst = new DSTInfo();
        // The flag 1 marks the start of summer time and 0 its end; both switch at 01:00 UTC.
        dst.addTime(DateHelper.parse("2026-03-29T01:00:00"), 1, "CET");
        dst.addTime(DateHelper.parse("2026-10-25T01:00:00"), 0, "CET");
        return dst;
    }

    static String period(String interval, String lastTransfer, String sample) throws Exception {
        SamplePeriod p = new SamplePeriod(interval, lastTransfer, DateHelper.parse(sample), cet(), "CET");
        return iso(p.getStartPeriod()) + " - " + iso(p.getEndPeriod());
    }

    @Test
    void periodsStepFromTheLastTransferAndLocalDaysFollowSummerTime() throws Exception {
        // 900 seconds is 15 minutes: stepping from the last transfer at 00:05 gives 00:20, so the
        // sample at 00:20 opens the period 00:20 to 00:35.
        assertEquals("2026-01-01T00:20:00 - 2026-01-01T00:35:00", period("900", "2026-01-01T00:05:00", "2026-01-01T00:20:00"));
        // local days: 23 hours when summer time starts, 25 when it ends
        assertEquals("2026-03-28T23:00:00 - 2026-03-29T22:00:00", period("86400", "2026-03-26T23:00:00", "2026-03-29T12:00:00"));
        // A normal CET day runs from 22:00 to 22:00 UTC in summer time, 24 hours.
        assertEquals("2026-03-29T22:00:00 - 2026-03-30T22:00:00", period("86400", "2026-03-26T23:00:00", "2026-03-30T12:00:00"));
        // The day summer time ends runs from 22:00 UTC to 23:00 UTC the next day, 25 hours.
        assertEquals("2026-10-24T22:00:00 - 2026-10-25T23:00:00", period("86400", "2026-10-20T22:00:00", "2026-10-25T12:00:00"));
    }

    static List<String> intervals(String nextRead, int interval, int delay, String end) throws Exception {
        RequestIntervalService service = new RequestIntervalService();
        service.setDSTInfo(cet());
        List<String> found = new ArrayList<String>();
        // The last argument, 0, is passed through unchanged in both cases.
        for (I_RequestInterval i : service.getRequestIntervals(DateHelper.parse(nextRead), interval, delay, DateHelper.parse(end), "CET", 0)) {
            found.add(iso(i.getStartTime()) + " - " + iso(i.getEndTime()));
        }
        return found;
    }

    @Test
    void requestsCoverWholeIntervalsBeforeTheDelayAndBreakAtSummerTime() throws Exception {
        // End 10:47:30 less the 300 s delay is 10:42:30; the whole 15-minute intervals before it
        // are 10:00–10:15 and 10:15–10:30, returned as one request, while 10:30–10:45 would end
        // after 10:42:30.
        assertEquals(List.of("2026-01-01T10:00:00 - 2026-01-01T10:30:00"), intervals("2026-01-01T10:00:00", 900, 300, "2026-01-01T10:47:30"));
        // Two normal local days form one 48-hour request; the 23-hour summer-time day and the day
        // after each get a request of their own.
        assertEquals(List.of("2026-03-26T23:00:00 - 2026-03-28T23:00:00", "2026-03-28T23:00:00 - 2026-03-29T22:00:00",
                "2026-03-29T22:00:00 - 2026-03-30T22:00:00"), intervals("2026-03-26T23:00:00", 86400, 0, "2026-03-31T00:00:00"));
    }
}
