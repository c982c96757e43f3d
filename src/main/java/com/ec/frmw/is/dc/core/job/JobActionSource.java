package com.ec.frmw.is.dc.core.job;

import com.ec.frmw.is.dc.core.data.DTO;
import com.ec.frmw.is.dc.core.exception.DataProcessException;

import java.util.Iterator;
import java.util.Map;

/**
 * A JobActionSource signals that this JobAction is the starting point for a {@link Job}.
 * 
 */
public abstract class JobActionSource extends JobAction
{
    /**
     * The iterator it returns supplies the DTOs that start the job.
     */
    public JobActionSource(Map<String, Object> configParameters) 
    {
        super(configParameters);
    }
    
    public abstract Iterator<DTO> processData() throws DataProcessException;
}
