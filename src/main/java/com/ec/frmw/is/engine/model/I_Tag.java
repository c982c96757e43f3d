/*
 * Declares a serializable tag identified by a mutable String id.
 */
package com.ec.frmw.is.engine.model;

import java.io.Serializable;

public interface I_Tag extends Serializable {
    public String getTagId();
    public void setTagId(String tagId);
}
