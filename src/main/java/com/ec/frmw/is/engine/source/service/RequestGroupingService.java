package com.ec.frmw.is.engine.source.service;

import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.SourceException;
import com.ec.frmw.is.engine.model.I_RequestPeriod;
import com.ec.frmw.is.engine.model.I_SourceIntervalGroup;
import com.ec.frmw.is.engine.model.I_SourceTag;
import com.ec.frmw.is.engine.model.I_SourceTagGroup;
import com.ec.frmw.is.engine.model.I_TargetTag;
import com.ec.frmw.is.engine.model.impl.SourceTagGroup;
import com.ec.frmw.is.engine.source.I_RequestGroupingService;
import com.ec.frmw.is.engine.source.I_RequestPeriodService;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * The domain service for transforming SourceTag:s into request period:s.
 */
public class RequestGroupingService implements I_RequestGroupingService {

	private Logger log = Logger.getLogger(RequestGroupingService.class);
	
	/* The highest number of tags that may be included in one tag group. */
	private static final int MAX_TAG_GROUP_SIZE=40;
	
	/* (non-Javadoc)
	 * @see com.ec.frmw.is.engine.source.I_RequestGroupingService#getRequestPeriods(com.ec.frmw.is.engine.model.I_SourceTagGroup)
	 */
	public List<I_RequestPeriod> getRequestPeriods(I_SourceTagGroup initialTagGroup) throws SourceException {
		List<I_RequestPeriod> requestPeriods = new LinkedList<I_RequestPeriod>();
		
		// Group the source tags
		List<I_SourceTagGroup> tagGroups = createCompatibleTagGroups(initialTagGroup);
		
		// Each compatible group gets its own RequestPeriodService, so tags from different groups
		// never share a period.
		for(I_SourceTagGroup tagGroup : tagGroups) {
			
			I_RequestPeriodService rpService = new RequestPeriodService();
			
			// Head request period
			Map<Date, List<I_SourceTag>> nextReadMap = createNextReadMap(tagGroup);
			
			// Get the head and set period interval
			I_SourceTag firstTag = getSourceTagWithHighestSourceIntervalAndFirstNextRead(nextReadMap);
			// The head tag has the group's largest source interval, and periods are aligned to it.
			int periodInterval = calculatePeriodInterval(tagGroup, firstTag.getSourceInterval());
			rpService.setPeriodInterval(periodInterval);
			
			// Add rest of the tags
			rpService.addTag(firstTag);
			
			// TreeMap keys iterate in ascending nextRead order, so tags are added earliest first.
			Set<Date> keySet = nextReadMap.keySet();
			
			for(Date nextRead : keySet) {
				List<I_SourceTag> sourceTags = nextReadMap.get(nextRead);
				
				for(I_SourceTag sourceTag : sourceTags) {
					// Add the tag if it is not the head of the nextReadMap
					if((sourceTag.getTagId() != firstTag.getTagId()) || (sourceTag.getSourceInterval() != firstTag.getSourceInterval())) {
						rpService.addTag(sourceTag);
					}
				}
			}
			
			requestPeriods.addAll(rpService.getRequestPeriods());
			// Sorting the accumulated list after each group leaves the result in I_RequestPeriod
			// natural order.
			Collections.sort(requestPeriods); // Sort periods

		}
		
		if(log.isDebugEnabled()) {
			logRequestPeriods(requestPeriods);
		}

		return requestPeriods;
	}
	
