package com.ec.frmw.is.core.adapter;

import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IRecord;

/**
 * This is the convenient interface for implementing an Adapter which is capable of write records to a specific system.
 */

public interface IRecordWriter extends IAdapter
{
	/**
	 * This method will write the given record to some system.
	 * @param rec The new record which will be written to the target system
	 * @throws ExecutionException
	 * @throws ConfigurationException
	 */
	public void writeRecord(IRecord rec) throws ExecutionException, ConfigurationException;
}
