/*
 * Target service that drains its input queue, passes each data transfer object with status token 0
 * to a ConsoleAdapter for logging, then notifies its status listeners. run wraps process for use
 * on a thread, turning checked exceptions into RuntimeException. setInputQueue and setAdapter must
 * be called before process, which uses both.
 */
package com.ec.frmw.is.ext.console;

import com.ec.frmw.is.core.adapter.IAdapter;
import com.ec.frmw.is.core.config.IConfig;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IDataTransferObject;
import com.ec.frmw.is.core.model.IDataTransferObjectQueue;
import com.ec.frmw.is.core.model.IStatusListener;
import com.ec.frmw.is.core.service.ITargetService;

import java.util.LinkedList;
import java.util.List;

public class ConsoleService implements ITargetService {

	private IDataTransferObjectQueue sourceQueue;
    /**
     * Held as the concrete ConsoleAdapter so writeTag can be called.
     */
    private ConsoleAdapter adapter;
	private String elementId;
	private List<IStatusListener> statusListeners = new LinkedList<IStatusListener>();
	private IConfig config;

	@Override
	public void run() {
		try {
			process();
		}
		catch (ExecutionException e) {
			// Only the message is carried over; the original exception is not attached as the
			// cause.
			throw new RuntimeException(e.getMessage());
		}
		catch (ConfigurationException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	public void finalizeService() throws ExecutionException, ConfigurationException {
	}

	@Override
	public void initializeService() throws ExecutionException,
			ConfigurationException {
	}

	@Override
	public void process() throws ExecutionException, ConfigurationException {
		try {
			IDataTransferObject dto;
			// The loop ends when takeObject returns null.
			while ((dto=this.sourceQueue.takeObject())!=null){
				// only objects with status token 0 are written
				if (dto.getStatusTokenValue()==0) {
					adapter.writeTag(dto);
				}
			}
			
			// Listeners are told only after the queue is exhausted, not when processing fails.
			notifyStatusListeners();
		}
		catch (InterruptedException e) {
			// An interrupt while waiting on the queue ends processing with an ExecutionException.
			throw new ExecutionException("Could not retrieve data to the queue");
		}
	}

	private void notifyStatusListeners() {
		if (statusListeners!=null) {
			for (IStatusListener statusListener : statusListeners) {
				statusListener.complete(this);
			}
		}
	}

	public void setAdapter(IAdapter adapter) {
		// Any adapter other than a ConsoleAdapter throws ClassCastException here.
		this.adapter = (ConsoleAdapter)adapter;
	}

	@Override
	public void setServiceId(String id) {
		this.elementId = id;
	}

	@Override
	public String getServiceId() {
		return this.elementId;
	}

	@Override
	public void addStatusListener(IStatusListener statusListener) {
	}

	@Override
	public void setInputQueue(IDataTransferObjectQueue queue) {
		this.sourceQueue = queue;
	}

	@Override
	public void setConfig(IConfig processConfig) {
		this.config = processConfig;
	}

}
