/*
 * Holds the start and end dates of a period to request, set either through the constructor or
 * later. Nothing checks their order or that they are non-null.
 */
package com.ec.frmw.is.engine.model.impl;

import com.ec.frmw.is.engine.model.I_RequestInterval;

import java.util.Date;

/**
 * A period to request from a source, from its start to its end.
 */
public class RequestInterval implements I_RequestInterval {

    /**
     * The Date objects are kept and returned as given, so changing a Date passed in also changes
     * the interval.
     */
    private Date startTime;
    private Date endTime;

    public RequestInterval() {
    }

    public RequestInterval(Date startTime, Date endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
