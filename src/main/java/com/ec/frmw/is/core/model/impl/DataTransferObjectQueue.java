/*
 * Hands data transfer objects from a producing service to a consuming one, with every method
 * synchronized on the queue instance. Producers call putObject, and consumers loop on takeObject
 * until it returns null. setFinished and setFailed set one-way marks that end that loop once the
 * queue is drained, and both wake any consumer waiting in takeObject.
 */
package com.ec.frmw.is.core.model.impl;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.ec.frmw.is.core.model.IDataTransferObject;
import com.ec.frmw.is.core.model.IDataTransferObjectQueue;

import org.apache.log4j.Logger;

public class DataTransferObjectQueue implements IDataTransferObjectQueue{
    private static Logger log=Logger.getLogger(DataTransferObjectQueue.class);
    private LinkedQueue queue = new LinkedQueue();
    /**
     * Only ever set to true and never cleared, like failed below, so once a queue is finished it
     * stays finished.
     */
    private boolean finished;
    private boolean failed;

    /* (non-Javadoc)
     * @see com.ec.frmw.is.core.model.IDataTransferObjectQueue#putObject(com.ec.frmw.is.core.model.IDataTransferObject)
     */
    synchronized public void putObject(IDataTransferObject tObject) throws InterruptedException {
        queue.put(tObject);
        notifyAll();
    }
    
    
    /* (non-Javadoc)
     * @see com.ec.frmw.is.core.model.IDataTransferObjectQueue#takeObject()
     */
    synchronized public IDataTransferObject takeObject() throws InterruptedException {
        // Queued objects are always handed out before the marks are checked, so a consumer still
        // drains everything put before setFinished or setFailed.
        while(this.queue.peek() == null){
            if(this.failed){
                return null;
            } else if (this.finished){
                return null;
            } else {
                // wait once, then recheck the failed and finished marks
                if (isEmpty()) {
                    try {
                        // Released by the notifyAll in putObject, setFinished or setFailed; the
                        // loop then checks again for an object or a mark.
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        notifyAll();
        return (IDataTransferObject) queue.take();
    }
    /* (non-Javadoc)
     * @see com.ec.frmw.is.core.model.IDataTransferObjectQueue#isEmpty()
     */
    synchronized public boolean isEmpty() throws InterruptedException {
        return queue.isEmpty();
    }
    synchronized public void setFailed() {
        this.failed = true;
        notifyAll();
    }
    synchronized public void setFinished() {
        this.finished = true;
        notifyAll();
    }
    synchronized public boolean hasFailed() {
        return this.failed;
    }
    synchronized public IDataTransferObject peekQueue() {
        return (IDataTransferObject) this.queue.peek();
    }
}
