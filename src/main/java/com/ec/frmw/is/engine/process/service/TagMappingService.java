/*
 * Buffers incoming samples, maps each to its configured target tag, and regroups the values into
 * one data transfer object per data class, with one row per primary-key, local-timestamp and
 * summer-time combination. process walks the samples of a DTO, resolves the tag, parses the
 * timestamp, gets the summer time flag and UTC offset from dstInfo, truncates the time if
 * configured and hands the value to processValue. processValue converts the unit, stores an
 * ECISValue in the nested maps ClassData, DimensionList, AttributeValueList, AttributeValue, and
 * flushes once flushSize values are buffered. flushBuffer turns the buffer into DTOs and clears
 * it, and process always flushes at its end. setTargetTags and setDstInfo must be called before
 * process, because findTargetTag and the time steps dereference those fields.
 */
package com.ec.frmw.is.engine.process.service;

import com.ec.eccore.controller.event.ErrorObject;
import com.ec.eccore.util.unitconversion.UnitConversion;
import com.ec.eccore.util.unitconversion.UnitConversionException;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.model.I_DataTransferObject;
import com.ec.frmw.is.engine.model.I_Sample;
import com.ec.frmw.is.engine.model.I_TagValue;
import com.ec.frmw.is.engine.model.I_TargetTag;
import com.ec.frmw.is.engine.model.impl.DataTransferObject;
import com.ec.frmw.is.engine.model.impl.ECISValue;
import com.ec.frmw.is.engine.util.DTOContentWriter;
import com.ec.frmw.is.engine.util.DateHelper;
import com.ec.frmw.is.engine.util.I_DSTInfo;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This is a mapping Service that maps incoming data to Is data/tags. 
 *
 */
public class TagMappingService {
	
	/**
	 * Private class that is used to hold information regarding one value
	 */
	private class AttributeValue {
		/**
		 * Key under which AttributeValueList stores this entry; changing it with setAttributeName
		 * after insertion does not re-key the map.
		 */
		private String attributeName;
		
		/**
		 * Null until processValue stores the converted value.
		 */
		private ECISValue value;

		public AttributeValue (String attributeName) {
			this.attributeName = attributeName;
		}
		
		public String getAttributeName() {
			return attributeName;
		}

		public ECISValue getValue() {
			return value;
		}

		public void setAttributeName(String attributeName) {
			this.attributeName = attributeName;
		}

		public void setValue(ECISValue value) {
			this.value = value;
		}

	}
	
	/**
	 * Private class that is used to hold information about a list 
	 * of AttributeValues
	 */
	private class AttributeValueList {
		/**
		 * Keyed by attribute name, so a second value for the same attribute in the same row
		 * replaces the first (last write wins).
		 */
		private Map<String,AttributeValue> attributeValues = new HashMap<String,AttributeValue>();
		
		public void addValue(AttributeValue attributeValue) {
			attributeValues.put(attributeValue.getAttributeName(), attributeValue);
		}

		/**
		 * Returns a fresh list, in HashMap order, which is unspecified.
		 */
		public List<String> getAttributeNames() {
			List<String> attributeNames = new LinkedList<String>(
					attributeValues.keySet());

			return attributeNames;
		}
		
		/**
		 * Get-or-create: never returns null, and a lookup of an unknown name inserts an empty
		 * entry as a side effect.
		 */
		public AttributeValue getAttributeValue(String attributeName) {
			AttributeValue attributeValue = attributeValues.get(attributeName);
			if (attributeValue == null) {
				attributeValue = new AttributeValue(attributeName);
				attributeValues.put(attributeName,attributeValue);
			}
			return attributeValue;
		}

		/**
		 * Copies the stored entries into a new list; order follows the HashMap and is unspecified.
		 */
		public List<AttributeValue> getAttributeValues() {
			List<AttributeValue> attributeValueList = new LinkedList<AttributeValue>();
			for (Object element : attributeValues.keySet()) {
				attributeValueList.add(attributeValues.get(element));
			}
			return attributeValueList;
		}
	}
	
	/**
	 * Private class that is used to hold information about the various PK values
	 * and Timestamps related to a particular attributevaluelist
	 */
	private class DimensionIdentifier implements Comparable<DimensionIdentifier> {
		/**
		 * pkValues, timeStamp and summerTime form the row identity; targetTag is carried along but
		 * is not part of equals or hashCode.
		 */
		private Map<String,String> pkValues;
		private Date timeStamp;
		private I_TargetTag targetTag;
		private String summerTime;
		
