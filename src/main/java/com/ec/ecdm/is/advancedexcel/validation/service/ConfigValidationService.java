package com.ec.ecdm.is.advancedexcel.validation.service;

import com.ec.ecdm.is.advancedexcel.exception.ValidationException;
import com.ec.frmw.is.dc.core.exception.DAOException;

import java.util.Set;

/**
 * Interface of validation service used in different use cases
 */
public interface ConfigValidationService {

	/**
	 * Checks if configuration for the relevant interface code is correct and sound
	 * 
	 * @param interfaceCode
	 * @return boolean value of validation on configuration
	 */
	public boolean validateConfig(String interfaceCode) throws DAOException;

	/**
	 * Get the actual information about validation of configuration
	 * 
	 * @return Validation status info
	 */
	public String getStatusInfo();

	/**
	 * Validates the staging data for the given interface code
	 * 
	 * @param interfaceCode
	 * @param physicalPath
	 * @param statusMessages
	 * @param transactionType
	 * @return
	 * @throws DAOException
	 * @throws ValidationException
	 */
	public String validateStagingData(String interfaceCode, String physicalPath, Set<String> statusMessages, String transactionType) throws DAOException, ValidationException;
}
