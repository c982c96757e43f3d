package com.ec.frmw.is.core.model;

import com.ec.frmw.is.core.service.IService;

/**
 * <p>Use this so as to be notified on the status of service as it completes
 * executes for the job</p>
 *
 *
 */
public interface IStatusListener {
    /**
     * The services shown call complete before marking their output queue finished.
     */
    public void complete(IService completedService);
}