		/**
		 * Two tags with equal primary-key maps, equal timestamps and equal flags produce equal
		 * identifiers, so their attributes end up in the same row; the identifier created first
		 * stays as the map key and supplies the row's target tag.
		 */
		public DimensionIdentifier (I_TargetTag targetTag, Date timeStamp,
				String summerTime) {
			this.timeStamp = timeStamp;
			this.targetTag = targetTag;
			this.pkValues = targetTag.getPkValues();
			this.summerTime = summerTime;
		}
		
		/**
		 * Orders by timestamp only, so identifiers with the same time but different keys compare
		 * as 0 while not being equal; Collections.sort is stable and keeps them in list order.
		 */
		public int compareTo(DimensionIdentifier o) {
			return getTimeStamp().compareTo(o.getTimeStamp());
		}

		/**
		 * Compares the same three fields that hashCode uses, so identifiers work as HashMap keys
		 * in DimensionList.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			DimensionIdentifier other = (DimensionIdentifier) obj;
			if (pkValues == null) {
				if (other.pkValues != null)
					return false;
			} else if (!pkValues.equals(other.pkValues))
				return false;
			if (summerTime == null) {
				if (other.summerTime != null)
					return false;
			} else if (!summerTime.equals(other.summerTime))
				return false;
			if (timeStamp == null) {
				if (other.timeStamp != null)
					return false;
			} else if (!timeStamp.equals(other.timeStamp))
				return false;
			return true;
		}

		
		public Map<String, String> getPkValues() {
			return pkValues;
		}

		public String getSummerTime() {
			return summerTime;
		}

		public I_TargetTag getTargetTag() {
			return targetTag;
		}

		public Date getTimeStamp() {
			return timeStamp;
		}

		/**
		 * Built from the same fields as equals; calling the setters on an identifier already used
		 * as a map key would change its hash and make it unreachable through the map.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((pkValues == null) ? 0 : pkValues.hashCode());
			result = prime * result
					+ ((summerTime == null) ? 0 : summerTime.hashCode());
			result = prime * result
					+ ((timeStamp == null) ? 0 : timeStamp.hashCode());
			return result;
		}

		public void setPkValues(Map<String, String> pkValues) {
			this.pkValues = pkValues;
		}

		public void setSummerTime(String summerTime) {
			this.summerTime = summerTime;
		}

		public void setTargetTag(I_TargetTag targetTag) {
			this.targetTag = targetTag;
		}

		public void setTimeStamp(Date timeStamp) {
			this.timeStamp = timeStamp;
		}

		
	}
	
	/**
	 * Private class that is used to hold a list of timestamps and value lists related together
	 * Or in other words, a dimension list
	 */
	private class DimensionList {
		/**
		 * One AttributeValueList per row identity within a data class.
		 */
		private Map<DimensionIdentifier,AttributeValueList> attributeValueLists = new HashMap<DimensionIdentifier,AttributeValueList>();
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			DimensionList other = (DimensionList) obj;
			if (attributeValueLists == null) {
				if (other.attributeValueLists != null)
					return false;
			} else if (!attributeValueLists.equals(other.attributeValueLists))
				return false;
			return true;
		}
		
		/**
		 * Returns an unordered copy of the keys; flushBuffer sorts it by timestamp before writing
		 * rows.
		 */
		public List<DimensionIdentifier> getDimensionIdentifiers() {
			List<DimensionIdentifier> dimensionIdentifiers = new LinkedList<DimensionIdentifier>(
					attributeValueLists.keySet());
			return dimensionIdentifiers;
		}
		
		/**
		 * Get-or-create: processValue uses it to open new rows, while flushBuffer and
		 * registerDTOAttributes call it only with existing keys, so they read without inserting.
		 */
		public AttributeValueList getValueList(DimensionIdentifier dimensionIdentifier) {
			AttributeValueList attributeValueList = attributeValueLists.get(dimensionIdentifier);
			if (attributeValueList == null) {
				attributeValueList = new AttributeValueList();
				attributeValueLists.put(dimensionIdentifier,attributeValueList);
			}
			return attributeValueList;
		}

