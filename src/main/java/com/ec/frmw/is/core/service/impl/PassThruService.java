/*
 * Forwards each data transfer object unchanged, as the same instance, from the input queue to the
 * output queue. Both queues must be set before run, which calls process. process loops until the
 * input's takeObject returns null, then calls every status listener's complete and marks the
 * output finished, so the next stage's loop can end.
 */
package com.ec.frmw.is.core.service.impl;

import com.ec.frmw.is.core.config.IConfig;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IDataTransferObject;
import com.ec.frmw.is.core.model.IDataTransferObjectQueue;
import com.ec.frmw.is.core.model.IStatusListener;
import com.ec.frmw.is.core.service.ISourceService;
import com.ec.frmw.is.core.service.ITargetService;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>This is a test service that simple takes an <code>IDataTransferObject</code> from an input source (input queue)
 * and adds it to its output source(output queue).</p>
 *
 * 
 */
public class PassThruService implements ISourceService, ITargetService {
    private IDataTransferObjectQueue sourceQueue;
    private IDataTransferObjectQueue targetQueue;
    private List<IStatusListener> statusListeners = new LinkedList<IStatusListener>();
    private String serviceId;
	private IConfig config;
    private static Logger log=Logger.getLogger(PassThruService.class);

	public void setOutputQueue(IDataTransferObjectQueue outputQueue) {
		this.targetQueue = outputQueue;
	}

	public void addStatusListener(IStatusListener statusListener) {
        statusListeners.add(statusListener);
	}

	public void finalizeService() throws ExecutionException, ConfigurationException {
	}

	public String getServiceId() {
		return this.serviceId;
	}


	public void initializeService() throws ExecutionException, ConfigurationException {
	}

	public void process() throws ExecutionException, ConfigurationException {
        /***************************************************
         *  Use the provided queues for transferring data onward
         ****************************************************/
        IDataTransferObject dto;
        try {
            // Objects go out in the order they are taken, with one put for each take.
            while((dto = this.sourceQueue.takeObject()) != null){
                this.targetQueue.putObject(dto);
            }
            notifyStatusListeners();
        } catch (InterruptedException e) {
            // On interruption the listeners are not called and the output is not marked finished;
            // the error surfaces from process as an ExecutionException instead.
            throw new ExecutionException("Could not put objects on queue");
        }
	}

    private void notifyStatusListeners() {
        if(statusListeners!=null){
            for (IStatusListener statusListener : statusListeners) {
                statusListener.complete(this);
            }
        }
        // The downstream takeObject returns null only on a finished or failed mark, so without
        // this it would keep waiting on an empty queue.
        this.targetQueue.setFinished();

    }

	public void setServiceId(String id) {
		this.serviceId = id;
	}

	public void run() {
		try {
			// ExecutionException and ConfigurationException from process are printed and the
			// thread ends; nothing is rethrown to the caller of run.
			this.process();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
		
	}

	public void setInputQueue(IDataTransferObjectQueue inputQueue) {
		this.sourceQueue = inputQueue;		
	}

	@Override
	public void setConfig(IConfig processConfig) {
        this.config = processConfig;
		
	}
}
