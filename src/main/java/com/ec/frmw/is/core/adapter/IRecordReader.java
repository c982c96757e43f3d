package com.ec.frmw.is.core.adapter;

import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IRecord;

/**
 * This is the convenient interface for implementing an Adapter which is capable of reading records from a specific
 * system.
 */

public interface IRecordReader extends IAdapter
{
	/**
	 * This method will perform a read action from some system
	 * @return The record that was initially read from the system
	 * @throws ExecutionException
	 * @throws ConfigurationException
	 */
	public IRecord readRecord() throws ExecutionException, ConfigurationException;
}
