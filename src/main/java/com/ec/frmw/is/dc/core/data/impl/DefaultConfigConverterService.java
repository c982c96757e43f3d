package com.ec.frmw.is.dc.core.data.impl;

import com.ec.frmw.is.dc.core.data.ConfigConverterService;
import com.ec.frmw.is.dc.core.data.ConvertibleDAO;
import com.ec.frmw.is.dc.core.data.JobConfigDAO;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;
import com.ec.frmw.is.dc.core.job.JobConfig;
import com.ec.frmw.is.dc.core.job.JobIdentifier;

public class DefaultConfigConverterService implements ConfigConverterService {

	/**
	 * The whole configuration is read from the source before anything is written, so a failed read
	 * leaves the target untouched.
	 */
	@Override
	public void convertConfiguration(JobConfigDAO sourceDAO, ConvertibleDAO targetDAO, JobIdentifier jobId)
			throws ConfigurationException {
		// Retrieve the configuration from the given sourceDAO for the given jobId
		JobConfig jobConfig = sourceDAO.getJobConfiguration(jobId);

		// Convert and store the config into the targetDAO
		targetDAO.convertAndStoreConfig(jobConfig);
	}

}
