package com.ec.frmw.is.dc.core.monitor;

import com.ec.frmw.is.dc.core.job.JobAction;

/** This interface specifies the process monitor protocol
 * 
 *
 */

public interface JobActionMonitor {
    /**
     * Allows to update the complete status information of the monitored process
     * 
     * @param percent
     * @param process
     */
    void updateCompleteStatus(int percent, JobAction process);

    /**
     * Allows to update the objects processed information of the monitored process
     * 
     * @param nObjects
     * @param process
     */
    void updateObjectsProcessed(int nObjects, JobAction process);
}
