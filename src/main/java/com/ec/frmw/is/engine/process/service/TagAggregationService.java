/*
 * Aggregates incoming samples into time periods per target tag and emits each completed period as
 * one sample in a new DTO. process takes each sample in a DTO and finds every target tag whose
 * source tag id matches it. For target function "SAMPLE" it passes on a time-corrected copy. For
 * any other function it adds the value to the matching period in samplesProcessed, creating that
 * period on first use. finalizeSamplePeriods then turns completable periods into samples, filters
 * them against each tag's last transfer date and prunes the periods before them. setTargetTags and
 * setEntityListener must be called before process, and setDstInfo must be too whenever a tag has a
 * nonzero time correction.
 */
package com.ec.frmw.is.engine.process.service;

import com.ec.eccore.controller.event.ErrorObject;
import com.ec.frmw.is.engine.config.I_ConfigChangeListener;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.model.I_DataTransferObject;
import com.ec.frmw.is.engine.model.I_Sample;
import com.ec.frmw.is.engine.model.I_SamplePeriod;
import com.ec.frmw.is.engine.model.I_SamplePeriodCollection;
import com.ec.frmw.is.engine.model.I_TargetTag;
import com.ec.frmw.is.engine.model.impl.DataTransferObject;
import com.ec.frmw.is.engine.model.impl.SamplePeriod;
import com.ec.frmw.is.engine.model.impl.SamplePeriodCollection;
import com.ec.frmw.is.engine.process.ejb.AggServiceEntity;
import com.ec.frmw.is.engine.util.DTOContentWriter;
import com.ec.frmw.is.engine.util.DateHelper;
import com.ec.frmw.is.engine.util.I_DSTInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;

import org.apache.log4j.Logger;

/**
 * Keeps open sample periods per target tag across process calls. Only that map is serialized, so
 * target tags, DST info, listener and entity must be set again after deserialization.
 */
public class TagAggregationService implements Serializable {
	
	private static final long serialVersionUID = 3498704734493922106L;

	@SuppressWarnings("serial")
	private class FinalizeException extends Exception {
		
		public FinalizeException(String message, Exception e) {
			super(message, e);
		}
	}
	
	private static transient Logger log = Logger.getLogger(TagAggregationService.class);
	
	/**
	 * process loads, updates and stores this entity at the end of each call, and release removes
	 * it.
	 */
	private transient AggServiceEntity aggServiceEntity = null;
	
	private I_ConfigChangeListener configListener = null;
	
	/**
	 * Keyed by the target tag object itself, so lookups depend on I_TargetTag's equals and
	 * hashCode. Periods accumulate here across calls until finalizeSamplePeriods removes them.
	 */
	private Map<I_TargetTag,I_SamplePeriodCollection> samplesProcessed = null;
	
	/**
	 * Mapping from source tag id to target, scanned linearly for every incoming sample and again
	 * for every finalize run.
	 */
	private List<I_TargetTag> targetTags = null;

	/**
	 * Used for DST-aware time correction and handed to each new SamplePeriod.
	 */
	I_DSTInfo dstInfo = null;
	
	public TagAggregationService() {
		samplesProcessed = new HashMap<I_TargetTag,I_SamplePeriodCollection>();
	}
	
	public Map<I_TargetTag,I_SamplePeriodCollection> getSamplesProcessed() {
		return samplesProcessed;
	}
	