		@Override
		public int hashCode() {
			final int PRIME = 31;
			int result = 1;
			result = PRIME
					* result
					+ ((attributeValueLists == null) ? 0 : attributeValueLists
							.hashCode());
			return result;
		}
	}
	
	/**
	 * Private class that is used to store data classes
	 */
	private class ClassData {
		/**
		 * Top level of the buffer: data class name to its rows.
		 */
		private Map<String,DimensionList> classData = new HashMap<String,DimensionList>();
		
		/**
		 * Drops the whole buffer; flushBuffer calls it after all DTOs are built.
		 */
		public void emtpyList() {
			log.info("Class list is being cleared");
			classData.clear();
		}

		public List<String> getDataClasses() {
			List<String> dataClasses = new LinkedList<String>(classData.keySet());
			return dataClasses;
		}
		
		/**
		 * Get-or-create, so asking for a class always registers it, even if no row is added
		 * afterwards.
		 */
		public DimensionList getDimensionList(String dataClass) {
			DimensionList dimensionList = classData.get(dataClass);
			if (dimensionList == null) {
				dimensionList = new DimensionList();
				classData.put(dataClass, dimensionList);
			}
			return dimensionList;
		}
		
	}
	
	

	// Private fields

	private static Logger log = Logger.getLogger(TagMappingService.class);

	/**
	 * Default number of buffered values before processValue flushes in the middle of a process
	 * call.
	 */
	private static final int MAX_SAMPLE_BUFFER = 10000;
	
	/**
	 * Buffer shared by processValue and flushBuffer; it is instance state, so it lasts from one
	 * process call to the next until flushed.
	 */
	private ClassData classData = new ClassData();
	
	private I_DSTInfo dstInfo = null;

	/**
	 * A value of 1, 0 or a negative number flushes after every value, because sampleCounter is
	 * already 1 when first compared.
	 */
	private int flushSize = MAX_SAMPLE_BUFFER;

	/**
	 * Values added since the last flush, reset after every flush.
	 */
	private int sampleCounter = 0;

	private List<I_TargetTag> targetTags = null;

	// Public methods

	public I_TargetTag findTargetTag(String tagId) {
		// Linear scan without break, so when several tags share an id the last one in the list
		// wins; null when none matches.
		I_TargetTag returnTag = null;

		for (I_TargetTag targetTag : targetTags) {
			if (targetTag.getTargetTagId().equals(tagId)) {
				returnTag = targetTag;
			}
		}

		return returnTag;
	}

