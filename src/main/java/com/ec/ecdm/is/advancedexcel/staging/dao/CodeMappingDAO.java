/*
 * Declares the lookup of the code mapping set for an interface code, failing with DAOException.
 */
package com.ec.ecdm.is.advancedexcel.staging.dao;

import com.ec.ecdm.is.advancedexcel.staging.model.CodeMappingSet;
import com.ec.frmw.is.dc.core.exception.DAOException;

public interface CodeMappingDAO {
	public CodeMappingSet getMappingCodes(String interfaceCode) throws DAOException;
}
