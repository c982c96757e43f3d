/*
 * Groups tags that share one source interval. Each tag's data type is indexed by function and then
 * by tag id, and each tag's next read time is kept by tag id. Both maps are TreeMaps, so functions
 * and tag ids come back in ascending order.
 */
package com.ec.frmw.is.engine.model.impl;

import com.ec.frmw.is.engine.model.I_SourceIntervalGroup;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
	Used for holding information for a group of tags with the same source interval, i.e.
	having the function, tagID, dataType and nextRead time.
 */
public class SourceIntervalGroup 
	implements I_SourceIntervalGroup
{
	private Map<Integer, Map<String, Integer>> functionMap = new TreeMap<Integer, Map<String, Integer>>();	
	private Map<String, Date> nextReadMap = new TreeMap<String, Date>();
	private int sourceInterval;
	
	public SourceIntervalGroup(int sourceInterval)
	{
		this.sourceInterval = sourceInterval;
	}
	
	public void addTag(
			Integer function,
			String tagId, 
			Integer dataType, 
			Date nextRead) 
	{
		// A tag id added under two functions shows up in both function maps. nextReadMap still
		// holds one entry per id, with the date given last.
		if (functionMap.containsKey(function)){
			Map<String, Integer> tagMap 
				= functionMap.get(function);
			tagMap.put(tagId, dataType);
			functionMap.put(function, tagMap);
		}
		else{
			Map<String, Integer> tagMap 
				= new TreeMap<String, Integer>();
			tagMap.put(tagId, dataType);
			functionMap.put(function, tagMap);
		}		
		nextReadMap.put(tagId,nextRead);

	}

	public Map<Integer, Map<String, Integer>> getFunctionMap() 
	{
		return functionMap;
	}
	
	public Map<String, Date> getNextReadMap() 
	{
		return nextReadMap;
	}

	public int getSourceInterval() 
	{
		return sourceInterval;
	}

	/**
	 * Builds a new list from the nextReadMap keys, so each tag id appears once and in sorted
	 * order. Changes to the returned list do not reach the group.
	 */
	public List<String> getTags() 
	{
		List<String> returnList = new LinkedList<String>();
		returnList.addAll(nextReadMap.keySet());
		return returnList;
	}	

}
