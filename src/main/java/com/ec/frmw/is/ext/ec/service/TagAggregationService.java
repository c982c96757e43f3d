/*
 * Groups tag samples read from an input queue into timed sample periods per target tag, and passes
 * finished periods to an output queue. initializeService loads the target tags, the source tags
 * and the map of open periods from the job configuration, and creates an empty map when none is
 * stored. process then empties the source queue, adding each sample's value to the period of every
 * target tag mapped to that sample's tag id. finalizeService expires timed-out periods and writes
 * the tags and the remaining periods back to the configuration. So initializeService must run
 * before process and finalizeService after it, because all three share the period map and the
 * target tags' last transfer dates.
 */
package com.ec.frmw.is.ext.ec.service;

import com.ec.frmw.is.core.config.IConfig;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IDataTransferObject;
import com.ec.frmw.is.core.model.IDataTransferObjectQueue;
import com.ec.frmw.is.core.model.IStatusListener;
import com.ec.frmw.is.core.service.IProcessService;
import com.ec.frmw.is.core.util.DateHelper;
import com.ec.frmw.is.ext.ec.model.I_SamplePeriod;
import com.ec.frmw.is.ext.ec.model.I_SamplePeriodCollection;
import com.ec.frmw.is.ext.ec.model.I_SourceTag;
import com.ec.frmw.is.ext.ec.model.I_TargetTag;
import com.ec.frmw.is.ext.ec.model.SamplePeriod;
import com.ec.frmw.is.ext.ec.model.SamplePeriodCollection;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TagAggregationService implements IProcessService {
	private static final long TIMEOUT_CHECK_INTERVAL = 1000;
	/**
	 * Parses both the target tags' last transfer dates and the sample timestamps, and formats
	 * dates for logging. Text not matching this pattern raises ParseException, which process turns
	 * into an ExecutionException.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");
	private IConfig config;
	/**
	 * Increased once for every sample read in process, whether or not any target tag matched it.
	 */
	private long sampleCounter = 0;
	/**
	 * Holds the open sample periods per target tag. It stays null until initializeService runs and
	 * is stored under SAMPLES_PROCESSED on finalize.
	 */
	private Map<I_TargetTag, I_SamplePeriodCollection> samplesProcessed = null;
	private String serviceId;
	private IDataTransferObjectQueue sourceQueue;
	private List<I_SourceTag> sourceTags = null;
	private List<IStatusListener> statusListeners = new LinkedList<IStatusListener>();
	private IDataTransferObjectQueue targetQueue;
	private List<I_TargetTag> targetTags = null;
	private static Logger log = Logger
			.getLogger(TagAggregationService.class);

	public void addStatusListener(IStatusListener statusListener) {
		this.statusListeners.add(statusListener);
	}

	public void finalizeService() throws ExecutionException,
			ConfigurationException {
		// Runs before the state is stored, so completed and expired periods are removed from the
		// collections that get committed.
		this.checkTimeOut();
		if (log.isDebugEnabled()) {
			this.debugStatus("store");
		}
		this.config.setJobObjectProperty("TARGET_TAGS", this.targetTags);
		this.config.setJobObjectProperty("SAMPLES_PROCESSED",
				this.samplesProcessed);
		this.config.commitChanges();
	}

	/**
	 * Needs samplesProcessed to be non-null. It logs each collection's period count and, for every
	 * period, the values held against the values expected and its timeout.
	 */
	private void debugStatus(String operation) {
		log.debug("System preparing to " + operation + " "
				+ this.samplesProcessed.size() + " collections with...");
		int i = 1;
		for (I_TargetTag targetTag : this.samplesProcessed.keySet()) {
			I_SamplePeriodCollection periodCollection = this.samplesProcessed
					.get(targetTag);
			int samplePeriods = periodCollection.getSamplePeriods().size();
			log.debug("\t" + samplePeriods + " periods in collection #" + i
					+ " (" + targetTag.getTargetTagId() + ")");
			for (I_SamplePeriod samplePeriod : periodCollection
					.getSamplePeriods()) {
				log.debug("\t\tPeriod ("
						+ sdf.format(samplePeriod.getStartPeriod())
						+ " - "
						+ sdf.format(samplePeriod.getEndPeriod())
						+ ") with: "
						+ samplePeriod.getValues().size()
						+ " values (while expected is "
						+ samplePeriod.getExpectedValues()
						+ "). Period will time out at "
						+ sdf.format(samplePeriod.getTimeOut().getTime()));
			}
			i++;
		}
	}

	public String getServiceId() {
		return this.serviceId;
	}

	public void initializeService() throws ExecutionException,
			ConfigurationException {
		// Each field is read only while still null, so a repeated call keeps the lists and map
		// already held in memory.
		if (this.targetTags == null) {
			this.targetTags = (List<I_TargetTag>) this.config
					.getJobObjectProperty("TARGET_TAGS");
		}
		if (this.sourceTags == null) {
			this.sourceTags = (List<I_SourceTag>) this.config
					.getJobObjectProperty("SOURCE_TAGS");
		}
		if (this.samplesProcessed == null) {
			this.samplesProcessed = (Map<I_TargetTag, I_SamplePeriodCollection>) this.config
					.getJobObjectProperty("SAMPLES_PROCESSED");
			// With no stored map, aggregation starts from an empty map.
			if (this.samplesProcessed == null) {
				this.samplesProcessed = new HashMap<I_TargetTag, I_SamplePeriodCollection>();
			}
			if (log.isDebugEnabled()) {
				this.debugStatus("retrieve");
			}
		}
	}

	public void process() throws ExecutionException, ConfigurationException {
		IDataTransferObject dto = null;
		try {
			// The loop ends when takeObject returns null. An interruption while waiting is
			// rethrown as ExecutionException.
			while ((dto = this.sourceQueue.takeObject()) != null) {
				// Field positions are looked up once per DTO and then index every sample array.
				// The casts below expect String, String and Double at these positions.
				int tagIndex = dto.getFieldIndex("DTO_FIELD.TAG_ID");
				int timeStampIndex = dto
						.getFieldIndex("DTO_FIELD.TAG_TIMESTAMP");
				int tagValueIndex = dto.getFieldIndex("DTO_FIELD.TAG_VALUE");
				Iterator sampleIter = dto.getSampleIterator();
				while (sampleIter.hasNext()) {
					Object[] sample = (Object[]) sampleIter.next();
					String tagId = (String) sample[tagIndex];
					String timeStamp = (String) sample[timeStampIndex];
					Double tagValue = (Double) sample[tagValueIndex];
					List<I_TargetTag> currentTargetTags = this
							.findTargetTags(tagId);
					Iterator<I_TargetTag> iter = currentTargetTags.iterator();
					while (iter.hasNext()) {
						I_TargetTag targetTag = iter.next();
						// Parsed inside the loop because each target tag keeps its own last
						// transfer date.
						Date lastTransferDate = sdf.parse(targetTag
								.getLastTransferDate());
						Date timeStampDate = sdf.parse(timeStamp);
						// A sample at or after the last transfer date is always taken. An older
						// sample is taken only if its period is still open. For example, with last
						// transfer 10:00, a 09:55 sample is dropped unless a period holding 09:55
						// still exists.
						if (!timeStampDate.before(lastTransferDate)
								|| this.checkPeriodExistency(tagId,
										timeStampDate, targetTag)) {
							I_SamplePeriod samplePeriod = this
									.findSamplePeriod(tagId, timeStampDate,
											targetTag);
							// The value is stored with the timestamp as converted by DateHelper,
							// not with the sdf result.
							Calendar cTimeStamp = DateHelper
									.toCalendar(timeStamp);
							samplePeriod.addValue(cTimeStamp.getTime(),
									tagValue);
							if (samplePeriod.isCompleted()) {
								// The last transfer date only moves forward, to the completed
								// period's start. Completing an older, late period leaves it
								// unchanged.
								if (samplePeriod.getStartPeriod().after(
										lastTransferDate)) {
									targetTag.setLastTransfer(sdf
											.format(samplePeriod
													.getStartPeriod()));
								}
								// The completed period stays in its collection until the next
								// checkTimeOut removes it.
								samplePeriod.completePeriod(targetTag,
										this.targetQueue);
							}
						}
					}
					this.sampleCounter++;
				}
			}
			// Reached only after the queue is drained, so an exception skips both the listener
			// calls and setFinished.
			this.notifyStatusListeners();
		} catch (InterruptedException e) {
			throw new ExecutionException(
					"Could not retrieve expected data from queue");
		} catch (ParseException e) {
			throw new ExecutionException(
					"Could not find a valid sample period for the given target mapping");
		}
	}

	/**
	 * Checks whether a sample period already exists for the given time stamp
	 * in the collection of the target tag.
	 * 
	 * @param tagId
	 *            the tag id
	 * @param timeStamp
	 *            the time stamp
	 * @param targetTag
	 *            the target tag containing the sample period
	 * @return <code>true</code> if a sample period exists for the time stamp
	 *         provided
	 */
	private boolean checkPeriodExistency(String tagId, Date timeStamp,
			I_TargetTag targetTag) {
		// findSamplePeriodCollection also registers an empty collection for a target tag it has
		// not seen yet.
		boolean result = false;
		I_SamplePeriodCollection samplePeriods = this
				.findSamplePeriodCollection(targetTag);
		I_SamplePeriod samplePeriod = samplePeriods
				.getSamplePeriod(timeStamp);
		if (samplePeriod != null) {
			result = true;
		}
		return result;
	}

	/**
	 * Executes the process() method
	 */
	public void run() {
		// Checked exceptions are rethrown unchecked with only their message, so the original cause
		// is not attached.
		try {
			this.process();
		} catch (ExecutionException e) {
			throw new RuntimeException(e.getMessage());
		} catch (ConfigurationException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public void setConfig(IConfig processConfig) {
		this.config = processConfig;
	}

	public void setInputQueue(IDataTransferObjectQueue queue) {
		this.sourceQueue = queue;
	}

	public void setOutputQueue(IDataTransferObjectQueue queue) {
		this.targetQueue = queue;
	}

	public void setServiceId(String id) {
		this.serviceId = id;
	}

	/**
	 * Checks whether existing sample periods have timed out or are completed.
	 * A timed out period is completed to the target queue if the minimum
	 * number of values per period has been respected; in any case it is
	 * removed afterwards. A completed period is removed.
	 * 
	 * @throws ExecutionException
	 * @throws ConfigurationException
	 */
	private void checkTimeOut() throws ConfigurationException,
			ExecutionException {
		log.info("Performing time out check");
		for (I_TargetTag targetTag : this.samplesProcessed.keySet()) {
			I_SamplePeriodCollection periodCollection = this.samplesProcessed
					.get(targetTag);
			List<I_SamplePeriod> samplePeriods = periodCollection
					.getSamplePeriods();
			List<I_SamplePeriod> removableSamplePeriods = new LinkedList<I_SamplePeriod>();
			// Removal is deferred to a second loop, so the list being iterated is not changed
			// during iteration.
			for (I_SamplePeriod samplePeriod : samplePeriods) {
				if (samplePeriod.isCompleted()) {
					removableSamplePeriods.add(samplePeriod);
				} else if (samplePeriod.hasTimedOut()) {
					int sampleSize = samplePeriod.getValues().size();
					// A timed-out period is still sent if it holds at least the minimum number of
					// values. With a minimum of 3, a period with 4 values is sent and one with 2
					// is only logged; both are removed.
					if (sampleSize >= samplePeriod.getMimimumValues()) {
						samplePeriod.completePeriod(targetTag,
								this.targetQueue);
					} else {
						log
								.info("Period: "
										+ sdf.format(samplePeriod
												.getStartPeriod())
										+ " - "
										+ sdf.format(samplePeriod
												.getEndPeriod())
										+ " for tag: "
										+ targetTag.getTargetTagId()
										+ " will be removed due to period timeout"
										+ " ("
										+ sdf.format(samplePeriod.getTimeOut()
												.getTime()) + ")");
					}
					removableSamplePeriods.add(samplePeriod);
				}
			}
			Iterator iter = removableSamplePeriods.iterator();
			while (iter.hasNext()) {
				I_SamplePeriod periodToRemove = (I_SamplePeriod) iter.next();
				periodCollection.removeSamplePeriod(periodToRemove);
			}
		}
	}

	/**
	 * Finds the source interval for the given source tag.
	 * 
	 * @param tagId
	 *            the source tag id
	 * @return the source interval as an integer value; <code>null</code> if
	 *         no interval is defined for the given source tag
	 */
	private Integer findSourceInterval(String tagId) {
		// The loop does not stop at a match, so if several source tags share the id, the last one
		// with a non-null interval wins.
		Iterator<I_SourceTag> iter = this.sourceTags.iterator();
		Integer sourceInterval = null;
		while (iter.hasNext()) {
			I_SourceTag sourceTag = iter.next();
			if (sourceTag.getTagId().equals(tagId)) {
				if (sourceTag.getSourceInterval() != null) {
					sourceInterval = new Integer(sourceTag
							.getSourceInterval());
				}
			}

		}
		return sourceInterval;
	}

	/**
	 * Find the target tags to which the source tag supplied refers to.
	 * 
	 * @param tagId
	 *            the id of the source tag
	 * @return a <code>List</code> of <code>I_TargetTag</code> instances
	 */
	private List<I_TargetTag> findTargetTags(String tagId) {
		// One source tag can feed several target tags. If none match, the list is empty and the
		// sample is only counted.
		List<I_TargetTag> currentTargetTags = new LinkedList<I_TargetTag>();
		Iterator<I_TargetTag> iter = this.targetTags.iterator();
		while (iter.hasNext()) {
			I_TargetTag targetTag = iter.next();
			if (targetTag.getTagId().equals(tagId)) {
				currentTargetTags.add(targetTag);
			}
		}
		return currentTargetTags;
	}

	/**
	 * Finds the sample period to which the time stamp provided refers,
	 * creating it if it does not exist yet.
	 * 
	 * @param tagId
	 *            the source tag id
	 * @param timeStamp
	 *            the time stamp of the tag value
	 * @param targetTag
	 *            the target tag for which to aggregate values
	 * @return the sample period for the target tag containing the time stamp
	 * @throws ConfigurationException
	 * @throws ParseException
	 */
	private I_SamplePeriod findSamplePeriod(String tagId, Date timeStamp,
			I_TargetTag targetTag) throws ConfigurationException,
			ParseException {
		I_SamplePeriodCollection samplePeriods = this
				.findSamplePeriodCollection(targetTag);
		I_SamplePeriod samplePeriod = samplePeriods
				.getSamplePeriod(timeStamp);
		if (samplePeriod == null) {
			// A new period is built from the target interval, the last transfer date and the
			// sample's timestamp. It is added to the collection so that later samples in the same
			// span find it.
			samplePeriod = new SamplePeriod(targetTag.getTargetInterval(),
					targetTag.getLastTransferDate(), timeStamp);
			samplePeriod.setMimimumValues(Integer.parseInt(targetTag
					.getMinimumSamples()));
			Integer sourceInterval = this.findSourceInterval(tagId);
			if (sourceInterval != null) {
				// Uses integer division. For example, a target interval of 3600 with a source
				// interval of 60 expects 60 values, and 3600/700 expects 5. A source interval of 0
				// makes this throw ArithmeticException, and non-numeric interval text makes
				// parseInt throw NumberFormatException.
				int expectedValues = Integer.parseInt(targetTag
						.getTargetInterval())
						/ sourceInterval.intValue();
				samplePeriod.setExpectedValues(expectedValues);
			} else {
				// Without a source interval, the minimum sample count also serves as the expected
				// count.
				samplePeriod.setExpectedValues(Integer.parseInt(targetTag
						.getMinimumSamples()));
			}
			samplePeriods.addSamplePeriod(samplePeriod);
		}
		return samplePeriod;
	}

	/**
	 * Creates and registers an empty collection on first use, so callers always get a non-null
	 * collection for the tag.
	 */
	private I_SamplePeriodCollection findSamplePeriodCollection(
			I_TargetTag targetTag) {
		I_SamplePeriodCollection samplePeriods;
		if (this.samplesProcessed.containsKey(targetTag)) {
			samplePeriods = this.samplesProcessed.get(targetTag);
		} else {
			samplePeriods = new SamplePeriodCollection();
			this.samplesProcessed.put(targetTag, samplePeriods);
		}
		return samplePeriods;
	}

	private void notifyStatusListeners() {
		Iterator iter = this.statusListeners.iterator();
		while (iter.hasNext()) {
			IStatusListener statusListsener = (IStatusListener) iter.next();
			statusListsener.complete(this);
		}
		// Marks the output queue finished after every listener has been told this run is complete.
		this.targetQueue.setFinished();
	}

}
