package com.ec.frmw.is.dc.core.data;

/**
 * Interface that must be implemented in order to correctly define the format
 * for a DTO.
 * <p>
 * This interface is one of the core building blocks of the move and store
 * framework.
 * <p/>
 */
public interface DTOBodyFormat {

    /**
     * Get the name of the DTO format.
     * 
     * @return the name of the DTO format.
     */
    public String getName();

    /**
     * Get the version of the DTO format.
     * 
     * @return the version of the DTO format.
     */
    public Integer getVersion();
    
    
    /**
     * Get the class that represents this DTO body format.
     * @return the class that represents this DTO body format.
     */
    public Class getDTOBodyClass();
}
