/*
 * Bridges the tag adapter interface to a native library through JNI. The constructor loads the
 * library from a path, and each interface method turns its Java arguments into plain values, calls
 * its matching native method and converts the returned result object back into Java lists. Every
 * native result carries an error flag and message, and a set flag becomes an AdapterException
 * carrying that message. Time strings are parsed with DateHelper's formatter into epoch
 * milliseconds. Multi-tag queries call the native side once per map key and join the results in
 * key-set order.
 */
package com.ec.frmw.is.engine.adapter.external;

import com.ec.frmw.is.engine.adapter.A_TagAdapter;
import com.ec.frmw.is.engine.adapter.I_TagAdapter;
import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.MissingLibraryException;
import com.ec.frmw.is.engine.exception.NativeException;
import com.ec.frmw.is.engine.model.I_CommandObject;
import com.ec.frmw.is.engine.model.I_Sample;
import com.ec.frmw.is.engine.util.DateHelper;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class TagAdapter extends A_TagAdapter implements I_TagAdapter {
  /**
   * The logger is named after this class, not the concrete subclass, so all subclasses log under
   * one category.
   */
  protected Logger    logger = Logger.getLogger(TagAdapter.class);

  /**
   * System.load expects an absolute file path, unlike System.loadLibrary.
   */
  public TagAdapter(String library) throws MissingLibraryException {
    try {
      logger.debug("Loading library " + library);
      System.load(library);
      logger.debug("Library: " + library + " loaded");
    } catch (Exception e) {
      throw new MissingLibraryException("Could not load library: " + library, e);
    } catch (UnsatisfiedLinkError e) {
      throw new MissingLibraryException("Could not load library: " + library, new Exception(e));
    }
  }

  /**
   * Implements I_TagAdapter.finalizeAdapter()
   */
  @Override
  public void finalizeAdapter() throws ConfigurationException, AdapterException {
    // Native failures come back in the result object rather than as a thrown exception, so the
    // flag is checked here.
    NativeResultVoidObject resultObject = finalizeAdapterNative();

    if (resultObject.isError()) {
      throw new AdapterException("Error in native code: " + resultObject.getErrorMsg());
    }
  }

  public native NativeResultVoidObject finalizeAdapterNative();

  @Override
  public List<I_Sample> getAggregation(Map<String, Integer> tagsMap, String fromDate, String toDate, int resolution, int function)
      throws AdapterException {
    // Only the map keys are used as tag names; the Integer values are ignored.
    List<String> tags = new LinkedList<String>();
    tags.addAll(tagsMap.keySet());

    List<I_Sample> sampleList = new LinkedList<I_Sample>();

    logger.debug("Retrieving aggregated sample for period " + fromDate + " - " + toDate);
    try {
      // Both dates are parsed before any native call, so a malformed toDate fails before any work
      // is done and surfaces as the ParseException branch.
      long fromMillis = DateHelper.getSimpleDateFormater().parse(fromDate).getTime();
      long toMillis = DateHelper.getSimpleDateFormater().parse(toDate).getTime();

      for (String tag : tags) {
        // One native call per tag. Each tag's samples are appended whole, so the result is grouped
        // by tag in key-set order.
        NativeResultSampleArray resultObject = getAggregationNative(tag, fromMillis, toMillis, resolution, function);

        if (resultObject.isError()) {
          throw new AdapterException("Error in native code: " + resultObject.getErrorMsg());
        }

        // A null array here makes the loop throw a NullPointerException, which the generic catch
        // turns into the "Could not communicate" AdapterException.
        I_Sample[] samples = resultObject.getSampleArray(); 

        for(I_Sample sample : samples) {
          sampleList.add(sample);
        }
      }
    } catch (ParseException e) {
      throw new AdapterException("Could not interpret time " + fromDate + " or " + toDate + " according to time format yyyy-MM-dd'T'HH:mm", e);
    } catch (NativeException e) {
      throw new AdapterException("Could not retrieve latest sample", e);
    } catch (AdapterException e) {
      // Rethrown as is so the catch-all below does not wrap the error-flag exceptions a second
      // time.
      throw e;
    } catch (Exception e) {
      throw new AdapterException("Could not communicate with external adapter", e);
    }
    
    logger.debug("Returned " + sampleList.size() + " aggregated sample");

    return sampleList;
  }

  public native NativeResultSampleArray getAggregationNative(String tag, long fromMillis, long toMillis, int resolution, int function)
      throws NativeException;

  @Override
  public I_CommandObject[] getCommands() {
    // Returns null rather than an empty array, so callers must check for null.
    return null;
  }

  /**
   * Implements I_TagAdapter.getLatest(Map, String)
   */
  @Override
  public List<I_Sample> getLatest(Map<String, Integer> tagsMap, String beforeTime) throws AdapterException {
    List<String> tags = new LinkedList<String>();
    tags.addAll(tagsMap.keySet());

    List<I_Sample> sampleList = new LinkedList<I_Sample>();

    // Declared outside the loop so that afterwards it holds the last tag's array, which the null
    // check and the final log line read.
    I_Sample[] samples = null;

    logger.debug("Retrieving latest value before " + beforeTime);
    try {
      long beforeMillis = DateHelper.getSimpleDateFormater().parse(beforeTime).getTime();

      for (String tag : tags) {
        NativeResultSampleArray resultObject = getLatestNative(tag, beforeMillis);

        if (resultObject.isError()) {
          throw new AdapterException("Error in native code: " + resultObject.getErrorMsg());
        }

        samples = resultObject.getSampleArray();
        
        if(samples!=null && samples.length>0) {
          // Only the first sample of each tag's array is kept. For example, three tags with arrays
          // of sizes 2, 0 and 1 give a list of two samples.
          sampleList.add(samples[0]);
        }
      }
      // This returns null when tagsMap is empty or when no tag gave a sample and the last tag
      // returned a null array. Otherwise the collected samples are returned.
      if(samples==null && sampleList.isEmpty()) {
        return null;
      }
    } catch (ParseException e) {
      throw new AdapterException("Could not interpret time " + beforeTime + " according to time format yyyy-MM-dd'T'HH:mm", e);
    } catch (NativeException e) {
      throw new AdapterException("Could not retrieve latest sample", e);
    } catch (AdapterException e) {
      throw e;
    } catch (Exception e) {
      throw new AdapterException("Could not communicate with external adapter", e);
    }
    // Reflects only the last tag's array, so it can print "not found" even when earlier tags added
    // samples.
    logger.debug("Latest value " + (samples!=null ? "found" : "not found"));

    return sampleList;
  }

  public native NativeResultSampleArray getLatestNative(String tag, long beforeMillis) throws NativeException;

  @Override
  public List<I_Sample> getSamples(Map<String, Integer> tagsMap, String fromDate, String toDate) throws AdapterException {
    List<String> tags = new LinkedList<String>();
    tags.addAll(tagsMap.keySet());

    List<I_Sample> sampleList = new LinkedList<I_Sample>();

    // Logs at info level, unlike the debug logging in the aggregation and latest-value methods.
    logger.info("Retrieving samples for period " + fromDate + " - " + toDate);
    try {
      long fromMillis = DateHelper.getSimpleDateFormater().parse(fromDate).getTime();
      long toMillis = DateHelper.getSimpleDateFormater().parse(toDate).getTime();

      for (String tag : tags) {
        NativeResultSampleArray resultObject = getSamplesNative(tag, fromMillis, toMillis);

        if (resultObject.isError()) {
          throw new AdapterException("Error in native code: " + resultObject.getErrorMsg());
        }

        I_Sample[] samples = resultObject.getSampleArray(); 

        for(I_Sample sample : samples) {
          sampleList.add(sample);
        }
      }
    } catch (ParseException e) {
      throw new AdapterException("Could not interpret time " + fromDate + " or " + toDate + " according to time format yyyy-MM-dd'T'HH:mm", e);
    } catch (NativeException e) {
      throw new AdapterException("Could not retrieve latest sample", e);
    } catch (AdapterException e) {
      throw e;
    } catch (Exception e) {
      throw new AdapterException("Could not communicate with external adapter", e);
    }
    
    logger.info(sampleList.size() + " samples found for period " + fromDate + " - " + toDate);

    return sampleList;
  }

  public native NativeResultSampleArray getSamplesNative(String tag, long fromMillis, long toMillis) throws NativeException;

  @Override
  public List<String> getTagList(String tagFilter) throws AdapterException {
    List<String> tagList = new LinkedList<String>();

    try {
      // The filter is passed to the native side unchanged; its syntax is defined there.
      NativeResultStringArray resultObject = getTagListNative(tagFilter);

      if (resultObject.isError()) {
        throw new AdapterException("Error in native code: " + resultObject.getErrorMsg());
      }

      String[] tags = resultObject.getStringArray(); 

      // A null array here throws a NullPointerException, which ends in the generic "Could not
      // communicate" exception.
      for(String tag : tags) {
        tagList.add(tag);
      }
    } catch (NativeException e) {
      throw new AdapterException("Could not retrieve tag list", e);
    } catch (AdapterException e) {
      throw e;
    } catch (Exception e) {
      throw new AdapterException("Could not communicate with external adapter", e);
    }
    
    return tagList;
  }

  public native NativeResultStringArray getTagListNative(String tagFilter) throws NativeException;

  /**
   * Implements I_TagAdapter.initializeAdapter()
   */
  @Override
  public void initializeAdapter(Map<String, Object> parameters, Map<String, Object> adapterAttributes) throws ConfigurationException,
      AdapterException {
    // Flattens the parameters into rows of key and value for JNI, in key-set order. For example,
    // {"host" to "h1", "port" to "5"} becomes [["host","h1"],["port","5"]]. The adapterAttributes
    // map is not passed on.
    String[][] parameterArray = new String[parameters.size()][2];
    int index = 0;
    for (String parameter : parameters.keySet()) {
      // The cast throws ClassCastException for any non-String value. It is not caught here, so it
      // reaches the caller unwrapped.
      String paramValue = (String) parameters.get(parameter);
      parameterArray[index][0] = parameter;
      parameterArray[index][1] = paramValue;
      index++;
    }
    NativeResultVoidObject resultObject = initializeAdapterNative(parameterArray);

    if (resultObject.isError()) {
      throw new AdapterException("Error in native code: " + resultObject.getErrorMsg());
    }
  }

  public native NativeResultVoidObject initializeAdapterNative(String[][] parameterArray);
}
