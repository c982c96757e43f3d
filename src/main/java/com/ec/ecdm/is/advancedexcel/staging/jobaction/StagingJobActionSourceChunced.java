/*
 * Adds nothing to StagingJobActionSource; its constructor only hands the configuration map to the
 * parent.
 */
package com.ec.ecdm.is.advancedexcel.staging.jobaction;

import java.util.Map;

public class StagingJobActionSourceChunced extends StagingJobActionSource {

	public StagingJobActionSourceChunced(Map<String, Object> configParameters) {
		super(configParameters);
	}

}
