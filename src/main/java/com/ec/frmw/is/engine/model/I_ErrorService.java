/*
 * Declares a holder of an ErrorObject that can be written to a database or to a file under a tag
 * string. Only the database path declares ConfigurationException and SystemException.
 */
package com.ec.frmw.is.engine.model;

import com.ec.eccore.controller.event.ErrorObject;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.SystemException;

public interface I_ErrorService {
    public void logToDatabase() throws ConfigurationException, SystemException;

    public void logToFile(String tag);

    public ErrorObject getErrorObject();

    public void setErrorObject(ErrorObject errorObject);
}