	/**
	 * Returns DTOs flushed mid-stream followed by those of the final flush; a sample that fails is
	 * reported to errorObject and skipped, and the loop continues with the next one.
	 */
	@SuppressWarnings("unchecked")
	public List<I_DataTransferObject> process(I_DataTransferObject dto,
			ErrorObject errorObject) {

		List<I_DataTransferObject> dtos = new LinkedList<I_DataTransferObject>();

		if (log.isDebugEnabled()) {
			log.debug("Starting mapping process for new DTO");
		}

		// Each element is an Object[] whose first entry is the I_Sample.
		Iterator sampleIter = dto.getSampleIterator();
		
		while (sampleIter.hasNext()) {
			if (log.isDebugEnabled()) {
				log.debug("Preparing to process next sample in mapping service");
			}
			Object[] temp = (Object[]) sampleIter.next();
			I_Sample sample = (I_Sample) temp[0];
			String targetTagId = sample.getTagId();
			
			if (log.isDebugEnabled()) {
				log.debug("Target tag retrieved from sample was " + targetTagId);
			}	

			I_TargetTag targetTag = findTargetTag(targetTagId);
			
			List<I_DataTransferObject> returnDtos = null;
			try {
				if (log.isDebugEnabled()) {
					log.debug("Timestamp retrieved from sample was " + sample.getTimeStamp());
				}		
				
				// Turning a missing tag into a ConfigurationException lets the catch below report
				// it like any other per-sample error.
				if (targetTag == null) {
					throw new ConfigurationException("No target tag configured for tag id: " + targetTagId);
				}
				// The summer time flag is derived from this parsed UTC time, before utc2Local
				// shifts it; an unparsable timestamp raises ParseException.
				Date timeStamp = DateHelper.getSimpleDateFormater().parse(
						sample.getTimeStamp());
				// Determine Summer time
				String summerTime = dstInfo.getSummerTimeFlag(timeStamp, targetTag
						.getDSTRegion());
				
				// Perform UTC to local time conversion
				Date convertedDate = utc2Local(timeStamp, targetTag.getDSTRegion());
				
				// Check if truncate is set for the tag, if so then truncate the timestamp to the value set.
				// Convert to calendar so we can truncate minutes etc
				if ("HH".equalsIgnoreCase(targetTag.getTargetTruncate())) {
					// HH keeps the hour: 14:37:25 becomes 14:00:00. Milliseconds are left as they
					// are.
					Calendar cal = DateHelper.toCalendar(convertedDate);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
	
					if (log.isDebugEnabled()) {
						log.debug("Target truncate set to HH, truncating timestamp from : "
							+ convertedDate + " to: " + cal.getTime());
					}
					convertedDate = cal.getTime();
				} else if ("DD".equalsIgnoreCase(targetTag.getTargetTruncate())) {
					Calendar cal = DateHelper.toCalendar(convertedDate);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
	
					if (log.isDebugEnabled()) {
						log.debug("Target truncate set to DD, truncating timestamp from : "
							+ convertedDate + " to: " + cal.getTime());
					}
					convertedDate = cal.getTime();
				} else if ("MM".equalsIgnoreCase(targetTag.getTargetTruncate())) {
					// MM keeps the month: the 17th at 14:37:25 becomes the 1st at 00:00:00.
					Calendar cal = DateHelper.toCalendar(convertedDate);
					cal.set(Calendar.DATE, 1);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
	
					if (log.isDebugEnabled()) {
						log.debug("Target truncate set to MM, truncating timestamp from : "
							+ convertedDate + " to: " + cal.getTime());
					}
					convertedDate = cal.getTime();
				} else if ("YY".equalsIgnoreCase(targetTag.getTargetTruncate())) {
					// YY keeps the year: month 0 is January, so any time becomes January 1st at
					// 00:00:00. Values other than these four leave the time untouched.
					Calendar cal = DateHelper.toCalendar(convertedDate);
					cal.set(Calendar.MONTH, 0);
					cal.set(Calendar.DATE, 1);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
	
					if (log.isDebugEnabled()) {
						log.debug("Target truncate set to YY, truncating timestamp from : "
							+ convertedDate + " to: " + cal.getTime());
					}
					convertedDate = cal.getTime();
				}
	
				// Process next value
				String recordStatus = sample.getRecordStatus();
				// Returns a non-null list only when this value pushed the buffer to flushSize.
				returnDtos = processValue(targetTag, sample.getTagId(), convertedDate, sample.getValue(),
						summerTime, recordStatus);
	
			} catch (ParseException e) {
				// On any of these errors returnDtos stays null, so nothing is added for this
				// sample.
				errorObject
						.addError("Error occured in Tag Mapping Service while processing " 
								+ sample.toString()
								+ ". ParseException was: " + e.getMessage());
			} catch (ConfigurationException e) {
				errorObject
						.addError("Error occured in Tag Mapping Service while processing " 
									+ sample.toString()
									+ ". ConfigurationException was: " + e.getMessage());
			} catch (UnitConversionException e) {
				errorObject.addError("Error occured in Tag Mapping Service while processing " 
									+ sample.toString()
									+ ". UnitConversionException was: " + e.getMessage());
			}

			if (returnDtos != null) {
				dtos.addAll(returnDtos);
			}

		}
		// Final flush so that no values remain buffered after process returns; the counter
		// restarts for the next call.
		try {
			List<I_DataTransferObject> remainingData = flushBuffer();
			sampleCounter = 0;
			
			if (remainingData != null) {
				dtos.addAll(remainingData);
			}
			
		} catch (ConfigurationException e) {
			errorObject.addError("Error occured in Tag Mapping Service while flushing data. Exception was: " 
					+ e.getMessage());
		}
		// Dumps every produced DTO when debug logging is on; numbering starts at 1.
		if (log.isDebugEnabled()) {
			int i=1;
			for (I_DataTransferObject tmpDTO: dtos) {
				log.debug("DTO number: " + i);
				DTOContentWriter.showContent(tmpDTO);
				i++;
			}
			
		}
		return dtos;
	}


