/*
 * Collects time-stamped sample values that fall in one fixed interval and, when the period is
 * finished, reduces them according to a target tag's function and puts the result on a queue. The
 * constructor places the interval on a grid anchored at the last transfer time so that it holds
 * the first sample's time stamp, then sets a timeout some time after the interval end. Callers add
 * values with addValue, which flags the period completed once the expected count is reached, and
 * can poll hasTimedOut or isCompleted to decide when to call completePeriod. completePeriod
 * empties the value map after a successful put, so the same values are not queued twice from one
 * period.
 */
package com.ec.frmw.is.ext.ec.model;

import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IDataTransferObject;
import com.ec.frmw.is.core.model.IDataTransferObjectQueue;
import com.ec.frmw.is.core.model.impl.DataTransferObject;
import com.ec.frmw.is.core.util.DateHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Data structure for sample values for the same sample period
 * 
 */
public class SamplePeriod implements I_SamplePeriod
{
    /**
     * Upper bound for the timeout added after the period end: 3600 + 1800 = 5400 seconds, that is
     * one and a half hours.
     */
    private final static int MAX_TIMEOUT_SECONDS = 3600 * 1 + 60 * 30;

    /**
     * Sets period interval
     * 
     * @param targetInterval
     * @param lastTransfer
     * @param timeStamp
     * @throws ConfigurationException
     */
    private void setPeriodInterval(String targetInterval, String lastTransfer, Date timeStamp) throws ConfigurationException
    {
        // Finds the interval of targetInterval seconds, on the grid anchored at lastTransfer, that
        // holds timeStamp, and stores it as startPeriod (inclusive) and endPeriod (exclusive).
        // Example: last transfer 10:00, interval 3600 and stamp 13:20 give a first guess of
        // 11:00-12:00, which then steps forward to 12:00-13:00 and 13:00-14:00, the window that
        // holds the stamp.
        Calendar nextTransferStart = null;
        try
        {
            nextTransferStart = DateHelper.toCalendar(lastTransfer);

            // A non-numeric interval raises NumberFormatException and an unparsable last transfer
            // raises ParseException; both become a ConfigurationException below.
            int resolution = Integer.parseInt(targetInterval);
            nextTransferStart.add(Calendar.SECOND, resolution);
            // The end lives in its own calendar, copied by milliseconds, so start and end can be
            // moved independently by the loop.
            Calendar nextTransferEnd = Calendar.getInstance();
            nextTransferEnd.setTimeInMillis(nextTransferStart.getTimeInMillis());
            nextTransferEnd.add(Calendar.SECOND, resolution);

            Calendar sampleTimeStamp = DateHelper.toCalendar(timeStamp);

            // In case the timestamp is before the next start then we have to subtract
            if (sampleTimeStamp.getTimeInMillis() < nextTransferStart.getTimeInMillis())
            {
                // Negating the step makes the loop walk backwards. Example: last transfer 10:00,
                // interval 3600 and stamp 08:30 move the first guess 11:00-12:00 to 10:00-11:00,
                // then 09:00-10:00, then 08:00-09:00.
                resolution = -resolution;
            }

            // Iterate until time stamp is within period
            while (sampleTimeStamp.getTimeInMillis() < nextTransferStart.getTimeInMillis() || sampleTimeStamp.getTimeInMillis() >= nextTransferEnd.getTimeInMillis())
            {
                // Start and end move by the same step, so the window width stays one interval
                // throughout.
                nextTransferStart.add(Calendar.SECOND, resolution);
                nextTransferEnd.add(Calendar.SECOND, resolution);
            }

            // Date objects are taken from the calendars so the period keeps fixed instants after
            // the calendars go out of scope.
            startPeriod = nextTransferStart.getTime();
            endPeriod = nextTransferEnd.getTime();
        }
        catch (NumberFormatException e)
        {
            throw new ConfigurationException("Could not find next valid time interval for putting sample values");
        }
        catch (ParseException e)
        {
            throw new ConfigurationException("Could not find next valid time interval for putting sample values");

        }
    }

    /**
     * Set by addValue once the expected count is reached; nothing in this class sets it back to
     * false.
     */
    private boolean completed = false;
    private Date startPeriod;
    private Date endPeriod;
    private int expectedValues;
    private int mimimumValues;
    private Calendar timeOut;
    /**
     * Keyed and ordered by time stamp, which the AVG weighting relies on; a second value at the
     * same stamp replaces the first.
     */
    private SortedMap<Date, Double> values = new TreeMap<Date, Double>();

