package com.ec.frmw.is.engine.source;

import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.model.I_CommandObject;

import java.util.List;
import java.util.Map;

/**
 * Generic source service interface allowing for source adapters to be initialized and re-configured at runtime.
 * The source service sets the error codes which allow for debugging assistance.
 *
 */
public interface I_SourceService 
{

	/** 
	 * Finalize the instance methods.   
	 * Any failure events cause an exception to be thrown and informational events cause an error to be logged.
	 *
	 * @throws ConfigurationException
	 */
	public void finalizeService() throws ConfigurationException;
	
	/**
	 * Retrieve the single instance of the source commands.
	 * 
	 * @return Source commands array
	 */
	public List<I_CommandObject> getCommands();
	
	/**
	 * Set the source service parameters from the user event and configuration.
	 * 
	 * @param userEventParameters - Associative name-value array of the user event parameters, reserved fields are reserved.
	 */
	public void setParameters(Map<String,Object> userEventParameters);
}
