/*
 * Declares a serializable value that holds a double, a string or a date, with an is-check and a
 * getter for each kind. getDate alone declares TagValueCastException. setDouble takes a primitive
 * while getDouble returns a boxed Double, and copy returns another I_TagValue.
 */
package com.ec.frmw.is.engine.model;

import com.ec.frmw.is.engine.exception.TagValueCastException;

import java.io.Serializable;
import java.util.Date;

public interface I_TagValue extends Serializable {
    public boolean isDouble();
    public Double getDouble();
    public boolean isString();
    public String getString();
    public boolean isDate();
    public Date getDate() throws TagValueCastException;
    public void setDouble(double value);
    public void setString(String value);
    public void setDate(Date value);
    public Object getValue();
	public I_TagValue copy();
}
