package com.ec.frmw.is.dc.core.monitor;

/**
 * Interface of a JobAction logger
 *
 * 
 */
public interface JobActionStatusLogger {

    //No errors
    public final int STATUS_OK = 1;
    //Warnings
    public final int STATUS_WARNING = 2;
    //Errors
    public final int STATUS_ERROR = 4;

    /**
     * Returns the number of objects that were processed
     * 
     * @return
     */
    public int getNumberOfObjectsProcessed();

    /**
     * Returns if the job has finished
     * 
     * @return
     */
    public boolean hasFinished();

    /**
     * Returns the status information
     * 
     * @return
     */
    public String getStatusInformation();

    /**
     * Returns the job action status code
     * 
     * @return
     */
    public int getJobActionStatusCode();
}
