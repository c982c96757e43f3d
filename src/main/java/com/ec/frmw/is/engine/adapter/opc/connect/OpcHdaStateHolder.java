/*
 * Holds one client session against an OPC HDA server: a cache from tag name to client and server
 * item handles, wrappers for the server and sync-read COM interfaces, and a result converter that
 * turns raw replies into samples and keeps per-tag status. Each read first resolves tags to server
 * handles through getServerhandlesFromTags, which fills the cache on demand and retries once, then
 * calls the sync-read wrapper and passes the raw reply, the cache and the tags to the converter. A
 * server wrapper and a result converter must both be set before any read; flush releases the
 * cached handles on the server and clears the cache and status.
 */
package com.ec.frmw.is.engine.adapter.opc.connect;

import com.ec.frmw.is.engine.adapter.opc.connect.jinterop.JInteropResultDump;
import com.ec.frmw.is.engine.adapter.opc.connect.jinterop.wrappers.OPCHDAServerWrapper;
import com.ec.frmw.is.engine.adapter.opc.connect.jinterop.wrappers.OPCHDASyncReadWrapper;
import com.ec.frmw.is.engine.model.I_Sample;
import com.ec.frmw.is.engine.util.DateHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIPointer;

/**
 * Client session container for the various server states and
 * sub-types of a JInterop OPC (HDA) connection
 * 
 * 
 */
public class OpcHdaStateHolder {
	private final Logger log = Logger.getLogger(OpcHdaStateHolder.class);

	private I_OPCHDACallableHolder serverWrapper;

	/**
	 * Maps a tag name to a two-element array, index 0 the client handle and index 1 the server
	 * handle; only tags with a nonzero server handle are added, and it is emptied by flush,
	 * clearCashedMapping and a reconnect in getComInterface.
	 */
	private Map<String, Integer[]> handleMapping = new HashMap<String, Integer[]>();

	/**
	 * Client handle offered with the next lookup; getMappingIfNotFound advances it once per
	 * returned entry, and nothing here resets it, not even flush.
	 */
	private int lastClientHandle = 1000;

	private I_OPCHDAResultConverter resultConverter;

	/**
	 * Both call wrappers come from interfaces fetched in setServerWrapper, so one of the
	 * setServerWrapper overloads must run before any read.
	 */
	private OPCHDAServerWrapper serverCallWrapper;

	private OPCHDASyncReadWrapper synchReadCallWrapper;

	private JInteropResultDump jInteropResultDump = new JInteropResultDump();

	/**
	 * The server is stored first because getComInterface uses it; a failed lookup reconnects and
	 * clears the handle cache before one retry, and a second failure propagates out of this
	 * setter.
	 */
	public void setServerWrapper(I_OPCHDACallableHolder server) {
		this.serverWrapper = server;
		serverCallWrapper = new OPCHDAServerWrapper(
				getComInterface(I_OPCConstants.IOPCHDAServer));
		synchReadCallWrapper = new OPCHDASyncReadWrapper(
				getComInterface(I_OPCConstants.IOPCHDASyncRead));
	}

	/**
	 * Takes ready-made call wrappers, so no interface lookup, reconnect or cache clear happens
	 * here.
	 */
	public void setServerWrapper(I_OPCHDACallableHolder server,
			OPCHDAServerWrapper serverCallWrapper,
			OPCHDASyncReadWrapper synchReadCallWrapper) {
		this.serverWrapper = server;
		this.serverCallWrapper = serverCallWrapper;
		this.synchReadCallWrapper = synchReadCallWrapper;
	}

	public void setResultConverter(
			I_OPCHDAResultConverter jinteropHDAItemToECISampleConverter) {
		this.resultConverter = jinteropHDAItemToECISampleConverter;
	}

	public List<String> getItemTags(String filter) {
		return serverCallWrapper.getAvailableTags(filter, serverWrapper);
	}

