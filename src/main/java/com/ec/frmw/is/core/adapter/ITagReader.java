/*
 * Declares an adapter that lists the tag identifiers a source system offers, checks whether one
 * identifier is valid, and returns the values of one tag over a start and end time as a single
 * data transfer object, shaped by an interval string and a request type code.
 */
package com.ec.frmw.is.core.adapter;

import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IDataTransferObject;

import java.util.Calendar;
import java.util.List;

/**
 * This class reads tags from various systems
 *
 */
public interface ITagReader extends IAdapter
{
	/**
	 * Codes 0 to 5 passed as the requestType argument of getTagValues; the interface itself puts
	 * no check on the range.
	 */
	public static final int REQUEST_TYPE_SAMPLE	= 0;
	public static final int REQUEST_TYPE_AVG	= 1;
	public static final int REQUEST_TYPE_MIN	= 2;
	public static final int REQUEST_TYPE_MAX	= 3;
	public static final int REQUEST_TYPE_MEAN	= 4;
	public static final int REQUEST_TYPE_SUM	= 5;
	
	/**
	 * Field keys used to read a tag's id, quality, timestamp and value out of the object returned
	 * by getTagValues.
	 */
	public static final String DTO_FIELD_TAG_ID			= "DTO_FIELD.TAG_ID";
	public static final String DTO_FIELD_TAG_QUALITY	= "DTO_FIELD.TAG_QUALITY";	
	public static final String DTO_FIELD_TAG_TIMESTAMP	= "DTO_FIELD.TAG_TIMESTAMP";
	public static final String DTO_FIELD_TAG_VALUE		= "DTO_FIELD.TAG_VALUE";
	
	List<String> getTagList()
		throws ConfigurationException, ExecutionException;
	IDataTransferObject getTagValues(String tagId, Calendar startTime, Calendar endTime, String interval, int requestType)
		throws ConfigurationException, ExecutionException;
	boolean isValid(String tagId)
		throws ConfigurationException, ExecutionException;
	
}
