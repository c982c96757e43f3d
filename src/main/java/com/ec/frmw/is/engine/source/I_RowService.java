package com.ec.frmw.is.engine.source;

import com.ec.frmw.is.engine.adapter.I_RowAdapter;
import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.model.I_DataTransferObject;

import java.util.List;
import java.util.Map;

/**
 * Integration Services Manager row service interface allowing for additional responsibilities over the
 * normal SourceService row inclusion and concrete validation.  The RowService implement the get row functionality
 * which supports all of the defined atomic service tasks.
 *
 */
public interface I_RowService extends I_SourceService
{

	/** 
	 * Set the row adapter associated with the row service.
	 * 
	 * @param adapter
	 */
	void setAdapter(I_RowAdapter adapter);
	
	/** 
	 * Retrieve the transfer object table acquired from the source.
	 * 
	 * @return
	 * @throws AdapterException
	 */
	List<I_DataTransferObject> getRows()
		throws AdapterException;

	/**
	 * Set the source tag parameters from the user event
	 * 
	 * @param userEventParameters - Associative name-value array of the user event parameters, reserved fields are reserved.
	 */
	void setUserEventParameters(Map<String,String> userEventParameters);
	
}
