/*
 * Sums one numeric column over every sample the job has seen so far and emits the running total as
 * a single tag sample for each input. setConfig must come before initializeService, which picks
 * the column name, and both queues must be set before run, which calls process. process takes each
 * input object, adds its rows to an accumulating object kept as the job property previousDTO, and
 * puts one result object on the output queue. When the input yields null it tells the listeners
 * and marks the output finished.
 */
package com.ec.frmw.is.core.service.impl;

import com.ec.frmw.is.core.adapter.ITagReader;
import com.ec.frmw.is.core.config.IConfig;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IDataTransferObject;
import com.ec.frmw.is.core.model.IDataTransferObjectQueue;
import com.ec.frmw.is.core.model.IStatusListener;
import com.ec.frmw.is.core.model.impl.DataTransferObject;
import com.ec.frmw.is.core.service.ISourceService;
import com.ec.frmw.is.core.service.ITargetService;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class GenericAggregateService implements ISourceService,
        ITargetService {
	private static String PROPERTY_KEY_FIELDS = "PROPERTY_KEY_FIELDS";
	private static String PROPERTY_VALUE_FIELD="PROPERTY_VALUE_FIELD";
	private String aggValueField="DTO_FIELD.TAG_VALUE";
	private IConfig config;
	@SuppressWarnings("unused")
	private List<String> keyFields;
    private List<IStatusListener> statusListeners = new LinkedList<IStatusListener>();
	private IDataTransferObjectQueue sourceQueue;
	private IDataTransferObjectQueue targetQueue;
	
	/* (non-Javadoc)
	 * @see com.ec.frmw.is.core.service.IService#addStatusListener(com.ec.frmw.is.core.model.IStatusListener)
	 */
	public void addStatusListener(IStatusListener statusListener) {
		statusListeners.add(statusListener);
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.core.service.IService#finalizeService()
	 */
	public void finalizeService() throws ExecutionException, ConfigurationException {
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.core.service.IService#getServiceId()
	 */
	public String getServiceId() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.core.service.IService#initializeService()
	 */
	public void initializeService() throws ExecutionException, ConfigurationException {
		String valueField = config.getServiceProperty(PROPERTY_VALUE_FIELD);
		// A missing PROPERTY_VALUE_FIELD keeps the default column name DTO_FIELD.TAG_VALUE.
		aggValueField = valueField != null ? valueField : aggValueField;
		keyFields = (List<String>)config.getServiceObjectProperty(PROPERTY_KEY_FIELDS);
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.core.service.IService#process()
	 */
	public void process() throws ExecutionException, ConfigurationException {
		IDataTransferObject dto;
		try {
			// takeObject returns null only after upstream is marked finished or failed and the
			// queue is drained, which ends this loop.
			while((dto = sourceQueue.takeObject()) != null){
					IDataTransferObject resultDTO = this.aggregateWithExistingData(dto);
					targetQueue.putObject(resultDTO);
			}
			notifyStatusListeners();
		} catch (InterruptedException e) {
			// Restores the interrupt flag and still notifies, so the downstream queue is marked
			// finished even when the thread is interrupted.
			Thread.currentThread().interrupt();
			notifyStatusListeners();
		}
		
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		try {
			process();
		} catch (ExecutionException e) {
			// Exceptions from process are printed, not rethrown, so the thread simply ends.
			e.printStackTrace();
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.core.service.IService#setConfig(com.ec.frmw.is.core.config.IConfig)
	 */
	public void setConfig(IConfig processConfig) {
        config = processConfig;		
	}


	/* (non-Javadoc)
	 * @see com.ec.frmw.is.core.service.ITargetService#setInputQueue(com.ec.frmw.is.core.model.IDataTransferObjectQueue)
	 */
	public void setInputQueue(IDataTransferObjectQueue queue) {
		this.sourceQueue = queue;
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.core.service.ISourceService#setOutputQueue(com.ec.frmw.is.core.model.IDataTransferObjectQueue)
	 */
	public void setOutputQueue(IDataTransferObjectQueue queue) {
		this.targetQueue = queue;
		
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.core.service.IService#setServiceId(java.lang.String)
	 */
	public void setServiceId(String id) {
		
	}
	private IDataTransferObject aggregateWithExistingData(IDataTransferObject inputDTO) throws ExecutionException{
		IDataTransferObject resultDTO;
		resultDTO = new DataTransferObject();
		// With DataTransferObject inputs an unknown field name gives index 0, not -1, so the first
		// column is the one summed.
		int aggValueFieldIndex = inputDTO.getFieldIndex(this.aggValueField);
		try {
			IDataTransferObject previousDTO = (IDataTransferObject)config.getJobObjectProperty("previousDTO");
			// The first input fixes the accumulator's names and types, and the accumulator is
			// stored in the job configuration so later inputs reuse it; later rows must match
			// those types or addSample throws ExecutionException.
			if (previousDTO == null)  {
				previousDTO = new DataTransferObject();
				previousDTO.setSampleTypes(inputDTO.getSampleNames(), inputDTO.getSampleTypes());
				config.setJobObjectProperty("previousDTO", previousDTO);
			}
			for(Iterator sampleIter = inputDTO.getSampleIterator(); sampleIter.hasNext();){
				Object[] sample = (Object[])sampleIter.next();
				previousDTO.addSample(sample);
			}
			resultDTO.setSampleTypes(new String[] { ITagReader.DTO_FIELD_TAG_ID, ITagReader.DTO_FIELD_TAG_TIMESTAMP,
					ITagReader.DTO_FIELD_TAG_QUALITY, ITagReader.DTO_FIELD_TAG_VALUE },
					new Class[] { String.class, String.class, Integer.class, Double.class });
			// Sums over every accumulated row, not just this input's. Inputs with values 1.5 and
			// 2.0 give 3.5, and a next input with 4.0 gives 7.5. Each value must be a non-null
			// Double, or the cast and unboxing fail.
			double aggValue = 0;
			for(Iterator resultSampleIter = previousDTO.getSampleIterator(); resultSampleIter.hasNext();){
				Object[] sample = (Object[])resultSampleIter.next();
				aggValue +=(Double)sample[aggValueFieldIndex];
			}
			// The result is one tag sample (id, timestamp, quality, value), whatever the input's
			// schema, so the row is typed String, String, Integer and Double, since 0 boxes to
			// Integer.
			Object[] newSample = {"AggSample","",0,new Double(aggValue)};
			resultDTO.addSample(newSample);
			config.commitChanges();
		} catch (ConfigurationException ex) {
			// A ConfigurationException from the job property or the sample types becomes an
			// ExecutionException, which is what process sees.
			throw new ExecutionException("Cannot retrieve previous DTOs");
		}
		return resultDTO;
	}
	
	  /**
     * <p>loop through all added <code>IStatusListener</code> and preform
     * its <code>complete</code> method</p>
     */
    private void notifyStatusListeners() {
        if(statusListeners!=null){
            for (IStatusListener statusListener : statusListeners) {
                statusListener.complete(this);
            }
        }
        // Marking the output finished after the listeners run lets the next consumer's takeObject
        // return null once it has drained the queue.
        this.targetQueue.setFinished();

    }
}
