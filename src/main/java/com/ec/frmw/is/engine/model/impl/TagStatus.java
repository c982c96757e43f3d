/*
 * Tracks per-tag outcomes in maps keyed by tag, where an error outranks a warning and a warning
 * outranks a success. An error clears the tag's warning and success entries. A warning clears its
 * success count and is refused once the tag has an error. Success is counted only for tags with
 * neither. Repeated reports raise a count by one and keep the first message.
 */
package com.ec.frmw.is.engine.model.impl;

import com.ec.frmw.is.engine.model.I_Tag;
import com.ec.frmw.is.engine.model.I_TagStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TagStatus 
	implements I_TagStatus
{
	private Map<I_Tag, Long> errorCountMap = new HashMap<I_Tag, Long>();
	private Map<I_Tag, Long> warningCountMap = new HashMap<I_Tag, Long>();	
	private Map<I_Tag, String> errorMap = new HashMap<I_Tag, String>();
	private Map<I_Tag, String> warningMap = new HashMap<I_Tag, String>();
	private Map<I_Tag, Long> successfulCountMap = new HashMap<I_Tag, Long>();
	
	/**
	 * Transient and created lazily by getLogger. Code in this class must call getLogger rather
	 * than read log directly, because log may be null.
	 */
	protected transient Logger log = null;
	public void addError(
			I_Tag tag, 
			String error) 
	{
		if (!errorMap.containsKey(tag)){
			if (getLogger().isDebugEnabled()){
				getLogger().debug("Adding error for tag: " + tag.getTagId() + " error: " + error);
			}
			// Only the first error message is stored; later errors for the same tag only raise the
			// count. For example, three errors give a count of 3 with the first message kept.
			errorMap.put(tag, error);
			errorCountMap.put(tag, new Long(1));
		}
		else{
			if (getLogger().isDebugEnabled()){
				getLogger().debug("ErrorMap already contains this tag: " + tag.getTagId());
			}
			Long tmpCount = errorCountMap.get(tag);
			tmpCount++;
			errorCountMap.put(tag, tmpCount);
		}
		
		// An error overrides earlier warnings and successes. For example, a tag with 2 successes
		// followed by one error ends with only an error count of 1.
		if (warningMap.containsKey(tag)){
			warningMap.remove(tag);
			if (warningCountMap.containsKey(tag)){
				warningCountMap.remove(tag);
			}
		}
		if (successfulCountMap.containsKey(tag)){
			successfulCountMap.remove(tag);
		}

	}

	private Logger getLogger() 
	{
		if (log == null){
			// getClass() gives the runtime class, so a subclass logs under its own name.
			log = Logger.getLogger(getClass());
		}
		return log;
	}

	public void addSuccessful(I_Tag tag) 
	{
		// Success is recorded only for tags with no error or warning. Successes for other tags are
		// dropped, with only a debug message.
		if (!errorMap.containsKey(tag)){
			if (!warningMap.containsKey(tag)){
				if (successfulCountMap.containsKey(tag)){
					Long tmpCount = successfulCountMap.get(tag);
					tmpCount++;
					successfulCountMap.put(tag, tmpCount);
				}
				else{
					successfulCountMap.put(tag, new Long(1));
				}			
			}
			else{
				if (getLogger().isDebugEnabled()){
					getLogger().debug("This tag already has an warning, will not add tag as successful to TagStatus. ");
				}
			}
		}
		else{
			if (getLogger().isDebugEnabled()){
				getLogger().debug("This tag already has an error, will not add tag as successful to TagStatus. ");
			}			
		}
	}

	public Map<I_Tag, Long> getErrorCount() 
	{
		return errorCountMap;
	}

	public Map<I_Tag, String> getErrors() 
	{
		return errorMap;
	}

	/**
	 * Scans the stored errors and keeps those whose tag is in the given list, using List.contains,
	 * so the cost grows with the size of both. Tags in the list that have no errors are simply
	 * absent from the result.
	 */
	public Map<I_Tag, String> getErrors(List<I_Tag> tags) 
	{
		Map<I_Tag, String> filteredMap = new HashMap<I_Tag, String>();
		Iterator<I_Tag> iter = errorMap.keySet().iterator();
		
		while (iter.hasNext()){
			I_Tag tag = iter.next();
			if (tags.contains(tag)){
				filteredMap.put(tag, errorMap.get(tag));
			}
		}
		
		return filteredMap;
	}

	public Map<I_Tag, Long> getSuccessfulCount() 
	{
		return successfulCountMap;
	}

	
	public void addWarning(
			I_Tag tag, 
			String warning) 
	{
		if (!errorMap.containsKey(tag)){
			if (!warningMap.containsKey(tag)){
				warningMap.put(tag, warning);
				warningCountMap.put(tag, new Long(1));
			}
			else{
				if (getLogger().isDebugEnabled()){
					getLogger().debug("WarningMap already contains this tag: " + tag.getTagId());
				}
				Long tmpCount = warningCountMap.get(tag);
				tmpCount++;
				warningCountMap.put(tag, tmpCount);
			}
			
			if (successfulCountMap.containsKey(tag)){
				successfulCountMap.remove(tag);
			}
		}
		else{
			if (getLogger().isDebugEnabled()){
				getLogger().debug("This tag already has an error, will not add warning to TagStatus. ");
			}			
		}
	}

	public Map<I_Tag, Long> getWarningCount() 
	{
		return this.warningCountMap;
	}

	public Map<I_Tag, String> getWarnings() 
	{
		return warningMap;
	}

	public Map<I_Tag, String> getWarnings(List<I_Tag> tags) 
	{
		Map<I_Tag, String> filteredMap = new HashMap<I_Tag, String>();
		Iterator<I_Tag> iter = warningMap.keySet().iterator();
		
		while (iter.hasNext()){
			I_Tag tag = iter.next();
			if (tags.contains(tag)){
				filteredMap.put(tag, warningMap.get(tag));
			}
		}
		
		return filteredMap;
	}

	public String toString()
	{
		return "Errors as string :" + ((this.errorMap != null) ? this.errorMap.toString() : "null") + "\r\n" +
				"Warnings as string :" + ((this.warningMap != null) ? this.warningMap.toString() : "null") + "\r\n";
	}

}
