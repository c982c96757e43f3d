package com.ec.frmw.is.engine.source;

import com.ec.frmw.is.engine.adapter.I_TagAdapter;
import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.model.I_DataTransferObject;
import com.ec.frmw.is.engine.model.I_SourceTag;
import com.ec.frmw.is.engine.model.I_TagStatus;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * ISMG source tag service interface allowing for additional responsibilities over the
 * normal SourceService validation methods and get sample behavior.  This interface supports
 * the defined valid methods.
 *
 */
public interface I_TagService extends I_SourceService
{

	/** 
	 * Find the aggregate values requested from the agregate 
	 * 
	 * @param sourceTags
	 * @param startTime
	 * @param endTime
	 * @param intervalMS
	 * @param aggregateType
	 * @param aggregateName
	 * @param resampleAttribute
	 * @param tagStatus
	 * @return Data transfer object aggregate table
	 * @throws AdapterException 
	 */
	List<I_DataTransferObject> getAggregation(
		Map<String,Integer> sourceTags,
		Date startTime, 
		Date endTime, 
		int intervalMS,
		int aggregateType,
		String aggregateName,
		String resampleAttribute,
		I_TagStatus tagStatus)
		throws AdapterException;
	
	/**
	 * 
	 * @param sourceTags
	 * @param startTime
	 * @param tagStatus
	 * @return Data transfer object latest table
	 * @throws AdapterException 
	 */
	public List<I_DataTransferObject> getLatest(
		Map<String,Integer> sourceTags,
		Date startTime, 
		I_TagStatus tagStatus)
		throws AdapterException;
	
	/**
	 * Get the samples in their raw format for the value and attribute entries.
	 * 
	 * @param sourceTags
	 * @param startTime
	 * @param endTime
	 * @param softLimit
	 * @param tagStatus
	 * @return Data transfer object sample table
	 * @throws AdapterException 
	 */
	public List<I_DataTransferObject> getSamples (
		Map<String,Integer> sourceTags,
		Date startTime, 
		Date endTime, 
		int softLimit,
		I_TagStatus tagStatus)
		throws AdapterException;

	/**
	 * Get the list of sources
	 * 
	 * @return List of sources
	 * @throws AdapterException
	 */
	List<String> getTagList(String systemName)
		throws AdapterException;

	/**
	 * Assign the table adapter to the services
	 * 
	 * @param adapter
	 */
	public void setAdapter(I_TagAdapter adapter);
	
	/**
	 * Validate the source tags against the configuration
	 * 
	 * @param sourceTags
	 * @return True -> validated, false -> not validated successfully 
	 */
	public boolean validate(List<I_SourceTag> sourceTags);

	/**
	 * Function to return the values at the start of the period.   For files this will be the first
	 * value at or after the start of the period.   For databases this may need to be copied from 
	 * the previous period. 
	 * @param tagStatus 
	 */
	List<I_DataTransferObject> getValuesAtStartOfPeriod( Map<String,Integer> sourceTags, Date startDate, Date endDate, int intervalMS, I_TagStatus tagStatus )
		throws ConfigurationException, AdapterException;

	/**
	 * Function to return the values at the end of the period.   For files this will be the last
	 * value at or before the end of the period.   For databases this may need to be copied from 
	 * the next period. 
	 * @param tagStatus 
	 */
	List<I_DataTransferObject> getValuesAtEndOfPeriod( Map<String,Integer> sourceTags, Date startDate, Date endDate, int intervalMS, I_TagStatus tagStatus )
		throws ConfigurationException, AdapterException;

	/**
	 * Function to return the average values at the end of the period.
	 * @param tagStatus 
	 */
	List<I_DataTransferObject> getAverageAtEndOfPeriod(Map<String, Integer> sourceTags, Date startTime, Date endTime,
			int intervalInMS, I_TagStatus tagStatus) throws ConfigurationException, AdapterException;

	/**
	 * Set the request interval service used by the tag service.
	 * 
	 * @param requestIntervalService
	 */
	void setRequestIntervalService(I_RequestIntervalService requestIntervalService);

}
