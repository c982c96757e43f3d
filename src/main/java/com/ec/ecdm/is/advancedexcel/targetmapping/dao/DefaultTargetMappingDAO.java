package com.ec.ecdm.is.advancedexcel.targetmapping.dao;

import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingGroupRow;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingRow;
import com.ec.ecdm.is.advancedexcel.targetmapping.model.TargetMapping;
import com.ec.ecdm.is.advancedexcel.targetmapping.model.TargetMappingGroup;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;
import com.ec.frmw.is.dc.core.exception.DAOException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Retrieves target mapping information from the taget mapping tables
 */
public class DefaultTargetMappingDAO implements TargetMappingDAO {
	/** Logger. */
	private Logger log = Logger.getLogger(DefaultTargetMappingDAO.class);
	
	/** Data type name for string */
	private static final String KEY_TYPE_STRING = "STRING";
	
	/** Data type name for number */
	private static final String KEY_TYPE_NUMBER = "NUMBER";
	
	/** Data type name for date */
	private static final String KEY_TYPE_DATE = "DATE";
	
	/** Keeps a list of cached target mapping definitions (for different interfaces) */
	Map<String, List<TargetMappingGroup>> targetMappingGroups
			= new HashMap<String, List<TargetMappingGroup>>();
	
	/**
	 * Counts rev text updates over the life of this instance and is never reset.
	 */
	private int counter = 0;
	
	/**
	 * Instantiates a new class.
	 */
	public DefaultTargetMappingDAO() {
	}
	
	/**
	 * Returns a list of the different target mapping groups, identified by the 
	 * interface codes
	 * @return
	 */
	public Map<String, List<TargetMappingGroup>> getTargetMappingGroups() {
		// Returns the cache map itself, not a copy, so changes made by callers affect later
		// lookups.
		return this.targetMappingGroups;
	}

	/** {@inheritDoc} */
	public void executeInsert(TargetMappingGroup tmg, StagingGroupRow row, Connection con) throws SQLException {
		// Insert parameters are the keys 1..numKeys, then one value per non-key, non-constant
		// mapping in map iteration order, then CREATED_BY. The statement text comes from
		// getAttributes and getAttributesPrepared, which walk the same map, so all three must keep
		// the same order and the same skip rules.
		boolean insertSucceeded = true;
		
		tmg.getPstmtInsert().clearParameters();

		// Splitting up keys to make it easier to add them to the insert statement
		String key1 = formatAsKeyString(row.getKey1());
		String key2 = formatAsKeyString(row.getKey2());
		String key3 = formatAsKeyString(row.getKey3());
		String key4 = formatAsKeyString(row.getKey4());
		String key5 = formatAsKeyString(row.getKey5());
		String key6 = formatAsKeyString(row.getKey6());
		String key7 = formatAsKeyString(row.getKey7());
		String key8 = formatAsKeyString(row.getKey8());
		String key9 = formatAsKeyString(row.getKey9());
		String key10 = formatAsKeyString(row.getKey10());
		
		// Keys beyond numKeys are formatted but not bound. The insert statement has exactly
		// numKeys key placeholders.
		switch (tmg.getNumKeys()) {		
			case 1: 
				tmg.getPstmtInsert().setString(1, key1);
				log.debug("Key1:" + key1);
				break;
			case 2: 
				tmg.getPstmtInsert().setString(1, key1);
				tmg.getPstmtInsert().setString(2, key2);
				log.debug("Key1:" + key1);
				log.debug("Key2:" + key2);
				break;
			case 3: 
				tmg.getPstmtInsert().setString(1, key1);
				tmg.getPstmtInsert().setString(2, key2);
				tmg.getPstmtInsert().setString(3, key3);
				log.debug("Key1:" + key1);
				log.debug("Key2:" + key2);
				log.debug("Key3:" + key3);		
				break;
			case 4: 
				tmg.getPstmtInsert().setString(1, key1);
				tmg.getPstmtInsert().setString(2, key2);
				tmg.getPstmtInsert().setString(3, key3);
				tmg.getPstmtInsert().setString(4, key4);
				log.debug("Key1:" + key1);
				log.debug("Key2:" + key2);
				log.debug("Key3:" + key3);
				log.debug("Key4:" + key4);
				break;
			case 5: 
				tmg.getPstmtInsert().setString(1, key1);
				tmg.getPstmtInsert().setString(2, key2);
				tmg.getPstmtInsert().setString(3, key3);
				tmg.getPstmtInsert().setString(4, key4);
				tmg.getPstmtInsert().setString(5, key5);
				log.debug("Key1:" + key1);
				log.debug("Key2:" + key2);
				log.debug("Key3:" + key3);
				log.debug("Key4:" + key4);
				log.debug("Key5:" + key5);
				break;
			case 6: 
				tmg.getPstmtInsert().setString(1, key1);
				tmg.getPstmtInsert().setString(2, key2);
				tmg.getPstmtInsert().setString(3, key3);
				tmg.getPstmtInsert().setString(4, key4);
				tmg.getPstmtInsert().setString(5, key5);
				tmg.getPstmtInsert().setString(6, key6);
				log.debug("Key1:" + key1);
				log.debug("Key2:" + key2);
				log.debug("Key3:" + key3);
				log.debug("Key4:" + key4);
				log.debug("Key5:" + key5);
				log.debug("Key6:" + key6);
				break;
			case 7: 
				tmg.getPstmtInsert().setString(1, key1);
				tmg.getPstmtInsert().setString(2, key2);
				tmg.getPstmtInsert().setString(3, key3);
				tmg.getPstmtInsert().setString(4, key4);
				tmg.getPstmtInsert().setString(5, key5);
				tmg.getPstmtInsert().setString(6, key6);
				tmg.getPstmtInsert().setString(7, key7);		
				log.debug("Key1:" + key1);
				log.debug("Key2:" + key2);
				log.debug("Key3:" + key3);
				log.debug("Key4:" + key4);
				log.debug("Key5:" + key5);
				log.debug("Key6:" + key6);
				log.debug("Key7:" + key7);
				break;
			case 8: 
				tmg.getPstmtInsert().setString(1, key1);
				tmg.getPstmtInsert().setString(2, key2);
				tmg.getPstmtInsert().setString(3, key3);
				tmg.getPstmtInsert().setString(4, key4);
				tmg.getPstmtInsert().setString(5, key5);
				tmg.getPstmtInsert().setString(6, key6);
				tmg.getPstmtInsert().setString(7, key7);
				tmg.getPstmtInsert().setString(8, key8);
				log.debug("Key1:" + key1);
				log.debug("Key2:" + key2);
				log.debug("Key3:" + key3);
				log.debug("Key4:" + key4);
				log.debug("Key5:" + key5);
				log.debug("Key6:" + key6);
				log.debug("Key7:" + key7);
				log.debug("Key8:" + key8);	
				break;
			case 9: 
				tmg.getPstmtInsert().setString(1, key1);
				tmg.getPstmtInsert().setString(2, key2);
				tmg.getPstmtInsert().setString(3, key3);
				tmg.getPstmtInsert().setString(4, key4);
				tmg.getPstmtInsert().setString(5, key5);
				tmg.getPstmtInsert().setString(6, key6);
				tmg.getPstmtInsert().setString(7, key7);
				tmg.getPstmtInsert().setString(8, key8);
				tmg.getPstmtInsert().setString(9, key9);
				log.debug("Key1:" + key1);
				log.debug("Key2:" + key2);
				log.debug("Key3:" + key3);
				log.debug("Key4:" + key4);
				log.debug("Key5:" + key5);
				log.debug("Key6:" + key6);
				log.debug("Key7:" + key7);
				log.debug("Key8:" + key8);
				log.debug("Key9:" + key9);
				break;
			case 10: 
				tmg.getPstmtInsert().setString(1, key1);
				tmg.getPstmtInsert().setString(2, key2);
				tmg.getPstmtInsert().setString(3, key3);
				tmg.getPstmtInsert().setString(4, key4);
				tmg.getPstmtInsert().setString(5, key5);
				tmg.getPstmtInsert().setString(6, key6);
				tmg.getPstmtInsert().setString(7, key7);
				tmg.getPstmtInsert().setString(8, key8);
				tmg.getPstmtInsert().setString(9, key9);
				tmg.getPstmtInsert().setString(10, key10);
				log.debug("Key1:" + key1);
				log.debug("Key2:" + key2);
				log.debug("Key3:" + key3);
				log.debug("Key4:" + key4);
				log.debug("Key5:" + key5);
				log.debug("Key6:" + key6);
				log.debug("Key7:" + key7);
				log.debug("Key8:" + key8);
				log.debug("Key9:" + key9);
				log.debug("Key10:" + key10);
				break;
		}
		
		// The index of the parameter in the PreparedStatement.
		int index = tmg.getNumKeys() + 1;
		
		// Key attributes are skipped here because they were already bound as parameters
		// 1..numKeys. Constants are skipped because their literal is part of the SQL text.
		for (TargetMapping tm :  tmg.getTargetMappings().values() ) {
			if (isNotRegisteredAsKey(tmg, tm.getAttribute())) {
				
				String ecKey = tm.getEcKey();
				
				// We only put staging values into non-constant mappings - constants
				// are written directly into the SQL statement.
				if (!tm.isConstant()) {
					// A mapping with no staging row in this group row, or a staging row without a
					// value of the mapped type, is written as SQL NULL.
					StagingRow stagingRow = row.getStagingRows().get(ecKey);
									
					if (KEY_TYPE_STRING.equals(tm.getDataType())) {
						
						if (stagingRow != null && stagingRow.getStringValue() != null) {
							String stringValue = stagingRow.getStringValue();
							
							tmg.getPstmtInsert().setString(index, stringValue);
							
							log.debug("Setting string:" + stringValue);
						}
						else {
							tmg.getPstmtInsert().setNull(index, java.sql.Types.VARCHAR);
							
							log.debug("Setting NULL into attribute with index: " + index);
						}
					}
					
					if (KEY_TYPE_NUMBER.equals(tm.getDataType())) {
						
						if (stagingRow != null && stagingRow.getNumericValue() != null) {
							Double numericValue = stagingRow.getNumericValue();
							
							tmg.getPstmtInsert().setDouble(index, numericValue);
							
							log.debug("Setting number:" + numericValue);
						}
						else {
							tmg.getPstmtInsert().setNull(index, java.sql.Types.NUMERIC);
							
							log.debug("Setting NULL into attribute with index: " + index);
						}

					}

					if (KEY_TYPE_DATE.equals(tm.getDataType())) {
						
						if (stagingRow != null && stagingRow.getDateValue() != null) {
							java.util.Date dateValue = stagingRow.getDateValue();
							
							tmg.getPstmtInsert().setTimestamp(index, new Timestamp(dateValue.getTime()));
							
							log.debug("Setting date:" + dateValue.toString());
						} 
						else {
							tmg.getPstmtInsert().setNull(index, java.sql.Types.DATE);
							
							log.debug("Setting NULL into attribute with index: " + index);
						}
						
					}
					
					// The index moves only for non-constant mappings, because constants have no
					// placeholder.
					index = index + 1;
				}
				
			}

		}
		
		// CREATED_BY is always the last placeholder of the insert.
		tmg.getPstmtInsert().setString(index, row.getGroupRowOwner());
		
		tmg.getPstmtInsert().executeUpdate();
	}
	
