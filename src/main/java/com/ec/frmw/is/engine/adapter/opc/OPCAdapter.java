/*
 * Serves the engine's tag-adapter calls (raw samples, latest values, aggregates, tag lists and
 * status) through OPC HDA operations inherited from OpcHdaStateHolder. initializeAdapter must run
 * first: it builds the aggregation mapping and installs the server wrapper and result converter.
 * Error, warning and success maps accumulate in the inherited state across calls until getStatus
 * reports and clears them. getLatest snapshots those maps and restores them between its fallback
 * queries.
 */
package com.ec.frmw.is.engine.adapter.opc;

import com.ec.frmw.is.engine.adapter.A_TagAdapter;
import com.ec.frmw.is.engine.adapter.I_TagAdapter;
import com.ec.frmw.is.engine.adapter.opc.connect.ECOPCException;
import com.ec.frmw.is.engine.adapter.opc.connect.I_OPCHDACallableHolder;
import com.ec.frmw.is.engine.adapter.opc.connect.I_OPCHDAResultConverter;
import com.ec.frmw.is.engine.adapter.opc.connect.OpcHdaStateHolder;
import com.ec.frmw.is.engine.adapter.opc.connect.jinterop.JInteropOPCHDACallable;
import com.ec.frmw.is.engine.adapter.opc.connect.jinterop.JinteropHDAItemToECISampleConverter;
import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.model.I_CommandObject;
import com.ec.frmw.is.engine.model.I_Sample;
import com.ec.frmw.is.engine.model.I_Tag;
import com.ec.frmw.is.engine.model.I_TagStatus;
import com.ec.frmw.is.engine.model.impl.Tag;
import com.ec.frmw.is.engine.model.impl.TagStatus;
import com.ec.frmw.is.engine.util.DateHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Adapter to get data from Opc Server via Opc-Hda-Connector.
 */
public class OPCAdapter extends OpcHdaStateHolder implements I_TagAdapter {

  private final Logger log = Logger.getLogger(OPCAdapter.class);

  /**
   * Maps an engine aggregation code to an OPC aggregate id. It is empty until initializeAdapter
   * fills it, so before that every code except 0 and 6 is rejected.
   */
  private Map<Integer, Integer> aggMapping;

  private String adapterId;

  /**
   * Used only to hold the default record status.
   */
  private A_TagAdapter delegate = new A_TagAdapter();

  /**
   * Set when SKIP_STATUS_REQUEST is present, so isAvailable reports true without asking the
   * server.
   */
  private boolean skipStatusRequest;

  /**
   * Status maps captured by createRestorePoint and re-installed before each fallback query in
   * getLatest.
   */
  private Map<String, String> restoreErrorMap;
  private Map<String, String> restoreWarningMap;
  private Map<String, Long> restoreSuccessfulCount;

  /**
   * initialize member variables.
   */
  public OPCAdapter() {
    aggMapping = new HashMap<Integer, Integer>();
  }

  @Override
  public String getAdapterId() {
    return adapterId;
  }

  @Override
  public void setAdapterId(String adapterId) {
    this.adapterId = adapterId;
  }

  @Override
  public List<I_Sample> getAggregation(Map<String, Integer> tags, String fromDate, String toDate, int resolution, int function) throws AdapterException {
    if (log.isInfoEnabled()) {
      log.info("---OPC Adapter getAgg--- " + tags.toString());
    }

    // Both dates are parsed before dispatch, so a malformed date throws AdapterException for every
    // function code.
    long endTS = stringToTs(toDate);
    long startTS = stringToTs(fromDate);
    // Code 0 means raw samples and code 6 means latest value; every other code needs an entry in
    // aggMapping.
    if (function == 0) {
      // execute getSamples and return
      return getSamples(tags, fromDate, toDate);
    }
    if (function == 6) {
      // execute getLatest and return
      return getLatest(tags, toDate);
    }
    if (!aggMapping.containsKey(function))
    {
      throw new AdapterException("FUNCTION NOT SUPPORTED, please configure the mapping in ecisconfig.xml.\r\nAvailable aggregation functions are:\r\n" + getAvailableAggStr());
    }

    // otherwise execute getAggregations with sampling
    try {
      // Only code 2 passes true for the repeat flag.
      boolean repeatCallUntilAllValuesOrCountOut = function == 2;
      // Resolution arrives in seconds and is passed in milliseconds; for example, 60 becomes
      // 60000.
      return getAggregations(tags, startTS, endTS, (1000L * resolution), aggMapping.get(function), repeatCallUntilAllValuesOrCountOut);
    } catch (ECOPCException ecopc) {
      log.error("Error contacting OPC.", ecopc);
      throw new AdapterException("Error retrieving aggregated samples, please retry.", ecopc);
    }
  }

