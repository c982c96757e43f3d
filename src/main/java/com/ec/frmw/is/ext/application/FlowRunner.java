/*
 * Runs a five-stage data flow built from a user event. createServices reads a job name and five
 * service names from the event parameters, builds a source, three process services and a target
 * through ServiceFactory, gives them one shared job configuration and links each neighbouring pair
 * through a new queue. processServices then walks the list in order, initializing each service and
 * either starting it on its own thread or running process and finalizeService inline. Any failure
 * is rethrown as BusinessActionExecuteException and stops the remaining services; on success the
 * response gets status 0 and a success text.
 */
package com.ec.frmw.is.ext.application;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.frmw.is.core.config.IConfig;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IDataTransferObjectQueue;
import com.ec.frmw.is.core.model.IStatusListener;
import com.ec.frmw.is.core.model.impl.DataTransferObjectQueue;
import com.ec.frmw.is.core.service.IService;
import com.ec.frmw.is.core.service.ISourceService;
import com.ec.frmw.is.core.service.ITargetService;
import com.ec.frmw.is.ext.factory.ConfigurationFactory;
import com.ec.frmw.is.ext.factory.ServiceFactory;

import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FlowRunner extends AbstractBusinessAction implements IStatusListener {
	/**
	 * The list order is the run order; it is replaced as a whole by createServices or
	 * setFlowElements.
	 */
	List<IService> flowServices;
	/**
	 * Keyed by service id, so two services with the same id keep only the later thread here.
	 */
	Map<String,Thread> runningServices = new HashMap<String,Thread>();
	private IConfig config;
	static Logger log = Logger.getLogger(FlowRunner.class);
	
	/**
	 * Services are built before they are processed, and the same response object is filled by
	 * processServices and returned.
	 */
	public Object execute(Connection connection) throws BusinessActionExecuteException {
		UserEventResponse userEventResponse = createServices();
		processServices(userEventResponse);
		return userEventResponse;
	}
	
	@SuppressWarnings("unused")
	private void processServices(UserEventResponse userEventResponse) throws BusinessActionExecuteException {
		
		// If the event was null, this list is whatever setFlowElements supplied earlier.
		for (IService flowElement : flowServices) {
			String useThreads = "false";
			try {
				// The cause's message is dropped here, unlike the process failure below, which
				// keeps it.
				flowElement.initializeService();
			} catch (ExecutionException e) {
				throw new BusinessActionExecuteException("Could not initialize service");
			} catch (ConfigurationException e) {
				throw new BusinessActionExecuteException("Could not initialize service");
			}
			// Accepts "true", "yes", "y" or "1" in any letter case.
			if (useThreads.equalsIgnoreCase("true") 
					|| useThreads.equalsIgnoreCase("yes")
					|| useThreads.equalsIgnoreCase("y")
					|| useThreads.equalsIgnoreCase("1")) {
				// Passing the service to Thread requires IService to be Runnable, so run is what
				// the thread executes.
				Thread elementThread = new Thread(flowElement);
				elementThread.setName(flowElement.getClass().getName());
				try { 
					elementThread.start();
				} catch (RuntimeException e) {
					throw new BusinessActionExecuteException(e.getMessage());
				}
				// The thread is recorded under its service id so that complete can find and
				// interrupt it.
				runningServices.put(flowElement.getServiceId(), elementThread);
			}
			else {
				try {
					// finalizeService is reached only when process returns without an exception.
					flowElement.process();
					flowElement.finalizeService();
				} catch (ExecutionException e) {
					throw new BusinessActionExecuteException("Could not process service: " + e.getMessage());
				} catch (ConfigurationException e) {
					throw new BusinessActionExecuteException("Could not process service: " + e.getMessage());
				}
			}
		} //for loop of flow services
		// Reached only after every service in the list has passed without an exception.
		userEventResponse.setStatusCode(0);//STATUS_OK
		userEventResponse.setText("Flow completed successfully");
		log.info("Run of the FlowRunner completed");
		
	}

	private UserEventResponse createServices() throws BusinessActionExecuteException {
		
		UserEventResponse userEventResponse = new UserEventResponse();
		// userEvent is the field inherited from AbstractBusinessAction.
		UserEvent schedulerEvent = userEvent;
		// With no event, an empty response is returned and flowServices is left unchanged.
		if (schedulerEvent != null) {
			try {
				createServices(schedulerEvent);
			} catch (ExecutionException e) {
				throw new BusinessActionExecuteException(e.getMessage());
			} catch (ConfigurationException e) {
				throw new BusinessActionExecuteException(e.getMessage());
			}
		}
		
		return userEventResponse;
	}
	
	private void createServices(UserEvent schedulerEvent)
				throws ExecutionException, ConfigurationException {
		
		String jobName=schedulerEvent.getParameter("JobName");
		
		String sourceServiceName=schedulerEvent.getParameter("Source");
		String process1ServiceName=schedulerEvent.getParameter("Process1");
		String process2ServiceName=schedulerEvent.getParameter("Process2");
		String process3ServiceName=schedulerEvent.getParameter("Process3");
		String targetServiceName=schedulerEvent.getParameter("Target");
				
		// Each service type comes from the event parameter named for its stage.
		ISourceService sourceService = ServiceFactory.createSourceService(sourceServiceName);
		IService processService1 = ServiceFactory.createProcessService(process1ServiceName);
		IService processService2 = ServiceFactory.createProcessService(process2ServiceName);
		IService processService3 = ServiceFactory.createProcessService(process3ServiceName);
		ITargetService targetService = ServiceFactory.createTargetService(targetServiceName);
		
		// The factory-wide persistence type is set before the job configuration is created from
		// jobName.
		ConfigurationFactory.setPersistenceType(2);
		IConfig jobConfig=ConfigurationFactory.createConfiguration(jobName);
		
		// All five services share this one configuration object.
		sourceService.setConfig(jobConfig);
		processService1.setConfig(jobConfig);
		processService2.setConfig(jobConfig);
		processService3.setConfig(jobConfig);
		targetService.setConfig(jobConfig);	
		
		// Chain the services: each one's output queue is the next one's input queue
		IDataTransferObjectQueue queue_source = new DataTransferObjectQueue();
		// Four queues chain source, Process1, Process2, Process3 and target; the casts require
		// each process service to implement both ISourceService and ITargetService, otherwise they
		// throw ClassCastException.
		sourceService.setOutputQueue(queue_source);
		((ITargetService)processService1).setInputQueue(queue_source);
		
		IDataTransferObjectQueue queue_process_1 = new DataTransferObjectQueue();
		((ISourceService)processService1).setOutputQueue(queue_process_1);
		((ITargetService)processService2).setInputQueue(queue_process_1);	
		
		IDataTransferObjectQueue queue_process_2 = new DataTransferObjectQueue();
		((ISourceService)processService2).setOutputQueue(queue_process_2);
		((ITargetService)processService3).setInputQueue(queue_process_2);
		
		IDataTransferObjectQueue queue_process_3 = new DataTransferObjectQueue();
		((ISourceService)processService3).setOutputQueue(queue_process_3);
		targetService.setInputQueue(queue_process_3);
		

		// Registering this runner lets each service call complete when it finishes.
		sourceService.addStatusListener(this);
		processService1.addStatusListener(this);
		processService2.addStatusListener(this);
		processService3.addStatusListener(this);
		targetService.addStatusListener(this);
		
		// A new list on each call, in the same order as the queue chain.
		flowServices = new LinkedList<IService>();
		flowServices.add(sourceService);
		flowServices.add(processService1);
		flowServices.add(processService2);
		flowServices.add(processService3);
		flowServices.add(targetService);

	}


	/**
	 * Overwritten by createServices whenever execute runs with a non-null event.
	 */
	public void setFlowElements(List<IService> flowElements) {
		this.flowServices = flowElements;
	}


	@Override
	public void complete(IService service) {

		// Only services started on threads are in the map; for a service run inline the lookup
		// returns null and nothing happens.
		Thread thread = runningServices.get(service.getServiceId());
		if (thread != null) {
			runningServices.remove(service.getServiceId());
			thread.interrupt();
			thread=null;
		}
	}
	
}