	/**
	 * Tags that cannot be resolved are dropped and get an error from getMappingIfNotFound; if none
	 * remain, no server call is made and an empty list is returned.
	 */
	public List<I_Sample> readAtTime(Map<String, Integer> tags, long ts) {
		Integer[] validServerHandles = getServerhandlesFromTags(tags);
		if (validServerHandles.length > 0) {

			Object[] callReadAtTime = synchReadCallWrapper.callReadAtTime(ts,
					validServerHandles);

			jInteropResultDump.dumpResult(callReadAtTime);
			return this.resultConverter.convertHdaResults(callReadAtTime,
					handleMapping, tags, I_OPCHDAResultConverter.RES_TYPE_READ_AT_TIME);
		} else {
			log.warn("readAtTime was called without any valid tags.");
		}
		return Collections.emptyList();
	}

	/**
	 * Pages through raw data: each call reads from the current start to the fixed end, and while
	 * the server reports more data the start moves to the newest sample time of the page. Example:
	 * start 1000, newest sample in the page at 5000, more-data set, so the next call reads from
	 * 5000. If the start does not advance or no parsable timestamp came back, an
	 * IllegalStateException ends the loop; it is recorded as an error and the samples gathered so
	 * far are still returned.
	 */
	public List<I_Sample> getHistoricalData(Map<String, Integer> tags,
			long startTimeStampServerTime, long endTimeStampServerTime,
			int numberOfValues) {
		Integer[] validServerHandles = getServerhandlesFromTags(tags);
		List<I_Sample> returnSamples = new ArrayList<I_Sample>();
		if (validServerHandles.length > 0) {
			boolean returnRes = false;
			try {
				long lastStartTime = startTimeStampServerTime;
				while (!returnRes) {
					Object[] callReadRaw = synchReadCallWrapper.callReadRaw(
							startTimeStampServerTime, endTimeStampServerTime,
							validServerHandles, numberOfValues);

					jInteropResultDump.dumpResult(callReadRaw);
					List<I_Sample> samples = this.resultConverter
							.convertHdaResults(callReadRaw, handleMapping,
									tags,
									I_OPCHDAResultConverter.RES_TYPE_READ_RAW);
					if (log.isDebugEnabled()) {
						log.debug("Result contained " + samples.size() + " samples.");
					}
					returnSamples.addAll(samples);

					// hasMoreValues returns false when the more-data code is present, so returnRes
					// stays false and the loop goes on while the server has more.
					returnRes = hasMoreValues(callReadRaw);

					if (!returnRes) {
						startTimeStampServerTime = getLatestTimeStamp(samples);
						// The first comparison is against the caller's start, so a page whose
						// newest sample sits exactly at that start stops the loop at once.
						if (startTimeStampServerTime == lastStartTime) {
							throw new IllegalStateException(
									"Samples have the same timestamp as the previous returned samples, please check tag for problems in OPC: "
											+ tags.keySet().iterator().next());
						}
						lastStartTime = startTimeStampServerTime;
						if (startTimeStampServerTime == 0) {
							throw new IllegalStateException(
									"No samples returned even though the server says it has more samples.");
						}
					}
				}
			} catch (IllegalStateException e) {
				// The tags map is non-empty here because at least one handle resolved. A single
				// tag keys the error by its name, several tags by the map's toString, so one entry
				// covers the whole batch; timestamp parse failures from getLatestTimeStamp land
				// here too.
				if (tags.size() <= 1) {
					String tag = tags.keySet().iterator().next();
					resultConverter.addError(tag, "Error reading from tag "
							+ tag + " check the tag. " + e.getMessage());
					log.error("Error reading from tag " + tag
							+ " check the tag. ", e);
				} else {
					resultConverter.addError(tags.toString(),
							"Error reading from a tag, check tags. "
									+ e.getMessage());
					log.error("Error reading from a tag, check tags. ", e);
				}
			}
		} else {
			log.warn("getHistoricalData was called without any valid tags.");
		}
		return returnSamples;
	}

