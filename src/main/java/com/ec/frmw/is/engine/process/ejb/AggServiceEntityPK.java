/*
 * Holds an immutable key of job, configuration and EC system. Equality and the hash cover all
 * three fields, and nulls are allowed, so the key works in hash maps. The job id has no getter.
 */
package com.ec.frmw.is.engine.process.ejb;

import java.io.Serializable;
import java.util.Objects;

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
        // Prints system, configuration, then job, the reverse of the constructor's order.
        return ecSystem + "/" + configurationId + "/" + jobId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AggServiceEntityPK)) {
            return false;
        }
        AggServiceEntityPK other = (AggServiceEntityPK) o;
        // All three fields must match, so two jobs on the same configuration and system give
        // different keys.
        return Objects.equals(jobId, other.jobId)
                && Objects.equals(configurationId, other.configurationId)
                && Objects.equals(ecSystem, other.ecSystem);
    }

    @Override
    public int hashCode() {
        return Objects.hash(jobId, configurationId, ecSystem);
    }
}