    /**
     * Used only for the log line in completePeriod.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    private static Logger log = Logger.getLogger(SamplePeriod.class);

    /**
     * Default constructor for setting period interval and timeout
     * 
     * @param targetInterval
     *            interval
     * @param lastTransfer
     *            of data
     * @param timeStamp
     *            for the sample value
     * @throws ConfigurationException
     *             in case of error during configuration
     */
    public SamplePeriod(String targetInterval, String lastTransfer, Date timeStamp) throws ConfigurationException
    {
        // The interval must be set first, because the timeout is measured from endPeriod.
        setPeriodInterval(targetInterval, lastTransfer, timeStamp);
        timeOut = Calendar.getInstance();
        // Set timeout to be double of the period interval but with maximum of 1,5 hour
        timeOut.setTime(endPeriod);
        // Example: an interval of 900 gives a timeout 1800 seconds after the period end, while
        // 3600 would give 7200 and is capped to 5400.
        int periodInSeconds = Integer.parseInt(targetInterval) * 2;
        if (periodInSeconds > MAX_TIMEOUT_SECONDS)
        {
            periodInSeconds = MAX_TIMEOUT_SECONDS;
        }
        timeOut.add(Calendar.SECOND, periodInSeconds);
    }

    @Override
    public boolean hasTimedOut()
    {
        // A timeout equal to the current instant counts as timed out, since only a strictly later
        // timeout returns false.
        Date nowDate = Calendar.getInstance().getTime();
        Date timeoutDate = timeOut.getTime();

        if (timeoutDate.after(nowDate))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Builds one DTO with the columns TARGET_TAG, TAG_ID, TIME and VALUE and puts it on the queue.
     * SAMPLE copies every stored value as its own row; the other functions reduce all values to a
     * single row stamped with the period start. The function name is matched case-sensitively.
     */
    @Override
    public boolean completePeriod(I_TargetTag targetTag, IDataTransferObjectQueue targetQueue) throws ConfigurationException, ExecutionException
    {
        boolean dataOnQueue = false;
        log.info("Completing period " + sdf.format(startPeriod) + " - " + sdf.format(endPeriod) + " for tag " + targetTag.getTargetTagId());

        String targetFunction = targetTag.getTargetFunction();
        SortedMap<Date, Double> values = getValues();

        IDataTransferObject dto = new DataTransferObject();
        String names[] = { "TARGET_TAG", "TAG_ID", "TIME", "VALUE" };
        Class types[] = { TargetTag.class, String.class, Date.class, Double.class };
        dto.setSampleTypes(names, types);

        // Row for the reducing functions; the chosen branch appends its time and value after the
        // tag and tag id.
        List<Object> objectValues = new LinkedList<Object>();
        objectValues.add(targetTag);
        objectValues.add(targetTag.getTagId());

        try
        {
            if (targetFunction.equals("SAMPLE"))
            {
                // One row per stored value, in time-stamp order.
                Iterator valueIter = values.keySet().iterator();
                while (valueIter.hasNext())
                {
                    Date timeStamp = (Date) valueIter.next();
                    Double value = values.get(timeStamp);

                    dto.addSample(new Object[] { targetTag, targetTag.getTagId(), timeStamp, value });
                }
            }
            else if (targetFunction.equals("AVG"))
            {
                // Time-weighted average: each value counts for the whole seconds until the next
                // stamp, and the last value counts until the period end. Seconds between the
                // period start and the first stamp are not counted. Example: period 10:00-11:00
                // with 2 at 10:00 and 4 at 10:30 gives (2*1800 + 4*1800) / 3600 = 3.
                Date previousKey = null;
                double averageValue = 0;
                long totalSeconds = 0;

                Iterator valueIter = values.keySet().iterator();
                while (valueIter.hasNext())
                {
                    Date timeStamp = (Date) valueIter.next();
                    if (previousKey != null)
                    {
                        // get milliseconds and divide by 1000 to get seconds
                        long secondWeight = (timeStamp.getTime() - previousKey.getTime()) / 1000;
                        totalSeconds += secondWeight;
                        Double value = values.get(previousKey);
                        averageValue += (value * secondWeight);
                    }
                    previousKey = timeStamp;
                }

                // Closes the last segment at the period end, so the last value also gets a weight.
                long secondWeight = (getEndPeriod().getTime() - previousKey.getTime()) / 1000;
                totalSeconds += secondWeight;
                Double value = values.get(previousKey);
                averageValue += (value * secondWeight);
                averageValue = averageValue / totalSeconds;

                objectValues.add(getStartPeriod());
                objectValues.add(averageValue);
            }
            else if (targetFunction.equals("MIN"))
            {

                // Seeded from the first value instead of a fixed bound; with no values the row
                // carries null.
                Double minValue = null;

                Iterator valueIter = values.keySet().iterator();
                while (valueIter.hasNext())
                {
                    Date timeStamp = (Date) valueIter.next();
                    Double value = values.get(timeStamp);
                    if (minValue != null)
                    {
                        if (value < minValue)
                        {
                            minValue = value;
                        }
                    }
                    else
                    {
                        minValue = value;
                    }
                }

                objectValues.add(getStartPeriod());
                objectValues.add(minValue);
            }
            else if (targetFunction.equals("MAX"))
            {
                // Same scheme as MIN with the comparison reversed.
                Double maxValue = null;

                Iterator valueIter = values.keySet().iterator();
                while (valueIter.hasNext())
                {
                    Date timeStamp = (Date) valueIter.next();
                    Double value = values.get(timeStamp);
                    if (maxValue != null)
                    {
                        if (value > maxValue)
                        {
                            maxValue = value;
                        }
                    }
                    else
                    {
                        maxValue = value;
                    }
                }
                objectValues.add(getStartPeriod());
                objectValues.add(maxValue);
            }
            else if (targetFunction.equals("MEAN"))
            {
                // Unweighted arithmetic mean, unlike AVG: every value counts once regardless of
                // spacing, so 2 at 10:00, 4 at 10:05 and 6 at 10:30 give 4.
                double meanValue = 0;

                Iterator valueIter = values.keySet().iterator();
                while (valueIter.hasNext())
                {
                    Date timeStamp = (Date) valueIter.next();
                    Double value = values.get(timeStamp);
                    meanValue += value;
                }

                // Each value has equal probability of occurence
                meanValue = meanValue / values.size();

                objectValues.add(getStartPeriod());
                objectValues.add(meanValue);
            }
            else if (targetFunction.equals("SUM"))
            {
                // Adds the raw values without time weighting.
                double sumValue = 0;

                Iterator valueIter = values.keySet().iterator();
                while (valueIter.hasNext())
                {
                    Date timeStamp = (Date) valueIter.next();
                    Double value = values.get(timeStamp);
                    sumValue += value;
                }
                objectValues.add(getStartPeriod());
                objectValues.add(sumValue);
            }

            // Send a resulting DTO on the target queue
            Object[] sample = objectValues.toArray(new Object[objectValues.size()]);
            // SAMPLE rows were already added in its loop, so the combined row is only added for
            // the other functions.
            if (!targetFunction.equals("SAMPLE")) {
                dto.addSample(sample);
            }
            // An InterruptedException from putObject becomes an ExecutionException, and the values
            // stay in the map because the clear below is only reached after a successful put.
            targetQueue.putObject(dto);
            // Set whenever the put succeeds, even for a DTO with no rows. The clear that follows
            // empties this period's own map, because getValues returns the field itself.
            dataOnQueue = true;

            // Remove all values that just have been handled
            values.clear();
        }
        catch (InterruptedException e)
        {
            throw new ExecutionException("Could not put data transfer object on queue");
        }

        return dataOnQueue;
    }

    @Override
    public void addValue(Date timeStamp, Double value)
    {
        // A duplicate stamp overwrites and does not raise the count, so completion needs that many
        // distinct stamps. With expectedValues left at its default of 0, the first value already
        // completes the period.
        values.put(timeStamp, value);

        if (values.size() >= expectedValues)
        {
            completed = true;
        }
    }

    @Override
    public Date getEndPeriod()
    {
        return endPeriod;
    }

    @Override
    public int getExpectedValues()
    {
        return expectedValues;
    }

    @Override
    public int getMimimumValues()
    {
        return mimimumValues;
    }

    @Override
    public Date getStartPeriod()
    {
        return startPeriod;
    }

    @Override
    public Calendar getTimeOut()
    {
        return timeOut;
    }

    @Override
    public SortedMap<Date, Double> getValues()
    {
        // Returns the live map, so changes made by the caller affect this period.
        return values;
    }

    @Override
    public boolean isCompleted()
    {
        return completed;
    }

    @Override
    public void setEndPeriod(Date endPeriod)
    {
        this.endPeriod = endPeriod;
    }

    @Override
    public void setExpectedValues(int expectedValues)
    {
        this.expectedValues = expectedValues;
    }

    @Override
    public void setMimimumValues(int mimimumValues)
    {
        this.mimimumValues = mimimumValues;
    }

    @Override
    public void setStartPeriod(Date startPeriod)
    {
        this.startPeriod = startPeriod;
    }

    @Override
    public void setTimeOut(Calendar timeOut)
    {
        this.timeOut = timeOut;
    }

    @Override
    public void setValues(SortedMap<Date, Double> values)
    {
        // Replaces the map without re-evaluating the completed flag.
        this.values = values;
    }
}
