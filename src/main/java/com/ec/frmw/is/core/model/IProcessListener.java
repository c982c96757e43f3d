package com.ec.frmw.is.core.model;

/**
 * <p>Use this interface to monitor the progress of your service's process as they take place</p>
 *
 *
 */
public interface IProcessListener {
    /**
     * <p>This process sets the <b>maximum</b> number of records or process units associated
     * with the resource being processed.</p>
     * @param max
     */
    public void setMaximumElements(int max);
    /**
     * <pre>
     * This process sets the <b>current</b> number of records or process units associated
     * with the resource being processed.
     * </pre>
     * @param current
     */
    public void setProcessedElements(int current);
}
