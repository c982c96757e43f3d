/*
 * Takes data transfer objects from an input queue, rewrites the date field of every sample and
 * puts each object on an output queue. process reads from each object's meta attributes which
 * field holds the date and whether a summer time flag is wanted. convertDate turns each date into
 * text through getDateString, shifts it, parses it back into a Date and stores it in the sample
 * array. When the input queue yields null, the listeners are told the service is complete and the
 * output queue is marked finished. The input queue, output queue and config must be set before run
 * or process.
 */
package com.ec.frmw.is.ext.ec.service;

import com.ec.eccore.util.quartz.SchedulerUtil;
import com.ec.frmw.is.core.config.IConfig;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IDataTransferObject;
import com.ec.frmw.is.core.model.IDataTransferObjectQueue;
import com.ec.frmw.is.core.model.IStatusListener;
import com.ec.frmw.is.core.service.ISourceService;
import com.ec.frmw.is.core.service.ITargetService;
import com.ec.frmw.is.ext.factory.UtilityFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class DateTimeService implements ISourceService, ITargetService {
  private IDataTransferObjectQueue outputQueue;
  private List<IStatusListener> statusListeners = new LinkedList<IStatusListener>();
  private String serviceId;
  private IDataTransferObjectQueue inputQueue;
  private IConfig config;
  private static Logger log = Logger.getLogger(DateTimeService.class);

  public void setOutputQueue(IDataTransferObjectQueue queue) {
    this.outputQueue = queue;

  }

  public void addStatusListener(IStatusListener statusListener) {
    this.statusListeners.add(statusListener);

  }

  public void finalizeService() throws ExecutionException, ConfigurationException {

  }

  public String getServiceId() {
    return this.serviceId;
  }

  public void initializeService() throws ExecutionException, ConfigurationException {

  }

  public void process() throws ExecutionException, ConfigurationException {
    try {
      // The TimeZone system property names the target zone and defaults to UTC.
      // TimeZone.getTimeZone gives GMT for an ID it does not know.
      String timeZone = this.config.getSystemProperty("TimeZone");
      if(timeZone == null) {
        timeZone = "UTC";
      }
      TimeZone sourceTimeZone = TimeZone.getTimeZone("UTC");
      TimeZone targetTimeZone = TimeZone.getTimeZone(timeZone);
      IDataTransferObject dto;
      String dateField;
      String useSummerTime;
      // Loops until takeObject returns null, which ends the stream.
      while((dto = inputQueue.takeObject()) != null) {

        // Convert DayTime according to specified time zone and DayTime information
        // Default DayTime field name
        dateField = (String) dto.getMetaAttribute("DATEFIELD");
        useSummerTime = (String) dto.getMetaAttribute("SUMMERTIME");

        if(dateField == null) {
          dateField = "DAYTIME";
        }
        if(useSummerTime == null) {
          useSummerTime = "N";
        }
        int dateIndex = dto.getFieldIndex(dateField);

        // Add the field holding the summer time indication to the DataTransferObject
        if(useSummerTime.equalsIgnoreCase("Y")) {
          // Added before convertDate because that method looks up the SUMMER_TIME index for every
          // sample.
          dto.addAttribute("SUMMER_TIME", String.class);
        }

        convertDate(dto, useSummerTime, sourceTimeZone, targetTimeZone, dateIndex);

        outputQueue.putObject(dto);
      }
      notifyStatusListeners();
    } catch (InterruptedException e) {
      throw new ExecutionException("Could not convert date to specified time zone");
    }

  }

  private void convertDate(IDataTransferObject dto, String useSummerTime, TimeZone sourceTimeZone, TimeZone targetTimeZone, int dateIndex) throws ExecutionException, ConfigurationException {
    try {
      // One format is shared by all samples of the object, and it parses and formats in the JVM
      // default time zone.
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      Iterator sampleIterator = dto.getSampleIterator();
      while(sampleIterator.hasNext()) {
        Object[] sampleValues = (Object[]) sampleIterator.next();

        // Get DayTime field
        Object sampleDate = sampleValues[dateIndex];
        // Get date String

        String dateString = getDateString(sampleDate);

        // In a container convert to EC time, otherwise add one hour to the time
        String convertedDate = null;
        // Both branches must yield text in the yyyy-MM-dd'T'HH:mm:ss pattern. It is parsed again
        // below, and a mismatch fails the whole object with ExecutionException.
        if(UtilityFactory.isInContainer()) {
          convertedDate = SchedulerUtil.LocalToECDate(dateString);
          // Only the local parameter is reassigned, so the scheduler's zone replaces the
          // configured zone for this sample and every later sample of the same object.
          targetTimeZone = SchedulerUtil.getTimeZone();
        } else {
          convertedDate = dateString;
          Date convertedDateObject = simpleDateFormat.parse(convertedDate);
          Calendar c = Calendar.getInstance();
          c.setTimeInMillis(convertedDateObject.getTime());
          // Calendar arithmetic rolls over day boundaries, so 23:30:00 becomes 00:30:00 of the
          // next day.
          c.add(Calendar.HOUR, 1);
          convertedDateObject = c.getTime();
          convertedDate = simpleDateFormat.format(convertedDateObject);
        }

        Calendar sourceTime = Calendar.getInstance();

          // Parse the converted date and derive the summer time indication from the target time zone
          Date sourceDate = simpleDateFormat.parse(convertedDate);
          // The parsed Date is written back into the sample array whatever type the slot held
          // before, so a String or Calendar slot ends up holding a Date.
          sourceTime.setTime(sourceDate);
          // The flag is "Y" only when the target zone observes daylight saving time at that
          // instant; for UTC it is always "N".
          int offset = targetTimeZone.getOffset(sourceTime.getTimeInMillis());
          int dst = targetTimeZone.getDSTSavings();
          String summerTime = targetTimeZone.inDaylightTime(sourceDate) ? "Y" : "N";

          // Set sample DayTime to converted value
          sampleValues[dateIndex] = sourceDate;

          // Set SummerTime indication if present
          if(useSummerTime.equalsIgnoreCase("Y")) {
            // The index is looked up again for each sample and depends on the attribute that
            // process added.
            int summerTimeIndex = dto.getFieldIndex("SUMMER_TIME");
            sampleValues[summerTimeIndex] = summerTime;
          }
      }
    } catch (ParseException e) {
      throw new ExecutionException("Could not interpret date value");
    }
  }
  private String getDateString(Object dateSource) throws ExecutionException {
    // Strings pass through unchanged, and Date and Calendar values are formatted in the default
    // zone. Null or any other type throws ExecutionException and stops the object.
    if(dateSource instanceof String) {
      return (String)dateSource;
    } else if(dateSource instanceof Date) {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      return sdf.format((Date)dateSource);
    } else if(dateSource instanceof Calendar) {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      return sdf.format(((Calendar)dateSource).getTime());
    } else {
      throw new ExecutionException("Service does not support interpretation of given date type");
    }
  }
  private void notifyStatusListeners() {
    for (IStatusListener listener : statusListeners) {
      listener.complete(this);
    }
    // Called once after the input queue is drained, and it also marks the output queue finished.
    outputQueue.setFinished();
  }

  public void setServiceId(String id) {
    this.serviceId = id;
  }

  public void run() {
    try {
      // Checked exceptions are rethrown unchecked with only their message. On failure the
      // listeners are not notified and the output queue is not finished.
      process();
    } catch (ExecutionException e) {
      throw new RuntimeException(e.getMessage());
    } catch (ConfigurationException e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  public void setInputQueue(IDataTransferObjectQueue queue) {
    this.inputQueue = queue;
  }

  public void setConfig(IConfig config) {
    this.config = config;
  }

}