	/**
	 * Returns a parameter as a String appropriate for setting as key value.
	 * This method converts the passed-in key into a number if possible and
	 * formats it with at most 7 decimal digits.
	 * 
	 * @param key Key to be converted
	 * @return Key string value
	 */
	private String formatAsKeyString(String key) {
		if (key != null) {
			// Attempting to format it as decimal number.
			try {
				// Numeric keys are normalised so that different spellings of one number compare
				// equal as strings. "1.50" becomes "1.5", "3.000" becomes "3", "1E3" becomes
				// "1000", and "2.123456789" becomes "2.1234568", using DecimalFormat's default
				// half-even rounding. Text such as "A1" is not a number and is returned unchanged,
				// and null stays null.
				BigDecimal doubleValue = new BigDecimal(key);
				DecimalFormat df = new DecimalFormat("#.#######");
				return df.format(doubleValue);
			}
			catch (NumberFormatException e) {
				// Using key value as passed in.
				return key;
			}
		}
		else {
			return key;
		}
	}
	
	private boolean isRowTransaction(StagingGroupRow row) {
		boolean isRowTransaction = true;
		
		// A single staging row of type JOB makes the whole group row a job transaction. An empty
		// group row counts as a row transaction.
		for (StagingRow sRow : row.getStagingRows().values()) {
			if ("JOB".equals(sRow.getTransactionType())) {
				isRowTransaction = false;
			}
		}
		
		return isRowTransaction;
	}
	
