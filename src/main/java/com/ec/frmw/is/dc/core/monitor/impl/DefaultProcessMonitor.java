package com.ec.frmw.is.dc.core.monitor.impl;

import com.ec.frmw.is.dc.core.job.JobAction;
import com.ec.frmw.is.dc.core.monitor.JobActionMonitor;

/** A simple default process monitor implementation for debug purposes. 
 * @see JobActionMonitor
 *
 */

public class DefaultProcessMonitor implements JobActionMonitor {

    /**
     * @see JobActionMonitor#updateCompleteStatus(int, JobAction)
     */
    public void updateCompleteStatus(int percent, JobAction processReference) {
        // Writes to standard output only. A null process reference throws NullPointerException
        // before anything is printed.
        System.out.println("SYSOUT: Process " + processReference.getName() + " has complete status of " + percent
                + "%");
    }

    /**
     * @see JobActionMonitor#updateObjectsProcessed(int, JobAction)
     */
    public void updateObjectsProcessed(int nObjects, JobAction processReference) {
        // Same output channel and null behaviour as the complete-status update.
        System.out
                .println("SYSOUT: Process " + processReference.getName() + " has processed " + nObjects + " objects");
    }
}
