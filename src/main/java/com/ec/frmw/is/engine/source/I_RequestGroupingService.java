package com.ec.frmw.is.engine.source;

import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.SourceException;
import com.ec.frmw.is.engine.model.I_RequestPeriod;
import com.ec.frmw.is.engine.model.I_SourceTag;
import com.ec.frmw.is.engine.model.I_SourceTagGroup;
import com.ec.frmw.is.engine.model.I_TargetTag;

import java.util.List;

/**
 * This interface will generate the request intervals associated with source tag requests.
 * 
 */
public interface I_RequestGroupingService
{

	/**
	 * Retrieve the list of source tag intervals associated with this service
	 * 
	 * @param sourceTags - Source tag list
	 * @param targetTags - Target tag list
	 * 
	 * @return SourceTag intervals
	 * 
	 * @throws ConfigurationException
	 */
	List<I_SourceTagGroup> getSourceTagGroups(List<I_SourceTag> sourceTags, List<I_TargetTag> targetTags) throws ConfigurationException;

	/**
	 * get the list of tags associated with the source time period
	 * @param period - Target period
	 * 
	 * @return List of tags
	 */
	List<String> getTags(I_RequestPeriod period);

	/** 
	 * Function to get the request periods associated with the source SourceTagGroup.
     * This requires that the tags have been resource locked.
	 * @param tag
	 * @return
	 * @throws SourceException
	 */
	List<I_RequestPeriod> getRequestPeriods(I_SourceTagGroup tag) throws SourceException;

}