	/**
	 * Returns at most one DTO, and an empty list when nothing was finalized. Per-sample failures
	 * are added to errorObject rather than thrown, so one bad sample does not stop the rest.
	 */
	public List<I_DataTransferObject> process(I_DataTransferObject dto, ErrorObject errorObject) {
		List<I_DataTransferObject> dtos = new LinkedList<I_DataTransferObject>();
		I_DataTransferObject returnDto = new DataTransferObject();
		// The returned DTO has a single column "Sample". Each row added later is a one-element
		// array holding an I_Sample.
		Class[] classes = {I_Sample.class};
		String[] names = {"Sample"};
		boolean isDataSequential = dto.isDataSequential();
		try {
			returnDto.setSampleTypes(names, classes);
		} catch (ConfigurationException e) {
			errorObject.addError("Could not set sample types on DTO: " + e.getMessage());
		}
		returnDto.setContext(dto.getContext());
		// -1 means no recapture range was given. Any value of 0 or more turns off last-transfer
		// filtering in finalizeSamplePeriods. When present, the meta attribute must hold an
		// Integer.
		int recaptureRange = -1;
		Integer recaptureRangeInteger = (Integer) dto.getMetaAttribute("META_ATTR_RECAPTURE_RANGE");
		if (recaptureRangeInteger != null) {
			recaptureRange = recaptureRangeInteger.intValue();
			if (log.isDebugEnabled()) {
				log.debug("Found recaptureRange, value was: " + recaptureRange);
			}
		}
		List<I_Sample> transferReadySamples = new LinkedList<I_Sample>();
		Iterator sampleIter = dto.getSampleIterator();
		while (sampleIter.hasNext()) {
			if (log.isDebugEnabled()) {
				log.debug("Preparing next sample for being processed");
			}
			// Each row of the incoming DTO is an Object array whose first column is the sample.
			Object[] temp = (Object[]) sampleIter.next();
			I_Sample sample = (I_Sample) temp[0];
			if (log.isDebugEnabled()) {
				log.debug("Finding target tags related to the source tag in the sample: " + sample.getTagId());
			} 
			// find all target tag mappings related to this tag_id
			// must be able to find more than one
			List<I_TargetTag> currentTargetTags = findTargetTags(sample.getTagId());
			// while more targetTags
				// store sample into period collection
				// if not possible to parse date, add error to errorlist
			if (log.isDebugEnabled()) {
				log.debug("Number of target tags found for specific sample: " + currentTargetTags.size());
			}
			// One sample yields work for each matching target tag, and a sample whose tag id
			// matches no target tag is dropped silently.
			Iterator targetTagIter = currentTargetTags.iterator();
			while (targetTagIter.hasNext()) {
				I_TargetTag targetTag = (I_TargetTag) targetTagIter.next();
				if("SAMPLE".equals(targetTag.getTargetFunction())) {
					// Bypass the sample periods
					try {
						if(log.isDebugEnabled()) {
							log.debug("Sample with SAMPLE as target functions detected. Bypassing TagAggregationService." +
									" Tagid: " + targetTag.getTagId() + " timestamp: " + sample.getTimeStamp());
						}
						// A copy of the sample carries the target tag id and corrected time, and it is
						// passed on unaggregated, so each target tag gets its own sample.
						I_Sample targetSample = sample.copy();
						targetSample.setTagId(targetTag.getTargetTagId());
						Date timeStampDate = DateHelper.getSimpleDateFormater().parse(sample.getTimeStamp()); 
						Date realTimeStamp = timeStampDate;
						// Applies the same correction as findSamplePeriod, so a bypassed sample is
						// stamped with the time its aggregated counterpart would be filed under.
						if (targetTag.getTimeCorrection() != 0 ) {
							dstInfo.getSummerTimeFlag(timeStampDate, targetTag.getDSTRegion());	//force DST information load
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(timeStampDate);
							calendar.add(Calendar.SECOND, targetTag.getTimeCorrection());
							if (targetTag.getTimeCorrection() > 3600
									|| targetTag.getTimeCorrection() < -3600) {
								int offset = dstInfo.getPeriodOffsetInInterval(timeStampDate, calendar.getTime(), targetTag.getDSTRegion());
								if (offset != 0) {
									calendar.add(Calendar.HOUR, offset);
								}									
							}
							realTimeStamp = calendar.getTime();
						} 
						targetSample.setTimeStamp(DateHelper.getSimpleDateFormater().format(realTimeStamp));
						// Bypassed samples go to the output ahead of any samples finalized in this
						// call.
						transferReadySamples.add(targetSample);
					} catch (ParseException e) {
						log.error("Error occured in Tag Aggregation "
								+ "service while processing " + sample.toString() + ". Exception was: ", e);
						errorObject.addError("Error occured in Tag Aggregation service while processing " 
								+ sample.toString() + ". Exception was: " + e.getMessage());
					} catch (ConfigurationException e) {
						log.error("Error occured in TagAggregation Service while " +
								"processing " + sample.toString() + ". ConfigurationException was: ", e);
						errorObject.addError("Error occured in Tag Aggregation service while processing " 
								+ sample.toString() + ". ConfigurationException was: " + e.getMessage());
					}
				} else {
					try {
						if (log.isDebugEnabled()) {
							log.debug("Processing sample for target tag " + targetTag.getTargetTagId());
						}
						Date timeStampDate = DateHelper.getSimpleDateFormater().parse(sample.getTimeStamp()); 
						long startTime = System.currentTimeMillis();
						// The period is chosen by the corrected time, while the value is added
						// below with the uncorrected sample time.
						I_SamplePeriod samplePeriod = findSamplePeriod(timeStampDate, targetTag);
						Calendar cTimeStamp = DateHelper.toCalendar(sample.getTimeStamp());
						samplePeriod.addValue(cTimeStamp.getTime(), sample.getValue(),targetTag);// needs to know the interval to add values
						String recordStatus = sample.getRecordStatus();
						if(recordStatus != null && samplePeriod.getRecordStatus() != null
								&& !recordStatus.equals(samplePeriod.getRecordStatus())) {
							log.warn("encontered two recordstatus for one sample period using the last");
						}
						// The last sample's status wins, and a null status also overwrites,
						// clearing the period's status.
						samplePeriod.setRecordStatus(recordStatus);
					} catch (ParseException e) {
						log.error("Error occured in Tag Aggregation "
								+ "service while processing " + sample.toString() + ". Exception was: " + e.getMessage());
						errorObject.addError("Error occured in Tag Aggregation service while processing "
								+ sample.toString() + ". Exception was: " + e.getMessage());
					} catch (ConfigurationException e) {
						log.error("Error occured in Tag Aggregation service while processing " 
								+ sample.toString() + ". Exception: ", e);
						errorObject.addError("Error occured in Tag Aggregation service while processing " 
								+ sample.toString() + ". Exception was: " + e.getMessage());
					}
				}
			}
		}
		try {
			// Finalization covers every configured target tag, not only those touched by this DTO,
			// so periods left open in earlier calls can complete now.
			transferReadySamples.addAll(finalizeSamplePeriods(isDataSequential, errorObject, recaptureRange));
			if (transferReadySamples != null && transferReadySamples.size() > 0) {
				if (log.isDebugEnabled()) {
					log.debug("Found " + transferReadySamples.size() + " ready samples");
				}
				Iterator samplesIter = transferReadySamples.iterator();
				while (samplesIter.hasNext()) {
					I_Sample sample = (I_Sample) samplesIter.next();
					Object[] sampleObjects = {sample};
					returnDto.addSample(sampleObjects);
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("No samples finalized for current DTO");
				}
			}
		} catch (ConfigurationException e) {
			log.debug("Error occured in Tag Aggregation service while " +
			"finalizing sample periods . Exception was: " + e.getMessage());			
			errorObject.addError("Error occured in Tag Aggregation service while " +
			"finalizing sample periods . Exception was: " + e.getMessage());
		} catch (FinalizeException e) {
			log.debug("Error occured in Tag Aggregation service while finalizing sample periods . Exception was: " + e.getMessage());			
			errorObject.addError("Error occured in Tag Aggregation service while " +
					"finalizing sample periods . Exception was: " + e.getMessage());
		}
		// Update entity
		try {
			if (log.isDebugEnabled()) {
				log.debug("Updating entity with current values");
			}
			// Runs even when errors were collected. The entity is reloaded before the update so
			// that the store writes this instance's current state. A persistence failure is
			// reported but does not hold back the returned DTO.
			aggServiceEntity.ejbLoad();
			aggServiceEntity.updateAggService(this);
			aggServiceEntity.ejbStore();
		} catch (EJBException e) {
			errorObject.addError("Error occured during persistance. Exception was: " + e.getMessage());
		}
		// A DTO with no samples is not returned at all.
		if (returnDto.getSampleSize() > 0) {
			dtos.add(returnDto);
		}		
		if (log.isDebugEnabled()) {
			Iterator newDtosIter = dtos.iterator();
			while (newDtosIter.hasNext()) {
				I_DataTransferObject newDto = (I_DataTransferObject) newDtosIter.next();
				String sampleContent = DTOContentWriter.getContent(newDto);
				log.debug(sampleContent);
			}
		}
		return dtos;
	}

