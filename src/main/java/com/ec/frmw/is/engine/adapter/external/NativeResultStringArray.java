package com.ec.frmw.is.engine.adapter.external;

/**
 * What a call of the external adapter's native library returns: an error flag and message, and
 * the result.
 * The library builds it and sets its fields.
 */
public class NativeResultStringArray {

    private boolean error;
    private String errorMsg;

    private String[] stringArray;

    /** The texts (tag ids) the library returned. */
    public String[] getStringArray() {
        return stringArray;
    }

    public boolean isError() {
        return error;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
