/*
 * Pairs a row with an integer error code and renders the row's text, optionally followed by the
 * code.
 */
package com.ec.frmw.is.engine.model.impl;

import com.ec.frmw.is.engine.model.I_ErrorRow;
import com.ec.frmw.is.engine.model.I_Row;

/**
 * A simple I_ErrorRow implementation.
 */
public class ErrorRow implements I_ErrorRow {

    // Fields .....................................................................................

    private Integer errorCode = null;
    private I_Row row = null;
    // indicator which tells the toString() method to append the errorCode
    // if set to true. Default is false
    private boolean appendErrorCode = false;

    // Constructors ...............................................................................
    public ErrorRow(I_Row row, Integer errorCode) {
        this.row = row;
        this.errorCode = errorCode;
    }

    // Public methods .............................................................................
    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public I_Row getRow() {
        return row;
    }

    public void setRow(I_Row row) {
        this.row = row;
    }

    /**
     * A null row gives an empty string. The code is added only when the flag is true and the code
     * is non-null; for example, row text "a;b" with code 7 gives "a;b ErrorCode: 7".
     */
    public String toString() {
        String outString = "";
        if (row != null) {
            outString = row.toString();
        }

        if (appendErrorCode) {
            if (errorCode != null) {
                outString = outString + " ErrorCode: " + errorCode.toString();
            }
        }
        return outString;
    }

    /**
     * Sets the flag that toString reads; it starts false, and the constructor does not change it.
     */
    public void setAppendErrorRow(boolean appendErrorCode) {
        this.appendErrorCode = appendErrorCode;
    }

}
