/*
 * Identifies a job and one run of it, and carries a config type such as the constants below.
 */
package com.ec.frmw.is.dc.core.job;

public interface JobIdentifier {
    
    public final static String CONFIG_TYPE_DB = "DB";
    public final static String CONFIG_TYPE_XML = "XML";
    public final static String CONFIG_TYPE_PARAMETERIZED = "PARAMETERIZED";
    
    String getId();
    String getRunId();
    String getConfigType();
    void setConfigType(String configType);

}
