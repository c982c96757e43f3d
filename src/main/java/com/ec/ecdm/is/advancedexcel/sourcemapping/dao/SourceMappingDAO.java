package com.ec.ecdm.is.advancedexcel.sourcemapping.dao;

import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMapping;
import com.ec.frmw.is.dc.core.exception.DAOException;

import java.util.List;

/** 
 * Reads the source mappings stored in the DB.
 *
 */
public interface SourceMappingDAO {
    
    /**
     * Reads all source mappings of an interface from DB.
     * 
     * @param interfaceCode - Interface Code
     * @return - a list of source mappings.
     * @throws DAOException - if reading the source mappings fails.
     */
    public List<SourceMapping> getSourceMappings(String interfaceCode) throws DAOException;
    
    /**
     * Reads transaction type from DB.
     * 
     * @param interfaceCode - Interface Code
     * @return - Transaction Type.
     * @throws DAOException - if reading the transaction type fails.
     */
    public String getTransactionType(String interfaceCode) throws DAOException;
}
