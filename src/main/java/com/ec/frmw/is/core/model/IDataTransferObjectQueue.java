package com.ec.frmw.is.core.model;

/**
 * <p>This is a <code>IDataTransferObject</code> based thread safe queue.  The put, take & boolean return 
 * methods are thread lock at the time of process execution.</p>
 *
 */
public interface IDataTransferObjectQueue {
    /**
     * <p>Puts an <code>IDataTransferObject</code> on the queue.  Use this as a producer.</p>
     * @param tObject
     * @throws InterruptedException thread exceptions
     */
    public void putObject(IDataTransferObject tObject) throws InterruptedException;
    
    
    /**
     * <p>Takes an <code>IDataTransferObject</code> from the queue.  Use this as a consumer.</p>
     * @return IDataTransferObject, or <code>null</code> once the queue is finished or failed and empty
     * @throws InterruptedException thread exceptions
     */
    public IDataTransferObject takeObject() throws InterruptedException;

    
    /**
     * <p>Answers whether or not the object is still on the queue and is available for processing.</p>
     * @return <code>boolean</code> returns true iff the queue is empty at this moment
     * @throws InterruptedException thread exceptions
     */
    public boolean isEmpty() throws InterruptedException;
    
    /**
     * <p>Sets the fail mark remain failed 
     * <code><b>boolean</b></code>
     */
    public void setFailed();
    
    /**
     * <p>Sets the completed mark and then remains completed  
     * <code><b>boolean</b></code>
     */
    public void setFinished();

    /**
     * <p>Answers whether the queue has been marked as failed
     * <code><b>boolean</b></code>
     */
    public boolean hasFailed();
    
    /**
     * <p>get an <code>IDataTransferObject</code> from the queue and do not take it off
     * @return <code>IDataTransferObject</code>
     */
    public IDataTransferObject peekQueue();
}