	/** {@inheritDoc} */
	public boolean executeUpdate(TargetMappingGroup tmg, StagingGroupRow row, Connection con)
			throws DAOException {
		boolean updateSucceeded = true;
		
		try {
			tmg.getPstmtUpdate().clearParameters();

			int index = 1;
			
			// Update parameters are bound in the order the statement text is built. First come the
			// SET values for every non-constant mapping, including key attributes, because
			// getAttributesUpdate does not skip keys. Then LAST_UPDATED_BY, then REV_TEXT if
			// present, then the keys of the WHERE clause, and then the difference condition.
			index = insertAttributeValues(tmg, row, index);
			
			// Inserting last user modified:
			tmg.getPstmtUpdate().setString(index++, row.getGroupRowOwner());
			
			// In case a file is being overwritten, we want to register the
			// update traceably:
			if (row.getRevText() != null && !"".equals(row.getRevText())) {
				// A REV_TEXT placeholder exists only if revText was non-empty when the statement
				// was built. row.getRevText() must be non-empty in exactly the same cases, or
				// every later parameter shifts by one. The counter keeps values distinct within
				// this instance: "file - <now> - 0", then "file - <now> - 1".
				String revText = row.getRevText() + " - " + DateHelper.getNow()
					+ " - " + this.counter;
				counter++;
				tmg.getPstmtUpdate().setString(index++, revText);
			}
			
			// Splitting up keys to make it easier to add them to the update statement
			String key1 = formatAsKeyString(row.getKey1());
			String key2 = formatAsKeyString(row.getKey2());
			String key3 = formatAsKeyString(row.getKey3());
			String key4 = formatAsKeyString(row.getKey4());
			String key5 = formatAsKeyString(row.getKey5());
			String key6 = formatAsKeyString(row.getKey6());
			String key7 = formatAsKeyString(row.getKey7());
			String key8 = formatAsKeyString(row.getKey8());
			String key9 = formatAsKeyString(row.getKey9());
			String key10 = formatAsKeyString(row.getKey10());
			
			// Setting keys:
			switch (tmg.getNumKeys()) {		
			case 1: 
				tmg.getPstmtUpdate().setString(index++, key1);
				break;
			case 2: 
				tmg.getPstmtUpdate().setString(index++, key1);
				tmg.getPstmtUpdate().setString(index++, key2);
				break;
			case 3: 
				tmg.getPstmtUpdate().setString(index++, key1);
				tmg.getPstmtUpdate().setString(index++, key2);
				tmg.getPstmtUpdate().setString(index++, key3);		
				break;
			case 4: 
				tmg.getPstmtUpdate().setString(index++, key1);
				tmg.getPstmtUpdate().setString(index++, key2);
				tmg.getPstmtUpdate().setString(index++, key3);
				tmg.getPstmtUpdate().setString(index++, key4);
				break;
			case 5: 
				tmg.getPstmtUpdate().setString(index++, key1);
				tmg.getPstmtUpdate().setString(index++, key2);
				tmg.getPstmtUpdate().setString(index++, key3);
				tmg.getPstmtUpdate().setString(index++, key4);
				tmg.getPstmtUpdate().setString(index++, key5);
				break;
			case 6: 
				tmg.getPstmtUpdate().setString(index++, key1);
				tmg.getPstmtUpdate().setString(index++, key2);
				tmg.getPstmtUpdate().setString(index++, key3);
				tmg.getPstmtUpdate().setString(index++, key4);
				tmg.getPstmtUpdate().setString(index++, key5);
				tmg.getPstmtUpdate().setString(index++, key6);
				break;
			case 7: 
				tmg.getPstmtUpdate().setString(index++, key1);
				tmg.getPstmtUpdate().setString(index++, key2);
				tmg.getPstmtUpdate().setString(index++, key3);
				tmg.getPstmtUpdate().setString(index++, key4);
				tmg.getPstmtUpdate().setString(index++, key5);
				tmg.getPstmtUpdate().setString(index++, key6);
				tmg.getPstmtUpdate().setString(index++, key7);		
				break;
			case 8: 
				tmg.getPstmtUpdate().setString(index++, key1);
				tmg.getPstmtUpdate().setString(index++, key2);
				tmg.getPstmtUpdate().setString(index++, key3);
				tmg.getPstmtUpdate().setString(index++, key4);
				tmg.getPstmtUpdate().setString(index++, key5);
				tmg.getPstmtUpdate().setString(index++, key6);
				tmg.getPstmtUpdate().setString(index++, key7);
				tmg.getPstmtUpdate().setString(index++, key8);
				break;
			case 9: 
				tmg.getPstmtUpdate().setString(index++, key1);
				tmg.getPstmtUpdate().setString(index++, key2);
				tmg.getPstmtUpdate().setString(index++, key3);
				tmg.getPstmtUpdate().setString(index++, key4);
				tmg.getPstmtUpdate().setString(index++, key5);
				tmg.getPstmtUpdate().setString(index++, key6);
				tmg.getPstmtUpdate().setString(index++, key7);
				tmg.getPstmtUpdate().setString(index++, key8);
				tmg.getPstmtUpdate().setString(index++, key9);
				break;
			case 10: 
				tmg.getPstmtUpdate().setString(index++, key1);
				tmg.getPstmtUpdate().setString(index++, key2);
				tmg.getPstmtUpdate().setString(index++, key3);
				tmg.getPstmtUpdate().setString(index++, key4);
				tmg.getPstmtUpdate().setString(index++, key5);
				tmg.getPstmtUpdate().setString(index++, key6);
				tmg.getPstmtUpdate().setString(index++, key7);
				tmg.getPstmtUpdate().setString(index++, key8);
				tmg.getPstmtUpdate().setString(index++, key9);
				tmg.getPstmtUpdate().setString(index++, key10);
				break;
			}
			
			// Each non-constant mapping contributes three placeholders to the difference
			// condition: two for the IS NULL checks and one for the <> comparison. Constant
			// mappings contribute none, and insertAttributeValues skips them without moving the
			// index. That is why the same mapping is bound three times in a row here. With
			// incremental write, a row whose values all match the stored record is not matched by
			// the WHERE clause, so the update counts zero rows and the method returns false.
			if (row.isIncrementalWrite()) {
				// Each non-constant attribute appears three times in the
				// difference condition of the update statement.
				for (TargetMapping tm : tmg.getTargetMappings().values()) {
					index = insertAttributeValues(tmg, row, index, tm);
					index = insertAttributeValues(tmg, row, index, tm);
					index = insertAttributeValues(tmg, row, index, tm);
				}
			}
			
			int recordsAffected = tmg.getPstmtUpdate().executeUpdate();
			
			// Zero rows means no record matched the keys, record status filter and, for
			// incremental write, the difference condition. The caller gets false rather than an
			// exception.
			if (recordsAffected <= 0) {
				// No rows updated.
				updateSucceeded = false;
				log.warn("Update did not affect any rows in the EC database");
			} else if(recordsAffected > 1) {
				// Its possible the user hasn't specified an appropriate grouping - or there is a bug! - Stop the process
				String errorMessage = "The update affected more than one row.";
				String recommendation = "Please check the SQL and correct the configuration.";
				String details = "SQL run: " + tmg.getUpdateStmt();
				
				// We want to keep the error message simple for the user.
				SolutionLogger.error(log, errorMessage, details, recommendation);
				
				// There should only be one record added - if there isn't further processing will just 
				// compound the problem
				throw new DAOException(errorMessage);
	        }
		} catch (SQLException e) {
			updateSucceeded = false;
			
			if (log.isDebugEnabled()) {
				log.debug("Failed to execute update: " + e.getMessage(), e);
			}
			
			// For row transactions a failed update is only warned about and false is returned. For
			// job transactions it aborts with a DAOException.
			if (isRowTransaction(row)) {
				//  If this a transaction with EC processing a job later on
				// we want to continue. Warnings are issued though.
				String warnMessage = "Could not update staging row into EC class";
				String details = "SQL run: " + tmg.getUpdateStmt();
				String recommendation = "Please check the SQL and correct the configuration. "
					+ "Verify incoming data types against the class configuration. "
					+ "Verify that the target mapping contains the expected attributes.";

				SolutionLogger.warn(log, warnMessage, details, recommendation);
				
			} else {
				String errorMessage = "Failed to update data into EC";
				String recommendation = "Please check the SQL and correct the configuration. "
					+ "Verify incoming data types against the class configuration. "
					+ "Verify that the target mapping contains the expected attributes.";
				String details = "SQL run: " + tmg.getUpdateStmt();

				// We want to keep the error message simple for the user.
				SolutionLogger.error(log, errorMessage, details, recommendation, e);
				
				throw new DAOException("Failed to update target mapping", e);
			}
			
		}

		return !updateSucceeded ? false : true;
	}
	
	/**
	 * Inserts all attribute values (no matter if they can be changed or is a key) into
	 * the PreparedStatement object referenced by "tmg".
	 *  
	 * @param tmg Target mapping group (contains the PreparedStatement).
	 * @param row StagingGroupRow object (containing the data from the Excel file).
	 * @param index The current index of the parameter to be set in the PreparedStatement.
	 * @return The new index position for the next setter.
	 * @throws SQLException thrown if an invalid index is passed in or the parameter type is invalid.
	 */
	private int insertAttributeValues(TargetMappingGroup tmg, StagingGroupRow row, int index) throws SQLException {

		for (TargetMapping tm :  tmg.getTargetMappings().values() ) {
			// Unlike the insert, key attributes are included here, because the SET list built by
			// getAttributesUpdate names every mapping.
			index = insertAttributeValues(tmg, row, index, tm);
		}
		
		return index;
	}
	
	/**
	 * Inserts the value of a single attribute (no matter if it can be changed or is a key) into
	 * the PreparedStatement object referenced by "tmg".
	 *  
	 * @param tmg Target mapping group (contains the PreparedStatement).
	 * @param row StagingGroupRow object (containing the data from the Excel file).
	 * @param index The current index of the parameter to be set in the PreparedStatement.
	 * @param tm The target mapping of the attribute.
	 * @return The new index position for the next setter.
	 * @throws SQLException thrown if an invalid index is passed in or the parameter type is invalid.
	 */
	private int insertAttributeValues(TargetMappingGroup tmg, StagingGroupRow row, int index, TargetMapping tm) throws SQLException {

		String ecKey = tm.getEcKey();
		
		// We only put staging values into non-constant key mappings - constants
		// are written directly into the SQL statement.
		if (!tm.isConstant()) {
			StagingRow stagingRow = row.getStagingRows().get(ecKey);
			
			if (KEY_TYPE_STRING.equals(tm.getDataType())) {
				
				if (stagingRow != null && stagingRow.getStringValue() != null) {
					String stringValue = stagingRow.getStringValue();
					
					tmg.getPstmtUpdate().setString(index++, stringValue);
					
					log.debug("Setting string:" + stringValue);
				}
				else {
					tmg.getPstmtUpdate().setNull(index++, java.sql.Types.VARCHAR);
					log.debug("Setting NULL into attribute with index: " + index);
				}
			}
			
			if (KEY_TYPE_NUMBER.equals(tm.getDataType())) {
				
				if (stagingRow != null && stagingRow.getNumericValue() != null) {
					Double numericValue = stagingRow.getNumericValue();

					tmg.getPstmtUpdate().setDouble(index++, numericValue);
					
					log.debug("Setting number:" + numericValue);
				}
				else {
					tmg.getPstmtUpdate().setNull(index++, java.sql.Types.NUMERIC);
					log.debug("Setting NULL into attribute with index: " + index);
				}

			}

			if (KEY_TYPE_DATE.equals(tm.getDataType())) {
				
				if (stagingRow != null && stagingRow.getDateValue() != null) {
					java.util.Date dateValue = stagingRow.getDateValue();
	
					tmg.getPstmtUpdate().setTimestamp(index++, new Timestamp(dateValue.getTime()));
					log.debug("Setting date:" + dateValue);
					
				} 
				else {
					tmg.getPstmtUpdate().setNull(index++, java.sql.Types.DATE);
					log.debug("Setting NULL into attribute with index: " + index);
				}
				
			}
		}
		
		return index;
	}