	/**
	 * Returns the largest parsed timestamp in milliseconds, or 0 when the list is empty or every
	 * timestamp is null or empty; such entries count as 0, and an unparsable one throws
	 * IllegalStateException.
	 */
	private long getLatestTimeStamp(List<I_Sample> samples) {
		long timestamp = 0;
		long sampleTime = 0;
		for (I_Sample sample : samples) {
			sampleTime = 0;
			final String sampleTimestamp = sample.getTimeStamp();
			try {
				if (sampleTimestamp != null && !sampleTimestamp.isEmpty()) {
					sampleTime = DateHelper.getSimpleDateFormater()
							.parse(sampleTimestamp).getTime();
				}
			} catch (ParseException e) {
				throw new IllegalStateException(
						"Could not parse timestamp in adapter: " + sampleTimestamp);
			}
			if (sampleTime > timestamp) {
				timestamp = sampleTime;
			}
		}
		return timestamp;
	}

	/**
	 * Reads the last element of a reply, expected to be a pointer to an array of per-item status
	 * codes. It returns false as soon as any code equals OPC_E_MORE_DATA and true otherwise,
	 * including when the element has another shape, so callers treat false as "keep reading".
	 */
	private boolean hasMoreValues(Object[] callReadRaw) {
		// check for OPC.E_MOREDATA, then return result.
		Object object = callReadRaw[callReadRaw.length - 1];
		if (object instanceof JIPointer) {
			JIPointer pointer = (JIPointer) object;
			object = pointer.getReferent();
			if (object instanceof JIArray) {
				JIArray jiArray = (JIArray) object;
				Object[] array = (Object[]) jiArray
						.getArrayInstance();
				for (Object o : array) {
					if (o instanceof Integer) {
						if (I_OPCConstants.OPC_E_MORE_DATA == (Integer) o) {
							return false;
						}

					}

				}
			}
		}
		return true;

	}

	/**
	 * Splits the tags into cached and unknown ones, requests handles for all unknown ones in one
	 * server call, and caches only results with a nonzero server handle. The returned list holds
	 * the cached tags first, then the newly resolved ones; every tag still unknown afterwards gets
	 * a "not known" error, and when the lookup threw InvalidHandleException each unknown tag is
	 * first given a "cannot continue" error.
	 */
	public List<String> getMappingIfNotFound(Collection<String> set) {
		List<String> validTags = new ArrayList<String>();
		List<String> unknownTags = new ArrayList<String>();

		for (String tag : set) {
			if (handleMapping.containsKey(tag)) {
				validTags.add(tag);
			} else {
				unknownTags.add(tag);
			}
		}
		Map<String, Integer[]> itemHandles = new HashMap<String, Integer[]>();

		if (!unknownTags.isEmpty()) {
			try {
				Object[] rawItemHandles = serverCallWrapper.callGetItemHandles(
						unknownTags, lastClientHandle);
				itemHandles = resultConverter.convertItemHandleResult(
						unknownTags, rawItemHandles, lastClientHandle);
				if (log.isDebugEnabled()) {
					Set<String> keySet = itemHandles.keySet();
					for (String key : keySet) {
						log.debug("itemhandle key: " + key + " value: "
								+ itemHandles.get(key));
					}
				}
			} catch (InvalidHandleException ihe) {
				for (String unknownTag : unknownTags) {
					resultConverter.addError(unknownTag,
							"Error getting mapping for tag, cannot continue " + new Date().toString());
				}
			}
		}
		Set<String> keySet = itemHandles.keySet();
		for (String tag : keySet) {
			Integer[] result = itemHandles.get(tag);
			if (log.isDebugEnabled()) {
				log.debug("Result is: " + result + " for tag: " + tag);
			}
			// A zero server handle counts as unresolved: the tag stays in unknownTags and gets an
			// error below.
			if (result[1] != 0) {
				validTags.add(tag);
				handleMapping.put(tag, result);
				unknownTags.remove(tag);
			}
			// Advances once per returned entry, resolved or not; for example, starting at 1000
			// with three entries returned, it ends at 1003.
			lastClientHandle++;
		}
		for (String unknownTag : unknownTags) {
			if (log.isDebugEnabled()) {
				log.debug("Tag " + unknownTag + " not known to server");
			}
			resultConverter.addError(unknownTag, "Tag not known to server " + new Date().toString());
		}

		return validTags;
	}

