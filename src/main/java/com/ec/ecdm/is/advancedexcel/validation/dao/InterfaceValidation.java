/*
 * Checks one interface's settings in the imp_source_interface table, one column per static method.
 * Each method binds the interface code into a single-column query, checks every returned row
 * against a fixed set of allowed values, and returns null on success or a readable error message.
 * A database error is logged and turned into an error message rather than thrown.
 * DefaultValidationServiceDAO.validateInterfaceConfig calls these methods in order (type,
 * transaction type, indicator, valid level, data level) and stops at the first non-null message.
 */
package com.ec.ecdm.is.advancedexcel.validation.dao;

import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * This class contains all the validate methods regarding the source interface configuration.
 */
public class InterfaceValidation {
	  
    /**
     * Each query reads exactly one column for the interface code bound to the single placeholder,
     * so every method calls setString(1, ...) once.
     */
    private static final String VALIDATE_DATA_LEVEL_SQL = "SELECT m.ec_data_level FROM imp_source_interface m WHERE m.interface_code = ?";
    
    private static final String VALIDATE_VALID_LEVEL_SQL = "SELECT m.ec_valid_level FROM imp_source_interface m WHERE m.interface_code = ?";
    
    private static final String VALIDATE_IND_SQL = "SELECT m.staging_validation_ind FROM imp_source_interface m WHERE m.interface_code = ?";
    
    private static final String VALIDATE_TRANSACTION_TYPE_SQL = "SELECT m.transaction_type FROM imp_source_interface m WHERE m.interface_code = ?";

    private static final String VALIDATE_INTERFACE_SQL = "SELECT m.type FROM imp_source_interface m WHERE m.interface_code = ?";
    
	private static final Logger log = Logger.getLogger(InterfaceValidation.class);

	/**
	 * All members are static, so the class is never instantiated.
	 */
	private InterfaceValidation() {
	}
    
	/**
     * Validate the interface type that should be one of the following:
     * INSERT_UPDATE; INSERT or UPDATE.
     *
     * @param conn
     *            - The database connection.
     * @param interfaceCode
     *            - The interface code.
     *
     * @return - Null if successful and the error message if not successful.
     */
    public static String validateInterfaceType(Connection conn, String interfaceCode) {  
    	
    	// Null means the check passed; it stays null when the query returns no rows, so an unknown
    	// interface code passes this check.
    	String statusInfo = null;
    	
    	if (log.isDebugEnabled()) {
            log.debug(">> In validateInterfaceType...");
            log.debug("Trying to run " + VALIDATE_INTERFACE_SQL 
            		+ " With Parameter: "
                    + TextResourceHelper.removeCRLF(interfaceCode));
        }    	
        	
        // Try-with-resources closes the result set and the statement even when a SQLException is
        // thrown, and the catch below turns that exception into a message.
        try (PreparedStatement pstmt = conn.prepareStatement(VALIDATE_INTERFACE_SQL);) {   
	        pstmt.setString(1, interfaceCode);
	        try(ResultSet rs = pstmt.executeQuery();) {
	        	// Every returned row is checked, not only the first, so duplicate rows for one
	        	// interface code are each validated.
	        	while (rs.next()) {
					String interfaceType = rs.getString("TYPE");
					// A null type fails at once and leaves the loop, replacing any message set by
					// an earlier row.
					if(interfaceType == null) {
	                    statusInfo = "Interface: " + interfaceCode 
	                    		+ " > Validation failed. No interface type (INSERT_UPDATE, INSERT OR UPDATE) has been defined";
	                    break;
					} else {     
		                // The statusInfo == null guard keeps only the first bad value; for rows
		                // INSERT then MERGE, the message becomes "Interface: <code>, MERGE >
		                // Validation failed. Valid types: INSERT_UPDATE, INSERT OR UPDATE", and
		                // the comparison is case-sensitive, so "insert" also fails.
		                if (statusInfo == null 
		                    && !"INSERT_UPDATE".equals(interfaceType)
		                    && !"INSERT".equals(interfaceType)
		                    && !"UPDATE".equals(interfaceType)) 
		                {
		                    statusInfo = "Interface: " + interfaceCode + ", " + interfaceType
		                       		+ " > Validation failed. Valid types: INSERT_UPDATE, INSERT OR UPDATE";
		                }
					}
	        	}
	        } 
        } catch (SQLException sqlException) {
            // The query failure is logged with its stack trace and returned as a message, so
            // callers only see a string and never the exception.
            log.fatal("Not able to read interface type for: " + interfaceCode, sqlException);
            statusInfo = "Interface: " + interfaceCode + " > Validation failed. Not able to read interface type";
        }

    	 return statusInfo;
    	
    }
    
