/*
 * Holds an adapter's class name, library, parameter and attribute maps and a sequential setting.
 * All of these are filled only through setters and stay null until set. The maps are stored and
 * returned by reference, so later changes made through the map that was passed in show through the
 * getters.
 */
package com.ec.frmw.is.engine.adapter;

import java.util.Map;

public class AdapterInfo implements I_AdapterInfo {
    private String adapterClass;
    private String adapterLibrary;
    private Map<String, Object> adapterParameters;
    private Map<String, Object> adapterAttributes;
    /**
     * Written by setDataSequential and read by getAdapterSequential; the two differently named
     * methods share this one field, which starts null.
     */
    private String dataSequential = null;
    
    /**
     * @see com.ec.frmw.is.engine.adapter.I_AdapterInfo#getAdapterClass()
     */
    public String getAdapterClass() {
        return adapterClass;
    }

    /**
     * @see com.ec.frmw.is.engine.adapter.I_AdapterInfo#getAdapterLibrary()
     */
    public String getAdapterLibrary() {
        return adapterLibrary;
    }

    /**
     * @see com.ec.frmw.is.engine.adapter.I_AdapterInfo#getAdapterParameters()
     */
    public Map<String, Object> getAdapterParameters() {
        return adapterParameters;
    }
    
    public String getAdapterSequential() {
        return dataSequential;
    }

    /**
     * @see com.ec.frmw.is.engine.adapter.I_AdapterInfo#setAdapterClass(java.lang.String)
     */
    public void setAdapterClass(String adapterClass) {
        this.adapterClass = adapterClass;
    }

    /**
     * @see com.ec.frmw.is.engine.adapter.I_AdapterInfo#setAdapterLibrary(java.lang.String)
     */
    public void setAdapterLibrary(String adapterLibrary) {
        this.adapterLibrary = adapterLibrary;
    }

    /**
     * @see com.ec.frmw.is.engine.adapter.I_AdapterInfo#setAdapterParameters(java.util.Map)
     */
    public void setAdapterParameters(Map<String, Object> adapterParameters) {
        this.adapterParameters = adapterParameters;
    }
    
    public void setDataSequential(String dataSequential) {
        this.dataSequential = dataSequential;
    }

    public Map<String, Object> getAdapterAttributes() {
        return this.adapterAttributes;
    }
    
    public void setAdapterAttributes(Map<String, Object> adapterAttributes) {
        this.adapterAttributes = adapterAttributes;
    }
}
