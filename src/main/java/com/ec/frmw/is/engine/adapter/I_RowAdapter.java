package com.ec.frmw.is.engine.adapter;

import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.model.I_Row;

import java.util.List;
import java.util.Map;

/**
 * An adapter reading rows, with the request's parameters at hand.
 */
public interface I_RowAdapter extends I_Adapter {

    List<I_Row> getRows() throws AdapterException;

    void setUserEventParameters(Map<String, String> nameByValue);
}
