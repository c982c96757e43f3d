/*
 * Collects failed DTOs and, when handleErrors is called, logs each one at debug level; a null
 * entry stands for a DTO whose creation failed.
 */
package com.ec.frmw.is.dc.core.error.impl;

import com.ec.frmw.is.dc.core.data.DTO;
import com.ec.frmw.is.dc.core.data.DTOBody;
import com.ec.frmw.is.dc.core.error.ErrorHandler;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class DefaultErrorHandler implements ErrorHandler 
{
    private static final Logger log = Logger.getLogger(DefaultErrorHandler.class);
    /**
     * Holds every added entry, null included, in arrival order; handleErrors does not clear it, so
     * each call logs all entries again.
     */
    List<DTO> errorDTOs = new LinkedList<DTO>();

    public void addErrorDTO(DTO errorDTO)
    {
        errorDTOs.add(errorDTO);
    }

    public void handleErrors()
    {
        for (DTO errorDTO : errorDTOs) 
        {
            if(null != errorDTO) 
            {
                DTOBody value = errorDTO.getBody();
                if(log.isDebugEnabled()) 
                {
                    log.debug("DTO with value: " + value.getBodyAsString() + " failed");
                }
            }else{
                log.debug("DTO creation failed");
            }
        }
    }
}