	/** {@inheritDoc} */
	public TargetMappingGroup getTargetMappingGroup(String mappingGroup, String interfaceCode, 
			String ecValidationLevel, boolean incrementalWrite, String ecDataLevel,
			Connection con, String revText) throws DAOException {

		TargetMappingGroup targetMappingGroup = null;
		
		List<TargetMappingGroup> mappingGroups = 
			getTargetMappingGroups(interfaceCode, ecValidationLevel, incrementalWrite,
					ecDataLevel, con, revText);

		if (log.isDebugEnabled()) {
			log.debug("Looking up target mapping group for " + mappingGroup);
			log.debug("Registered Mapping Groups: ");
			if (mappingGroups != null) {
				for (TargetMappingGroup tmg : mappingGroups) {
					log.debug("Mapping Group:");
					log.debug(tmg.toString());
				}
			}
		}
		
		// Returns null when no group matches. If several entries match, the last one is kept.
		for (TargetMappingGroup tmg : mappingGroups) {
			if (tmg.getStagingGroup().equals(mappingGroup)) {
				targetMappingGroup =  tmg;
			}
		}
		
		return targetMappingGroup;
	}

	/** {@inheritDoc} */
	public List<TargetMappingGroup> getTargetMappingGroups(String interfaceCode, String ecValidationLevel,
			boolean incrementalWrite, String ecDataLevel, Connection con, String revText)
			throws DAOException {
		
		// Using cached class mapping information
		List<TargetMappingGroup> mappingGroups = 
			this.targetMappingGroups.get(interfaceCode);
		
		// The cache is keyed by interface code only. Validation level, incremental write, data
		// level, rev text and connection affect only the first call for an interface. Later calls
		// get the statements built then, prepared on that first connection.
		if (mappingGroups == null) {
			// Creating new list
			mappingGroups = new LinkedList<TargetMappingGroup>();

			String sql = " SELECT EcDp_Adv_Excel_Helper.getKey(itm.class, 1) key_value_1 ,"
				+ "EcDp_Adv_Excel_Helper.getKey(itm.class, 2) key_value_2 ,"
				+ "EcDp_Adv_Excel_Helper.getKey(itm.class, 3) key_value_3 ,"
				+ "EcDp_Adv_Excel_Helper.getKey(itm.class, 4) key_value_4 ,"
				+ "EcDp_Adv_Excel_Helper.getKey(itm.class, 5) key_value_5 ,"
				+ "EcDp_Adv_Excel_Helper.getKey(itm.class, 6) key_value_6 ,"
				+ "EcDp_Adv_Excel_Helper.getKey(itm.class, 7) key_value_7 ,"
				+ "EcDp_Adv_Excel_Helper.getKey(itm.class, 8) key_value_8 ,"
				+ "EcDp_Adv_Excel_Helper.getKey(itm.class, 9) key_value_9 ,"
				+ "EcDp_Adv_Excel_Helper.getKey(itm.class, 10) key_value_10 ,"
				+ "EcDp_Adv_Excel_Helper.getKeyType(itm.class, 1) key_type_1 ,"
				+ "EcDp_Adv_Excel_Helper.getKeyType(itm.class, 2) key_type_2 ,"
				+ "EcDp_Adv_Excel_Helper.getKeyType(itm.class, 3) key_type_3 ,"
				+ "EcDp_Adv_Excel_Helper.getKeyType(itm.class, 4) key_type_4 ,"
				+ "EcDp_Adv_Excel_Helper.getKeyType(itm.class, 5) key_type_5 ,"
				+ "EcDp_Adv_Excel_Helper.getKeyType(itm.class, 6) key_type_6 ,"
				+ "EcDp_Adv_Excel_Helper.getKeyType(itm.class, 7) key_type_7 ,"
				+ "EcDp_Adv_Excel_Helper.getKeyType(itm.class, 8) key_type_8 ,"
				+ "EcDp_Adv_Excel_Helper.getKeyType(itm.class, 9) key_type_9 ,"
				+ "EcDp_Adv_Excel_Helper.getKeyType(itm.class, 10) key_type_10 ,"
				+ "c.class_type class_type ,"
				+ "ism.value_type ,"
				+ "NVL(ism.staging_group, ism.code) staging_group ,"
				+ " itm.* FROM imp_source_mapping ism, imp_target_mapping itm, class c "
				+ "WHERE ism.ec_key = itm.ec_key AND itm.class = c.class_name AND ism.interface_code = ?"
				+ " ORDER BY NVL(ism.staging_group, ism.code), ism.sort_order ";

			PreparedStatement st = null;
			ResultSet rs = null;
			
			try {				
				st = con.prepareStatement(sql);
				st.setString(1, interfaceCode);
				if (log.isDebugEnabled()) {
					log.debug("Requesting target mapping groups for interface " 
							+ interfaceCode + " by SQL: " + sql);
				}
				rs = st.executeQuery();
				
				String stagingGroup = "";
				TargetMappingGroup tmg = null;
				
				// A map to keep track of the number of constants assigned to each EC key
				// for later usage into constant attributes.
				Map<String, Integer> constantCounts = new LinkedHashMap<String, Integer>();
				
				// Assembling result:
				while (rs.next()) {
					TargetMapping tm = new TargetMapping();
					
					// A new group starts whenever STAGING_GROUP differs from the previous row, so
					// the rows of one group must come consecutively. The ORDER BY on staging group
					// is what provides this.
					if (!stagingGroup.equals(rs.getString("STAGING_GROUP"))) {
						// Next staging group found.
						if (tmg != null) {
							// There is a staging group that we can add to the list of groups.
							mappingGroups.add(tmg);
						}
						
						// Creating new mapping group:
						tmg = new TargetMappingGroup();
						stagingGroup = rs.getString("STAGING_GROUP");
						tmg.setStagingGroup(stagingGroup);
					}
					
					String ecKey = rs.getString("EC_KEY");
					
					// Class name, class type and the class keys are overwritten for every row, so
					// the group ends up with the values of its last row.
					tmg.setClassName(rs.getString("CLASS"));
					tmg.setClassType(rs.getString("CLASS_TYPE"));
					
					// KEY VALUES:
					tmg.setClassKey1(rs.getString("KEY_VALUE_1"));
					tmg.setClassKey2(rs.getString("KEY_VALUE_2"));
					tmg.setClassKey3(rs.getString("KEY_VALUE_3"));
					tmg.setClassKey4(rs.getString("KEY_VALUE_4"));
					tmg.setClassKey5(rs.getString("KEY_VALUE_5"));
					tmg.setClassKey6(rs.getString("KEY_VALUE_6"));
					tmg.setClassKey7(rs.getString("KEY_VALUE_7"));
					tmg.setClassKey8(rs.getString("KEY_VALUE_8"));
					tmg.setClassKey9(rs.getString("KEY_VALUE_9"));
					tmg.setClassKey10(rs.getString("KEY_VALUE_10"));
					
					// KEY TYPES:
					tmg.setClassKey1Type(rs.getString("KEY_TYPE_1"));
					tmg.setClassKey2Type(rs.getString("KEY_TYPE_2"));
					tmg.setClassKey3Type(rs.getString("KEY_TYPE_3"));
					tmg.setClassKey4Type(rs.getString("KEY_TYPE_4"));
					tmg.setClassKey5Type(rs.getString("KEY_TYPE_5"));
					tmg.setClassKey6Type(rs.getString("KEY_TYPE_6"));
					tmg.setClassKey7Type(rs.getString("KEY_TYPE_7"));
					tmg.setClassKey8Type(rs.getString("KEY_TYPE_8"));
					tmg.setClassKey9Type(rs.getString("KEY_TYPE_9"));
					tmg.setClassKey10Type(rs.getString("KEY_TYPE_10"));
				
					tm.setStagingGroup(rs.getString("STAGING_GROUP"));
					tm.setEcKey(ecKey);
					tm.setAttribute(rs.getString("ATTRIBUTE"));
					
					tm.setCondition1(rs.getString("CONDITION_1"));
					tm.setCondition2(rs.getString("CONDITION_2"));
					tm.setCondition3(rs.getString("CONDITION_3"));
										
					tm.setDataType(rs.getString("VALUE_TYPE"));
					
					// Set fromUnit, toUnit.
					tm.setFromUnit(rs.getString("FROM_UNIT"));
					tm.setToUnit(rs.getString("TO_UNIT"));
					
					// Setting pre/post user exits:
					tm.setPreTargetUserExit(rs.getString("PRE_UE_TYPE"), rs.getString("PRE_UE_PATH"));
					tm.setPostTargetUserExit(rs.getString("POST_UE_TYPE"), rs.getString("POST_UE_PATH"));
					
					
					// String constant value:
					String constantStringValue = rs.getString("CONSTANT_STRING_VALUE");
					if (constantStringValue != null) {
						tm.setConstantStringValue(constantStringValue);
						
						// Increasing the constants counter for the given EC key.
						Integer constantCount = constantCounts.get(ecKey);
						if (constantCount != null) {
							constantCount++;
						}
						else {
							constantCount = 1;
						}
						constantCounts.put(ecKey, constantCount);
						
						// Setting EC key to key-prefix and name in order to maintain
						// different attribute name for each constant. This key name
						// will only be used to get the attribute names out of the TM records.
						tm.setEcKey(rs.getString("EC_KEY") + "_Constant_" + constantCount );
					}
					
					// Numeric constant value (read as string and converted):
					String temp = rs.getString("CONSTANT_NUMBER_VALUE");
					if (temp != null) {
						// A value that does not parse as a number throws NumberFormatException. It
						// is not caught by the SQLException handler, so nothing is cached for the
						// interface.
						Double constantNumericValue = new Double(temp);
						tm.setConstantNumericValue(constantNumericValue);
						
						// Increasing the constants counter for the given EC key.
						Integer constantCount = constantCounts.get(ecKey);
						if (constantCount != null) {
							constantCount++;
						}
						else {
							constantCount = 1;
						}
						constantCounts.put(ecKey, constantCount);
						
						// Setting EC key to key-prefix and name in order to maintain
						// different attribute name for each constant. This key name
						// will only be used to get the attribute names out of the TM records.
						tm.setEcKey(rs.getString("EC_KEY") + "_Constant_" + constantCount );				}
					
					// Date constant value:
					Date constantDateValue = rs.getDate("CONSTANT_DATE_VALUE");
					if (constantDateValue != null) {
						tm.setConstantDateValue(constantDateValue);
						
						// Increasing the constants counter for the given EC key.
						Integer constantCount = constantCounts.get(ecKey);
						if (constantCount != null) {
							constantCount++;
						}
						else {
							constantCount = 1;
						}
						constantCounts.put(ecKey, constantCount);
						
						// Setting EC key to key-prefix and name in order to maintain
						// different attribute name for each constant. This key name
						// will only be used to get the attribute names out of the TM records.
						tm.setEcKey(rs.getString("EC_KEY") + "_Constant_" + constantCount );
					}
					
					
					tmg.addTargetMapping(tm);
										
					// The number of keys present determines the SQL inserts to be used.
					setNumKeys(tmg);
					
					// Both statements are rebuilt and re-prepared after every row. Only the
					// statements built after the last row of a group include all of its mappings.
					// Each rebuild closes the previously prepared statement.
					setInsertStatement(tmg, ecDataLevel, con);
					setUpdateStatement(tmg, ecDataLevel, ecValidationLevel, incrementalWrite, con, revText);
				} 
				
				if (tmg != null) {
					// There is a staging group that we can add to the list of groups.
					mappingGroups.add(tmg);
				}
			} 
			catch (SQLException e) {
				String errorMessage = "Failed to retrieve target mapping groups.";
				String recommendation = "Check the detailed and correct the target configuration.";
				
				// Logging exception and broadcasting alert message.
				SolutionLogger.error(log, errorMessage, recommendation, e);

				throw new DAOException(errorMessage, e);
			} finally {
				// Only the statement and result set are closed here. The connection stays open for
				// the caller, and the prepared insert and update statements remain bound to it.
				ConnectionFactory.cleanUp(null, st, rs);
			}
			
			// The list is cached only after the whole result has been read. After a failure the
			// next call queries again.
			this.targetMappingGroups.put(interfaceCode, mappingGroups);
		} // if (mappingGroups == null)
		
		return mappingGroups;
	}
	
