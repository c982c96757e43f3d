/*
 * Declares a queue of I_DataTransferObject items whose put, take and isEmpty calls may throw
 * InterruptedException. Finished and failed markers are set apart from the items. peekQueue
 * declares no such exception.
 */
package com.ec.frmw.is.engine.model;

public interface I_DataTransferObjectQueue {
    public void putObject(I_DataTransferObject object) throws InterruptedException;

    public I_DataTransferObject takeObject() throws InterruptedException;

    public boolean isEmpty() throws InterruptedException;

    public void setFinished();

    public I_DataTransferObject peekQueue();

    public void setFailed();

    public boolean hasFailed();
}
