package com.ec.frmw.is.dc.core.data;

import com.ec.frmw.is.dc.core.exception.ConfigurationException;
import com.ec.frmw.is.dc.core.job.JobConfig;

/**
 * All JobConfigDAOS that will be "converted to" (i.e. works as destinations
 * when converting) must implement this interface.
 */
public interface ConvertibleDAO {

    /**
     * Stores the job configuration in the data store that this config dao
     * manages. For example a xml configuration could write the information
     * to an xml file and a DB configuration could write the information to a
     * database.
     * @param jobConfig the configuration of the job
     */
    void convertAndStoreConfig(JobConfig jobConfig) throws ConfigurationException ;

}
