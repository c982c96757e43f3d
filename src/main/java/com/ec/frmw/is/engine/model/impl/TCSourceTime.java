/*
 * Holds a tag's next read time, source id and tag id as strings, with plain accessors.
 */
package com.ec.frmw.is.engine.model.impl;

import com.ec.frmw.is.engine.model.I_TCSourceTime;

public class TCSourceTime
	implements I_TCSourceTime
{
	private String nextRead;
	private String sourceId;
	private String tagId;
	
	public String getNextRead() 
	{
		return nextRead;
	}

	public String getSourceId() 
	{
		return sourceId;
	}

	public String getTagId() 
	{
		return tagId;
	}

	public void setNextRead(String nextRead) 
	{
		this.nextRead = nextRead;		
	}

	/**
	 * The parameter has a different name, but the value is stored as sourceId and returned by
	 * getSourceId.
	 */
	public void setSourceId(String configurationId) 
	{
		this.sourceId = configurationId;
	}

	public void setTagId(String tagId) 
	{
		this.tagId = tagId;
	}	

}
