package com.ec.frmw.is.engine.source;

import com.ec.frmw.is.engine.exception.SourceException;
import com.ec.frmw.is.engine.model.I_RequestPeriod;
import com.ec.frmw.is.engine.model.I_SourceTag;

import java.util.List;

/**
 * This interface is used to determine the active timed periods that will be processed for read tags.
 * 
 */
public interface I_RequestPeriodService
{

	/** 
	 * Function to add a tag to be processed 
	 */
	void addTag(I_SourceTag tag) throws SourceException;
	
	/**
	 * Retrieve the request period interval that is being used to align time periods
	 * 
	 * @return Request period interval
	 */
	int getPeriodInterval();
	
	/**
	 * Retrieve the associated request periods
	 * 
	 * @return List of I_RequestPeriod
	 */
	List<I_RequestPeriod> getRequestPeriods();
	
	/**
	 * Function to set the request period interval that is being used to align time periods
	 * This may be changed prior to adding tags.
	 *  
	 * @param interval Request period interval
	 */
	void setPeriodInterval(int interval);

}
