/*
 * Holds a date range and the source interval groups attached to it, and is ordered against other
 * periods by start date only.
 */
package com.ec.frmw.is.engine.model.impl;

import com.ec.frmw.is.engine.model.I_RequestPeriod;
import com.ec.frmw.is.engine.model.I_SourceIntervalGroup;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * A request period with its source interval groups.
 */
public class RequestPeriod implements I_RequestPeriod {

    // Fields .....................................................................................

    private Date fromDate = null;
    /**
     * getSourceIntervalGroups returns this list itself, so callers who change that list change
     * this period. Duplicates are kept in insertion order.
     */
    private List<I_SourceIntervalGroup> sourceIntervalGroupList = new LinkedList<I_SourceIntervalGroup>();
    private Date toDate = null;

    // Constructors ...............................................................................
    
    public RequestPeriod(Date fromDate, Date toDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    // Public methods .............................................................................
    public void addSourceIntervalGroup(I_SourceIntervalGroup sourceIntervalGroup) {
        sourceIntervalGroupList.add(sourceIntervalGroup);

    }

    /**
     * Only the start dates are compared, so two periods that start at the same instant compare as
     * equal whatever their end dates. A null fromDate on either side throws NullPointerException.
     */
    public int compareTo(I_RequestPeriod o) {
        return fromDate.compareTo(o.getFromDate());
    }

    public Date getFromDate() {
        return fromDate;
    }

    public List<I_SourceIntervalGroup> getSourceIntervalGroups() {
        return sourceIntervalGroupList;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

}
