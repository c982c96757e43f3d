package com.ec.frmw.is.dc.core.exception;

/**
 * Checked exception for a job configuration that cannot be found, read or used.
 */
public class ConfigurationException extends ECISException 
{
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String errorMessage) 
    {
        super(errorMessage);
    }

    public ConfigurationException(String errorMessage, Throwable exception) 
    {
        super(errorMessage,exception);
    }

}
