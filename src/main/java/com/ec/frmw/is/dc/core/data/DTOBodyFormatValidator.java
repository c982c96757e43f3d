package com.ec.frmw.is.dc.core.data;

/**
 * Interface that all DTO body format validators must implement. A validator is used
 * to validate that data formats have evolved correctly. This is a really simple
 * form of data dictionaries when the format can only evolve in certain ways such
 * as adding attributes and so on.
 *
 */
public interface DTOBodyFormatValidator {

    	
    /**
     * Checks if the old data format has evolved into the new format correctly.
     * @param oldDataFormat the old data format
     * @param newDataFormat the new data format
     * @return true if the evolution was correct, false otherwise.
     */
    public boolean isValid(DTOBodyFormat oldDataFormat, DTOBodyFormat newDataFormat);
}