	public void setConfigListener(I_ConfigChangeListener configListener) {
		this.configListener = configListener;
	}
	
	public void setDstInfo(I_DSTInfo dstInfo) {
		this.dstInfo = dstInfo;
	}
	
	public void setEntityListener(AggServiceEntity aggServiceEntity) {
		this.aggServiceEntity = aggServiceEntity;
	}
	
	public void setTargetTags(List<I_TargetTag> targetTags) {
		this.targetTags = targetTags;
	}
	
	/**
	 * Looking up the collection creates and stores an empty one for a tag seen for the first time.
	 */
	private boolean checkPeriodExistency(String tagId, Date timeStamp, I_TargetTag targetTag) {
		I_SamplePeriodCollection samplePeriods = findSamplePeriodCollection(targetTag);
		I_SamplePeriod samplePeriod = samplePeriods.getSamplePeriod(timeStamp);
		if (samplePeriod == null) {
			return false;
		} else {
			return true;
		}
	}
	
	private void cleanUpInvalidSamples(List<I_TargetTag> targetTags) {
		
	}
	
	/**
	 * Walks each target tag's periods in collection order, tracking the period before the current
	 * one, and returns the samples of the periods that completed.
	 */
	private List<I_Sample> finalizeSamplePeriods(boolean isSamplesSequential, ErrorObject errorObject, int recaptureRange) 
			throws FinalizeException {
		List<I_Sample> samples = new LinkedList<I_Sample>();
		cleanUpInvalidSamples(targetTags);
		try {			
			Iterator targetTagsIter = targetTags.iterator();
			while (targetTagsIter.hasNext()) {
				I_TargetTag targetTag = (I_TargetTag)targetTagsIter.next();
				// Parsed for every tag, even one without periods. A parse failure aborts the whole
				// run, so samples completed for earlier tags are not returned, although periods
				// already removed for those tags stay removed.
				Date lastTransfer = DateHelper.parse(targetTag.getLastTransferDate());
				I_SamplePeriodCollection periodCollection = samplesProcessed.get(targetTag);
				List<I_SamplePeriod> removableSamplePeriods = new LinkedList<I_SamplePeriod>();
				if(periodCollection != null) {
					List<I_SamplePeriod> samplePeriods = periodCollection.getSamplePeriods();				
					I_SamplePeriod previous = null;
					Iterator samplePeriodsIter = samplePeriods.iterator();
					while (samplePeriodsIter.hasNext()) {
						I_SamplePeriod samplePeriod = (I_SamplePeriod)samplePeriodsIter.next();
						if (log.isDebugEnabled()) {
							log.debug("Sample period: " + samplePeriod.getStartPeriod() + " - " + samplePeriod.getEndPeriod() + 
									" is trying to complete for target tag " + targetTag.getTargetTagId());
						}
						try {
							I_Sample sample = null;
							Date sampleDate = null;
							// In sequential mode the last period in the list is never completed.
							// For example, with periods A, B and C only A and B are candidates,
							// because C's index 2 equals size-1. isCompletable is told whether any
							// period is already marked for removal here, and the opposite in the
							// other mode.
							if (isSamplesSequential) {
								long periodIndex = samplePeriods.indexOf(samplePeriod);
								if (periodIndex < samplePeriods.size()-1
									&& samplePeriod.isCompletable(isSamplesSequential, !removableSamplePeriods.isEmpty(), targetTag.getTargetFunction())) {
									sample = samplePeriod.completePeriod(targetTag, previous, isSamplesSequential);
								}
							} else {
								if (samplePeriod.isCompletable(isSamplesSequential, removableSamplePeriods.isEmpty(), targetTag.getTargetFunction())) {
									sample = samplePeriod.completePeriod(targetTag, previous, isSamplesSequential);
								}
							}
							if (sample != null) {
								sampleDate = DateHelper.parse(sample.getTimeStamp());
								// A completed sample is always kept when a recapture range was
								// given or the tag does not update its last transfer. Otherwise it
								// is kept only if its time is not before the last transfer, so an
								// equal time is kept.
								if (recaptureRange >= 0 || !targetTag.isUpdateLastTransfer()) {
									samples.add(sample);
								} else {
									if (!sampleDate.before(lastTransfer)) {
										samples.add(sample);
									} else {
										log.warn("Sample period with start: " + sample.getTimeStamp()
												+ " was discarded because of last transfer at: "
												+ targetTag.getLastTransferDate());
									}
								}
								// The period before a completed one is marked for removal, not the
								// completed one itself. If A, B and C all complete, A removes
								// nothing, B marks A and C marks B, so C stays and serves as the
								// predecessor in the next run.
								if (previous != null) {
									removableSamplePeriods.add(previous);									 
								}
							}
						} catch (ParseException e) {
							log.error("Could not interpret date: " + e.getMessage());
							errorObject.addError("Could not interpret date: " + e.getMessage());
						} catch (ConfigurationException e) {
							// No previous samples period found
							log.warn("Could not find previous samples period", e);
						}
						// The predecessor advances for every period, whether or not it completed.
						previous = samplePeriod;
					}
				}
				// Removal happens after the walk, so the list is not changed while it is being
				// iterated. When the tag had no collection this list is empty and the loop does
				// nothing.
				Iterator removables = removableSamplePeriods.iterator();
				while (removables.hasNext()) {
					I_SamplePeriod periodToRemove = (I_SamplePeriod)removables.next();
					periodCollection.removeSamplePeriod(periodToRemove);
				}
			}
			return samples;
		} catch (ParseException e) {
			throw new FinalizeException("Could not parse last transfer date for target tag", e);
		}
	}
	
