/*
 * Regroups single tag readings into wide rows and sends one data transfer object per data class to
 * the output queue. process drains the input queue and passes each sample to processValue.
 * processValue files the value in nested maps: data class, then DimensionIdentifier (primary-key
 * values plus timestamp), then attribute name, then the latest value. flushBuffer turns each
 * class's maps into columns and rows, queues the result and clears the buffer. It runs after every
 * 3000 buffered values and again from finalizeService. The input and output queues must be set
 * before run or process is called.
 */
package com.ec.frmw.is.ext.ec.service;

import com.ec.frmw.is.core.config.IConfig;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IDataTransferObject;
import com.ec.frmw.is.core.model.IDataTransferObjectQueue;
import com.ec.frmw.is.core.model.IStatusListener;
import com.ec.frmw.is.core.model.impl.DataTransferObject;
import com.ec.frmw.is.engine.model.impl.ECISValue;
import com.ec.frmw.is.core.service.IProcessService;
import com.ec.frmw.is.ext.ec.model.I_TargetTag;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TagMappingService implements IProcessService {
	/**
	 * Holds the current value of one attribute within one row. A later sample for the same
	 * attribute, key and time replaces the earlier value.
	 */
	private class AttributeValue {
		private String attributeName;
		private ECISValue value;

		public AttributeValue(String attributeName) {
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
	 * Attribute values of one row, keyed by attribute name. addValue replaces any entry that has
	 * the same name.
	 */
	private class AttributeValueList {
		private Map<String, AttributeValue> attributeValues = new HashMap<String, AttributeValue>();

		public void addValue(AttributeValue attributeValue) {
			attributeValues.put(attributeValue.getAttributeName(), attributeValue);
		}

		/**
		 * Returns a fresh list in HashMap key order, not insertion order.
		 */
		public List<String> getAttributeNames() {
			List<String> attributeNames = new LinkedList<String>(attributeValues.keySet());
			return attributeNames;
		}

		public List<AttributeValue> getAttributeValues() {
			List<AttributeValue> attributeValueList = new LinkedList<AttributeValue>();
			for (Iterator iter = attributeValues.keySet().iterator(); iter.hasNext();) {
				attributeValueList.add(attributeValues.get((String) iter.next()));
			}
			return attributeValueList;
		}

		/**
		 * Creates and registers an empty entry on a miss, so the result is never null. The entry's
		 * value stays null until the caller sets it.
		 */
		public AttributeValue getAttributeValue(String attributeName) {
			AttributeValue attributeValue = attributeValues.get(attributeName);
			if (attributeValue == null) {
				attributeValue = new AttributeValue(attributeName);
				attributeValues.put(attributeName, attributeValue);
			}
			return attributeValue;
		}

	}

	/**
	 * Top level of the buffer: data class name mapped to that class's rows.
	 */
	private class ClassData {
		private Map<String, DimensionList> classData = new HashMap<String, DimensionList>();

		public List<String> getDataClasses() {
			List<String> dataClasses = new LinkedList<String>(classData.keySet());
			return dataClasses;
		}

		/**
		 * Called at the end of flushBuffer so the next batch starts empty.
		 */
		public void emtpyList() {
			log.info("Class list is being cleared");
			classData.clear();
		}

		/**
		 * Creates the class entry on first use, so every data class seen by processValue appears
		 * in the next flush.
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

	/**
	 * Identifies one output row. equals and hashCode use only pkValues and timeStamp, so two
	 * target tags with equal key maps and the same time share one row. Because getValueList only
	 * puts on a miss, the identifier stored as map key is the first one seen, and its targetTag
	 * supplies the time column and meta attributes.
	 */
	private class DimensionIdentifier {
		private I_TargetTag targetTag;
		private Date timeStamp;
		private Map<String, String> pkValues;

		public DimensionIdentifier(I_TargetTag targetTag, Date timeStamp) {
			this.timeStamp = timeStamp;
			this.targetTag = targetTag;
			// The key map is read once here, and setTargetTag does not refresh it.
			pkValues = targetTag.getPkValues();
		}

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
			if (timeStamp == null) {
				if (other.timeStamp != null)
					return false;
			} else if (!timeStamp.equals(other.timeStamp))
				return false;
			return true;
		}

		public I_TargetTag getTargetTag() {
			return targetTag;
		}

		public void setTargetTag(I_TargetTag targetTag) {
			this.targetTag = targetTag;
		}

		public Date getTimeStamp() {
			return timeStamp;
		}

		public void setTimeStamp(Date timeStamp) {
			this.timeStamp = timeStamp;
		}

		public Map<String, String> getPkValues() {
			return pkValues;
		}

		public void setPkValues(Map<String, String> pkValues) {
			this.pkValues = pkValues;
		}

		/**
		 * Uses the same two fields as equals, which keeps HashMap lookups consistent.
		 */
		@Override
		public int hashCode() {
			final int PRIME = 31;
			int result = 1;
			result = PRIME * result + ((pkValues == null) ? 0 : pkValues.hashCode());
			result = PRIME * result + ((timeStamp == null) ? 0 : timeStamp.hashCode());
			return result;
		}

	}

	/**
	 * Rows of one data class: each identifier becomes exactly one sample in the flushed object.
	 */
	private class DimensionList {
		private Map<DimensionIdentifier, AttributeValueList> attributeValueLists = new HashMap<DimensionIdentifier, AttributeValueList>();

		public List<DimensionIdentifier> getDimensionIdentifiers() {
			List<DimensionIdentifier> dimensionIdentifiers = new LinkedList<DimensionIdentifier>(
					attributeValueLists.keySet());
			return dimensionIdentifiers;
		}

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
		 * Creates an empty row on a miss, so the first reading for a key and time opens a new row.
		 */
		public AttributeValueList getValueList(DimensionIdentifier dimensionIdentifier) {
			AttributeValueList attributeValueList = attributeValueLists.get(dimensionIdentifier);
			if (attributeValueList == null) {
				attributeValueList = new AttributeValueList();
				attributeValueLists.put(dimensionIdentifier, attributeValueList);
			}
			return attributeValueList;
		}

		@Override
		public int hashCode() {
			final int PRIME = 31;
			int result = 1;
			result = PRIME * result + ((attributeValueLists == null) ? 0 : attributeValueLists.hashCode());
			return result;
		}

	}

	private ClassData classData = new ClassData();

	private IConfig config;

	/**
	 * Counts processValue calls, not distinct rows. Overwrites of an existing cell also count
	 * toward the flush threshold.
	 */
	private static final int MAX_SAMPLE_BUFFER = 3000;
	private int sampleCounter = 0;
	private String serviceId;
	private IDataTransferObjectQueue sourceQueue;
	private List<IStatusListener> statusListeners = new LinkedList<IStatusListener>();

	private IDataTransferObjectQueue targetQueue;

	private static Logger log = Logger.getLogger(TagMappingService.class);

	public void addStatusListener(IStatusListener statusListener) {
		statusListeners.add(statusListener);
	}

	public void finalizeService() throws ExecutionException, ConfigurationException {
		flushBuffer();
	}

	public String getServiceId() {
		return serviceId;
	}

	public void initializeService() throws ExecutionException, ConfigurationException {
		// nothing to do here
	}

	/**
	 * Field indexes are looked up for each incoming object, so each object may carry its own
	 * column order. The loop ends when takeObject returns null.
	 */
	public void process() throws ExecutionException, ConfigurationException {
		IDataTransferObject dto = null;
		try {
			while ((dto = sourceQueue.takeObject()) != null) {
				int targetTagIndex = dto.getFieldIndex("TARGET_TAG");
				int tagIdIndex = dto.getFieldIndex("TAG_ID");
				int timeIndex = dto.getFieldIndex("TIME");
				int valueIndex = dto.getFieldIndex("VALUE");
				// Each sample must hold an I_TargetTag, String, Date and Double at these fields.
				// Any other type raises ClassCastException.
				for (Iterator sampleIter = dto.getSampleIterator(); sampleIter.hasNext();) {
					Object[] sample = (Object[]) sampleIter.next();
					I_TargetTag targetTag = (I_TargetTag) sample[targetTagIndex];
					String tagId = (String) sample[tagIdIndex];
					Date timeStamp = (Date) sample[timeIndex];
					Double value = (Double) sample[valueIndex];
					processValue(targetTag, tagId, timeStamp, value);
				}
			}
			// Runs only after the input queue is exhausted. Listeners are told first, then the
			// output queue is marked finished.
			notifyStatusListeners();
		} catch (InterruptedException e) {
			// Only this fixed message is passed on; the interrupt itself is not attached.
			throw new ExecutionException("Could not retrieve expected data from queue");
		}

	}

	/**
	 * Adapts process to Runnable. Checked exceptions become RuntimeException carrying only their
	 * message.
	 */
	public void run() {
		try {
			process();
		} catch (ExecutionException e) {
			throw new RuntimeException(e.getMessage());
		} catch (ConfigurationException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public void setConfig(IConfig processConfig) {
		config = processConfig;
	}

	public void setInputQueue(IDataTransferObjectQueue queue) {
		sourceQueue = queue;

	}

	public void setOutputQueue(IDataTransferObjectQueue queue) {
		targetQueue = queue;
	}

	public void setServiceId(String id) {
		serviceId = id;
	}

	/**
	 * Sends one object per data class. DATA_CLASS is always the first column, followed by the
	 * union of columns from registerDTOAttributes. Then each identifier adds one sample.
	 */
	private void flushBuffer() throws ConfigurationException, ExecutionException {
		List<String> dataClasses = classData.getDataClasses();
		for (String dataClass : dataClasses) {
			log.info("Flushing buffer for class " + dataClass);
			IDataTransferObject dto = new DataTransferObject();
			List<String> names = new LinkedList<String>();
			List<Class> types = new LinkedList<Class>();
			names.add("DATA_CLASS");
			types.add(String.class);
			DimensionList dimensionList = classData.getDimensionList(dataClass);
			List<DimensionIdentifier> dimensionIdentifiers = dimensionList.getDimensionIdentifiers();

			if (log.isDebugEnabled()) {
				writeDimensionListForDebuggingPurposes(dimensionList, dataClass);
			}

			registerDTOAttributes(dimensionList, names, types);
			dto.setSampleTypes(names.toArray(new String[names.size()]), types.toArray(new Class[types.size()]));
			for (DimensionIdentifier dimensionIdentifier : dimensionIdentifiers) {
				// Each meta attribute is taken from the first identifier visited, in HashMap
				// order. Other identifiers' settings are ignored for that object.
				if (dto.getMetaAttribute("SUMMERTIME") == null) {
					dto.setMetaAttribute("SUMMERTIME", dimensionIdentifier.getTargetTag().getSummerTimeUsage());
				}
				if (dto.getMetaAttribute("DATEFIELD") == null) {
					dto.setMetaAttribute("DATEFIELD", dimensionIdentifier.getTargetTag().getTargetDayTime());
				}
				if (dto.getMetaAttribute("TIME_CORRECTION") == null) {
					dto.setMetaAttribute("TIME_CORRECTION", dimensionIdentifier.getTargetTag().getTargetTimeCorrection());
				}
				// Each row is sized to the full column list, so columns this identifier lacks stay
				// null. Example: row A has FLOW and row B has LEVEL; A's LEVEL cell and B's FLOW
				// cell are null.
				Object[] sample = new Object[names.size()];
				int dataClassIndex = dto.getFieldIndex("DATA_CLASS");
				sample[dataClassIndex] = dataClass;
				Map<String, String> primaryKeys = dimensionIdentifier.getTargetTag().getPkValues();
				for (Iterator iter = primaryKeys.keySet().iterator(); iter.hasNext();) {
					String keyName = (String) iter.next();
					String keyValue = primaryKeys.get(keyName);
					int keyIndex = dto.getFieldIndex(keyName);
					sample[keyIndex] = keyValue;
				}
				// The time column is named by the target tag's getTargetDayTime, so tags naming
				// different fields fill different columns.
				int timeIndex = dto.getFieldIndex(dimensionIdentifier.getTargetTag().getTargetDayTime());
				sample[timeIndex] = dimensionIdentifier.getTimeStamp();
				AttributeValueList attributeValueList = dimensionList.getValueList(dimensionIdentifier);
				for (AttributeValue attributeValue : attributeValueList.getAttributeValues()) {
					int sampleIndex = dto.getFieldIndex(attributeValue.getAttributeName());
					sample[sampleIndex] = attributeValue.getValue();
				}
				dto.addSample(sample);
			}
			// If the put is interrupted, ExecutionException is thrown before the buffer is
			// cleared, so the remaining and already queued classes stay buffered.
			try {
				targetQueue.putObject(dto);
			} catch (InterruptedException e) {
				throw new ExecutionException("Could not put data transfer object on queue: \n" + e.getMessage());
			}
		}
		// Cleared only after every class has been queued.
		classData.emtpyList();
	}

	/**
	 * Only runs at debug level. getValue is non-null here because processValue sets it right after
	 * creating each attribute entry.
	 */
	private void writeDimensionListForDebuggingPurposes(DimensionList dimensionList, String dataClass) {
		log.debug("Dimension list for dataClass " + dataClass + " contains "
				+ dimensionList.getDimensionIdentifiers().size() + " dimension ");
		for (DimensionIdentifier dimensionIdentifier : dimensionList.getDimensionIdentifiers()) {
			Map<String, String> pks = dimensionIdentifier.getTargetTag().getPkValues();
			for (String pkName : pks.keySet()) {
				String pkValue = pks.get(pkName);
				log.debug(pkName + ": " + pkValue);
			}
			log.debug("\tTime: " + dimensionIdentifier.getTimeStamp());
			AttributeValueList attributeValueList = dimensionList.getValueList(dimensionIdentifier);
			for (AttributeValue attributeValue : attributeValueList.getAttributeValues()) {
				log.debug("\t\t\tAttribute: " + attributeValue.getAttributeName() + " = "
						+ attributeValue.getValue().getValue());

			}
		}

	}

	/**
	 * Builds the union of columns across all rows of one class: key names as String, the time
	 * field as Date and attribute names as ECISValue. The first type registered for a name wins,
	 * so an attribute named like a key stays String. Column order follows HashMap iteration;
	 * flushBuffer reads positions back through getFieldIndex, so it does not rely on that order.
	 */
	private void registerDTOAttributes(DimensionList dimensionList, List<String> names, List<Class> types) {
		List<DimensionIdentifier> dimensionIdentifiers = dimensionList.getDimensionIdentifiers();
		Map<String, Class> availableKeys = new HashMap<String, Class>();
		for (DimensionIdentifier dimensionIdentifier : dimensionIdentifiers) {
			Map<String, String> primaryKeys = dimensionIdentifier.getTargetTag().getPkValues();
			for (Iterator iter = primaryKeys.keySet().iterator(); iter.hasNext();) {
				String key = (String) iter.next();
				if (!availableKeys.containsKey(key)) {
					availableKeys.put(key, String.class);
				}
			}
			if (!availableKeys.containsKey(dimensionIdentifier.getTargetTag().getTargetDayTime())) {
				availableKeys.put(dimensionIdentifier.getTargetTag().getTargetDayTime(), Date.class);
			}
			AttributeValueList attributeValueList = dimensionList.getValueList(dimensionIdentifier);
			List<String> attributeNames = attributeValueList.getAttributeNames();
			for (String attributeName : attributeNames) {
				if (!availableKeys.containsKey(attributeName)) {
					availableKeys.put(attributeName, ECISValue.class);
				}
			}
		}
		for (Iterator iter = availableKeys.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			Class type = availableKeys.get(key);
			names.add(key);
			types.add(type);
		}
	}

	private void notifyStatusListeners() {
		for (IStatusListener statusListsener : statusListeners) {
			statusListsener.complete(this);
		}
		targetQueue.setFinished();
	}

	/**
	 * Example: a tag with data class C, keys {UNIT=1}, time t and attribute FLOW, given 5.0,
	 * stores an ECISValue named FLOW with value 5.0 in classData[C][(keys, t)][FLOW]. A second
	 * reading for the same keys, time and attribute overwrites it.
	 */
	private void processValue(I_TargetTag targetTag, String tagId, Date timeStamp, Double value)
			throws ConfigurationException, ExecutionException {
		DimensionList dimensionList = classData.getDimensionList(targetTag.getDataClass());
		DimensionIdentifier identifier = new DimensionIdentifier(targetTag, timeStamp);
		AttributeValueList attributeValueList = dimensionList.getValueList(identifier);
		AttributeValue attributeValue = attributeValueList.getAttributeValue(targetTag.getAttribute());
		// A new value object is built for each reading. It is marked processed and carries the
		// tag's source unit.
		ECISValue ecisValue = new ECISValue();
		ecisValue.setName(attributeValue.getAttributeName());
		ecisValue.setProcessed(true);
		ecisValue.setUom(targetTag.getFromUnit());
		ecisValue.setValue(value);
		attributeValue.setValue(ecisValue);
		sampleCounter++;
		// The 3000th call triggers a flush, and the counter restarts at zero. finalizeService
		// flushes without resetting this counter.
		if (sampleCounter >= MAX_SAMPLE_BUFFER) {
			flushBuffer();
			sampleCounter = 0;
		}
	}

}