	/**
	 * Any failure, including one from the server call, comes back as a string starting with
	 * "ERROR: " instead of being thrown.
	 */
	public String getAvailableAggStr() {
		try {
			return resultConverter
					.getAvailableAggStr(serverCallWrapper.callGetAggregates());
		} catch (Exception e) {
			return "ERROR: " + e.getMessage();
		}

	}

	/**
	 * Processed read that applies the same aggregate code to every resolved handle. Without the
	 * repeat flag it makes a single call; with it, fromDate moves to the newest sample time after
	 * each call. Example: from 1000, samples at 2000 and 3000 with more-data set, so the next call
	 * starts at 3000; if a page leaves it at 3000, the loop ends. Unlike getHistoricalData, errors
	 * are not caught here.
	 */
	public List<I_Sample> getAggregations(Map<String, Integer> tags,
			long fromDate, long toDate, long resampleIntervallInMillis,
			int function, boolean repeatUntilAllValuesOrCountOut) {
		Integer[] validServerHandles = getServerhandlesFromTags(tags);

		// One aggregate entry per handle; with no valid handles the array is empty and no call is
		// made.
		Integer[] aggregates = new Integer[validServerHandles.length];
		for (int i = 0; i < aggregates.length; i++) {
			aggregates[i] = new Integer(function);
		}
		if (validServerHandles.length > 0) {

			if (repeatUntilAllValuesOrCountOut) {
				List<I_Sample> allSamples = new ArrayList<I_Sample>();
				boolean returnRes = false;
				while (!returnRes) {
					// Reset on every pass, so the stop test compares against this call's own
					// start.
					long lastFromDate = fromDate;
					Object[] callReadProcessed = synchReadCallWrapper
							.callReadProcessed(fromDate, toDate,
									resampleIntervallInMillis, validServerHandles,
									aggregates);
					jInteropResultDump.dumpResult(callReadProcessed);

					List<I_Sample> convertHdaResults = resultConverter
							.convertHdaResults(callReadProcessed, handleMapping,
									tags, I_OPCHDAResultConverter.RES_TYPE_READ_PROCESSED);
					allSamples.addAll(convertHdaResults);

					// An unparsable timestamp is logged and taken as 0, so it never moves fromDate
					// forward.
					for (I_Sample sample : convertHdaResults) {
						long parse = 0;
						try {
							parse = DateHelper.parse(sample.getTimeStamp())
									.getTime();
						} catch (ParseException e) {
							log.error("Unparsable sample timestamp format: "
									+ sample.getTimeStamp());
						}
						if (fromDate < parse) {
							fromDate = parse;
						}
					}
					// Continue only while the server reports more data and the start time advanced.
					returnRes = hasMoreValues(callReadProcessed)
							|| fromDate == lastFromDate;
				}
				return allSamples;
			} else {
				Object[] callReadProcessed = synchReadCallWrapper
						.callReadProcessed(fromDate, toDate,
								resampleIntervallInMillis, validServerHandles,
								aggregates);
				jInteropResultDump.dumpResult(callReadProcessed);
	
				return resultConverter.convertHdaResults(callReadProcessed,
						handleMapping, tags, I_OPCHDAResultConverter.RES_TYPE_READ_PROCESSED);
			}
		} else {
			log.warn("readAtTime was called without any valid tags.");
		}
		return Collections.emptyList();
	}

	/**
	 * Makes one reconnect attempt: any exception from the first lookup re-initializes the server
	 * object and clears the cached handles so they are looked up again, then retries; a second
	 * failure is not caught.
	 */
	private IJIComObject getComInterface(String opcInterface) {
		try {
			return serverWrapper.getComInterface(opcInterface);
		} catch (Exception ex) {
			serverWrapper.initServerObject();
			clearCashedMapping();
			return serverWrapper.getComInterface(opcInterface);
		}
	}

