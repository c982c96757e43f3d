package com.ec.frmw.is.engine.adapter.external;

import com.ec.frmw.is.engine.model.I_Sample;

/**
 * What a call of the external adapter's native library returns: an error flag and message, and
 * the result.
 * The library builds it and sets its fields.
 */
public class NativeResultSampleArray {

    private boolean error;
    private String errorMsg;

    private I_Sample[] sampleArray;

    /** The samples the library read. */
    public I_Sample[] getSampleArray() {
        return sampleArray;
    }

    public boolean isError() {
        return error;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