	public void setDstInfo(I_DSTInfo dstInfo) {
		this.dstInfo = dstInfo;
	}

	/**
	 * Threshold compared with sampleCounter in processValue.
	 */
	public void setFlushSize(int flushSize) {
		this.flushSize = flushSize;
	}

	public void setTargetTags(List<I_TargetTag> targetTags) {
		this.targetTags = targetTags;
	}


	
	// Private methods

	private List<I_DataTransferObject> flushBuffer() 
			throws ConfigurationException {
		// Builds one DTO per data class. Columns are DATA_CLASS, then SUMMER_TIME if any tag of
		// the class has flag Y, then the primary keys, time fields and attributes gathered by
		// registerDTOAttributes; rows are sorted by timestamp.
		List<I_DataTransferObject> flushedDTOs = new LinkedList<I_DataTransferObject>();
		
		List<String> dataClasses = classData.getDataClasses();
		
		for (String dataClass: dataClasses) {
			
			boolean useSummerTime = false;
			
			log.info("Flushing buffer for class " + dataClass);
			I_DataTransferObject dto = new DataTransferObject();
			List<String> names = new LinkedList<String> ();
			List<Class> types = new LinkedList<Class> ();
			names.add("DATA_CLASS");
			types.add(String.class);
			DimensionList dimensionList = classData.getDimensionList(dataClass);
			List<DimensionIdentifier> dimensionIdentifiers = 
				dimensionList.getDimensionIdentifiers();
			// Never empty here, since processValue always adds a row right after creating a data
			// class entry. The summer time column is added when any tag of the class has summer
			// time flag "Y", and it is then filled for every row of the class.
			DimensionIdentifier firstIdentifier = dimensionIdentifiers.get(0);
			if (firstIdentifier != null) {
				I_TargetTag firstTargetTag = firstIdentifier.getTargetTag();	
				String summerTimeFlag = firstTargetTag.getSummerTime();
				if ((summerTimeFlag != null) && 
						"Y".equalsIgnoreCase(summerTimeFlag)) {
					useSummerTime = true;
				}
				for (DimensionIdentifier identifier : dimensionIdentifiers) {
					if ("Y".equalsIgnoreCase(identifier.getTargetTag().getSummerTime())) {
						useSummerTime = true;
					}
				}

				if (useSummerTime) {
					names.add("SUMMER_TIME");
					types.add(String.class);
				}
			
			}
			if (log.isDebugEnabled()) {
				writeDimensionListForDebuggingPurposes(dimensionList, dataClass);
			}
			
			// Appends after DATA_CLASS and SUMMER_TIME in HashMap order; cells are filled through
			// getFieldIndex, so the order of these columns does not matter.
			registerDTOAttributes(dimensionList, names, types);
			
			dto.setSampleTypes(names.toArray(new String [names.size()]), 
					types.toArray(new Class[types.size()]));

			// Stable sort by timestamp; rows with the same time keep their HashMap order.
			Collections.sort(dimensionIdentifiers);

			for (DimensionIdentifier dimensionIdentifier: dimensionIdentifiers) {

				// DATEFIELD and TIME_CORRECTION are set once per DTO from the earliest row's tag;
				// later rows with other settings do not change them.
				if (dto.getMetaAttribute("DATEFIELD") == null) {
					dto.setMetaAttribute("DATEFIELD", 
							dimensionIdentifier.getTargetTag().getTargetDayTime());
				}

				if (dto.getMetaAttribute("TIME_CORRECTION") == null) {
					dto.setMetaAttribute("TIME_CORRECTION", 
							dimensionIdentifier.getTargetTag().getTimeCorrection());
				}

				// Cells this row has no value for, such as attributes or keys of other tags, stay
				// null.
				Object [] sample = new Object[names.size()];
				
				int dataClassIndex = dto.getFieldIndex("DATA_CLASS");
				sample[dataClassIndex] = dataClass;
				
				Map<String,String> primaryKeys = dimensionIdentifier.getTargetTag().getPkValues();
				
				if (log.isDebugEnabled()) {
					log.debug("Sorting out primary keys");
				}
				// A null key value is logged and its cell left null.
				for (Object element : primaryKeys.keySet()) {
					String keyName = (String) element;
					String keyValue = primaryKeys.get(keyName);
					if (keyValue != null) {
						int keyIndex = dto.getFieldIndex(keyName);
						sample[keyIndex] = keyValue;
					} else {
						log.error("Key Object was null");
					}
				}				
				
				// The time column name comes from the row's tag, so tags of one class may write to
				// different time columns, each registered by registerDTOAttributes.
				int timeIndex = dto.getFieldIndex(
						dimensionIdentifier.getTargetTag().getTargetDayTime());
				
				if (useSummerTime) {
					int summerTimeIndex = dto.getFieldIndex("SUMMER_TIME");

					// Filled for every row once the column exists, including rows whose tag flag
					// is not Y; the value is whatever dstInfo returned for that sample.
					sample[summerTimeIndex] = dimensionIdentifier.getSummerTime();
				}
				sample[timeIndex] = dimensionIdentifier.getTimeStamp();
				
				AttributeValueList attributeValueList = 
					dimensionList.getValueList(dimensionIdentifier);
				
				for (AttributeValue attributeValue: attributeValueList.getAttributeValues()) {
					int sampleIndex = dto.getFieldIndex(attributeValue.getAttributeName());
					sample[sampleIndex] = attributeValue.getValue();
				}
				
				if (log.isDebugEnabled()) {
					log.debug("Adding sample to DTO");
				}
				
				dto.addSample(sample);
			}	
			flushedDTOs.add(dto);
		}	
		
		// Cleared only after every class has been turned into a DTO.
		classData.emtpyList();
		return flushedDTOs;
	}

