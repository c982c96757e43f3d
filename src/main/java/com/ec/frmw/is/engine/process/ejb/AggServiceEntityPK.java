package com.ec.frmw.is.engine.process.ejb;

import java.io.Serializable;

/**
 * Identifies the aggregation state of a job's configuration in an EC system.
 */
public class AggServiceEntityPK implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String jobId;
    private final String configurationId;
    private final String ecSystem;

    public AggServiceEntityPK(String jobId, String configurationId, String ecSystem) {
        this.jobId = jobId;
        this.configurationId = configurationId;
        this.ecSystem = ecSystem;
    }

    public String getConfigurationId() {
        return configurationId;
    }

    public String getEcSystem() {
        return ecSystem;
    }

    @Override
    public String toString() {
        return ecSystem + "/" + configurationId + "/" + jobId;
    }
}