	/* (non-Javadoc)
	 * @see com.ec.frmw.is.engine.source.I_RequestGroupingService#getSourceTagGroups(java.util.List, java.util.List)
	 */
	public List<I_SourceTagGroup> getSourceTagGroups(List<I_SourceTag> sourceTagList, List<I_TargetTag> targetTagList) throws ConfigurationException {
		//super set of source tag lists
		List<I_SourceTagGroup> tagGroups = new LinkedList<I_SourceTagGroup>();

		//lookup list per source tag containing target objects
		Map<I_SourceTag, List<String>> sourceObjectMap = new HashMap<I_SourceTag, List<String>>();
		//lookup list per target object with source tags containing that object
		Map<String, List<I_SourceTag>> objectSourceMap = new HashMap<String, List<I_SourceTag>>();

		//source tags handled in current iteration
		List<I_SourceTag> sourceTagsHandled = new LinkedList<I_SourceTag>();

		//create two lookup list from target objects
		for(I_TargetTag targetTag : targetTagList){
			// Yields the last source tag with this id, or null if there is none.
			I_SourceTag sourceTag = getSourceTagById(targetTag.getTagId(), sourceTagList);
			//find object id in primary key map returned from object registry (key: OBJECT_ID).
			//Also assumes that object id is always String
			String objectId = targetTag.getPkValues().get("OBJECT_ID");

			// Builds two indexes, object to tags and tag to objects. The contains checks keep each
			// entry only once.
			List<I_SourceTag> objectSources = objectSourceMap.get(objectId);
			//check if exist
			if(objectSources == null) {
				objectSources = new LinkedList<I_SourceTag>();
				objectSourceMap.put(objectId, objectSources);
			}
			//to be sure
			if(objectSources.contains(sourceTag) == false) {
				objectSources.add(sourceTag);
			}

			List<String> sourceObjects = sourceObjectMap.get(sourceTag);
			//check if exist
			if(sourceObjects == null) {
				sourceObjects = new LinkedList<String>();
				sourceObjectMap.put(sourceTag, sourceObjects);
			}
			//to be sure
			if(sourceObjects.contains(objectId) == false) {
				sourceObjects.add(objectId);
			}
		}

		if(log.isDebugEnabled()){
			//print matching list of each tag to object
			int count=1;
			for(I_SourceTag sourceTag : sourceTagList){
				List<String> objects = sourceObjectMap.get(sourceTag);
				if(objects == null){
					log.debug(count + ":" + sourceTag.getTagId() + " was not used for any objects");
				}else{
					log.debug(count + ": " + sourceTag.getTagId() + " used in objects " + objects.toString());
				}
				count++;
			}
		}

		I_SourceTagGroup tagGroup = null;

		// A group takes every tag that shares a target object with the first unhandled tag. Tags
		// linked only through a further object start their own inner group.
		for(I_SourceTag sourceTag : sourceTagList){

			//check if tag already included in a tag group
			if(sourceTagsHandled.contains(sourceTag)==false){

				//starting new inner grouping
				I_SourceTagGroup tempGroup = new SourceTagGroup();

				//find all objects sorunding current tag
				List<String> objects = sourceObjectMap.get(sourceTag);
				//no target object -> no pk -> not saved -> should not cause any problem
				if(objects != null) {
					//object are all surrounding target objects
					for(String object : objects) {
						//find all tags matching target object
						List<I_SourceTag> sourceTagsForObject = objectSourceMap.get(object);

						// sourceTagsHandled puts each tag into at most one group.
						for(I_SourceTag sourceTagForObject : sourceTagsForObject){
							//add object to inner group if not already handled
							if(sourceTagsHandled.contains(sourceTagForObject)==false){
								sourceTagsHandled.add(sourceTagForObject);
								tempGroup.addSourceTag(sourceTagForObject);
							}
						}
					}
				}

				// A tag without target objects produces an empty inner group and is dropped.
				if(tempGroup.getSourceTags().size() > 0){
					//check if new should be handled in new or current group
					if(tagGroup==null){
						tagGroup = tempGroup;
					} else {
						//API and design of interface say that you shall be able
						//to handle all tag in tag group
						int tagGroupSize = tagGroup.getSourceTags().size();
						int newTagsSize = tempGroup.getSourceTags().size();

						//if group will be all to large, add current group (which was finished) to tag group list and start new group
						if((tagGroupSize+newTagsSize)>=MAX_TAG_GROUP_SIZE){
							// Merged groups stay below MAX_TAG_GROUP_SIZE: 30 + 10 starts a new
							// group, while 30 + 9 merges. An inner group already at or above the
							// limit is kept whole.
							tagGroups.add(tagGroup);
							tagGroup = tempGroup;
						} else {
							tagGroup.addSourceTagGroup(tempGroup);
						}
					}
				}
			}
		}

		//add last group of list if not only inital.
		if(tagGroup!=null && tagGroup.getSourceTags().size()>0){
			// The last open group is only added here.
			tagGroups.add(tagGroup);
		}

		return tagGroups;
	}


