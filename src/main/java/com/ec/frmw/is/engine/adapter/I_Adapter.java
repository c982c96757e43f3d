package com.ec.frmw.is.engine.adapter;

import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.exception.ConfigurationException;

import java.util.Map;

/**
 * An adapter to a source or target system, initialised from its configuration's parameters and
 * attributes.
 */
public interface I_Adapter {

    void initializeAdapter(Map<String, Object> parameters, Map<String, Object> attributes)
            throws ConfigurationException, AdapterException;

    void finalizeAdapter() throws ConfigurationException, AdapterException;

    String getAdapterId();

    void setAdapterId(String adapterId);

    boolean isAvailable();
}