	/**
	 * Returns a string of comma separated EC class attributes
	 * to be accessed.
	 * 
	 * @return A comma separated list of attibutes
	 */
	private String getAttributes(TargetMappingGroup tmg) {
		
		if (log.isDebugEnabled()) {
			log.debug("Retrieving attributes...");
		}
		
		String attribute = "";
		String str = "";
		String separator = ",";
		TargetMapping tm = null;
		String ecKey = null;
		
		for (Iterator<String> it = tmg.getTargetMappings().keySet().iterator(); it.hasNext();) {
			ecKey = it.next(); 
			tm = tmg.getTargetMappings().get(ecKey);
			
			// Getting the Excel column attribute name from the target mapping tables
			attribute = tm.getAttribute();
			
			if (isNotRegisteredAsKey(tmg, attribute)) {
				// Every attribute is prefixed by the separator, so the result starts with a comma
				// and is appended directly after the key columns. Example: ",A,B". It is empty
				// when every mapping is a key.
				str += separator + tm.getAttribute();
			}
		}
		
		if (log.isDebugEnabled()) {
			log.debug(str);
		}
		return str;
	}
	
	private boolean isNotRegisteredAsKey(TargetMappingGroup tmg, String attribute) {
		boolean keyFound = false;

		// Matching is case-insensitive. A null class key never matches. The attribute itself must
		// not be null.
		if (attribute.equalsIgnoreCase(tmg.getClassKey1())) {
			keyFound = true;
		}
		if (attribute.equalsIgnoreCase(tmg.getClassKey2())) {
			keyFound = true;
		}
		if (attribute.equalsIgnoreCase(tmg.getClassKey3())) {
			keyFound = true;
		}
		if (attribute.equalsIgnoreCase(tmg.getClassKey4())) {
			keyFound = true;
		}
		if (attribute.equalsIgnoreCase(tmg.getClassKey5())) {
			keyFound = true;
		}
		if (attribute.equalsIgnoreCase(tmg.getClassKey6())) {
			keyFound = true;
		}
		if (attribute.equalsIgnoreCase(tmg.getClassKey7())) {
			keyFound = true;
		}
		if (attribute.equalsIgnoreCase(tmg.getClassKey8())) {
			keyFound = true;
		}
		if (attribute.equalsIgnoreCase(tmg.getClassKey9())) {
			keyFound = true;
		}
		if (attribute.equalsIgnoreCase(tmg.getClassKey10())) {
			keyFound = true;
		}
		return !keyFound;
	}
	
	/**
	 * Returns a string of comma separated (prepared statement) EC class attributes
	 * to be accessed.
	 * 
	 * @return A comma separated list of attributes in a prepared statement
	 */
	private String getAttributesPrepared(TargetMappingGroup tmg) {
		
		if (log.isDebugEnabled()) {
			log.debug("Retrieving attributes for prepared statement...");
		}

		String str = "";
		String separator = ", ";
		String ecKey = null;
		TargetMapping tm = null;
		Date constantDateValue = null;
		String constantDateString = null;
		
		for (Iterator<String> it = tmg.getTargetMappings().keySet().iterator(); it.hasNext();) {
			ecKey = it.next(); 
			tm = tmg.getTargetMappings().get(ecKey);
			
			// Skipping attributes registered as class keys.
			if (isNotRegisteredAsKey(tmg, tm.getAttribute())) {
				
				// Handling unit conversions
				if (tm.getFromUnit() != null && !"".equals(tm.getFromUnit())) {
					// A unit conversion takes precedence over any constant on the same mapping and
					// yields a placeholder. Each entry starts with ", " so it follows the last key
					// placeholder.
					str += separator + "EcDp_Unit.convertValue(?, '" + 
						tm.getFromUnit() + "','" + tm.getToUnit() + "')";
				}
				// Handling string constants
				else if (tm.getConstantStringValue() != null) {
					str += separator + "'" + tm.getConstantStringValue() + "' ";
				}
				// Handling numeric constants
				else if (tm.getConstantNumericValue() != null) {
					// Numeric constants are written using Double's string form, for example " 1.5
					// ".
					str += separator + " " + tm.getConstantNumericValue() + " ";
				}
				// Handling date constants
				else if (tm.getConstantDateValue() != null) {
					constantDateValue = tm.getConstantDateValue();
					constantDateString = DateHelper.toIsoDate(constantDateValue);
					
					// The to_date mask must match the text DateHelper.toIsoDate produces. The same
					// mask is used for date keys.
					str += separator + "to_date('" + constantDateString + 
						"', 'yyyy-MM-dd\"T\"HH24:mi:ss') ";
				}
				else {
					str += separator + "? ";
				}
				
			}
		}
		
		if (log.isDebugEnabled()) {
			log.debug(str);
		} 
		return str;
	}

