/*
 * Declares a string record that ties a source id and a tag id to a next-read value held as text.
 */
package com.ec.frmw.is.engine.model;

public interface I_TCSourceTime {
    public String getSourceId();

    public void setSourceId(String sourceId);

    public String getTagId();

    public void setTagId(String tagId);

    public String getNextRead();

    public void setNextRead(String nextRead);
}
