/*
 * Checks how SamplePeriod lays a fixed interval grid over time from an anchor, when a period times
 * out, and what value each target function yields when a period is completed into a
 * DataTransferObjectQueue. The complete helper builds a 900-second period on a 10:00 anchor around
 * the first sample's time and feeds it alternating time/value pairs. It then completes the period
 * and reads the value back from the first sample of the resulting DTO.
 */
package com.ec.frmw.is.ext.ec.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ec.frmw.is.core.model.IDataTransferObject;
import com.ec.frmw.is.core.model.impl.DataTransferObjectQueue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

class SamplePeriodTest {

    static final SimpleDateFormat ISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    static Date at(String time) throws Exception {
        return ISO.parse("2026-01-01T" + time);
    }

    static double complete(String function, String... timesAndValues) throws Exception {
        // The first sample time doubles as the last transfer, so for 10:15 the period runs from
        // 10:15 to 10:30.
        SamplePeriod period = new SamplePeriod("900", "2026-01-01T10:00:00", at(timesAndValues[0]));
        for (int i = 0; i < timesAndValues.length; i += 2) {
            period.addValue(at(timesAndValues[i]), Double.valueOf(timesAndValues[i + 1]));
        }
        TargetTag tag = new TargetTag();
        tag.setTargetFunction(function);
        DataTransferObjectQueue queue = new DataTransferObjectQueue();
        period.completePeriod(tag, queue);
        IDataTransferObject dto = queue.takeObject();
        Iterator<?> samples = dto.getSampleIterator();
        // Index 3 of the first sample array carries the value computed by the target function.
        return (Double) ((Object[]) samples.next())[3];
    }

    @Test
    void periodsAreAlignedOnTheLastTransfer() throws Exception {
        SamplePeriod later = new SamplePeriod("900", "2026-01-01T10:00:00", at("10:40:00"));
        // 10:40 falls in the 15-minute slot counted from 10:00 that starts at 10:30 and ends at
        // 10:45.
        assertEquals(at("10:30:00"), later.getStartPeriod());
        assertEquals(at("10:45:00"), later.getEndPeriod());
        SamplePeriod earlier = new SamplePeriod("900", "2026-01-01T10:00:00", at("09:50:00"));
        // A time before the anchor aligns backward too: 09:50 lands in the slot starting at 09:45.
        assertEquals(at("09:45:00"), earlier.getStartPeriod());
    }

    @Test
    void timeOutIsTwiceTheIntervalAtMostAnHourAndAHalf() throws Exception {
        // For 900 seconds the timeout is the end, 10:45, plus twice the interval, 1800 s, which
        // gives 11:15.
        assertEquals(at("11:15:00"), new SamplePeriod("900", "2026-01-01T10:00:00", at("10:40:00")).getTimeOut().getTime());
        Calendar end = Calendar.getInstance();
        // For 3600 s, twice the interval would be 7200 s, so the cap of 5400 s after the period
        // end applies instead.
        SamplePeriod hourly = new SamplePeriod("3600", "2026-01-01T10:00:00", at("11:10:00"));
        end.setTime(hourly.getEndPeriod());
        end.add(Calendar.SECOND, 5400);
        assertEquals(end.getTime(), hourly.getTimeOut().getTime());
    }

    @Test
    void functionsOfAPeriod() throws Exception {
        String[] values = { "10:15:00", "2", "10:20:00", "4" };
        // AVG weights each value by how long it holds: 2 lasts from 10:15 to 10:20 (300 s) and 4
        // from 10:20 to 10:30 (600 s), about 3.33. MEAN ignores durations and gives 3.
        assertEquals((2 * 300 + 4 * 600) / 900.0, complete("AVG", values), 1e-9);
        assertEquals(3.0, complete("MEAN", values), 1e-9);
        assertEquals(6.0, complete("SUM", values), 1e-9);
        assertEquals(2.0, complete("MIN", values), 1e-9);
        assertEquals(4.0, complete("MAX", values), 1e-9);
    }
}
