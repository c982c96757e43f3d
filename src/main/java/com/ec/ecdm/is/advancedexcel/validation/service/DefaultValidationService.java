/*
 * Validates an interface's configuration and, after loading, its staging data, by opening a
 * connection and delegating each check to the DAO obtained from DAOFactory. validateConfig runs
 * the source-mapping, target-mapping and interface-config checks in that order and stops at the
 * first one that returns a message. Both validate methods store that message in statusInfo and set
 * configurationValid, and getStatusInfo reads the same field, so it reflects whichever call ran
 * last on this instance. Database and naming failures are logged and turned into DAOException.
 */
package com.ec.ecdm.is.advancedexcel.validation.service;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.ecdm.is.advancedexcel.exception.ValidationException;
import com.ec.ecdm.is.advancedexcel.factory.DAOFactory;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;
import com.ec.ecdm.is.advancedexcel.validation.dao.DefaultValidationServiceDAO;
import com.ec.frmw.is.dc.core.exception.DAOException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * This class is responsible for validate interface configuration in database and then validate
 * staging table contents after data is loaded
 *
 */
public class DefaultValidationService implements ConfigValidationService {

	private static Logger log = Logger.getLogger(DefaultValidationService.class);

	/**
	 * Message from the last check, where null means it passed; it is not reset at the start of a
	 * call.
	 */
	private String statusInfo = null;

	/**
	 * Follows statusInfo being null after each completed call; only validateConfig returns it.
	 */
	private boolean configurationValid = false;

	private DefaultValidationServiceDAO validationServiceDAO = null;

	/**
	 * Constructor
	 */
	public DefaultValidationService() {
		validationServiceDAO = DAOFactory.getValidationDAO();
	}

	/**
	 * Check if the configuration is valid for the given interface code
	 * 
	 * @param interfaceCode
	 * @return
	 */
	@Override
	public boolean validateConfig(String interfaceCode) throws DAOException {
		log.debug(">>In validateConfig...");
		log.debug("- interfaceCode: " + interfaceCode);
		log.debug("- statusInfo: " + statusInfo);
		log.debug("- configurationValid: " + configurationValid);
		Connection con = null;
		try {
			con = ConnectionFactory.getConnection();
			// Each later step runs only while configurationValid is still true, so statusInfo ends
			// as the first failure message, or null when all three checks pass.
			statusInfo = validationServiceDAO.validateSourceMappings(con, interfaceCode);
			if (statusInfo == null) {
				configurationValid = true;
			} else {
				configurationValid = false;
			}
			if (configurationValid) {
				statusInfo = validationServiceDAO.validateTargetMappings(con, interfaceCode);
				if (statusInfo == null) {
					configurationValid = true;
				} else {
					configurationValid = false;
				}
			}
			if (configurationValid) {
				statusInfo = validationServiceDAO.validateInterfaceConfig(con, interfaceCode);
				if (statusInfo == null) {
					configurationValid = true;
				} else {
					configurationValid = false;
				}
			}
		} catch (SQLException e) {
			String errorMessage = "Could not connect or retrieve data from database.";
			String recommendation = "Check that the EC application / database is installed correctly.";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			// Only the message goes to the caller; the cause is written to the log but is not
			// attached to the exception.
			throw new DAOException(errorMessage);
		} catch (NamingException e) {
			String errorMessage = "Could not connect or retrieve data from database.";
			String recommendation = "Check that the EC application / database is installed correctly.";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new DAOException(errorMessage);
		} finally {
			// Runs on success and on every rethrow path, so the connection obtained at the start
			// is handed back.
			ConnectionFactory.cleanUp(con);
		}
		return configurationValid;
	}

	/**
	 * @see com.ec.ecdm.is.advancedexcel.validation.service.ConfigValidationService#validateStagingData(java.lang.String, java.lang.String, java.util.Set,
	 *      java.lang.String)
	 */
	@Override
	public String validateStagingData(String interfaceCode, String filename, Set<String> statusMessages, String transactionType) throws DAOException, ValidationException {
		log.debug(">>In validateData...");
		log.debug("- interfaceCode: " + interfaceCode);
		log.debug("- filename: " + filename);
		log.debug("- statusInfo: " + statusInfo);
		log.debug("- configurationValid: " + configurationValid);

		Connection con = null;
		try {
			con = ConnectionFactory.getConnection();
			// Validate StagingData
			statusInfo = validationServiceDAO.validateStagingData(con, interfaceCode, filename);
		} catch (ValidationException e) {
			// A null or 'JOB' transaction type (case-insensitive) makes the validation error fatal
			// by rethrowing it. Any other type records the message in statusMessages, which must
			// then be non-null, and lets the method return normally.
			if (transactionType == null) {
				String errorMessage = "Error during validation of data. " + e.getMessage();
				String recommendation = "Please check detailed log.";
				SolutionLogger.error(log, errorMessage, recommendation, e);
				throw e;
			} else {
				if ("JOB".equalsIgnoreCase(transactionType)) { // For JOBs the validation error is rethrown
					String errorMessage = "Error during validation of data. " + e.getMessage();
					String recommendation = "Please check detailed log.";
					SolutionLogger.error(log, errorMessage, recommendation, e);
					throw e;
				} else { // For other transaction types, log a warning and record the message
					String errorMessage = "Error during validation of data. " + e.getMessage();
					String recommendation = "Please check detailed log.";
					log.warn("Error during validation of data: ", e);
					// statusInfo was not reassigned because the DAO call threw, so the value
					// returned below is whatever the previous call left. This error reaches the
					// caller only through statusMessages.
					statusMessages.add(errorMessage);
					SolutionLogger.warn(log, errorMessage, recommendation);
				}
			}
		} catch (SQLException e) {
			String errorMessage = "Could not connect or retrieve data from database.";
			String recommendation = "Check that the EC application / database is installed correctly.";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new DAOException(errorMessage);
		} catch (NamingException e) {
			String errorMessage = "Could not connect or retrieve data from database.";
			String recommendation = "Check that the EC application / database is installed correctly.";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new DAOException(errorMessage);
		} finally {
			ConnectionFactory.cleanUp(con);
		}

		// Reached only when no exception propagated; a null result marks the data as valid.
		if (statusInfo == null) {
			configurationValid = true;
		} else {
			configurationValid = false;
		}

		return statusInfo;
	}

	/**
	 * Get the information about the last validation
	 *
	 * @return Validation status info.
	 */
	@Override
	public String getStatusInfo() {
		return statusInfo;
	}
}
