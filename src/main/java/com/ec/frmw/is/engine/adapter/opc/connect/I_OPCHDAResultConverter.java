/*
 * OpcHdaStateHolder hands every raw read reply, its tag-to-handle cache and the requested tags to
 * this converter, and reads, replaces or clears the error, warning and success maps through it.
 */
package com.ec.frmw.is.engine.adapter.opc.connect;

import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.model.I_Sample;

import java.util.List;
import java.util.Map;

/**
 * Converts raw OPC HDA call results into I_Sample objects and keeps the
 * per-tag error, warning and success status
 * 
 */
public interface I_OPCHDAResultConverter {
	/**
	 * Values for the resultType argument of convertHdaResults; OpcHdaStateHolder passes one per
	 * read kind: raw reads, processed (aggregate) reads and at-time reads.
	 */
	int RES_TYPE_READ_RAW = 2;

	int RES_TYPE_READ_PROCESSED = 3;

	int RES_TYPE_READ_AT_TIME = 0;

	void clearStatus();

	Map<String, String> getErrorMap();

	void addError(String tag, String message);

	Map<String, String> getWarningMap();

	void addWarning(String tag, String message);

	List<I_Sample> convertHdaResults(Object hdaResults,
			Map<String, Integer[]> handleMapping, Map<String, Integer> tags,
			int resultType);

	/**
	 * OpcHdaStateHolder reads index 1 of each returned array as the server handle and treats 0 as
	 * unresolved; per its comments, index 0 holds the client handle.
	 */
	Map<String, Integer[]> convertItemHandleResult(List<String> tagNames,
			Object[] rawItemHandles, int lastClientHandle);

	Map<String, Long> getSuccessCount();

	String getAvailableAggStr(Object[] source);

	void setSuccessCount(Map<String, Long> successCount);

	void setErrorMap(Map<String, String> errorMap);

	void setWarningMap(Map<String, String> warningMap);

	void setQualityMarkers(String goodQualityMarkers, String badQualityMarkers)
			throws ConfigurationException;
}
