package com.ec.frmw.is.core.service;

import com.ec.frmw.is.core.model.IDataTransferObjectQueue;

/**
 * <p>Composite class for most <code>service</code> classes.  Process services are 
 * node specific and can be inserted in any point of a graph network.</p>
 *
 */
public interface ISourceService extends IService {

	/**
	 * <p>Use this method to set the output point .  Use the passed in queue
	 * to transfer the objects to the up-stream.  The services should depend of
	 * this queue while executing the process</p>
	 */
	public void setOutputQueue(IDataTransferObjectQueue outputQueue);

}
