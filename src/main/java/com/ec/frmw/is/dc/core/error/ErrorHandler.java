package com.ec.frmw.is.dc.core.error;

import com.ec.frmw.is.dc.core.data.DTO;

/**
 * Every error handler must implement this interface.
 * 
 */
public interface ErrorHandler {

    /**
     * Handles all errors.
     * 
     */
    void handleErrors();

    /**
     * Registers a {@link DTO} which failed.
     * 
     * @param dto the failed {@link DTO}; may be null if its creation failed
     */
    void addErrorDTO(DTO dto);
}
