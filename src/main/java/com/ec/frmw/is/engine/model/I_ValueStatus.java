/*
 * Declares an int status paired with a value that is added through addValue and read back as a
 * single Object.
 */
package com.ec.frmw.is.engine.model;

public interface I_ValueStatus {
    public void setStatus(int status);
    public int getStatus();
    public Object getValue();
    public void addValue(Object value);
}