    /**
     * Validate the transaction type that should be one of the following:
     * ROW or JOB.
     *
     * @param conn
     *            - The database connection.
     * @param interfaceCode
     *            - The interface code.
     *
     * @return - Null if successful and the error message if not successful.
     */
    public static String validateTransactionType(Connection conn, String interfaceCode) {
    	
    	String statusInfo = null;
    	
    	if (log.isDebugEnabled()) {
            log.debug(">> In validateTransactionType...");
            log.debug("Trying to run " + VALIDATE_TRANSACTION_TYPE_SQL 
            		+ " With Parameter: "
                    + TextResourceHelper.removeCRLF(interfaceCode));
        }    	
        	
        try (PreparedStatement pstmt = conn.prepareStatement(VALIDATE_TRANSACTION_TYPE_SQL);) {   
	        pstmt.setString(1, interfaceCode);
	        try(ResultSet rs = pstmt.executeQuery();) {
	        	// Same row loop as validateInterfaceType, checking the transaction type column
	        	// instead.
	        	while (rs.next()) {
					String transactionType = rs.getString("TRANSACTION_TYPE");
					
					// A missing transaction type fails and stops the loop, as for the interface
					// type; the message text still says "interface type".
					if(transactionType == null) {
	                    statusInfo = "Interface: " + interfaceCode 
	                    		+ " > Validation failed. No interface type (ROW or JOB) has been defined";
	                    break;
					} else {     
		                // Only the exact values ROW and JOB pass; the first other value seen sets
		                // the message, and later rows cannot overwrite it.
		                if (statusInfo == null 
		                    && !"ROW".equals(transactionType)
		                    && !"JOB".equals(transactionType)) 
		                {
		                    statusInfo = "Interface: " + interfaceCode + ", " + transactionType
		                       		+ " > Validation failed. Valid types: ROW or JOB";
		                }
					}
	        	}
	        } 
        } catch (SQLException sqlException) {
            log.fatal("Not able to read interface type for: " + interfaceCode, sqlException);
            statusInfo = "Interface: " + interfaceCode + " > Validation failed. Not able to read transaction type";
        }

    	 return statusInfo;
    	
    }
    
    /**
     * Validate the staging validation indicator config.
     * Valid types: Y or N; a missing value counts as N.
     *
     * @param conn
     *            - The database connection.
     * @param interfaceCode
     *            - The interface code.
     *
     * @return - Null if successful and the error message if not successful.
     */
    public static String validateIND(Connection conn, String interfaceCode) {
    	
    	String statusInfo = null;
    	
    	if (log.isDebugEnabled()) {
            log.debug(">> In validateIND...");
            log.debug("Trying to run " + VALIDATE_IND_SQL 
            		+ " With Parameter" 
                    + TextResourceHelper.removeCRLF(interfaceCode));
        }    	
        	
        try (PreparedStatement pstmt = conn.prepareStatement(VALIDATE_IND_SQL);) {   
	        pstmt.setString(1, interfaceCode);
	        try(ResultSet rs = pstmt.executeQuery();) {
	        	while (rs.next()) {
					String type = rs.getString("STAGING_VALIDATION_IND");	
					// Unlike the interface and transaction types, a null indicator is not an
					// error: it is replaced by N before the check, so it passes.
					if(type == null) {
						type = "N";
					}						
	                // Only Y or N, case-sensitive, pass; a lowercase "y" fails with "Interface:
	                // <code>, y > Validation failed. Valid types: Y or N".
	                if (statusInfo == null 
	                    && !"Y".equals(type)
	                    && !"N".equals(type)) 
	                {
	                    statusInfo = "Interface: " + interfaceCode + ", " + type
	                       		+ " > Validation failed. Valid types: Y or N";
	                }
	        	}
	        } 
        } catch (SQLException sqlException) {
            log.fatal("Not able to read interface type for: " + interfaceCode, sqlException);
            // As in the other methods, a read failure becomes a message so the calling chain stops
            // here.
            statusInfo = "Interface: " + interfaceCode + " > Validation failed. Not able to read staging validation indicator";
        }

    	 return statusInfo;
    	
    }
    
