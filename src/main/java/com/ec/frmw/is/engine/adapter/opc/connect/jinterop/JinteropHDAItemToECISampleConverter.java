/*
 * Turns OPC HDA responses received through j-Interop into Sample objects and records per-tag
 * status. convertItemHandleResult builds the tag-to-handle mapping that convertHdaResults later
 * uses to find which tag each returned item belongs to. convertHdaResults then walks the parallel
 * timestamp, quality and value arrays of each item, converts values according to the tag's
 * variable type and keeps only samples passing the quality markers set by setQualityMarkers.
 * Errors, warnings and success counts build up in per-tag maps across calls until clearStatus
 * empties them. getAvailableAggStr formats an aggregate listing as a text table.
 */
package com.ec.frmw.is.engine.adapter.opc.connect.jinterop;

import com.ec.frmw.is.engine.adapter.opc.connect.ECOPCException;
import com.ec.frmw.is.engine.adapter.opc.connect.I_OPCHDAResultConverter;
import com.ec.frmw.is.engine.adapter.opc.connect.jinterop.struct.OPCHDATime;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.TagValueCastException;
import com.ec.frmw.is.engine.model.I_Sample;
import com.ec.frmw.is.engine.model.I_TagValue;
import com.ec.frmw.is.engine.model.impl.Sample;
import com.ec.frmw.is.engine.model.impl.TagValue;
import com.ec.frmw.is.engine.util.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIPointer;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIStruct;
import org.jinterop.dcom.core.JIVariant;

/**
 * @TODO for all extracting functions in this class - better examine how I_Sample, attributes and nulls values shold be handled.
 */
