/*
 * Declares a period bounded by a from Date and a to Date that collects I_SourceIntervalGroup
 * entries into a list. It is Comparable, so periods can be sorted, but implementations set the
 * ordering.
 */
package com.ec.frmw.is.engine.model;

import java.util.Date;
import java.util.List;

public interface I_RequestPeriod extends Comparable<I_RequestPeriod> {
    public void addSourceIntervalGroup(I_SourceIntervalGroup sourceIntervalGroup);

    public Date getFromDate();

    public void setFromDate(Date date);

    public Date getToDate();

    public void setToDate(Date date);

    public List<I_SourceIntervalGroup> getSourceIntervalGroups();
}
