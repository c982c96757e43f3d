/*
 * Declares one serializable cell value that can be read as an Object or a string, with its type
 * name.
 */
package com.ec.frmw.is.engine.model;

import java.io.Serializable;

public interface I_RowValue extends Serializable {
    public String getStringValue();

    public String getType();

    public Object getValue();
}