	/**
	 * Delegates to the tag's collection, creating an empty collection first if none exists.
	 */
	private I_SamplePeriod findPreviousSamplePeriod(I_SamplePeriod currentSamplePeriod, I_TargetTag targetTag) {
		I_SamplePeriodCollection samplePeriodColl = findSamplePeriodCollection(targetTag);
		return samplePeriodColl.getPreviousSamplePeriod(currentSamplePeriod);
	}
	
	/**
	 * Shifts the time by the tag's correction in seconds. Beyond one hour in either direction it
	 * also adds the hour offset dstInfo reports for the interval. For example, 10:00 with a
	 * correction of 5400 gives 11:30, and an offset of -1 moves it to 10:30. The shifted time
	 * picks the period.
	 */
	private I_SamplePeriod findSamplePeriod(Date timeStamp, I_TargetTag targetTag)
		throws ConfigurationException, ParseException {
		I_SamplePeriodCollection samplePeriods = findSamplePeriodCollection(targetTag);
		Date realTimeStamp = timeStamp; 
		if (targetTag.getTimeCorrection() != 0 ) {
			dstInfo.getSummerTimeFlag(timeStamp, targetTag.getDSTRegion()); //this is forcing DST info load
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(timeStamp);
			calendar.add(Calendar.SECOND, targetTag.getTimeCorrection());
			if (targetTag.getTimeCorrection() > 3600
					|| targetTag.getTimeCorrection() < -3600) {
				int offset = dstInfo.getPeriodOffsetInInterval(timeStamp, calendar.getTime(), targetTag.getDSTRegion());
				if (offset != 0) {
					calendar.add(Calendar.HOUR, offset);
				}					
			}
			realTimeStamp = calendar.getTime();
		} 
		I_SamplePeriod samplePeriod = samplePeriods.getSamplePeriod(realTimeStamp);
		if (samplePeriod == null) {
			if (log.isDebugEnabled()) {
				log.debug("Creating new sample period for target tag " + targetTag.getTargetTagId() + " at " + realTimeStamp);
			}
			// The minimum samples and expected values must be decimal integer strings. A
			// NumberFormatException here is not caught by process and ends the call.
			samplePeriod = new SamplePeriod(targetTag.getTargetInterval(), 
					targetTag.getLastTransferDate(), realTimeStamp, dstInfo, targetTag.getDSTRegion());
			samplePeriod.setMimimumValues(Integer.parseInt(targetTag.getMinimumSamples()));
			samplePeriod.setExpectedValues(Integer.parseInt(targetTag.getExpectedValues()));
			samplePeriods.addSamplePeriod(samplePeriod);            

			// A next period supplied by the new period is registered in the collection with the
			// same limits.
			if (samplePeriod.getNextPeriod() != null) {
				I_SamplePeriod nextPeriod = samplePeriod.getNextPeriod();
				nextPeriod.setMimimumValues(Integer.parseInt(targetTag.getMinimumSamples()));
				nextPeriod.setExpectedValues(Integer.parseInt(targetTag.getExpectedValues()));
				samplePeriods.addSamplePeriod(nextPeriod); 
			}                  
		} 
		return samplePeriod;
	}
	
