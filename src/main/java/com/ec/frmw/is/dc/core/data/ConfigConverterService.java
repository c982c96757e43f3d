package com.ec.frmw.is.dc.core.data;

import com.ec.frmw.is.dc.core.exception.ConfigurationException;
import com.ec.frmw.is.dc.core.job.JobIdentifier;

/**
 * Service implements by a singleton configuration converter that
 * will convert between different configuration types
 *
 */
public interface ConfigConverterService {

    /**
     * Convert a config dao to another config dao
     * @param srcDao the source configuration dao
     * @param destDao the destination configuration dao.
     * @param jobId the identifier for the job to which the configurations pertain
     */
    public void convertConfiguration (JobConfigDAO srcDao, ConvertibleDAO destDao, JobIdentifier jobId) throws ConfigurationException;

}
