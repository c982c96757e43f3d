/*
 * Declares a command that holds a list of I_CommandProperty entries, reports a boolean from
 * validate and runs through execute, which returns nothing.
 */
package com.ec.frmw.is.engine.model;

import java.util.List;

public interface I_CommandObject {
    public void execute();
    public boolean validate();
    public void setProperty(I_CommandProperty prop);
    public List<I_CommandProperty> getProperties();
    public void setProperties(List<I_CommandProperty> properties);
}
