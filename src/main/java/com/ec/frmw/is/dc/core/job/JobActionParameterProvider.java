package com.ec.frmw.is.dc.core.job;

import java.util.Map;

/**
 * Interface used to retrieve the parameters needed for a particular {@link JobAction}.
 * 
 */
public interface JobActionParameterProvider {

    /**
     * Returns a map of String IDs and their associated {@link JobActionParameter}.
     */
    Map<String, JobActionParameter> getJobActionParameters();

}
