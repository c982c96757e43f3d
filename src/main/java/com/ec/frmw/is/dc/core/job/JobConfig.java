package com.ec.frmw.is.dc.core.job;

import com.ec.frmw.is.dc.core.transport.TransportConfiguration;

import java.util.List;

/**
 * 
 * Every JobConfig object should hold the JobActionConfigurations and
 * TransportConfigurations for a loaded job configuration.
 * 
 */
public interface JobConfig {

    /**
     * Transports are kept separately from the job action configurations.
     */
    void addTransportConfiguration(
            TransportConfiguration transportConfiguration);

    /**
     * Returns the configurations in the order they were added unless a caller sorts them.
     */
    List<JobActionConfiguration> getJobActionConfigurations();

    public void addJobActionConfiguration(JobActionConfiguration jobActionConfig);

    List<TransportConfiguration> getTransportConfigurations();

    JobIdentifier getJobId();

    void setJobId(JobIdentifier jobIdentifier);

    
    
}
