package com.ec.frmw.is.core.adapter;

import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;

/**
 * An Adapter represents a component which is bridging between two systems, enabling them to communicate. There are
 * several types of Adapters depending on the types of systems that they are bridging.
 */

public interface IAdapter
{
	
	/**
	 * This method will initialize the Adapter and will perform all the needed set-up so that the Adapter is capable
	 * of communicating with the two systems.
	 * @throws ConfigurationException
	 * @throws ExecutionException
	 */	
	void initializeAdapter() throws ConfigurationException, ExecutionException;
	
	/**
	 * This method will finalize the Adapter and will perform cleanup or any other needed actions so that the Adapter
	 * does not affect the two systems that it is communicating between.
	 * @throws ConfigurationException
	 * @throws ExecutionException
	 */
	void finalizeAdapter() throws ConfigurationException, ExecutionException;
}
