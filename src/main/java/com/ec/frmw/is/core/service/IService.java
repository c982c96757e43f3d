package com.ec.frmw.is.core.service;

import com.ec.frmw.is.core.config.IConfig;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IStatusListener;

/**
 * <p>Data integration service.  This is the foundation for multi threading execution of data
 * integration services.  This design is a dag network or acyclic graph.  Refer to documentation on
 * how to utilize this particular structure.</p>
 * 
 * <pre>
 * <p>The conducting process:
 * <li>Calls the <code>initializeService</code> method first.  This method is used to initialize internal service (and 
 * other dependent service) resources.</p>
 * <li>The next method called is <code>process</code>.  This method performs the objects functioning service
 * based method behavior.</p>
 * <li>The last method called is <code>finalizeService</code>.  This service allows the service to free up any
 * internal and dependent resources.</li>  
 * 
 * <p>The process method is implemented  in such away that it must signal transfer queue when it is complete.
 * This is the behavior that allows the executing process to coordinate its activities and follow the construction and scheduling order.
 * Do this by adding an <code>IStatusListener</code> via the <code>addStatusListener</code> method.
 * Implement this method by using the <code>TransferQueue</code> transfer queue available via the setInputQuee</code> and
 * <code>SetOutputQuee</code> methods.</p>
 * 
 *
 */
public interface IService extends Runnable {
	/**
	 * <p>Use this method to set a listener for the conclusion of the
	 * executing process
	 * @param statusListener
	 */
	public void addStatusListener(IStatusListener statusListener);
	/**
	 * <p>In addition to release internally used objects,
	 * it also removes any status listeners connected to the
	 * implemented service
	 *
	 */
	public void finalizeService() throws ExecutionException, ConfigurationException;
	/**
	 * <p>This method is used to get an identification for this service that is
	 * unique among your services
	 * @return <code><b>String</b></code>
	 */
	public String getServiceId();
	/**
	 * 
	 * <p>This method is used to initialize any internally used asset or
	 * resource
	 */
	public void initializeService() throws ExecutionException, ConfigurationException;
	/**
	 * <p>This is the primary behavioral processing method of the class.  Use this method to
	 * do or preform your behavior functioning</p>
	 */
	public void process() throws ExecutionException, ConfigurationException;
	/**
	 * <p>This method is used to set an identification for this service that is
	 * unique among your services 
	 * @param serviceId
	 */
	public void setServiceId(String serviceId);
	
	/**
	 * <p>Use this method to set the driver for the process</p>
	 * @param processConfig
	 */
	public void setConfig(IConfig processConfig);
}
