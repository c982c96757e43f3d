package com.ec.frmw.is.engine.adapter;

import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.exception.ConfigurationException;

import java.util.Map;

/**
 * The adapter configurations of a configuration file, and the adapters they describe.
 */
public interface I_AdapterManager {

    /** The configurations by name. */
    Map<String, I_AdapterInfo> getAdapters();

    /** A new adapter of the configuration, initialised with its parameters and attributes. */
    I_Adapter getAdapter(I_AdapterInfo adapterInfo) throws ConfigurationException, AdapterException;
}
