package com.ec.frmw.is.dc.core.data;

/**
 * Standard interface for DTO objects to support the header and body structure
 * of the DTOs.
 * <p>
 * This interface is one of the core building blocks of the move and store
 * framework.
 * <p>
 */
public interface DTO {

    /**
     * Get the DTO header
     * @return the DTO header
     */
    public DTOHeader getHeader();

    /** Set the DTO header
     * @param header a DTO header
     */
    public void setHeader(DTOHeader header);

    /**
     * Get the DTO body
     * @return A DTO body
     */
    public DTOBody getBody();

    /**
     * Set the DTO body
     * @param body the DTO body
     */
    public void setBody(DTOBody body);
}
