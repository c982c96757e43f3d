package com.ec.frmw.is.dc.core.data;

/**
 * Interface that all DTO headers must implement. Is used to get and set the parameters
 * of a DTO.
 * <p>
 * This interface is one of the core building blocks of the move and store
 * framework.
 * <p/>
 */
public interface DTOHeader {

    /**
     * Get the parameter with the given name
     * @param name the name of the parameter to retrieve
     * @return the value for the parameter, or null.
     */
    public Object getParameter(String name);

    /**
     * Set the value for the parameter with the given name, or add a new parameter.
     * @param name the name of the parameter
     * @param value the value for the parameter
     * @return the object that was replaced (or null)
     */
    public Object setParameter(String name, Object value);
}