	/**
	 * Returns a string of comma separated (prepared statement) EC class attributes
	 * to be accessed.
	 * 
	 * @param diff true if the attributes shall be wrapped up with OR's for update statement.
	 * 
	 * @return A comma separated list of attributes in a prepared statement
	 */
	private String getAttributesUpdate(TargetMappingGroup tmg, boolean diff) {
		
		if (log.isDebugEnabled()) {
			log.debug("Retrieving attributes for update...");
		}

		String str = "";
		String separator = "";
		String ecKey = null;
		TargetMapping tm = null;
		Date constantDateValue = null;
		String constantDateString = null;
		// With diff set, entries are joined by " or " and compared with <> to find changed
		// records. Otherwise they are joined by ", " as the SET list.
		String equal = diff ? " <> " : " = ";
		String attribute = "";
		
		for (Iterator<String> it = tmg.getTargetMappings().keySet().iterator(); it.hasNext();) {
			ecKey = it.next(); 
			tm = tmg.getTargetMappings().get(ecKey);
			
			attribute = tm.getAttribute();
			
			if (diff) {
				if (!tm.isConstant()) {
					// For a non-constant attribute A this builds "(A IS NULL AND ? IS NOT NULL) OR
					// (A IS NOT NULL AND ? IS NULL) OR A <> ? ". A plain <> is never true when
					// either side is NULL, so the two extra terms catch a change to or from NULL.
					// With a unit conversion, only the last ? is wrapped in
					// EcDp_Unit.convertValue.
					attribute = "(" + attribute + " IS NULL AND ? IS NOT NULL)"
						+ " OR (" + attribute + " IS NOT NULL AND ? IS NULL)" +  " OR " + attribute;
				} else {
					// Constants need no placeholder. The record differs when the column is NULL or
					// when it is not equal to the literal.
					attribute = attribute + " IS NULL" + " OR " +  attribute;
				}
			}
			
			// Handling unit conversions
			if (tm.getFromUnit() != null && !"".equals(tm.getFromUnit())) {
				str += separator + attribute + equal + "EcDp_Unit.convertValue(?, '" + 
					tm.getFromUnit() + "','" + tm.getToUnit() + "') ";
			}
			// Handling string constants
			else if (tm.getConstantStringValue() != null) {
				str += separator + attribute + equal + "'" + tm.getConstantStringValue() + "' ";
			}
			// Handling numeric constants
			else if (tm.getConstantNumericValue() != null) {
				str += separator + attribute + equal + tm.getConstantNumericValue() + " ";
			}
			// Handling date constants
			else if (tm.getConstantDateValue() != null) {
				constantDateValue = tm.getConstantDateValue();
				constantDateString = DateHelper.toIsoDate(constantDateValue);
				
				str += separator + attribute + equal + "to_date('" + constantDateString + 
					"', 'yyyy-MM-dd\"T\"HH24:mi:ss') ";
			}
			else {
				str += separator + attribute + equal + "? ";
			}
			
			// The separator is set only after the first entry, so unlike getAttributes there is no
			// leading separator.
			separator = diff ? " or " : ", ";
		}
		
		if (log.isDebugEnabled()) {
			log.debug(str);
		} 
		return str;
	}

	/**
	 * Returns a string to be used in a prepared statement for 
	 * the given type of a key.
	 * @param keyType
	 * @return
	 */
	private String getKeyPreparedExp(String keyType) {
		
		String keyPreparedExp = "";
		
		if (KEY_TYPE_DATE.equalsIgnoreCase(keyType)) {
			// Date keys are bound as strings, so key values for a DATE key must be text in this
			// ISO form. Any other key type, including null, is bound as-is.
			keyPreparedExp = "to_date(?, 'yyyy-MM-dd\"T\"HH24:mi:ss')";
		}
		else {
			keyPreparedExp = "? ";
		}
		
		return keyPreparedExp;
		
	}

