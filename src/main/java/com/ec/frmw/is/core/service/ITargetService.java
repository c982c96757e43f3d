package com.ec.frmw.is.core.service;

import com.ec.frmw.is.core.model.IDataTransferObjectQueue;

/**
 * <p>Composite class for most <code>service</code> classes.  Process services are 
 * node specific and can be inserted in any point of a graph network.</p>
 *
 */
public interface ITargetService extends IService {

	/**
	 * <p>This method sets the input point .
	 * Use the passed in queue to receives an object from the up-stream.</p>
	 */
	public void setInputQueue(IDataTransferObjectQueue inputQueue);

}