    /**
     * Validate the ec_valid_level config.
     *
     * @param conn
     *            - The database connection.
     * @param interfaceCode
     *            - The interface code.
     *
     * @return - Null if successful and the error message if not successful.
     */
    public static String validateValidLevel(Connection conn, String interfaceCode) {
    	
    	String statusInfo = null;
    	
    	// These debug calls are not wrapped in isDebugEnabled, so the message strings are built
    	// even when debug logging is off.
    	log.debug(">> In validateValidLevel...");
        log.debug("Trying to run " + VALIDATE_VALID_LEVEL_SQL  
        		+ " With Parameter: "
                + TextResourceHelper.removeCRLF(interfaceCode));     	
        	
        try (PreparedStatement pstmt = conn.prepareStatement(VALIDATE_VALID_LEVEL_SQL);) {   
	        pstmt.setString(1, interfaceCode);
	        try(ResultSet rs = pstmt.executeQuery();) {
	        	while (rs.next()) {
					// The column name passed to getString must match the column selected by
					// VALIDATE_VALID_LEVEL_SQL.
					String level = rs.getString("EC_VALID_LEVEL");						
	                // A null level passes, because level != null is tested first; only a non-null
	                // value other than P, V or A sets the message.
	                if (statusInfo == null 
	                	&& level != null	
	                    && !"P".equals(level)
	                    && !"V".equals(level)
	                    && !"A".equals(level)) 
	                {
	                    statusInfo = "Interface: " + interfaceCode + ", " + level
	                       		+ " > Validation failed. Valid level: P, V or A";
	                }
	        	}
	        } 
        } catch (SQLException sqlException) {
            log.fatal("Not able to read interface type for: " + interfaceCode, sqlException);
            statusInfo = "Interface: " + interfaceCode + " > Validation failed. Not able to read valid level";
        }

    	 return statusInfo;
    	
    }
    
    /**
     * Validate the data_level config.
     *
     * @param conn
     *            - The database connection.
     * @param interfaceCode
     *            - The interface code.
     *
     * @return - Null if successful and the error message if not successful.
     */
    public static String validateDataLevel(Connection conn, String interfaceCode) {
    	
    	String statusInfo = null;
    	
    	if (log.isDebugEnabled()) {
            log.debug(">> In validateDataLevel...");
            log.debug("Trying to run " + VALIDATE_DATA_LEVEL_SQL 
            		+ " With parameter: " 
                    + TextResourceHelper.removeCRLF(interfaceCode));
        }    	
        	
        try (PreparedStatement pstmt = conn.prepareStatement(VALIDATE_DATA_LEVEL_SQL);) {   
	        pstmt.setString(1, interfaceCode);
	        try(ResultSet rs = pstmt.executeQuery();) {
	        	while (rs.next()) {
					// Reads the data level column with the same rules as validateValidLevel.
					String level = rs.getString("EC_DATA_LEVEL");						
	                // Same allowed values and null handling as the valid level check: null passes,
	                // and anything but P, V or A fails, keeping the first failure.
	                if (statusInfo == null 
	                	&& level != null
		                && !"P".equals(level)
		                && !"V".equals(level)
		                && !"A".equals(level)) 
	                {
	                    statusInfo = "Interface: " + interfaceCode + ", " + level
	                       		+ " > Validation failed. Valid level: P, V or A";
	                }
	        	}
	        } 
        } catch (SQLException sqlException) {
            log.fatal("Not able to read interface type for: " + interfaceCode, sqlException);
            statusInfo = "Interface: " + interfaceCode + " > Validation failed. Not able to read data level";
        }

    	 // Null here lets DefaultValidationServiceDAO end its interface checks with a success
    	 // result.
    	 return statusInfo;
    	
    }

}
