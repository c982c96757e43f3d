package com.ec.frmw.is.engine.adapter.external;

/**
 * What a call of the external adapter's native library returns: an error flag and message.
 * The library builds it and sets its fields.
 */
public class NativeResultVoidObject {

    private boolean error;
    private String errorMsg;

    public boolean isError() {
        return error;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