	/**
	 * Converts one value, stores it in the buffer and, if flushSize is reached, returns the
	 * flushed DTOs; otherwise returns null.
	 */
	private List<I_DataTransferObject> processValue(I_TargetTag targetTag, 
			String tagId, Date timeStamp, I_TagValue tagValue, String summerTime,
			String recordStatus) 
		throws ConfigurationException, UnitConversionException, ParseException {
		
		// Works on a copy so that setDouble during unit conversion does not change the sample's
		// own value.
		tagValue = tagValue.copy();
		List<I_DataTransferObject> flushedDTOs = null;
		
		ECISValue ecisValue = new ECISValue();
		ecisValue.setName(targetTag.getAttribute());
      

		ecisValue.setProcessed(true);

		String toUnit = null;
		String fromUnit = null;
		
		// Perform unit conversion if we have info for it, but only if both from and to units are set.
		toUnit = targetTag.getToUnit();
		fromUnit = targetTag.getFromUnit();
       
		String object_id = null;
		Map<String,String> pkValues = targetTag.getPkValues();
		// Looks up OBJECT_ID in upper case first, then lower case; when found it is passed to the
		// unit conversion.
		if (pkValues.containsKey("OBJECT_ID")) {
			object_id = pkValues.get("OBJECT_ID");
		} else if (pkValues.containsKey("OBJECT_ID".toLowerCase())) {
			object_id = pkValues.get("OBJECT_ID".toLowerCase());
		}

		// Unit rules: toUnit without fromUnit is a configuration error; equal units skip
		// conversion but still set the unit; only fromUnit sets that unit with no conversion;
		// neither leaves the unit unset.
		if (toUnit != null) {
			if (fromUnit == null) {
				// hum also need an FromUnit
				log.error("ToUnit set but no FromUnit in mapping for tag: " + tagId);
				throw new ConfigurationException("ToUnit set but no FromUnit in mapping for tag: " + tagId);
			}
			if (fromUnit.equals(toUnit)) {
				// fromUnit and toUnit is the same no conversion needed
				if (log.isDebugEnabled()) {
					log.debug("fromUnit and toUnit is the same: fromUnit: " + fromUnit + " toUnit: " + toUnit);			
				}
			} else {
				// The units to convert to/from are set, and are different
				if (log.isDebugEnabled()) {
					log.debug("Trying to convert value: '" + tagValue.getValue() + "' from " + fromUnit + " to " + toUnit);
				}
				UnitConversion uc = new UnitConversion();
				// Prefers the numeric value and falls back to parsing the text: "12.5" gives 12.5,
				// while "abc" or a missing text raises ConfigurationException.
				Double value = tagValue.getDouble();
				if (value == null) {
					String stringValue = tagValue.getString();
					if (stringValue == null) {
						log.error("Cannot perform unitconversion on a number that is not decimal. Value is: " + tagValue.getValue() + " Tag is: " + tagId);					
						throw new ConfigurationException("Need to have a decimal value to be able to do unit conversion " +
								"on tag: " + tagId + " Value is: " + tagValue.getValue());
					} else {
						try {
							value = Double.parseDouble(stringValue);
						} catch (NumberFormatException e) {
							log.error("Cannot perform unitconversion on a number that is not decimal. Value is: " + tagValue.getValue() + " Tag is: " + tagId);					
							throw new ConfigurationException("Need to have a decimal value to be able to do unit conversion " +
									"on tag: " + tagId + " Value is: " + tagValue.getValue());						
						}
					}
				}
				// new BigDecimal(double) keeps the exact binary expansion, for example 0.1 becomes
				// 0.1000000000000000055511151231257827...; the result is turned back into a double
				// below.
				BigDecimal bdValue = new BigDecimal(value);
				try {
					if (object_id == null) {
						// The timestamp is passed to the conversion as text in DateHelper's
						// format.
						bdValue = uc.convert(fromUnit, toUnit, bdValue, 
							DateHelper.getSimpleDateFormater().format(timeStamp));
					} else {
						bdValue = uc.convert(fromUnit, toUnit, bdValue, 
							DateHelper.getSimpleDateFormater().format(timeStamp),
							object_id);						
					}
				} catch (UnitConversionException e) {
					// Logged here with the tag id and rethrown, so process records the error for
					// this sample.
					log.error("Caught UnitConversionException when trying to convert value for tag: " +
								tagId + ": ", e);
					throw e;
				} catch (ParseException e) {
					log.error("Caught ParseException when trying to convert value for tag: " +
							tagId + ": ", e);
					throw e;
				}
				tagValue.setDouble(bdValue.doubleValue());
			}
			ecisValue.setUom(toUnit);
		} else if (fromUnit != null) {
			ecisValue.setUom(fromUnit);
		}
		ecisValue.setValue(tagValue, DateHelper.getSimpleDateFormater().format(timeStamp));
		ecisValue.setRecordStatus(recordStatus);
		ecisValue.setMappingId(targetTag.getTargetTagId());
		ecisValue.setUpdateLastTransfer(targetTag.isUpdateLastTransfer());
		
		// Rows are keyed by data class, then by primary keys, local timestamp and summer time. Two
		// tags of one class with the same keys, both truncated to 14:00 with attributes A and B,
		// give one row with both columns; a second value for A at 14:00 overwrites the first.
		DimensionList dimensionList = classData.getDimensionList(targetTag.getDataClass());
		DimensionIdentifier identifier = 
			new DimensionIdentifier(targetTag,timeStamp,summerTime);
		AttributeValueList attributeValueList = 
			dimensionList.getValueList(identifier);
		AttributeValue attributeValue = 
			attributeValueList.getAttributeValue(targetTag.getAttribute());

		attributeValue.setValue(ecisValue);
		
		// Counts calls, not distinct cells, so overwritten values also count toward flushSize.
		sampleCounter++;
		if (sampleCounter >= flushSize) {
			flushedDTOs = flushBuffer();
			sampleCounter = 0;
		}
        
		return flushedDTOs;
		
	}

