/*
 * Drains an input queue of data transfer objects and writes the samples of each object to EC class
 * data as one batch through the ECAdapter. For every sample, process joins the names of the
 * non-null fields into one semicolon-separated string and gathers the values in a list. It takes
 * the class name from the DATA_CLASS field, and getConditionList widens a DAYTIME condition to
 * span the dates seen so far. After the last sample of an object, the names, values and condition
 * go to updateClassDataByBatch and the buffers are reset. setAdapter and setInputQueue come before
 * processing, and finalizeService comes after it because it drops the adapter.
 */
package com.ec.frmw.is.ext.ec.service;

import com.ec.frmw.is.core.adapter.IAdapter;
import com.ec.frmw.is.core.config.IConfig;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IDataTransferObject;
import com.ec.frmw.is.core.model.IDataTransferObjectQueue;
import com.ec.frmw.is.core.model.IStatusListener;
import com.ec.frmw.is.engine.model.impl.ECISValue;
import com.ec.frmw.is.core.service.ISourceService;
import com.ec.frmw.is.core.service.ITargetService;
import com.ec.frmw.is.ext.ec.adapter.ECAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The target EC capable service is turning a DataTransferObject into
 * class data updates through the EC adapter
 *
 */

public class ECClassService implements ISourceService, ITargetService {

  // SimpleDateFormat used for date attribute and condition values
  private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

  static Logger log = Logger.getLogger(ECClassService.class);
  private ECAdapter classAdapter = null;
  private String elementId;
  private List<IStatusListener> statusListeners = new LinkedList<IStatusListener>();
  private IDataTransferObjectQueue targetQueue;
  private IDataTransferObjectQueue sourceQueue;
  private IConfig config;

  public void finalizeService() throws ExecutionException, ConfigurationException {
    log.info("Finalizing Source");
    this.classAdapter.finalizeAdapter();
    this.classAdapter = null;
  }

  public void initializeService() throws ExecutionException, ConfigurationException {
  }

  public void process() throws ExecutionException, ConfigurationException {

    IDataTransferObject dto = null;

    String dtoNameString = "";
    String attributeNamesString = "";

    // Declared outside both loops, so an object with no DATA_CLASS value is written under the
    // class name from an earlier object, or under null if it is the first.
    String className = null;
    String[] attributeList = null;
    Object[] attributeValues = null;

    // Shared by all samples of one object and reset after each batch, so the DAYTIME range covers
    // only that object's dates.
    String[] conditionList = new String[3];


    try {

      Vector attNamesVector = new Vector();
      Vector attValuesVector = new Vector();
      Iterator iter;

      // Count the number of success update
      int nUpdatedCounter = 0;

      // Ends when takeObject returns null. An object with no samples skips the inner loop and
      // sends no update.
      while((dto = sourceQueue.takeObject()) != null) {

        log.info("Samples: " + dto.getSampleSize());
        String[] names = dto.getSampleNames();


        iter = dto.getSampleIterator();

        // Build the attribute names and values by iterating over the whole list of samples
        while(iter.hasNext()) {

          attributeNamesString = "";

          Object[] sample = (Object[])iter.next();
          Vector attributeValuesSamples = new Vector();

          // Runs before the values are gathered, so every DAYTIME in the object, the last one
          // included, falls inside the condition sent with the batch.
          conditionList = getConditionList(conditionList,names, sample);


          for(int i = 0; i < sample.length; i++){
            Object sampleElement = sample[i];

            if(sampleElement != null){

              // DATA_CLASS only picks the target class and is kept out of the names and values.
              if(names[i].equals("DATA_CLASS"))
                className = (String) sampleElement;
              else  {
                dtoNameString = names[i] + ";";
                attributeNamesString += dtoNameString;


                // Each value gets a trailing semicolon to match the name string, except ECISValue
                // objects, which are added as they are.
                if (sampleElement instanceof String){
                  attributeValuesSamples.add(sampleElement+";");

                }
                else if (sampleElement instanceof ECISValue){
                  attributeValuesSamples.add(sampleElement);
                }
                else if (sampleElement instanceof Date){
                  // Dates use the same pattern as the DAYTIME condition.
                  String dateStringValue = sdf.format(sampleElement);
                  attributeValuesSamples.add(dateStringValue+";");

                }
                else {
                  attributeValuesSamples.add(String.valueOf(sampleElement)+";");
                }
              }

            }
          }//end for create list of attribute values per sample


          // The two vectors stay aligned by index, so entry n of each belongs to sample n.
          attNamesVector.add(attributeNamesString);
          attValuesVector.add(attributeValuesSamples);

          // after the last sample, send all collected samples as one batch update
          if(!iter.hasNext()){

            // Copies the vectors into the arrays the adapter takes, one entry per sample.
            attributeList = new String[attNamesVector.size()];
            attributeValues = new Object[attValuesVector.size()];

            Iterator iterAtt = attNamesVector.iterator();
            Iterator iterVal = attValuesVector.iterator();

            int attCount = 0;
            while(iterAtt.hasNext()){
              attributeList[attCount] = (String) iterAtt.next();
              attCount++;
            }

            int valCount = 0;
            while(iterVal.hasNext()){
              attributeValues[valCount] = iterVal.next();
              valCount++;
            }

            //Evaluate time for update
            long millisStart = new Date().getTime();
            log.info("*********** TRYING UPDATE ON " +  className +  " **********");

            classAdapter.updateClassDataByBatch(className,attributeList,attributeValues,conditionList);

            long millisEnd = new Date().getTime();
            log.info("*********** UPDATE USED " + (millisEnd - millisStart) +" ms ***********");

            // Counts batches, not samples, and only goes up when updateClassDataByBatch returns
            // without throwing.
            nUpdatedCounter++;
            log.info("Update number : " + nUpdatedCounter + " successfully run");

            //clear vectors and String arrays
            attNamesVector.clear(); attValuesVector.clear();
            attributeList = null; attributeValues = null;
            // A new array, so the next object's condition starts empty instead of widening this
            // one.
            conditionList = new String[3];

          }

        }//end while samples

      } //end while DTO's

      // Reached only after the input queue is drained.
      notifyStatusListeners();

    } catch (InterruptedException e) {
      throw new ExecutionException("Failed to process the EC Class Service");
    }
  }

