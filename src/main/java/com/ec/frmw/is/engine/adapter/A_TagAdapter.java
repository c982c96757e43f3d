/*
 * Base tag adapter that stores an optional default record status and supplies defaults: reading at
 * given times is unsupported, and the adapter reports itself available.
 */
package com.ec.frmw.is.engine.adapter;

import com.ec.frmw.is.engine.model.I_Sample;

import java.util.List;
import java.util.Map;

public class A_TagAdapter {

    private String defaultRecordStatus = null;

    public final void setDefaultRecordStatus(String recordStatus) {
        this.defaultRecordStatus = recordStatus;
    }

    public final String getDefaultRecordStatus() {
        return this.defaultRecordStatus;
    }

    /**
     * Returns false to match readAtTimes below, which always throws IllegalArgumentException.
     */
    public boolean supportReadAtTimes() {
        return false;
    }

    public List<I_Sample> readAtTimes(Map<String, Integer> tags, List<Long> timestamps, long timeStampAdjustment) {
        throw new IllegalArgumentException("not implemented");
    }

    public boolean isAvailable() {
        return true;
    }
}
