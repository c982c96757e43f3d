/*
 * Passes data transfer objects from producer threads to a consumer through a FIFO queue. Every
 * method is synchronized on the instance, so wait and notifyAll share one monitor. putObject,
 * setFailed and setFinished each wake any waiting thread. takeObject blocks while the queue is
 * empty until one of those calls fires.
 */
package com.ec.frmw.is.engine.model.impl;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.ec.frmw.is.engine.model.I_DataTransferObject;
import com.ec.frmw.is.engine.model.I_DataTransferObjectQueue;

import org.apache.log4j.Logger;

/**
 * Simple I_DataTransferObjectQueue implementation.
 */
public class DataTransferObjectQueue implements I_DataTransferObjectQueue {

    // attributes
    private static Logger log = Logger.getLogger(DataTransferObjectQueue.class);

    /**
     * Set by setFailed and setFinished; no method here clears them, so after either is set the
     * instance cannot go back to blocking.
     */
    private boolean failed;
    private boolean finished;
    private LinkedQueue queue = new LinkedQueue();

    // business logic
    public synchronized boolean hasFailed() {
        return failed;
    }

    public synchronized boolean isEmpty() throws InterruptedException {
        return queue.isEmpty();
    }

    public synchronized I_DataTransferObject peekQueue() {
        return (I_DataTransferObject) queue.peek();
    }

    public synchronized void putObject(I_DataTransferObject tObject) throws InterruptedException {

        if (log.isDebugEnabled()) {
            log.debug("Putting object on queue");
        }

        queue.put(tObject);
        notifyAll();
    }

    public synchronized void setFailed() {
        this.failed = true;
        notifyAll();
    }

    public synchronized void setFinished() {
        this.finished = true;
        notifyAll();
    }

    public synchronized I_DataTransferObject takeObject() throws InterruptedException {

        if (log.isDebugEnabled()) {
            log.debug("Looking for object on queue");
        }

        // The flags are checked only while the queue is empty, so objects put before setFinished
        // are still handed out, and null is returned only once the queue is drained.
        while (queue.peek() == null) {

            if (failed) {
                return null;
            }

            if (finished) {
                return null;
            }

            // wait once, then re-check the failed/finished flags
            if (isEmpty()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw e;
                }
            }
        }

        notifyAll();
        return (I_DataTransferObject) queue.take();
    }

}
