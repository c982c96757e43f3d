/*
 * Declares a serializable, mutable reading of one tag: a tag id, a string timestamp, an int
 * quality, an I_TagValue and a record status. It is Comparable, with the ordering left to
 * implementations, and copy returns another I_Sample.
 */
package com.ec.frmw.is.engine.model;

import java.io.Serializable;

public interface I_Sample extends Serializable, Comparable<I_Sample> {
    public String getTagId();
    public String getTimeStamp();
    public int getQuality();
    public I_TagValue getValue();
    public void setTagId(String tagId);
    public void setTimeStamp(String timeStamp);
    public void setQuality(int quality);
    public void setValue(I_TagValue value);
	public void setRecordStatus(String recordStatus);
	public String getRecordStatus();
	public I_Sample copy();
}
