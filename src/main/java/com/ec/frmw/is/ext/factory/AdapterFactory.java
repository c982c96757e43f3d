package com.ec.frmw.is.ext.factory;

import com.ec.frmw.is.core.adapter.IAdapter;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.ext.ec.adapter.ECAdapter;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This factory creates adapters given a specified template. It returns existing
 * adapters, when available
 * 
 */
public class AdapterFactory {

    private static Map<String, IAdapter> adapters = new HashMap<String, IAdapter>();
    
    private static Logger log = Logger.getLogger(AdapterFactory.class);
    
    /**
     * Creates an adapter for a given adapter class
     * 
     * @param adapterClassName The adapter class for which an adapter is created
     * @return IAdapter object for the given adapter class
     */
    public static IAdapter createAdapter(String adapterClassName) throws ConfigurationException,
            ExecutionException {

        // A cached adapter is returned only on a hit by class name. Every miss builds a new
        // ECAdapter whatever name was passed, and this method puts it into the map.
        if (adapters.containsKey(adapterClassName)) {
            return adapters.get(adapterClassName);
        } else {
            ECAdapter adapter = new ECAdapter();
            adapters.put(adapterClassName, adapter);
            return adapter;
        }
    }

}