	/**
	 * Returns server handles in the order of getMappingIfNotFound's valid tags. If the first pass
	 * finds none, a second full pass runs, and for tags it resolves the errors left by the first
	 * pass are removed from the converter's error map. An empty tags map yields an empty array
	 * without any server call.
	 */
	private Integer[] getServerhandlesFromTags(Map<String, Integer> tags) {
		// Populate mapping if not exist
		List<String> validTags = getMappingIfNotFound(tags.keySet());
		if (log.isDebugEnabled()) {
			log.debug("getMappingIfNotFound finished returning validTags of size: "
					+ validTags.size());

		}
		// if reading a tag failed, try again:
		if (validTags.isEmpty()) {
			log.debug("Running getMapping once more");
			validTags = getMappingIfNotFound(tags.keySet());
			if (log.isDebugEnabled()) {
				log.debug("getMappingIfNotFound finished returning validTags of size: "
						+ validTags.size());

			}
			// remove all errors of successful tags
			if (!validTags.isEmpty()) {
				for (String tmpTag : validTags) {
					Map<String, String> errorM = resultConverter.getErrorMap();
					if (errorM.containsKey(tmpTag)) {
						errorM.remove(tmpTag);
					}
				}
			}
		}
		jInteropResultDump.debugMappings(handleMapping);

		// Only collect valid handles for the read
		Integer[] validServerHandles = new Integer[validTags.size()];
		int i = 0;
		for (String tag : validTags) {
			// current server handle is
			// stored as int[1] in the
			// mapping !!!!!
			validServerHandles[i++] = handleMapping.get(tag)[1];
		}

		return validServerHandles;
	}

	/**
	 * Releases all server item handles and clears the mapping and status
	 * 
	 */
	protected void flush() {
		// Release errors are only logged, so the cache and status are cleared even when the server
		// cannot be reached.
		Integer[] serverHandles = new Integer[handleMapping.keySet().size()];
		if (serverHandles.length > 0) {
			int i = 0;
			for (String tag : handleMapping.keySet()) {
				// //////////////// handle as int [] with [0]client hand, [1]
				// server handle !!!!!
				serverHandles[i++] = handleMapping.get(tag)[1];
			}
			try {
				this.serverCallWrapper.releaseItems(serverHandles);
			} catch (Exception e) {
				log.info("Error releasing handles, there might be a problem with states and timeouts: "
						+ e.getMessage());
			}
		}

		this.handleMapping.clear();
		// The converter may still be unset if flush runs before setResultConverter.
		if(resultConverter != null) {
			resultConverter.clearStatus();
		}
	}


	/**
	 * Unlike flush, this drops cached handles without releasing them on the server and leaves
	 * status and lastClientHandle unchanged.
	 */
	public void clearCashedMapping() {
		this.handleMapping.clear();
	}

	/**
	 * This and the following accessors delegate straight to the converter and throw
	 * NullPointerException when none is set, unlike clearStatus, which checks for null.
	 */
	public Map<String, String> getErrorMap() {
		return resultConverter.getErrorMap();
	}

	public Map<String, Long> getSuccessCount() {
		return resultConverter.getSuccessCount();
	}

	public Map<String, String> getWarningMap() {
		return resultConverter.getWarningMap();
	}

	public void setErrorMap(Map<String, String> errorMap) {
		resultConverter.setErrorMap(errorMap);
	}

	public void setWarningMap(Map<String, String> warningMap) {
		resultConverter.setWarningMap(warningMap);
	}

	public void setSuccessCount(Map<String, Long> successCount) {
		resultConverter.setSuccessCount(successCount);
	}

	public void clearStatus() {
		if(resultConverter != null) {
			resultConverter.clearStatus();
			
		}
	}

	public boolean isServerAvailable() {
		return serverCallWrapper.isServerAvailable();
	}

}
