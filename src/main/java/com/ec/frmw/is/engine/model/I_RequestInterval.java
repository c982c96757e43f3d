/*
 * Declares a mutable time interval bounded by a start Date and an end Date.
 */
package com.ec.frmw.is.engine.model;

import java.util.Date;

public interface I_RequestInterval {
    public Date getStartTime();
    public Date getEndTime();

    public void setStartTime(Date startTime);
    public void setEndTime(Date endTime);
}