	/**
	 * Create the INSERT statement and the associated prepared statement wrapper
	 * @throws SQLException 
	 */
	private void setInsertStatement(TargetMappingGroup tmg, String ecDataLevel, Connection con)
		throws SQLException {

		if (log.isDebugEnabled()) {
			log.debug("Creating insert statement");
		}
		
		String sql = "INSERT INTO ";

		if ("DATA".equals(tmg.getClassType())) {
			if (log.isDebugEnabled()) {
				log.debug("Current target class is a data (DV) class");
			}
			// The target is the view named by the class type prefix, DV_, TV_ or OV_. An unknown
			// class type uses the class name unchanged.
			sql += "DV_" + tmg.getClassName();
		}
		else if ("TABLE".equals(tmg.getClassType())) {
			if (log.isDebugEnabled()) {
				log.debug("Current target class is a table (TV) class");
			}
			sql += "TV_" + tmg.getClassName();
		}
		else if ("OBJECT".equals(tmg.getClassType())) {
			if (log.isDebugEnabled()) {
				log.debug("Current target class is a object (OV) class");
			}
			sql += "OV_" + tmg.getClassName();
		}
		else {
			sql += tmg.getClassName();			
		}
	
		// getNumKeys is always between 1 and 10 after setNumKeys, so exactly one case applies. The
		// opening bracket of the column list is written here.
		switch (tmg.getNumKeys()) {
			case 1: sql += " ( " + tmg.getClassKey1();
					break;
			case 2: sql += " ( " + tmg.getClassKey1() + " , " + tmg.getClassKey2();
					break;
			case 3: sql += " ( " + tmg.getClassKey1() + " , " + tmg.getClassKey2() + " , " +
					tmg.getClassKey3();
					break;
			case 4: sql += " ( " + tmg.getClassKey1() + " , " + tmg.getClassKey2() + " , " +
					tmg.getClassKey3() + " , " + tmg.getClassKey4();
					break;
			case 5: sql += " ( " + tmg.getClassKey1() + " , " + tmg.getClassKey2() + " , " +
					tmg.getClassKey3() + " , " + tmg.getClassKey4() + " , " + tmg.getClassKey5();
					break;
			case 6: sql += " ( " + tmg.getClassKey1() + " , " + tmg.getClassKey2() + " , " +
					tmg.getClassKey3() + " , " + tmg.getClassKey4() + " , " + tmg.getClassKey5()
					+ " , " + tmg.getClassKey6();
					break;
			case 7: sql += " ( " + tmg.getClassKey1() + " , " + tmg.getClassKey2() + " , " +
					tmg.getClassKey3() + " , " + tmg.getClassKey4() + " , " + tmg.getClassKey5()
					+ " , " + tmg.getClassKey6() + " , " + tmg.getClassKey7();
					break;
			case 8: sql += " ( " + tmg.getClassKey1() + " , " + tmg.getClassKey2() + " , " +
					tmg.getClassKey3() + " , " + tmg.getClassKey4() + " , " + tmg.getClassKey5()
					+ " , " + tmg.getClassKey6() + " , " + tmg.getClassKey7() + " , " + tmg.getClassKey8();
					break;
			case 9: sql += " ( " + tmg.getClassKey1() + " , " + tmg.getClassKey2() + " , " +
					tmg.getClassKey3() + " , " + tmg.getClassKey4() + " , " + tmg.getClassKey5()
					+ " , " + tmg.getClassKey6() + " , " + tmg.getClassKey7() + " , " + tmg.getClassKey8()
					+ " , " + tmg.getClassKey9();
					break;
			case 10: sql += " ( " + tmg.getClassKey1() + " , " + tmg.getClassKey2() + " , " +
					tmg.getClassKey3() + " , " + tmg.getClassKey4() + " , " + tmg.getClassKey5()
					+ " , " + tmg.getClassKey6() + " , " + tmg.getClassKey7() + " , " + tmg.getClassKey8()
					+ " , " + tmg.getClassKey9() + " , " + tmg.getClassKey10();
					break;
		}
		
		String key1PreparedExp = getKeyPreparedExp(tmg.getClassKey1Type());
		String key2PreparedExp = getKeyPreparedExp(tmg.getClassKey2Type());
		String key3PreparedExp = getKeyPreparedExp(tmg.getClassKey3Type());
		String key4PreparedExp = getKeyPreparedExp(tmg.getClassKey4Type());
		String key5PreparedExp = getKeyPreparedExp(tmg.getClassKey5Type());
		String key6PreparedExp = getKeyPreparedExp(tmg.getClassKey6Type());
		String key7PreparedExp = getKeyPreparedExp(tmg.getClassKey7Type());
		String key8PreparedExp = getKeyPreparedExp(tmg.getClassKey8Type());
		String key9PreparedExp = getKeyPreparedExp(tmg.getClassKey9Type());
		String key10PreparedExp = getKeyPreparedExp(tmg.getClassKey10Type());
		
		switch (tmg.getNumKeys()) {
			// With one key K1, attributes A and B, and data level P, this gives roughly "( K1,A,B,
			// RECORD_STATUS, CREATED_BY ) VALUES ( ? , ? , ? ,'P', ? )". The column and value
			// lists must keep the same length and order.
			case 1: sql += getAttributes(tmg) 
				+ getInsertStatusAttribute(ecDataLevel) + ", CREATED_BY ) VALUES ( " 
				+ key1PreparedExp 
				+ getAttributesPrepared(tmg) 
				+ getInsertStatusValue(ecDataLevel) + ", ? ) ";
					break;
			case 2: sql += getAttributes(tmg) 
				+ getInsertStatusAttribute(ecDataLevel) + ", CREATED_BY ) VALUES ( " 
				+ key1PreparedExp + ", " + key2PreparedExp 
				+ getAttributesPrepared(tmg) 
				+ getInsertStatusValue(ecDataLevel) + ", ? ) ";
					break;
			case 3: sql += getAttributes(tmg) 
				+ getInsertStatusAttribute(ecDataLevel) + ", CREATED_BY ) VALUES ( " 
				+ key1PreparedExp + ", " + key2PreparedExp + ", " + key3PreparedExp 
				+ getAttributesPrepared(tmg) 
				+ getInsertStatusValue(ecDataLevel) + ", ? ) ";
					break;
			case 4: sql += getAttributes(tmg) 
				+ getInsertStatusAttribute(ecDataLevel) + ", CREATED_BY ) VALUES ( " 
				+ key1PreparedExp + ", " + key2PreparedExp + ", " + key3PreparedExp + ", " + key4PreparedExp
				+ getAttributesPrepared(tmg) 
				+ getInsertStatusValue(ecDataLevel) + ", ? ) ";
					break;
			case 5: sql += getAttributes(tmg) 
				+ getInsertStatusAttribute(ecDataLevel) + ", CREATED_BY ) VALUES ( " 
				+ key1PreparedExp + ", " + key2PreparedExp + ", " + key3PreparedExp + ", " + key4PreparedExp
				+ ", " + key5PreparedExp
				+ getAttributesPrepared(tmg) 
				+ getInsertStatusValue(ecDataLevel) + ", ? ) ";
					break;
			case 6: sql += getAttributes(tmg) 
				+ getInsertStatusAttribute(ecDataLevel) + ", CREATED_BY ) VALUES ( " 
				+ key1PreparedExp + ", " + key2PreparedExp + ", " + key3PreparedExp + ", " + key4PreparedExp
				+ ", " + key5PreparedExp + ", " + key6PreparedExp
				+ getAttributesPrepared(tmg) 
				+ getInsertStatusValue(ecDataLevel) + ", ? ) ";
					break;
			case 7: sql += getAttributes(tmg) 
				+ getInsertStatusAttribute(ecDataLevel) + ", CREATED_BY ) VALUES ( " 
				+ key1PreparedExp + ", " + key2PreparedExp + ", " + key3PreparedExp + ", " + key4PreparedExp
				+ ", " + key5PreparedExp + ", " + key6PreparedExp + ", " + key7PreparedExp
				+ getAttributesPrepared(tmg) 
				+ getInsertStatusValue(ecDataLevel) + ", ? ) ";
					break;
			case 8: sql += getAttributes(tmg) 
				+ getInsertStatusAttribute(ecDataLevel) + ", CREATED_BY ) VALUES ( " 
				+ key1PreparedExp + ", " + key2PreparedExp + ", " + key3PreparedExp + ", " + key4PreparedExp
				+ ", " + key5PreparedExp + ", " + key6PreparedExp + ", " + key7PreparedExp + ", " + key8PreparedExp
				+ getAttributesPrepared(tmg) 
				+ getInsertStatusValue(ecDataLevel) + ", ? ) ";
					break;
			case 9: sql += getAttributes(tmg) 
				+ getInsertStatusAttribute(ecDataLevel) + ", CREATED_BY ) VALUES ( " 
				+ key1PreparedExp + ", " + key2PreparedExp + ", " + key3PreparedExp + ", " + key4PreparedExp
				+ ", " + key5PreparedExp + ", " + key6PreparedExp + ", " + key7PreparedExp + ", " + key8PreparedExp
				+ ", " + key9PreparedExp
				+ getAttributesPrepared(tmg) 
				+ getInsertStatusValue(ecDataLevel) + ", ? ) ";
					break;
			case 10: sql += getAttributes(tmg) 
				+ getInsertStatusAttribute(ecDataLevel) + ", CREATED_BY ) VALUES ( " 
				+ key1PreparedExp + ", " + key2PreparedExp + ", " + key3PreparedExp + ", " + key4PreparedExp
				+ ", " + key5PreparedExp + ", " + key6PreparedExp + ", " + key7PreparedExp + ", " + key8PreparedExp
				+ ", " + key9PreparedExp + ", " + key10PreparedExp
				+ getAttributesPrepared(tmg) 
				+ getInsertStatusValue(ecDataLevel) + ", ? ) ";
					break;
		}
	
		tmg.setInsertStmt(sql);
		
		if (log.isDebugEnabled()) {
			log.debug("Setting insert statement: " + sql);
		}
		
		// Closing previous prepared statement
		if (tmg.getPstmtInsert() != null) {
			// This method runs once per mapping row, so the statement from the previous row is
			// closed before the replacement is prepared.
			ConnectionFactory.cleanUp(null, tmg.getPstmtInsert(), null);
		}
		
		tmg.setPstmtInsert(con.prepareStatement(sql));
	}

	/**
	 * Return the value appropriate to insert for the status attribute.
	 * @param ecDataLevel
	 * @return
	 */
	private String getInsertStatusValue(String ecDataLevel) {
		if (ecDataLevel != null) {
			// The data level is embedded as a literal, not a parameter, so it adds no placeholder.
			// Null leaves out both the column and the value.
			return ",'" + ecDataLevel + "'";
		}
		else {
			return "";
		}
		
	}
	
	/**
	 * Return the column name part of the insert for the status attribute.
	 * @param ecDataLevel
	 * @return
	 */
	private String getInsertStatusAttribute(String ecDataLevel) {
		if (ecDataLevel != null) {
			return ", RECORD_STATUS";
		}
		else {
			return "";
		}
		
	}

	/**
	 * Loops through class keys and determines the number to use in the target mapping.
	 * This is used to determine the appropriate type of of SQL statement to use.
	 * @param tmg Target mapping group containing the keys
	 */
	private void setNumKeys(TargetMappingGroup tmg) {
		// The count is at least 1, even when key 1 is empty, and equals the highest non-empty key
		// position. Gaps are not checked: keys 1 and 3 set with key 2 empty gives 3.
		int keys = 1;
		
		if (tmg.getClassKey2() != null && !"".equals(tmg.getClassKey2())) {
			keys = 2;
		}
		if (tmg.getClassKey3() != null && !"".equals(tmg.getClassKey3())) {
			keys = 3;
		}
		if (tmg.getClassKey4() != null && !"".equals(tmg.getClassKey4())) {
			keys = 4;
		}
		if (tmg.getClassKey5() != null && !"".equals(tmg.getClassKey5())) {
			keys = 5;
		}
		if (tmg.getClassKey6() != null && !"".equals(tmg.getClassKey6())) {
			keys = 6;
		}
		if (tmg.getClassKey7() != null && !"".equals(tmg.getClassKey7())) {
			keys = 7;
		}
		if (tmg.getClassKey8() != null && !"".equals(tmg.getClassKey8())) {
			keys = 8;
		}
		if (tmg.getClassKey9() != null && !"".equals(tmg.getClassKey9())) {
			keys = 9;
		}
		if (tmg.getClassKey10() != null && !"".equals(tmg.getClassKey10())) {
			keys = 10;
		}
		
		tmg.setNumKeys(keys);
	}

