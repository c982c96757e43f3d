package com.ec.frmw.is.dc.core.job;

import com.ec.frmw.is.dc.core.data.DTO;
import com.ec.frmw.is.dc.core.data.DTOBodyFormat;
import com.ec.frmw.is.dc.core.exception.DataProcessException;

import java.util.Iterator;
import java.util.Map;

/**
 * A JobActionTarget signals that this JobAction is a consumer of incoming {@link DTO}'s, resulting from 
 * preceding {@link JobAction} activites.
 * 
 */
public abstract class JobActionTarget extends JobAction
{
    /**
     * Receives one DTO at a time and may produce several output DTOs.
     */
    public JobActionTarget(Map<String, Object> configParameters) 
    {
        super(configParameters);
    }

    public abstract Iterator<DTO> processData(DTO inputDTO) throws  DataProcessException;

    /**
     * Body format this action expects on its incoming DTOs.
     */
    public abstract DTOBodyFormat getInputFormat();
}