	/**
	 * Lazily creates and stores an empty collection, so callers never get null.
	 */
	private I_SamplePeriodCollection findSamplePeriodCollection(I_TargetTag targetTag) {
		I_SamplePeriodCollection samplePeriods;
		if (samplesProcessed.containsKey(targetTag)) {
			samplePeriods = samplesProcessed.get(targetTag);
		} else {
			samplePeriods = new SamplePeriodCollection<I_SamplePeriod>();
			samplesProcessed.put(targetTag, samplePeriods);
		}
		return samplePeriods;
	}
	
	/**
	 * Exact string match on the source tag id. Configuration order is kept, and several target
	 * tags may share a source.
	 */
	private List<I_TargetTag> findTargetTags(String tagId) {
		// fetch all element which target element match tagId
		List<I_TargetTag> currentTargetTags = new LinkedList<I_TargetTag>();
		Iterator targetTagIter = targetTags.iterator();
		while (targetTagIter.hasNext()) {
			I_TargetTag targetTag = (I_TargetTag) targetTagIter.next();
			if (targetTag.getTagId().equals(tagId)) {
				currentTargetTags.add(targetTag);
			}
		}
		return currentTargetTags;
	}
	
	/**
	 * Only the period map is restored. Every other field stays null until its setter is called
	 * again.
	 */
	private void readObject(ObjectInputStream in) throws IOException,
		ClassNotFoundException {
		samplesProcessed = (Map)in.readObject();
	}
	
	private void writeObject(ObjectOutputStream out)throws IOException {
		out.writeObject(samplesProcessed);
	}

	/**
	 * Removes the entity if one was set. A failure is only logged.
	 */
	public void release() {
		try {
			if (aggServiceEntity != null) {
				aggServiceEntity.ejbRemove();
			}
		} catch (EJBException e) {
			log.error("Error occured during ejb remove.", e);
		}
		
	}
}