  /**
   * Backward search windows in milliseconds: 1 hour, 2 hours, 1 day, 1 week, 24*30*7 hours (210
   * days) and 365 days. The final -1 means everything back to time 0, because the period is then
   * set to endTS.
   */
  private static final long[] logicalPeriodLengths = { 1*60*60*1000, 2*60*60*1000, 24L*60*60*1000, 24L*7*60*60*1000, 24L*30*7*60*60*1000, 24L*365*60*60*1000, -1L };
  @Override
  public List<I_Sample> getLatest(Map<String, Integer> tags, String beforeTime) throws AdapterException {
    long endTS = stringToTs(beforeTime);
    try {
      //first try: use readAtTime Method
      List<I_Sample> readAtTime = readAtTime(tags, endTS);
      if (!readAtTime.isEmpty()) {
        for (I_Sample sample : readAtTime) {
        	//adjust output timestamp to ensure a time interval of 1000 for variables with no adapted value
          sample.setTimeStamp(DateHelper.getISODate((stringToTs(sample.getTimeStamp()) - 1000)));
        }
        return readAtTime;
      }

      //fallback: read history backwards
      readAtTime = new ArrayList<I_Sample>();
      createRestorePoint();
      // Each tag is queried alone, in windows of increasing size, until one returns a sample. The
      // query passes the end time first and the earlier bound second, and the first returned
      // sample is kept. A tag with no data in any window adds nothing.
      for (String key : tags.keySet()) {
        Map<String, Integer> tempM = new HashMap<String, Integer>();
        tempM.clear();
        tempM.put(key, tags.get(key));
        boolean foundSample = false;
        for (int i = 0; i < logicalPeriodLengths.length && !foundSample; i++) {
          // Status is reset to the snapshot before each attempt, so errors from empty or failed
          // narrower windows are not carried into the next one.
          backupToRestorePoint();
          long period = logicalPeriodLengths[i];
          if (period == -1) {
            period = endTS;
          }
          List<I_Sample> samples = getHistoricalData(tempM, endTS, endTS - period, 0);
          if (!samples.isEmpty()) {
            readAtTime.add(samples.get(0));
            foundSample = true;
          }
        }
      }
      return readAtTime;
    } catch (ECOPCException ecopc) {
      log.error("Error contacting OPC.", ecopc);
      throw new AdapterException("Error retrieving samples, please retry.", ecopc);
    }
  }

  private void backupToRestorePoint() {
    setErrorMap(restoreErrorMap);
    setWarningMap(restoreWarningMap);
    setSuccessCount(restoreSuccessfulCount);
  }

  private void createRestorePoint() {
    restoreErrorMap = getErrorMap();
    restoreWarningMap = getWarningMap();
    restoreSuccessfulCount = getSuccessCount();
  }

  @Override
  public List<I_Sample> getSamples(Map<String, Integer> tags, String fromDate, String toDate) throws AdapterException {
    if (log.isInfoEnabled()) {
      log.info("---OPC Adapter getSamples--- " + tags.toString() + " from " + fromDate + " to " + toDate);
    }
    try {
      return getHistoricalData(tags, stringToTs(fromDate), stringToTs(toDate), 0);
    } catch (ECOPCException ecopc) {
      log.error("Error contacting OPC.", ecopc);
      throw new AdapterException("Error retrieving samples, please retry.", ecopc);
    }
  }

  /**
   * Parses with DateHelper's formatter and reports a bad string as an AdapterException that
   * includes the text.
   */
  private long stringToTs(String toDate) throws AdapterException {
    long endTS = 0;
    try {
      endTS = DateHelper.getSimpleDateFormater().parse(toDate).getTime();
    } catch (ParseException e) {
      throw new AdapterException("Wrong date format, todate=" + toDate, e);
    }
    return endTS;
  }

  @Override
  public I_TagStatus getStatus() {
    // Warnings and errors are copied into the result, and success counts are added only for tags
    // without an error. clearStatus then empties the inherited maps, so each call reports only
    // activity since the previous call.
    I_TagStatus tagStatus = new TagStatus();
    Map<String, String> err = getErrorMap();
    Map<String, String> warn = getWarningMap();
    for (String tag : warn.keySet()) {
      tagStatus.addWarning(new Tag(tag), warn.get(tag));
    }
    for (String tag : err.keySet()) {
      tagStatus.addError(new Tag(tag), err.get(tag));
    }

    Map<I_Tag, Long> actuallyUpdatingIt = tagStatus.getSuccessfulCount();
    Map<String, Long> successCount = getSuccessCount();
    for (String tag : successCount.keySet()) {
      if (!err.containsKey(tag)) {
        actuallyUpdatingIt.put(new Tag(tag), successCount.get(tag));
      }
    }

    clearStatus();
    return tagStatus;
  }

