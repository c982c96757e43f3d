/*
 * Declares a named command setting whose value is a String, offered alongside an array of option
 * strings.
 */
package com.ec.frmw.is.engine.model;

public interface I_CommandProperty {
    public String getName();
    public void setName(String value);
    public String getValue();
    public void setValue(String value);
    public String[] getValueOptions();
    public void setValueOptions(String[] values);
}