public class JinteropHDAItemToECISampleConverter implements
		I_OPCHDAResultConverter {
	
	private final Logger log = Logger.getLogger(JinteropHDAItemToECISampleConverter.class);

	/**
	 * The string form of an empty variant body; getTagValue marks such values with it, and
	 * convertHdaResults swaps them for an empty TagValue.
	 */
	private static final String VARIANTBODY_EMPTY = "org.jinterop.dcom.core.VariantBody$EMPTY";

	/**
	 * Keyed by tag, so a later error for the same tag replaces the earlier text while insertion
	 * order is kept.
	 */
	private Map<String, String> errorMap = new LinkedHashMap<String, String>();

	private Map<String, String> warningMap = new LinkedHashMap<String, String>();

	private Map<String, Long> successCount = new LinkedHashMap<String, Long>();

	/**
	 * When non-empty, this set decides quality alone and badQualitySet is ignored; clearStatus
	 * leaves both sets untouched.
	 */
	private Set<Integer> goodQualitySet = new HashSet<Integer>();

	private Set<Integer> badQualitySet = new HashSet<Integer>();

	/**
	 * Convert a response from a history query into a list of ECIS Samples.
	 * 
	 * @param object
	 * @return
	 */
	public List<I_Sample> convertHdaResults(Object object,
			Map<String, Integer[]> handleMapping, Map<String,Integer> tagToVarType, int type) {
		Object[] objects = (Object[]) object;
		List<I_Sample> samples = new ArrayList<I_Sample>();
		// raw reads (type 0) carry the item array at index 0, others at index 2
		int j = type == 0 ? 0 : 2;

		// A null pointer or null referent here yields an empty list rather than an exception.
		JIArray hdaJIArray = (JIArray) extractReferent(objects[j]);
		if (hdaJIArray == null)
			return samples;
		JIStruct[] hdaStructArray = (JIStruct[]) hdaJIArray.getArrayInstance();
		for (JIStruct struct : hdaStructArray) {
			// Member 0 holds the client handle, which is matched against index 0 of each
			// handleMapping entry by a linear search; with no match tagId stays empty.
			Integer handle = (Integer) struct.getMember(0);
			String tagId = "";
			boolean found = false;
			for (String tag : handleMapping.keySet())
				if (handleMapping.get(tag)[0].equals(handle)) {
					tagId = tag;
					found = true;
					break;
				}

			// Members 3, 4 and 5 point to arrays of timestamps, qualities and variants; index i in
			// each describes the same sample.
			JIStruct[] filetimes = (JIStruct[]) extractReferentAndArray(struct
					.getMember(3));
			Integer[] qualities = (Integer[]) extractReferentAndArray(struct
					.getMember(4));
			JIVariant[] values = (JIVariant[]) extractReferentAndArray(struct
					.getMember(5));

			// The whole item is skipped if any of the three arrays is missing or the handle was
			// not mapped.
			found = filetimes != null && qualities != null && values != null
					&& found;

			if (!found) {
				// A non-empty tagId means the handle was known but the arrays were missing, which
				// is only logged at debug level.
				if (tagId != null && !tagId.isEmpty()) {
					if(this.log.isDebugEnabled())
						this.log.debug("Recieved empty response for tag: " + tagId);
				} else {
					this.log
							.warn("Error parsing message received, client handle not mapped by this session.");
				}
			} else {

				// The loop length comes from filetimes, so qualities and values are read at the
				// same indexes.
				for (int i = 0; i < filetimes.length; i++) {
					JIStruct fileTime = filetimes[i];
					Integer quality = qualities[i];
					JIVariant value = values[i];

					I_Sample sa = new Sample();
					sa.setTagId(tagId);
					
					// samples without a timestamp are discarded
					if(fileTime != null) {

						String date = getISODataRep(fileTime);
						sa.setTimeStamp(date);
						try {
							I_TagValue tv = null;
							if(value == null || value.isNull())
								tv = new TagValue();
							else {
								// tagToVarType selects the conversion: 1 number, 2 date, anything
								// else leaves the value as a string.
								tv = getTagValue(sa.getTagId(), value, tagToVarType.get(sa.getTagId()));
								if(tv == null)
									tv = new TagValue();
							}
							if(tv.getValue() != null && tv.getValue().equals(VARIANTBODY_EMPTY)){
								if(this.log.isDebugEnabled())
									this.log.debug("Empty value from tag: "+tagId+" for timestamp: "+date);
								tv = new TagValue();
							}
							sa.setValue(tv);
							// Only samples passing the quality check are added and counted;
							// rejected ones are dropped, although their quality was already set.
							boolean okSample = checkQuality(quality);
							if (this.log.isTraceEnabled())
								this.log
										.trace("Result of checkQuality: " + okSample);
							sa.setQuality(quality);
							if (okSample){
								samples.add(sa);
								// Counts accumulate across calls until clearStatus, e.g. two good
								// samples in one call and one in the next give 3.
								if(this.successCount.containsKey(tagId))
									this.successCount.put(tagId, new Long(this.successCount.get(tagId).longValue()+1));
								else
									this.successCount.put(tagId, new Long(1));
							}
							else if (!warningMap.containsKey(tagId)) {
								// Only the first rejected quality per tag is recorded while the
								// warning map still holds that tag.
								String warning = "";
								if (this.goodQualitySet.size() > 0)
									warning = "Retrieved value with quality: "
										+ quality.intValue() + " for tag"
										+ tagId
										+ ". Valid values are: "
										+ this.goodQualitySet.toString();
								else
									warning = "Retrieved value with quality: "
										+ quality.intValue() + " for tag"
										+ tagId
										+ ". Bad values are: "
										+ this.badQualitySet.toString();
								log.debug(warning);
								addWarning(tagId, warning);
							}
						} catch (JIException e) {
							addError(sa.getTagId(), "Exception while extracting value: "
								+ e.getMessage());
						}
					}else if(this.log.isDebugEnabled())
						this.log.debug("Discarding sample due to bad timestamp.");
				}
			}
		}

		return samples;

	}

	/**
	 * Examples: good "192" passes only 192; good empty and bad "0,4" passes everything except 0
	 * and 4; both empty passes every quality.
	 */
	private boolean checkQuality(int i) {
		if (this.log.isTraceEnabled())
			this.log.trace("Checking that value: " + i + " is a valid quality.");
		if (this.goodQualitySet.size() > 0)
			return this.goodQualitySet.contains(i);
		else
			return !this.badQualitySet.contains(i);
	}

	/**
	 * Convert jinterop timestamp to iso
	 * @param fileTime
	 * @return
	 */
	private String getISODataRep(JIStruct fileTime) {
		// Members 0 and 1 are the low and high 32-bit halves of the timestamp, combined by
		// OPCHDATime into milliseconds before ISO formatting.
		OPCHDATime conv = new OPCHDATime();
		Object absLow = fileTime.getMember(0);
		conv.setAbsLow((Integer)absLow);
		Object absHigh = fileTime.getMember(1);
		conv.setAbsHigh((Integer)absHigh);
		long ts = conv.getTimeInMillis();
		String date = DateHelper.getISODate(ts);
		return date;
	}

	/**
	 * @param member
	 * @return
	 */
	private Object[] extractReferentAndArray(Object member) {
		// Strips the pointer and unwraps the array in one step, returning null if the pointer or
		// its referent is null.
		JIArray array = (JIArray) extractReferent(member);
		return array == null ? null : (Object[]) array.getArrayInstance();
	}

	/**
	 * @param tag just to report case of failure
	 * @param v the JIVariant to examine
	 * @param type variable type, 1 for a number, 2 for a date
	 * @return
	 * @throws JIException
	 */
	private I_TagValue getTagValue(String tag, JIVariant v, int type) throws JIException {

		Object objectInsideVariant = v.getObject();
		// A Character read for a numeric tag is turned into its code, e.g. 'A' becomes 65 and then
		// parses as 65.0.
		if(objectInsideVariant instanceof Character && type == 1){
			objectInsideVariant = new Integer(((Character) objectInsideVariant).charValue());
		}
		else if(objectInsideVariant instanceof JIString){
			objectInsideVariant = ((JIString)objectInsideVariant).getString();
		}

		// The object's string form is always the base value; numeric or date parsing is added on
		// top of it.
		String string = objectInsideVariant.toString();
		if (string.indexOf(VARIANTBODY_EMPTY) != -1) {
			I_TagValue tv = new TagValue();
			tv.setString(VARIANTBODY_EMPTY);
			return tv;
		}

		I_TagValue tv = new TagValue(string);
		if (type == 2) {// date
			if (objectInsideVariant instanceof Date)
				tv.setDate((Date) objectInsideVariant);
			else
				try {
					// A non-Date object is converted through TagValue's own string-to-date
					// conversion; on failure an error is recorded and the string value is kept.
					tv.setDate(tv.getDate());
				} catch (TagValueCastException e) {
					addError(tag, "Error getting value as date, value returned as string.");
				}
		} else if (type == 1)
			try {
				// A string that is not a number records an error and keeps the plain string value.
				tv.setDouble(new Double(string));
			} catch (NumberFormatException e) {
				addError(tag, "Error formatting value as number, value returned as string.");
			}
		return tv;
	}

	/**
	 * Removes one nesting of pointers
	 * 
	 * @param object
	 * @return
	 */
	private Object extractReferent(Object object) {
		// Any non-null argument must be a JIPointer, otherwise the cast throws ClassCastException.
		return object == null ? null : ((JIPointer) object)
				.getReferent();
	}

	public Map<String, Integer[]> convertItemHandleResult(List<String> tags,
			Object[] result, int lastClientHandle) {
		Map<String, Integer[]> itemHandles = new HashMap<String, Integer[]>();
		JIPointer pointer = (JIPointer)result[0];
		if(pointer == null)
			return itemHandles;
		JIArray serverHandlesA = (JIArray) pointer.getReferent();
		if(serverHandlesA == null)
			return itemHandles;
		Integer[] serverHandles = (Integer[]) serverHandlesA
				.getArrayInstance();
		int i = 0;
		// Client handles are numbered in tag order from lastClientHandle, e.g. 10 with tags [a, b]
		// gives a to {10, s0} and b to {11, s1}; serverHandles must be at least as long as tags.
		for (String tag : tags) {
			Integer[] values = new Integer[] { new Integer(lastClientHandle + i), serverHandles[i] };
			itemHandles.put(tag, values);
			i++;
		}
		return itemHandles;
	}

	/**
	 * NB these will be garbage collected if there is no reference to the holding instance!
	 */
	public void addError(String tag, String errStr) {
		this.errorMap.put(tag, errStr);
	}

	public void addWarning(String tag, String errStr) {
		this.warningMap.put(tag, errStr);
	}

	/**
	 * Quality marker sets are kept, so configured filtering survives a status reset.
	 */
	public void clearStatus() {
		this.errorMap.clear();
		this.warningMap.clear();
		this.successCount.clear();
	}

	public Map<String, String> getErrorMap() {
		return this.errorMap;
	}

	public Map<String, String> getWarningMap() {
		return this.warningMap;
	}

	public Map<String, Long> getSuccessCount() {
		return this.successCount;
	}

	/**
	 * The setters replace the map itself, so later addError and addWarning calls write into the
	 * caller's map.
	 */
	public void setWarningMap(Map<String, String> warningMap) {
		this.warningMap = warningMap;

	}

	public void setErrorMap(Map<String, String> errorMap) {
		this.errorMap = errorMap;
	}

	public void setSuccessCount(Map<String, Long> successCount) {
		this.successCount = successCount;
	}

	/**
	 * Create a table-formatted string describing the aggregates supported by this server.
	 * 
	 * @param callGetAggregates
	 * @return
	 */
	public String getAvailableAggStr(Object[] callGetAggregates) {
		StringBuffer buff = new StringBuffer();
		// Indexes 1, 2 and 3 of the reply hold ids, names and descriptions, which must all be
		// present and of equal length.
		Integer[] ids = (Integer[]) extractReferentAndArray(callGetAggregates[1]);
		JIString[] names = (JIString[]) extractReferentAndArray(callGetAggregates[2]);
		JIString[] desc = (JIString[]) extractReferentAndArray(callGetAggregates[3]);
		if (ids != null && names != null && desc != null) {
			if (ids.length == names.length && ids.length == desc.length) {
				for (int i = 0; i < ids.length; i++) {
					buff.append("ID: ").append(ids[i]).append(",  \t");
					buff.append("Name: ").append(names[i].getString()).append(
							",  \t");
					buff.append("Desc: ").append(desc[i].getString()).append(
							"\r\n");
				}
				return buff.toString();
			} else
				throw new ECOPCException(
						"Error retrieving data, received arrays with different size.");
		} else
			throw new ECOPCException("Error retrieving data, received null.");
	}

	/*
	 * (non-Javadoc)
	 * @see com.ec.frmw.is.engine.adapter.opc.connect.I_OPCHDAResultConverter#setQualityMarkers(java.lang.String, java.lang.String)
	 */
	public void setQualityMarkers(String goodQuality, String badQuality) throws ConfigurationException {
		if(this.log.isDebugEnabled())
			this.log.debug("QualityMarkers: goodQuality: "+goodQuality+" badQuality: "+badQuality);
		// Tokens are not trimmed, so "192, 216" fails on " 216" with a ConfigurationException;
		// parsed values are added to any already in the set.
		if(goodQuality != null && !goodQuality.isEmpty()){
			StringTokenizer st = new StringTokenizer(goodQuality, ",");
			while(st.hasMoreTokens()){
				String valueString = st.nextToken();
				try{
					if(this.log.isDebugEnabled())
						this.log.debug("Trying to add value to goodQualitySet: "+valueString);
					Integer intValue = Integer.parseInt(valueString);
					this.goodQualitySet.add(intValue);
				}catch (NumberFormatException e){
					throw new ConfigurationException("Cannot convert value given in comma-separated parameter goodQuality to Integer, value is: "+valueString, e);
				}
			}			
		}
		if(badQuality != null && !badQuality.isEmpty()){
			StringTokenizer st = new StringTokenizer(badQuality, ",");
			while(st.hasMoreTokens()){
				String valueString = st.nextToken();
				try{
					this.log.debug("Trying to add value to badQualitySet: "+valueString);
					Integer intValue = Integer.parseInt(valueString);
					this.badQualitySet.add(intValue);
				}catch (NumberFormatException e){
					throw new ConfigurationException("Cannot convert value given in comma-separated parameter badQuality to Integer, value is: "+valueString, e);
				}
			}			
		}
		
	}

}