	private void setUpdateStatement(TargetMappingGroup tmg, String ecDataLevel, 
			String ecValidationDataLevel, boolean incrementalWrite, Connection con,
			String revText)
		throws SQLException {
		if (log.isDebugEnabled()) {
			log.debug("Creating update statement");
		}
		
		String sql = "UPDATE ";
		String dbClassName = "";
		
		if ("DATA".equals(tmg.getClassType())) {

			if (log.isDebugEnabled()) {
				log.debug("Current target class is a data (DV) class");
			}
			
			dbClassName = "DV_" + tmg.getClassName();
		}
		else if ("TABLE".equals(tmg.getClassType())) {

			if (log.isDebugEnabled()) {
				log.debug("Current target class is a table (TV) class");
			}
			
			dbClassName = "TV_" + tmg.getClassName();
		}
		else if ("OBJECT".equals(tmg.getClassType())) {

			if (log.isDebugEnabled()) {
				log.debug("Current target class is a object (OV) class");
			}
			
			dbClassName = "OV_" + tmg.getClassName();
		}
		else {
			dbClassName = tmg.getClassName();			
		}
		
		// Setting target database class name...
		sql += dbClassName;
		// and making static assignments for update SQL.
		sql += " SET " + getAttributesUpdate(tmg, false) 
			+ getUpdateStatusAttribute(ecDataLevel) 
			+ ", LAST_UPDATED_BY = ?";
		
		// In case of a file update, we want to register where the update is coming from:
		if (revText != null && !"".equals(revText)) {
			// Whether this placeholder exists is fixed when the statement is built and cached.
			// executeUpdate decides whether to bind it from the row's own rev text.
			sql += ", REV_TEXT = ?";
		}
		
		// Adding key conditions
		sql += " WHERE ";
		
		String key1PreparedExp = getKeyPreparedExp(tmg.getClassKey1Type());
		String key2PreparedExp = getKeyPreparedExp(tmg.getClassKey2Type());
		String key3PreparedExp = getKeyPreparedExp(tmg.getClassKey3Type());
		String key4PreparedExp = getKeyPreparedExp(tmg.getClassKey4Type());
		String key5PreparedExp = getKeyPreparedExp(tmg.getClassKey5Type());
		String key6PreparedExp = getKeyPreparedExp(tmg.getClassKey6Type());
		String key7PreparedExp = getKeyPreparedExp(tmg.getClassKey7Type());
		String key8PreparedExp = getKeyPreparedExp(tmg.getClassKey8Type());
		String key9PreparedExp = getKeyPreparedExp(tmg.getClassKey9Type());
		String key10PreparedExp = getKeyPreparedExp(tmg.getClassKey10Type());
		
		switch (tmg.getNumKeys()) {
			case 1: sql += tmg.getClassKey1() + " = " + key1PreparedExp + " ";
					break;
			case 2: sql += tmg.getClassKey1() + " = " + key1PreparedExp +
				" AND " + tmg.getClassKey2() + " = " + key2PreparedExp + " ";
					break;
			case 3: sql += tmg.getClassKey1() + " = " + key1PreparedExp +
				" AND " + tmg.getClassKey2() + " = " + key2PreparedExp +
				" AND " + tmg.getClassKey3() + " = " + key3PreparedExp + " ";
					break;
			case 4: sql += tmg.getClassKey1() + " = " + key1PreparedExp +
				" AND " + tmg.getClassKey2() + " = " + key2PreparedExp +
				" AND " + tmg.getClassKey3() + " = " + key3PreparedExp +
				" AND " + tmg.getClassKey4() + " = " + key4PreparedExp + " ";
					break;
			case 5: sql += tmg.getClassKey1() + " = " + key1PreparedExp +
				" AND " + tmg.getClassKey2() + " = " + key2PreparedExp +
				" AND " + tmg.getClassKey3() + " = " + key3PreparedExp +
				" AND " + tmg.getClassKey4() + " = " + key4PreparedExp +
				" AND " + tmg.getClassKey5() + " = " + key5PreparedExp + " ";
					break;
			case 6: sql += tmg.getClassKey1() + " = " + key1PreparedExp +
				" AND " + tmg.getClassKey2() + " = " + key2PreparedExp +
				" AND " + tmg.getClassKey3() + " = " + key3PreparedExp +
				" AND " + tmg.getClassKey4() + " = " + key4PreparedExp +
				" AND " + tmg.getClassKey5() + " = " + key5PreparedExp +
				" AND " + tmg.getClassKey6() + " = " + key6PreparedExp + " ";
					break;
			case 7: sql += tmg.getClassKey1() + " = " + key1PreparedExp +
				" AND " + tmg.getClassKey2() + " = " + key2PreparedExp +
				" AND " + tmg.getClassKey3() + " = " + key3PreparedExp +
				" AND " + tmg.getClassKey4() + " = " + key4PreparedExp +
				" AND " + tmg.getClassKey5() + " = " + key5PreparedExp +
				" AND " + tmg.getClassKey6() + " = " + key6PreparedExp +
				" AND " + tmg.getClassKey7() + " = " + key7PreparedExp + " ";
					break;
			case 8: sql += tmg.getClassKey1() + " = " + key1PreparedExp +
				" AND " + tmg.getClassKey2() + " = " + key2PreparedExp +
				" AND " + tmg.getClassKey3() + " = " + key3PreparedExp +
				" AND " + tmg.getClassKey4() + " = " + key4PreparedExp +
				" AND " + tmg.getClassKey5() + " = " + key5PreparedExp +
				" AND " + tmg.getClassKey6() + " = " + key6PreparedExp +
				" AND " + tmg.getClassKey7() + " = " + key7PreparedExp +
				" AND " + tmg.getClassKey8() + " = " + key8PreparedExp + " ";
					break;
			case 9: sql += tmg.getClassKey1() + " = " + key1PreparedExp +
				" AND " + tmg.getClassKey2() + " = " + key2PreparedExp +
				" AND " + tmg.getClassKey3() + " = " + key3PreparedExp +
				" AND " + tmg.getClassKey4() + " = " + key4PreparedExp +
				" AND " + tmg.getClassKey5() + " = " + key5PreparedExp +
				" AND " + tmg.getClassKey6() + " = " + key6PreparedExp +
				" AND " + tmg.getClassKey7() + " = " + key7PreparedExp +
				" AND " + tmg.getClassKey8() + " = " + key8PreparedExp +
				" AND " + tmg.getClassKey9() + " = " + key9PreparedExp + " ";
					break;
			case 10: sql += tmg.getClassKey1() + " = " + key1PreparedExp +
				" AND " + tmg.getClassKey2() + " = " + key2PreparedExp +
				" AND " + tmg.getClassKey3() + " = " + key3PreparedExp +
				" AND " + tmg.getClassKey4() + " = " + key4PreparedExp +
				" AND " + tmg.getClassKey5() + " = " + key5PreparedExp +
				" AND " + tmg.getClassKey6() + " = " + key6PreparedExp +
				" AND " + tmg.getClassKey7() + " = " + key7PreparedExp +
				" AND " + tmg.getClassKey8() + " = " + key8PreparedExp +
				" AND " + tmg.getClassKey9() + " = " + key9PreparedExp +
				" AND " + tmg.getClassKey10() + " = " + key10PreparedExp + " ";
					break;
		}
		
		// Adding additional conditions for appropriate record status.
		if (ecValidationDataLevel != null && !"".equals(ecValidationDataLevel)) {
			// Only updating records which status less than or the same as the configured EC validation level.
			if ("P".equals(ecValidationDataLevel)) {
				// Records already at a higher status than the configured validation level are not
				// matched. Any other non-empty level adds no status filter.
				sql += " AND record_status IN ('P') ";
			}
			else if("V".equals(ecValidationDataLevel)) {
				sql += " AND record_status IN ('P','V') ";
			}
			else if ("A".equals(ecValidationDataLevel)) {
				sql += " AND record_status IN ('P','V','A') ";
			}
		}
		
		// Adding conditions for incremental write
		if (incrementalWrite) {
			// The brackets keep the ORs of the difference condition from binding looser than the
			// ANDs on the keys and record status. Without them, a row matching any single OR term
			// would be updated regardless of its keys.
			sql += " AND (" + getAttributesUpdate(tmg, true) + ")"; 
		}
		
		tmg.setUpdateStmt(sql);
		
		if (log.isDebugEnabled()) {
			log.debug("Setting update statement: " + sql);
		}

		// Closing current prepared statement
		if (tmg.getPstmtUpdate() != null) {	
			ConnectionFactory.cleanUp(null, tmg.getPstmtUpdate(), null);
		}
		
		// The update statement is prepared on the connection passed in and is cached with the
		// group, so it stays tied to that connection.
		tmg.setPstmtUpdate(con.prepareStatement(sql));
		
	}

	/** Returns the status update part of the update SQL */
	private String getUpdateStatusAttribute(String ecDataLevel) {
		if (ecDataLevel != null) {
			// As with insert, the status is a literal. It adds no parameter and must come before
			// LAST_UPDATED_BY so the parameter order stays as bound.
			return ", RECORD_STATUS = '" + ecDataLevel + "' ";
		}
		else {
			return "";
		}
	}
		
}
