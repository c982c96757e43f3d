/*
 * Acts as a pipeline sink that drains its input queue and logs a summary of each
 * DataTransferObject it receives. process takes objects until takeObject returns null. For each
 * one it logs, at info level, the DATA_CLASS value of the first sample and the sample count, and
 * at debug level each field name with its type. It then notifies status listeners. The input queue
 * must be set through setInputQueue or setSourceQueue before run.
 */
package com.ec.frmw.is.ext.status;

import com.ec.frmw.is.core.config.IConfig;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IDataTransferObject;
import com.ec.frmw.is.core.model.IDataTransferObjectQueue;
import com.ec.frmw.is.core.model.IStatusListener;
import com.ec.frmw.is.core.service.ITargetService;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class StatusService implements ITargetService
{
	private IDataTransferObjectQueue sourceQueue;
	private String elementId;
	private List<IStatusListener> statusListeners = new LinkedList<IStatusListener>();
	private IConfig config;
	
	private static org.apache.log4j.Logger log = Logger.getLogger(StatusService.class);
	@Override
	public void run() 
	{
		try {
			process();
		} catch (ExecutionException e) {
			throw new RuntimeException(e.getMessage());
		} catch (ConfigurationException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	public void finalizeService() throws ExecutionException,
			ConfigurationException 
	{
		
	}

	@Override
	public void initializeService() throws ExecutionException,
			ConfigurationException 
	{
		
	}

	@Override
	public void process() throws ExecutionException, ConfigurationException 
	{
		try 
		{
			IDataTransferObject dto = null;
			// The loop ends only when takeObject returns null; an interruption while taking is
			// rethrown as ExecutionException.
			while ((dto = sourceQueue.takeObject()) != null)
			{
				int dataClassIndex = dto.getFieldIndex("DATA_CLASS");
				// Only the first sample is read, so each DTO needs at least one sample and a
				// DATA_CLASS field; an empty DTO makes next() throw NoSuchElementException.
				Object[] sample = (Object[])dto.getSampleIterator().next();

				log.info("\n\nRetrieved a DTO for data class " + sample[dataClassIndex] + " with " + dto.getSampleSize() + " samples");
				String[] names = dto.getSampleNames();
				Class[] types = dto.getSampleTypes();

				// names and types are read as index-aligned arrays, one type per field name,
				// bounded by the length of names.
				for (int i = 0; i < names.length; i++)
				{
					log.debug(names[i] + " (" + types[i] + ")");
				}
			}
			notifyStatusListeners();			
		} catch (InterruptedException e) {
			throw new ExecutionException("Could not read from queue");
		}	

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
	}

	public void setSourceQueue(IDataTransferObjectQueue inputQueue)
	{
		// Sets the same field as setInputQueue, so either setter wires the input.
		this.sourceQueue = inputQueue;		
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
	public void addStatusListener(IStatusListener statusListener)
	{
	}

	@Override
	public void setInputQueue(IDataTransferObjectQueue queue)
	{
		this.sourceQueue = queue;
	}
	@Override
	public void setConfig(IConfig processConfig)
	{
		this.config = processConfig;			
	}
}
