/*
 * Callback notified when a job's transaction succeeds or fails.
 */
package com.ec.frmw.is.dc.core.job;

public interface JobTransactionAware {

    void transactionSucceeded();
    void transactionFailed();
}
