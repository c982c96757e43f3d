/*
 * Produces synthetic time-series data. getTagValues walks from a start time to an end time in
 * fixed steps of resolution seconds, and for each step emits one row holding the tag id, a
 * timestamp, quality 0 and a random double. Tag ids given through setTagList are used only by
 * isValid to check membership; they do not limit which tag getTagValues generates for.
 * finalizeAdapter drops the list, so it must be the last call on an instance.
 */
package com.ec.frmw.is.ext.rnd;

import com.ec.frmw.is.core.adapter.ITagReader;
import com.ec.frmw.is.core.config.IConfig;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.impl.DataTransferObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

public class RandomizedAdapter implements ITagReader
{
	static Logger log = Logger.getLogger(RandomizedAdapter.class);
	private IConfig config = null;	
	/**
	 * Filled only by setTagList, which appends, so repeated or overlapping calls keep duplicates.
	 */
	private List<String> tagList = new ArrayList<String>();

	public RandomizedAdapter(IConfig config) throws ConfigurationException, ExecutionException
	{
		this.config = config;
		initializeWrapper();
	}
	public RandomizedAdapter()
	{
		try {
			initializeWrapper();
		} catch (ConfigurationException e) {
			throw new RuntimeException(e.getMessage());
		} catch (ExecutionException e) {
			throw new RuntimeException(e.getMessage());
		}		
	}
	@Override
	public void finalizeAdapter() throws ConfigurationException, ExecutionException 
	{
		tagList.clear();
		tagList = null;
	}
	@Override
	public List<String> getTagList() throws ConfigurationException, ExecutionException 
	{
		return tagList;
	}
	@Override
	public DataTransferObject getTagValues(String tagId,
			java.util.Calendar fromDaytime, java.util.Calendar toDaytime,
			String resolution, int requestType) throws ConfigurationException,
			ExecutionException 
	{
		DataTransferObject dto = new DataTransferObject();
		dto.setSampleTypes(
				new String[]
				{
				"DTO_FIELD.TAG_ID", 
				"DTO_FIELD.TAG_TIMESTAMP", 
				"DTO_FIELD.TAG_QUALITY", 
				"DTO_FIELD.TAG_VALUE"
				},
				new Class[]
				{
					String.class, String.class, Integer.class, Double.class
				}
			);
		
		Calendar c = Calendar.getInstance();		
		// Works on a copy, so advancing c does not move the caller's fromDaytime.
		c.setTimeInMillis(fromDaytime.getTimeInMillis());
		
		//TODO implement requestType
		
		Random rnd = new Random(System.currentTimeMillis());
		
		Calendar endTime = toDaytime;
		// A null end time means samples are generated up to the moment of the call.
		if (toDaytime == null)
		{
			endTime = Calendar.getInstance();
		}
		
		// The end is exclusive: from 10:00:00 to 10:00:03 with resolution "1" gives rows at :00,
		// :01 and :02, and a start at or after the end gives a DTO with no samples.
		while (c.getTimeInMillis() < endTime.getTimeInMillis())
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String timeValue = sdf.format(c.getTime());			
			Double randValue = rnd.nextDouble();
			Object[] sample = new Object[]{tagId, timeValue, new Integer(0), randValue};
			dto.addSample(sample);
			// resolution is parsed as whole seconds on every step, so a non-numeric value throws
			// NumberFormatException as soon as the loop runs once.
			c.add(Calendar.SECOND, Integer.parseInt(resolution));
		}
		
		log.info("Total samples #" + dto.getSampleSize() + " with " + dto.getAttributeSize() + " attributes each.");	
		return dto;
	}
	@Override
	public boolean isValid(String id) throws ConfigurationException,
			ExecutionException 
	{
		return tagList.contains(id);
	}
	private void initializeWrapper() 
		throws ConfigurationException, ExecutionException 
	{
	}

	public void setTagList(List<String> tags) 
	{
		for (String tag : tags)
		{
			tagList.add(tag);
		}
	}
	@Override
	public void initializeAdapter() throws ConfigurationException,
			ExecutionException 
	{
	}

	public int getElementCount()
	{
		
			return 0;
	}
}