  @Override
  public List<String> getTagList(String tagFilter) throws AdapterException {
    try {
      return getItemTags(tagFilter);
    } catch (ECOPCException e) {
      log.error("Error contacting OPC", e);
      throw new AdapterException("Error getting tags, please retry.", e);
    }
  }

  @Override
  public void initializeAdapter(Map<String, Object> adapterParameters, Map<String, Object> adapterAttributes) throws ConfigurationException, AdapterException {

    try {

      // Default codes are 2, 4 and 3; each can be overridden by configuration. Codes 1 and 5 exist
      // only when configured.
      aggMapping = new HashMap<>();
      aggMapping.put(2, 4); //aggregation AVG
      aggMapping.put(4, 9); //aggregation MAX
      aggMapping.put(3, 7); //aggregation MIN
      addVarToMappingIfConfigured(adapterParameters, 2, "FUNCTION_AVG");
      addVarToMappingIfConfigured(adapterParameters, 4, "FUNCTION_MAX");
      addVarToMappingIfConfigured(adapterParameters, 3, "FUNCTION_MIN");
      // SUM aggregation, only available if configured
      addVarToMappingIfConfigured(adapterParameters, 1, "FUNCTION_SUM");
      // Mean aggregation, only available if configured
      addVarToMappingIfConfigured(adapterParameters, 5, "FUNCTION_MEAN");

      I_OPCHDACallableHolder interopOPCHDACallable = new JInteropOPCHDACallable();
      interopOPCHDACallable.initLazySessionImpl(adapterParameters);

      // Only presence is checked, so any value, including "false", enables the skip.
      if(adapterParameters.containsKey("SKIP_STATUS_REQUEST")){
        skipStatusRequest = true;
      }

      setServerWrapper(interopOPCHDACallable);
    } catch (Exception e) {
      log.error("Error contacting OPC.", e);
      throw new ConfigurationException("Error initializing adapter.", e);
    }

    String goodQuality = "";
    String badQuality = "";
    // Quality markers default to empty strings when not configured.
    if (adapterParameters.containsKey("goodQuality")) {
      goodQuality = (String) adapterParameters.get("goodQuality");
    }
    if (adapterParameters.containsKey("badQuality")) {
      badQuality = (String) adapterParameters.get("badQuality");
    }

    I_OPCHDAResultConverter resultConverter = new JinteropHDAItemToECISampleConverter();

    resultConverter.setQualityMarkers(goodQuality, badQuality);
    setResultConverter(resultConverter);
  }

  private void addVarToMappingIfConfigured(Map<String, Object> adapterParameters, int toLookFor, String toLookForStr) throws ConfigurationException {
    // A numeric key wins over the named key. For example, {"2":"5","FUNCTION_AVG":"6"} maps code 2
    // to 5. A value that is not an integer fails initialization.
    if (adapterParameters.containsKey(Integer.toString(toLookFor))) {
      try {
        aggMapping.put(toLookFor, Integer.parseInt(adapterParameters.get(Integer.toString(toLookFor)).toString()));
      } catch (NumberFormatException nfe) {
        throw new ConfigurationException("Error initializing adapter.", nfe);
      }
    } else if (adapterParameters.containsKey(toLookForStr)) {
      try {
        aggMapping.put(toLookFor, Integer.parseInt(adapterParameters.get(toLookForStr).toString()));
      } catch (NumberFormatException nfe) {
        throw new ConfigurationException("Error initializing adapter.", nfe);
      }
    }
  }

  @Override
  public void finalizeAdapter() throws ConfigurationException, AdapterException {
    flush();
  }

  @Override
  public I_CommandObject[] getCommands() {
    return null;
  }

  @Override
  public String getDefaultRecordStatus() {
    return delegate.getDefaultRecordStatus();
  }

  @Override
  public void setDefaultRecordStatus(String defaultRecordStatus) {
    delegate.setDefaultRecordStatus(defaultRecordStatus);

  }

  @Override
  public boolean supportReadAtTimes() {
    // Returns false, which pairs with readAtTimes throwing, so callers must check this first.
    return false;
  }

  @Override
  public List<I_Sample> readAtTimes(Map<String, Integer> tags, List<Long> timestamps, long timeStampAdjustment) {
    //not supported
    throw new UnsupportedOperationException("Not implemented.");
  }

  @Override
  public boolean isAvailable() {
    // With the skip flag set, availability is reported without contacting the server.
    if(skipStatusRequest){
      return true;
    }
    return isServerAvailable();
  }

}
