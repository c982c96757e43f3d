/*
 * Gathers the job action and transport configurations for one job along with its identifier,
 * starting both lists empty.
 */
package com.ec.frmw.is.dc.core.job.impl;

import com.ec.frmw.is.dc.core.job.JobActionConfiguration;
import com.ec.frmw.is.dc.core.job.JobConfig;
import com.ec.frmw.is.dc.core.job.JobIdentifier;
import com.ec.frmw.is.dc.core.transport.TransportConfiguration;

import java.util.LinkedList;
import java.util.List;

/**
 * 
 * Default job config holding the job action and transport configurations of a job.
 * 
 */
public class DefaultJobConfig implements JobConfig 
{
    private List<JobActionConfiguration> jobActionConfigurations = new LinkedList<JobActionConfiguration>();
    private List<TransportConfiguration> jobTransportConfigurations = new LinkedList<TransportConfiguration>();
    private JobIdentifier jobIdentifier;

    /**
     * Replaces the list instead of copying it, so later addJobActionConfiguration calls append to
     * the caller's list; passing null makes those calls throw NullPointerException.
     */
    public void setJobConfigurations(List<JobActionConfiguration> jobConfigurations) 
    {
        this.jobActionConfigurations = jobConfigurations;
    }
    
    public List<JobActionConfiguration> getJobActionConfigurations() 
    {
        return jobActionConfigurations;
    }

    public void addJobActionConfiguration(JobActionConfiguration jobActionConfig) 
    {
        jobActionConfigurations.add(jobActionConfig);
    }
    
    /**
     * Same list object as getJobActionConfigurations returns; both give the live list, so changes
     * by callers alter this config.
     */
    public List<JobActionConfiguration> getJobConfigurations() 
    {
        return jobActionConfigurations;
    }
    
    @Override
    public List<TransportConfiguration> getTransportConfigurations() 
    {
        // The live transport list; there is no setter, so it is only filled through
        // addTransportConfiguration or by changing this returned list.
        return jobTransportConfigurations;
    }

    @Override
    public void addTransportConfiguration (TransportConfiguration transportConfiguration)
    {
        jobTransportConfigurations.add(transportConfiguration);
    }

    @Override
    public JobIdentifier getJobId() 
    {
        return jobIdentifier;
    }

    @Override
    public void setJobId(JobIdentifier jobIdentifier)
    {
        this.jobIdentifier = jobIdentifier;
    }

    
}
