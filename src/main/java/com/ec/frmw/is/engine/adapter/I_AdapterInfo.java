package com.ec.frmw.is.engine.adapter;

import java.util.Map;

/**
 * What an adapter configuration names: the adapter class, its library, parameters and attributes.
 */
public interface I_AdapterInfo {

    String getAdapterClass();

    void setAdapterClass(String adapterClass);

    String getAdapterLibrary();

    void setAdapterLibrary(String adapterLibrary);

    Map<String, Object> getAdapterParameters();

    void setAdapterParameters(Map<String, Object> adapterParameters);

    String getAdapterSequential();

    void setDataSequential(String dataSequential);

    Map<String, Object> getAdapterAttributes();

    void setAdapterAttributes(Map<String, Object> adapterAttributes);
}