	/**
	 * Collects the union of column names over all rows of a class: key names typed String, time
	 * field names typed Date and attribute names typed ECISValue. The first type registered for a
	 * name wins, so an attribute sharing a key's name stays a String column. Results are appended
	 * to names and types.
	 */
	private void registerDTOAttributes(DimensionList dimensionList, List<String> names, List<Class> types) {
		List<DimensionIdentifier> dimensionIdentifiers = 
			dimensionList.getDimensionIdentifiers();
		
		Map<String,Class> availableKeys = new HashMap<String,Class>();
		
		if (log.isDebugEnabled()) {
			log.debug("Registering DTO attributes");
		}
		for (DimensionIdentifier dimensionIdentifier : dimensionIdentifiers) {
			
			
			Map<String,String> primaryKeys = dimensionIdentifier.getTargetTag().getPkValues();	
			
			for (Object element : primaryKeys.keySet()) {
				String key = (String) element;
				if (!availableKeys.containsKey(key)) {
					availableKeys.put(key, String.class);
				}
			}
			
			if (!availableKeys.containsKey(
					dimensionIdentifier.getTargetTag().getTargetDayTime())) {
				availableKeys.put(dimensionIdentifier.getTargetTag().getTargetDayTime(), 
						Date.class);
			}

			
			AttributeValueList attributeValueList = dimensionList.getValueList(dimensionIdentifier);
			List<String> attributeNames = attributeValueList.getAttributeNames();

			for (String attributeName : attributeNames) {
				if (!availableKeys.containsKey(attributeName)) {
					availableKeys.put(attributeName, ECISValue.class);
				}
			}
		}

		for (Object element : availableKeys.keySet()) {
				String key = (String) element;
				Class type = availableKeys.get(key);
				names.add(key);
				types.add(type);
		}		
	}
	
