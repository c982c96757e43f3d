/*
 * Acts as a pipeline source that turns configured source tags into batches of random samples.
 * process reads the SOURCE_TAGS list from the job config and registers the distinct tag ids on the
 * RandomizedAdapter. It then asks the adapter for one DataTransferObject per source tag and puts
 * each on the output queue. Afterwards it notifies status listeners and marks the queue finished.
 * setConfig, setAdapter and setOutputQueue must all be called before run or process.
 */
package com.ec.frmw.is.ext.rnd;

import com.ec.frmw.is.core.adapter.IAdapter;
import com.ec.frmw.is.core.config.IConfig;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IDataTransferObject;
import com.ec.frmw.is.core.model.IDataTransferObjectQueue;
import com.ec.frmw.is.core.model.IProcessListener;
import com.ec.frmw.is.core.model.IStatusListener;
import com.ec.frmw.is.core.service.ISourceService;
import com.ec.frmw.is.core.util.DateHelper;
import com.ec.frmw.is.ext.ec.model.I_SourceTag;

import java.text.ParseException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class RandomizedService implements ISourceService
{
	private IDataTransferObjectQueue targetQueue;
	private RandomizedAdapter adapter;
	private List<IProcessListener> processListeners = new LinkedList<IProcessListener>();
	private List<IStatusListener> statusListeners = new LinkedList<IStatusListener>();
	
	private String elementId;
	private IConfig config;
	private static org.apache.log4j.Logger log = Logger.getLogger(RandomizedService.class);
	
	@Override
	public void finalizeService() throws ExecutionException, ConfigurationException 
	{
	}

	@Override
	public void initializeService() throws ExecutionException, ConfigurationException 
	{
		for (IProcessListener processListener : processListeners) {
			// The adapter reports 0, so every registered process listener is told to expect no
			// elements.
			processListener.setMaximumElements(adapter.getElementCount());
		}	
	}

	@Override
	public void process() throws ExecutionException, ConfigurationException 
	{
		try 
		{
			List<I_SourceTag> sourceTags = 
				(List<I_SourceTag>)config.getJobObjectProperty("SOURCE_TAGS");
			// Deduplicated because several source tags can carry the same tag id, for example with
			// different date ranges.
			List<String> tagList = findUniqueTags(sourceTags);
			adapter.setTagList(tagList);
			
			for (I_SourceTag sourceTag : sourceTags) 
			{
				int sourceFunction = sourceTag.getSourceFunctionValue();
				String sourceInterval = sourceTag.getSourceInterval();
				String startTime = sourceTag.getStartDate();
				String endTime = sourceTag.getEndDate();
				String tagId = sourceTag.getTagId();
				Calendar cStart = DateHelper.toCalendar(startTime);				
				// A missing end date stays null, which the adapter treats as the current time.
				Calendar cEnd = endTime != null ? DateHelper.toCalendar(endTime) : null;

				// sourceFunction is passed as requestType, which the adapter does not use.
				IDataTransferObject dto = adapter.getTagValues(tagId, cStart, cEnd, sourceInterval, sourceFunction);
				// putObject can throw InterruptedException, which is rethrown below as
				// ExecutionException.
				targetQueue.putObject(dto);	
			}

			notifyStatusListeners();			
		} catch (ParseException e) {
			// Raised when DateHelper.toCalendar cannot parse a start or end string.
			throw new ConfigurationException("Could not interpret start or end date");
		} catch (InterruptedException e) {
			throw new ExecutionException("Could not retrieve data from adapter");
		}	
	}
	
	private List<String> findUniqueTags(List<I_SourceTag> sourceTags)
	{
		List<String> tagList = new LinkedList<String>();
		// Keeps first-seen order with a linear contains check per tag, so [A, B, A] yields [A, B].
		for (I_SourceTag sourceTag : sourceTags) {
			String tagId = sourceTag.getTagId();
			if (tagList.contains(tagId) == false)
			{
				tagList.add(tagId);
			}
		}
		return tagList;
	}
	private void notifyStatusListeners()
	{
		if (statusListeners != null)
		{
			for (IStatusListener statusListener : statusListeners) 
			{
				statusListener.complete(this);
			}
		}	
		// Called last, after every DTO from process has been put on the queue.
		targetQueue.setFinished();
	}
	@Override
	public void run() 
	{
		try {
			process();
		} catch (ExecutionException e) {
			// run declares no checked exceptions, so failures are rethrown as RuntimeException
			// carrying only the original message, not its cause.
			throw new RuntimeException(e.getMessage());
		} catch (ConfigurationException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public void setAdapter(IAdapter adapter) 
	{
		// Any adapter other than a RandomizedAdapter fails here with ClassCastException.
		this.adapter = (RandomizedAdapter)adapter;
	}
	@Override
	public void setServiceId(String id) 
	{
		this.elementId = id;		
	}
	@Override
	public String getServiceId() 
	{
		return elementId;
	}
	@Override
	public void addStatusListener(IStatusListener statusListener) {
	}
	@Override
	public void setOutputQueue(IDataTransferObjectQueue queue)
	{
		this.targetQueue = queue;
	}
	@Override
	public void setConfig(IConfig processConfig) 
	{
		this.config = processConfig;	
	}
}