	/* (non-Javadoc)
	 * @see com.ec.frmw.is.engine.source.I_RequestGroupingService#getTags(com.ec.frmw.is.engine.model.I_RequestPeriod)
	 */
	public List<String> getTags(I_RequestPeriod requestPeriod) {
		List<String> tags = new LinkedList<String>();
		List<I_SourceIntervalGroup> sourceIntervalGroups = requestPeriod.getSourceIntervalGroups();
		
		for (I_SourceIntervalGroup sourceIntervalGroup : sourceIntervalGroups) {
			tags.addAll(sourceIntervalGroup.getTags());
		}
		
		return tags;
	}
	
	/**
	 * Calculates the period interval.
	 * 
	 * @param tagGroup
	 * @param maxSourceInterval
	 * @return
	 */
	private int calculatePeriodInterval(I_SourceTagGroup tagGroup, int maxSourceInterval) {
		int minSourceInterval = findMinSourceInterval(tagGroup);
		int periodInterval;
		// Up to 1000 samples in total, shared between the tags of the group
		int numberOfSamplesPerTag = 1000/tagGroup.getSourceTags().size();
		periodInterval = minSourceInterval * numberOfSamplesPerTag;
		
		// Make sure the period intervall is even with the highest source interval
		while((periodInterval % maxSourceInterval) != 0) {
			periodInterval += minSourceInterval;
			
		}
		
		log.info("Setting periodInterval to: " + periodInterval);
		
		return periodInterval;
	}
	
	/**
	 * Creates compatible tag groups.
	 * 
	 * @param tagGroup
	 * @return
	 */
	private List<I_SourceTagGroup> createCompatibleTagGroups(I_SourceTagGroup tagGroup) {
		List<I_SourceTagGroup> sourceTagGroups = new LinkedList<I_SourceTagGroup>();
		List<I_SourceTag> sourceTags = tagGroup.getSourceTags();
		
		//############################################################
		//Get all supersets
		//############################################################
		for(I_SourceTag sourceTag : sourceTags) {
			
			// The first tag always starts the first group.
			if(sourceTagGroups.size() == 0) {
				I_SourceTagGroup sourceTagGroup = new SourceTagGroup();
				sourceTagGroup.addSourceTag(sourceTag);
				sourceTagGroups.add(sourceTagGroup);
			}
			else {
				long nextRead = sourceTag.getNextRead().getTime();
				int sourceInterval = sourceTag.getSourceInterval();
				boolean foundGroup = false; // If the tag already is added
				
				// A tag is checked only against each group's first tag, and the first compatible
				// group in creation order wins.
				for(I_SourceTagGroup sourceTagGroup : sourceTagGroups) {
					I_SourceTag groupSourceTag = sourceTagGroup.getSourceTags().get(0);
					long groupNextRead = groupSourceTag.getNextRead().getTime();
					int groupSourceInterval = groupSourceTag.getSourceInterval();
					
					// Check source interval 
					if((Math.max(sourceInterval, groupSourceInterval) % Math.min(sourceInterval, groupSourceInterval)) != 0) {
						// One interval must divide the other: 60 and 300 qualify, 60 and 90 do
						// not.
						continue;
					}
					
					// Get the longer of the two source intervals
					int shortestSourceInterval = Math.max(sourceInterval, groupSourceInterval);
					
					// compute difference in ms
					long tmpDiff = (Math.max(groupNextRead, nextRead) - Math.min(groupNextRead, nextRead));
					// remove ms
					long diff = (tmpDiff) / 1000L;
					
					// Check if they are compatible 
					if(diff == 0) {
						// diff is in whole seconds, truncated, and is compared with the longer
						// interval. For intervals 60 and 300, nextReads 600 s apart join and 660 s
						// apart do not.
						sourceTagGroup.addSourceTag(sourceTag);
						foundGroup = true;
						break;
					}
					else if((diff % shortestSourceInterval) == 0) {
						sourceTagGroup.addSourceTag(sourceTag);
						foundGroup = true;
						break;
					} 
				}
				
				// A new group must be created
				if(foundGroup == false) {
					I_SourceTagGroup sourceTagGroup = new SourceTagGroup();
					sourceTagGroup.addSourceTag(sourceTag);
					sourceTagGroups.add(sourceTagGroup);
				}
			}
		}
		
		if(log.isDebugEnabled()) {
			logSourceTagGroups(sourceTagGroups);
		}
		
		return sourceTagGroups;
	}
	
