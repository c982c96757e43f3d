package com.ec.frmw.is.dc.core.monitor;

/**
 * Interface to get the status of the job execution
 *
 * 
 */
public interface JobExecutionStatus {

    /**
     * Adds a job action status track logger
     * 
     * @param logger
     */
    public void addStatusLogger(JobActionStatusLogger logger);

    /**
     * Gets the job execution status as string
     * 
     * @return
     */
    public String getStatusAsString();

    /**
     * Gets the job execution status code
     * 
     * @return
     */
    public int getStatusCode();
}
