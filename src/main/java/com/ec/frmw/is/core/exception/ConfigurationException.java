package com.ec.frmw.is.core.exception;

/**
 * Checked exception for an adapter, service or system configuration that cannot be read or used.
 */
public class ConfigurationException extends Exception 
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
