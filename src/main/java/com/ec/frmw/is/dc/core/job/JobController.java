/*
 * Runs a configured Job: setJob and setErrorHandler supply the work and the failure sink, execute
 * starts a run with or without a cycle DTO, and monitors and the execution status observe it.
 */
package com.ec.frmw.is.dc.core.job;

import com.ec.frmw.is.dc.core.data.DTO;
import com.ec.frmw.is.dc.core.error.ErrorHandler;
import com.ec.frmw.is.dc.core.monitor.JobActionMonitor;
import com.ec.frmw.is.dc.core.monitor.JobExecutionStatus;

/**
 * A JobController executes {@link Job}'s.
 * 
 */
public interface JobController {

    public abstract void execute() ;

    public void execute(DTO cycle);
    
    public abstract void addJobActionMonitor(JobActionMonitor jobActionMonitor);
    

    public void setJob(Job job);
    public void setErrorHandler(ErrorHandler errorHandler);
    

    public abstract JobExecutionStatus getJobExecutionStatus();
}
