/*
 * Declares a serializable row of I_RowValue cells keyed by Integer column index, each added with a
 * type string.
 */
package com.ec.frmw.is.engine.model;

import java.io.Serializable;
import java.util.Map;

public interface I_Row extends Serializable {
    public void addValue(int colIndex, I_RowValue value, String type);

    public I_RowValue getValue(int colIndex);

    public int getNumberOfValues();

    public Map<Integer, I_RowValue> getValues();
}
