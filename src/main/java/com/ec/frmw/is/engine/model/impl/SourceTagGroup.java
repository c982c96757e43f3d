/*
 * Collects source tags in insertion order and can take in another group's tags, appending them
 * after its own. Duplicates are kept.
 */
package com.ec.frmw.is.engine.model.impl;

import com.ec.frmw.is.engine.model.I_SourceTag;
import com.ec.frmw.is.engine.model.I_SourceTagGroup;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SourceTagGroup 
	implements I_SourceTagGroup
{
	private List<I_SourceTag> sourceTagList = new LinkedList<I_SourceTag>();
	
	public void addSourceTag(I_SourceTag sourceTag) 
	{
		sourceTagList.add(sourceTag);
	}

	public void addSourceTagGroup(I_SourceTagGroup tempGroup) 
	{
		Iterator<I_SourceTag> iter = tempGroup.getSourceTags().iterator();
		while (iter.hasNext()){
			I_SourceTag sourceTag = iter.next();
			sourceTagList.add(sourceTag);
		}
	}

	/**
	 * Returns the live list, so changes a caller makes show up in the group.
	 */
	public List<I_SourceTag> getSourceTags() 
	{
		return sourceTagList;
	}

}