	@SuppressWarnings("unchecked")
	private List<I_DataTransferObject> splitDTO(I_DataTransferObject dto) {
		// Get Sample names
		dto.getSampleNames();
		
		// Get Sample types
		dto.getSampleTypes();
		
		List<Integer> nullIndexes = new LinkedList<Integer>();
		
		//TODO: Implement function
		
		List<I_DataTransferObject> dtos = new LinkedList<I_DataTransferObject>();
		dtos.add(dto);
		
		Iterator iter = dto.getSampleIterator();
		
		while (iter.hasNext()) {
			Object [] sample = (Object []) iter.next();
			
			for (int i=0; i<sample.length; i++) {
				if (sample[i] == null) {
					nullIndexes.add(new Integer(i));
				}
			}
		}
		
		for (Integer i : nullIndexes) {
			log.debug("For given DTO there are null values at index "+i);
		}
		
		return dtos;
	}
	
    /**
     * Convert a UTC time stamp to a local one. I.e. asjust with the timezone.
     * @param inputDate
     * @param dstRegion
     * @return The timestamp corrected for the timezone for the region.
     * @throws ConfigurationException
     */
	private Date utc2Local(Date inputDate, String dstRegion) throws ConfigurationException {
		// Offset in hours, possibly fractional or negative: 5.5 adds 19800 seconds and -3
		// subtracts 10800; fractions of a second are cut by the int cast.
		double hourOffset = dstInfo.getUTC2LocalOffset(inputDate, dstRegion);


		if (log.isDebugEnabled()) {
			log.debug("inputDate: " + DateHelper.getSimpleDateFormater().format(inputDate) + " Houroffset: " + hourOffset);
		}
		

		// With a zero offset the same Date instance is returned unchanged.
		if (hourOffset != 0) {
			// Convert to local time
			Calendar c = Calendar.getInstance();
			c.setTime(inputDate);
			
			double hourOffsetInSeconds = hourOffset * 60 * 60;
			c.add(Calendar.SECOND, (int)hourOffsetInSeconds);
			return c.getTime();
		} else
			return inputDate;
				
	}
		
	/** This method is only for debugging purposes. 
	 * It writes all the values in the given dimensionList. 
	 */
	private void writeDimensionListForDebuggingPurposes(DimensionList dimensionList, String dataClass) {
		// Only called when debug logging is enabled; it reads the buffer without changing it.
		log.debug("Dimension list for dataClass " + dataClass + " contains " + dimensionList.getDimensionIdentifiers().size() + " dimension ");
		for (DimensionIdentifier dimensionIdentifier : dimensionList.getDimensionIdentifiers()) {
			
			Map<String,String> pks = dimensionIdentifier.getTargetTag().getPkValues();
			for (String pkName : pks.keySet()) {
				String pkValue = pks.get(pkName);
				log.debug(pkName + ": " + pkValue);
			}
			log.debug("\tTime: " + dimensionIdentifier.getTimeStamp());
			// The identifier comes from the list itself, so this lookup finds an existing row and
			// inserts nothing.
			AttributeValueList attributeValueList = dimensionList.getValueList(dimensionIdentifier);
			
			for (AttributeValue attributeValue : attributeValueList.getAttributeValues()) {
				
				
				// Every stored AttributeValue has a value here, since processValue sets it right
				// after creating the entry.
				log.debug("\t\t\tAttribute: " + attributeValue.getAttributeName() + " = " + attributeValue.getValue().getValue() );
			}
		}
	}

	
}
