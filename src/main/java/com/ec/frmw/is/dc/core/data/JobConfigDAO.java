package com.ec.frmw.is.dc.core.data;

import com.ec.frmw.is.dc.core.exception.ConfigurationException;
import com.ec.frmw.is.dc.core.job.JobConfig;
import com.ec.frmw.is.dc.core.job.JobIdentifier;

/**
 * Interface for data access objects that will retrieve job configurations from
 * some storage system, i.e. XML file or a database.
 *
 */
public interface JobConfigDAO {

    /**
     * Get a job configuration. Returns an empty instance of a jobconfig if
     * the no configuration could be found.
     *
     * @param identifier the job identifier for the configuration
     * @return the configuration of the job
     */
    JobConfig getJobConfiguration(JobIdentifier identifier) throws ConfigurationException;
}
