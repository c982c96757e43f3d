/*
 * Holds a mutable sample: tag, time text, value, quality and record status. Quality starts at 0
 * under both constructors. copy() also copies the value through its own copy(), so the copy's
 * value can change without touching this sample. compareTo orders by the time text, then by tag
 * id.
 */
package com.ec.frmw.is.engine.model.impl;

import com.ec.frmw.is.engine.model.I_Sample;
import com.ec.frmw.is.engine.model.I_TagValue;

/**
 * One value of a tag at a time (ISO text, yyyy-MM-ddTHH:mm:ss), with its quality and record status.
 * Samples order by time, then by tag.
 */
public class Sample implements I_Sample {

    private static final long serialVersionUID = 1L;

    private String tagId;
    private String timeStamp;
    private int quality;
    private I_TagValue value;
    private String recordStatus;

    public Sample() {
    }

    public Sample(String tagId, String timeStamp, I_TagValue value) {
        this.tagId = tagId;
        this.timeStamp = timeStamp;
        this.value = value;
    }

    public String getTagId() {
        return tagId;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public int getQuality() {
        return quality;
    }

    public I_TagValue getValue() {
        return value;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setValue(I_TagValue value) {
        this.value = value;
    }

    public void setRecordStatus(String recordStatus) {
        this.recordStatus = recordStatus;
    }

    public String getRecordStatus() {
        return recordStatus;
    }

    /** A copy holding a copy of the value. */
    public I_Sample copy() {
        Sample copy = new Sample(tagId, timeStamp, value == null ? null : value.copy());
        copy.setQuality(quality);
        copy.setRecordStatus(recordStatus);
        return copy;
    }

    public int compareTo(I_Sample other) {
        // The time text is compared character by character, which orders the fixed-width ISO form
        // by time: 09:00 sorts before 10:00 on the same day. String.valueOf turns a null into
        // "null", so null times and tags compare as that text instead of throwing.
        int byTime = String.valueOf(timeStamp).compareTo(String.valueOf(other.getTimeStamp()));
        return byTime != 0 ? byTime : String.valueOf(tagId).compareTo(String.valueOf(other.getTagId()));
    }

    @Override
    public String toString() {
        // Prints tag@time=value, with null when there is no value.
        return tagId + "@" + timeStamp + "=" + (value == null ? null : value.getValue());
    }
}