  // Fills the DAYTIME condition (name, value and operator) covering the dates of the samples seen so far
  private String[] getConditionList(String[] conditionList, String[] names, Object[] sample) {

    // Empty strings mean that no condition has been started yet.
    String conditionName = (conditionList[0] != null)?conditionList[0]:"";
    String conditionValue = (conditionList[1] != null)?conditionList[1]:"";
    String conditionOperator = (conditionList[2] != null)?conditionList[2]:"";

    for(int i = 0; i < sample.length; i++) {
      if(sample[i] != null && names[i].equals("DAYTIME")){
        // DAYTIME values must be Date objects, and any other type throws ClassCastException.
        Date sampleDate = (Date) sample[i];

        // Trace for samples at time A, then C later than A, then B earlier than A. A gives name
        // DAYTIME;, value A; and operator =;. C gives name DAYTIME;DAYTIME, value A;C; and
        // operator >=;<=;. B gives value B;C; with the same name and operator. A sample equal to
        // the current start changes nothing.
        if(conditionName == "") {
          conditionName = names[i] + ";";
          conditionValue = sdf.format(sampleDate) + ";";
          conditionOperator = "=;";
        }
        else {

          try{

            String sampleDateString = sdf.format(sampleDate);
            String[] conditionNameArray = conditionName.split(";");

            String[] conditionValueArray = conditionValue.split(";");
            Date cvStartDate = sdf.parse(conditionValueArray[0]);
            Date cvEndDate = conditionValueArray.length > 1 ? sdf.parse(conditionValueArray[1]) : sdf.parse(conditionValueArray[0]);

            String cvStartDateString = sdf.format(cvStartDate);
            String cvEndDateString = sdf.format(cvEndDate);

            if(!sampleDate.equals(cvStartDate)) {

              // The name is extended only once, because after that it splits into two parts.
              if(conditionNameArray.length == 1)
                conditionName = conditionName + "DAYTIME";

              if(sampleDate.after(cvEndDate))
                conditionValue = cvStartDateString + ";" + sampleDateString + ";";
              else if(sampleDate.before(cvStartDate))
                conditionValue = sampleDateString + ";" + cvEndDateString + ";";

              conditionOperator = ">=;<=;";
            }

          }catch (ParseException e) {
            // A parse failure only prints the stack trace and keeps the condition as it was.
            e.printStackTrace();
          }

        }

      }
    }

    conditionList[0] = conditionName;
    conditionList[1] = conditionValue;
    conditionList[2] = conditionOperator;

    return conditionList;

  }

  // Injects the adapter, which has to be an ECAdapter
  public void setAdapter(IAdapter adapter) {
    // Any adapter that is not an ECAdapter fails this cast with ClassCastException.
    this.classAdapter = (ECAdapter) adapter;
  }

  /**
   * Exceptions are printed and swallowed, so after a failure the listeners are never notified.
   */
  public void run() {
    try {
      this.process();
    } catch (ExecutionException e) {
      e.printStackTrace();
    } catch (ConfigurationException e) {
      e.printStackTrace();
    }
  }

  public void setServiceId(String id) {
   this.elementId = id;
  }

  public String getServiceId() {
   return this.elementId;
  }

  public void addStatusListener(IStatusListener statusListener) {
    this.statusListeners.add(statusListener);
  }

  private void notifyStatusListeners() {
    for (IStatusListener statusListener : this.statusListeners) {
      statusListener.complete(this);
    }
  }

  /**
   * The output queue is stored but not used by this service
   */
  public void setOutputQueue(IDataTransferObjectQueue queue) {
    this.targetQueue = queue;
  }

  public void setInputQueue(IDataTransferObjectQueue queue) {
    this.sourceQueue = queue;
  }

  public void setConfig(IConfig processConfig) {
    this.config = processConfig;
  }
}