	/**
	 * Creates a nextReadMap of the source tags.
	 * 
	 * @param tagGroup
	 * @return
	 */
	private Map<Date, List<I_SourceTag>> createNextReadMap(I_SourceTagGroup tagGroup) {
		// TreeMap orders keys by date ascending. Tags with the same nextRead share a list in input
		// order.
		Map<Date, List<I_SourceTag>> nextReadMap = new TreeMap<Date, List<I_SourceTag>>();
		List<I_SourceTag> sourceTagList = tagGroup.getSourceTags();
		
		for(I_SourceTag sourceTag : sourceTagList) {
			Date nextRead = sourceTag.getNextRead();
			List<I_SourceTag> nextReadSourceTagList;
			
			if(nextReadMap.containsKey(nextRead)) {
				nextReadSourceTagList = nextReadMap.get(nextRead);
				nextReadSourceTagList.add(sourceTag);
			}
			else {
				nextReadSourceTagList = new LinkedList<I_SourceTag>();
				nextReadSourceTagList.add(sourceTag);
				nextReadMap.put(nextRead, nextReadSourceTagList);
			}
		}
		return nextReadMap;
	}
	
	/**
	 * Finds the smallest source interval in the tag group.
	 * 
	 * @param tagGroup
	 * @return
	 */
	private int findMinSourceInterval(I_SourceTagGroup tagGroup) {
		// -1 marks "none seen yet" and is returned for an empty group.
		int smallestInterval = -1;
		
		List<I_SourceTag> sourceTags = tagGroup.getSourceTags();
		
		for(I_SourceTag sourceTag : sourceTags) {
			
			if(smallestInterval == -1) {
				smallestInterval = sourceTag.getSourceInterval();
			}
			else {
				if(smallestInterval > sourceTag.getSourceInterval()) {
					smallestInterval = sourceTag.getSourceInterval();
				}
			}
		}
		
		return smallestInterval;
	}
	
	/**
	 * Finds a SourceTag by tag id.
	 * 
	 * @param tagId
	 * @param sourceTags
	 * @return
	 */
	private I_SourceTag getSourceTagById(String tagId, List<I_SourceTag> sourceTags) {
		I_SourceTag returnTag = null;
		
		for(I_SourceTag sourceTag : sourceTags) {
			if(sourceTag.getTagId().equals(tagId)) {
				returnTag = sourceTag;
			}
		}
		return returnTag;
	}
	
	/**
	 * Gets the source tag with highest source interval and first next read.
	 * 
	 * @param nextReadMap
	 * @return
	 */
	private I_SourceTag getSourceTagWithHighestSourceIntervalAndFirstNextRead(Map<Date, List<I_SourceTag>> nextReadMap) {
		I_SourceTag resultTag = null;
		Set<Date> keySet = nextReadMap.keySet();
		
		// Because of the strict <, the earliest tag among those with the largest interval wins.
		// Returns null for an empty map.
		for(Date nextRead : keySet) {
			List<I_SourceTag> sourceTagList = nextReadMap.get(nextRead);
			
			for(I_SourceTag sourceTag : sourceTagList) {
				if(resultTag == null) {
					resultTag = sourceTag;
				}
				else {
					if(resultTag.getSourceInterval() < sourceTag.getSourceInterval()) {
						resultTag = sourceTag;
					}
				}
			}
		}
		
		return resultTag;
	}
	
	/**
	 * Logging of request periods.
	 * 
	 * @param requestPeriods
	 */
	private void logRequestPeriods(List<I_RequestPeriod> requestPeriods) {
		int index = 0;
		
		for(I_RequestPeriod requestPeriod : requestPeriods) {
			log.debug("Period number " + index + ": " + requestPeriod.getFromDate() + " to " + requestPeriod.getToDate());
			index++;
		}
		
	}

	/**
	 * Logging of source tag groups.
	 * 
	 * @param sourceTagGroups
	 */
	private void logSourceTagGroups(List<I_SourceTagGroup> sourceTagGroups) {
		int index = 1;
		
		for(I_SourceTagGroup sourceTagGroup : sourceTagGroups) {
			log.debug("Tags in group number " + index + "; ");
			List<I_SourceTag> sourceTags = sourceTagGroup.getSourceTags();
			
			for(I_SourceTag sourceTag : sourceTags) {
				log.debug(sourceTag.getTagId());
			}
			index++;
		}
	}
	
}
