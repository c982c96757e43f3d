package com.ec.frmw.is.core.adapter;

import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IDataTransferObject;

/**
 * This class writes to various tag data systems
 *
 */
public interface ITagWriter extends IAdapter
{
	/**
	 * Writes the tag data carried by the given transfer object to the target system.
	 */
	public void writeTag(IDataTransferObject dto)
		throws ExecutionException, ConfigurationException;
}
