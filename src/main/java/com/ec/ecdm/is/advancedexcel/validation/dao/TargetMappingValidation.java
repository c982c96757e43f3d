/*
 * Checks the target-column mappings of one interface code and reports the first problem it finds
 * as a text message. Each public check runs its own SQL on a connection the caller supplies,
 * joining imp_source_mapping to imp_target_mapping through ec_key, and returns null when nothing
 * is wrong. validateTargetKey hands each key pair to validateThisTargetKey, and validateUOMS calls
 * uomExists for each mapped row on the same connection. Each method releases its own statement and
 * result set, but the connection is never passed to cleanup and stays with the caller.
 */
package com.ec.ecdm.is.advancedexcel.validation.dao;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Validations on target column mapping.
 */
public class TargetMappingValidation {

	private static Logger log = Logger.getLogger(TargetMappingValidation.class);

	/**
	 * Shared by every method: each one overwrites it with its own query before preparing it, and
	 * it is read only for preparing and logging. So uomExists replacing it while validateUOMS is
	 * still reading rows does not touch the statement validateUOMS already prepared.
	 */
	private String sql = null;

	/**
	 * Validate that target class/attribute are valid.
	 * 
	 * @param conn
	 * @param interfaceCode
	 * @return
	 */
	public String validateClassAttribute(Connection conn, String interfaceCode) {
		// Returns null when every mapped class/attribute pair of the interface exists in
		// class_attribute; otherwise it returns a message naming the first pair that does not.
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String statusInfo = null;

		log.debug(">> In validateClassAttribute...");

		// The MINUS keeps this interface's mappings whose class and attribute pair has no row in
		// class_attribute, so every row returned is an invalid target. Both halves filter on the
		// interface code, which is why the same value is bound twice.
		sql = "SELECT tm.ec_key, tm.class, tm.attribute FROM imp_source_mapping sm, imp_target_mapping tm WHERE sm.ec_key = tm.ec_key AND sm.interface_code = ? "
		+ "MINUS "
		+ "SELECT tm.ec_key, tm.class, tm.attribute FROM imp_source_mapping sm, imp_target_mapping tm, class_attribute ca WHERE sm.ec_key = tm.ec_key AND ca.class_name = tm.class AND ca.attribute_name = tm.attribute AND sm.interface_code = ?";

		log.debug("Trying to run " + sql);

		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, interfaceCode);
			pstmt.setString(2, interfaceCode);

			rs = pstmt.executeQuery();

			// Only the first returned row is reported, because the message is built once and the
			// loop stops. An empty result leaves statusInfo null, meaning the check passed.
			while (rs.next()) {
				String ecKey = rs.getString("EC_KEY");
				String className = rs.getString("CLASS");
				String attributeName = rs.getString("ATTRIBUTE");

				if (statusInfo == null) {
					statusInfo = "Interface: " + interfaceCode + ", " + ecKey + ", " + className + ", " + attributeName + " > Validation failed. Class/Attribute does not exist";
					break;
				}
			}
		}
		catch (SQLException e) {
			log.fatal("Not able to read Path Origin for interface: " + interfaceCode);
			// A query failure is reported as a failed validation rather than as a pass, so a
			// caller treating null as success does not accept mappings that could not be read.
			statusInfo = "Interface: " + interfaceCode + " > Validation failed. Not able to read class/attribute mappings";
		}
		finally {
			// pstmt is null only when prepareStatement failed, so there is then nothing to
			// release.
			if (pstmt != null) {
				ConnectionFactory.cleanUp(null, pstmt, rs);
			}
		}

		return statusInfo;
	}

	/**
	 * Validate target keys.
	 * 
	 * If there is a KEY_X, make sure that its corresponding CLASS_KEY_X has a value.
	 * Also, make sure that CLASS_KEY_X is pointing to KEY_X.
	 * 
	 * @param conn
	 * @param interfaceCode
	 * @return
	 */
	public String validateTargetKey(Connection conn, String interfaceCode) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String statusInfo = null;

		log.debug(">> In validateTargetKey...");

		sql = "SELECT tm.class_key_1,tm.class_key_2,tm.class_key_3,tm.class_key_4,tm.class_key_5,tm.class_key_6,tm.class_key_7,tm.class_key_8,tm.class_key_9,tm.class_key_10,"
			+ "sm.key_1,sm.key_2,sm.key_3,sm.key_4,sm.key_5,sm.key_6,sm.key_7,sm.key_8,sm.key_9,sm.key_10 "
			+ "FROM imp_target_mapping tm, imp_source_mapping sm WHERE tm.ec_key = sm.ec_key AND sm.interface_code = ?";

		log.debug("Trying to run " + sql);

		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, interfaceCode);

			rs = pstmt.executeQuery();

			// Every row is read, but once a pair fails all later checks are skipped because
			// statusInfo is no longer null. The result is therefore the first failing pair, taken
			// in order 1 to 10, of the first failing row.
			while (rs.next()) {
				String classKey1 = rs.getString("CLASS_KEY_1");
				String classKey2 = rs.getString("CLASS_KEY_2");
				String classKey3 = rs.getString("CLASS_KEY_3");
				String classKey4 = rs.getString("CLASS_KEY_4");
				String classKey5 = rs.getString("CLASS_KEY_5");
				String classKey6 = rs.getString("CLASS_KEY_6");
				String classKey7 = rs.getString("CLASS_KEY_7");
				String classKey8 = rs.getString("CLASS_KEY_8");
				String classKey9 = rs.getString("CLASS_KEY_9");
				String classKey10 = rs.getString("CLASS_KEY_10");
				String key1 = rs.getString("KEY_1");
				String key2 = rs.getString("KEY_2");
				String key3 = rs.getString("KEY_3");
				String key4 = rs.getString("KEY_4");
				String key5 = rs.getString("KEY_5");
				String key6 = rs.getString("KEY_6");
				String key7 = rs.getString("KEY_7");
				String key8 = rs.getString("KEY_8");
				String key9 = rs.getString("KEY_9");
				String key10 = rs.getString("KEY_10");

				// Pair n always joins the source KEY_n value with the target CLASS_KEY_n value
				// from the same row.
				if (statusInfo == null) {
					statusInfo = validateThisTargetKey("CLASS_KEY_1", "KEY_1", classKey1, key1, interfaceCode);
				}

				if (statusInfo == null) {
					statusInfo = validateThisTargetKey("CLASS_KEY_2", "KEY_2", classKey2, key2, interfaceCode);
				}

				if (statusInfo == null) {
					statusInfo = validateThisTargetKey("CLASS_KEY_3", "KEY_3", classKey3, key3, interfaceCode);
				}

				if (statusInfo == null) {
					statusInfo = validateThisTargetKey("CLASS_KEY_4", "KEY_4", classKey4, key4, interfaceCode);
				}

				if (statusInfo == null) {
					statusInfo = validateThisTargetKey("CLASS_KEY_5", "KEY_5", classKey5, key5, interfaceCode);
				}

				if (statusInfo == null) {
					statusInfo = validateThisTargetKey("CLASS_KEY_6", "KEY_6", classKey6, key6, interfaceCode);
				}

				if (statusInfo == null) {
					statusInfo = validateThisTargetKey("CLASS_KEY_7", "KEY_7", classKey7, key7, interfaceCode);
				}

				if (statusInfo == null) {
					statusInfo = validateThisTargetKey("CLASS_KEY_8", "KEY_8", classKey8, key8, interfaceCode);
				}

				if (statusInfo == null) {
					statusInfo = validateThisTargetKey("CLASS_KEY_9", "KEY_9", classKey9, key9, interfaceCode);
				}

				if (statusInfo == null) {
					statusInfo = validateThisTargetKey("CLASS_KEY_10", "KEY_10", classKey10, key10, interfaceCode);
				}
			}
		}
		catch (SQLException e) {
			log.fatal("Not able to read Path Origin for interface: " + interfaceCode);
			statusInfo = "Interface: " + interfaceCode + " > Validation failed. Not able to read target keys";
		}
		finally {
			if (pstmt != null) {
				ConnectionFactory.cleanUp(null, pstmt, rs);
			}
		}

		return statusInfo;
	}

	/**
	 * Validate field columns.
	 * 
	 * @param classKey
	 * @param key
	 * @param classKeyValue
	 * @param keyValue
	 * @param interfaceCode
	 * @return
	 */
	private String validateThisTargetKey(String classKey, String key, String classKeyValue, String keyValue, String interfaceCode) {
		// classKey and key are column names, and the two values come from one row; a non-null
		// CLASS_KEY value must be the name of its own KEY column. For CLASS_KEY_2/KEY_2: null and
		// null passes, null and 'A' fails, 'KEY_2' and null fails, 'KEY_2' and 'A' passes, and
		// 'KEY_3' with any key value fails. The name comparison is case-sensitive.
		String statusInfo = null;
		if (classKeyValue == null && keyValue != null) {
			statusInfo = "Interface: " + interfaceCode + ", " + classKeyValue + ", " + keyValue + " > Validation failed. " + classKey + " should point to " + key;
		} else {
			if (classKeyValue != null && key.equals(classKeyValue) && keyValue == null) {
				statusInfo = "Interface: " + interfaceCode + ", " + classKeyValue + ", " + keyValue + " > Validation failed. " + classKey + " should point to " + key;
			} else {
				if (classKeyValue != null && !key.equals(classKeyValue)) {
					statusInfo = "Interface: " + interfaceCode + ", " + classKeyValue + ", " + keyValue + " > Validation failed.  " + classKey + " should point to " + key;
				}
			}
		}
		return statusInfo;
	}

	/**
	 * Validate target EC_Key exists.
	 * 
	 * @param conn
	 * @param interfaceCode
	 * @return
	 */
	public String validateTargetECKeyExist(Connection conn, String interfaceCode) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String statusInfo = null;

		log.debug(">> In validateTargetECKeyExist...");

		// Takes the non-null source ec_keys of this interface and removes those that have a row in
		// imp_target_mapping, so each remaining row is a source key with no target mapping. Only
		// the first one is reported.
		sql = "SELECT sm.ec_key FROM imp_source_mapping sm WHERE sm.ec_key IS NOT NULL AND sm.interface_code = ? "
			+ "MINUS "
			+ "SELECT tm.ec_key FROM imp_source_mapping sm, imp_target_mapping tm WHERE sm.ec_key = tm.ec_key AND sm.interface_code = ?";

		log.debug("Trying to run " + sql);

		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, interfaceCode);
			pstmt.setString(2, interfaceCode);

			rs = pstmt.executeQuery();

			while (rs.next()) {
				String ecKey = rs.getString("EC_KEY");

				if (ecKey != null) {
					if (statusInfo == null) {
						statusInfo = "Interface: " + interfaceCode + ", " + ecKey + " > Validation failed. " + ecKey + " does not exist in target mapping view";
						break;
					}
				}
			}
		}
		catch (SQLException e) {
			log.fatal("Not able to read Path Origin for interface: " + interfaceCode);
			statusInfo = "Interface: " + interfaceCode + " > Validation failed. Not able to read target mapping keys";
		}
		finally {
			if (pstmt != null) {
				ConnectionFactory.cleanUp(null, pstmt, rs);
			}
		}

		return statusInfo;
	}

	/**
	 * Validate units data.
	 * 
	 * @param conn
	 * @param interfaceCode
	 * @return
	 */
	public String validateUOMS(Connection conn, String interfaceCode) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String statusInfo = null;

		log.debug(">> In validateUOMS...");

		// Reads the unit pair of every target mapping of the interface. Rows are checked in result
		// order, and the first problem ends the loop.
		sql = "SELECT tm.ec_key, tm.from_unit, tm.to_unit FROM imp_target_mapping tm, imp_source_mapping sm WHERE tm.ec_key = sm.ec_key AND sm.interface_code = ?";

		log.debug("Trying to run " + sql);

		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, interfaceCode);

			rs = pstmt.executeQuery();

			while (rs.next()) {
				String fromUnit = rs.getString("from_unit");
				String toUnit = rs.getString("to_unit");
				String ecKey = rs.getString("ec_key");

				// Units must come as a pair. If both are null the row passes, if exactly one is
				// null the row fails and the message names the missing side, and if both are
				// present a known conversion is required.
				if (fromUnit != null) {
					if (toUnit == null) {
						statusInfo = "To unit is missing in the target mapping " + ecKey;
						break;
					} else {
						// Runs a second query on the same connection while this result set is
						// still open.
						boolean uomsExist = uomExists(conn, fromUnit, toUnit);
						if (!uomsExist) {
							statusInfo = "The given unit conversion '" + fromUnit + " to " + toUnit + "' is not defined.";
							break;
						}
					}
				} else {
					if (toUnit != null) {
						statusInfo = "From unit is missing in the target mapping " + ecKey;
						break;
					}
				}
			}
		}
		catch (SQLException e) {
			log.fatal("It was not possible to perform validation on unit of measure for the given target mappings");
			statusInfo = "It was not possible to perform validation on unit of measure for the given target mappings";
		}
		finally {
			if (pstmt != null) {
				ConnectionFactory.cleanUp(null, pstmt, rs);
			}
		}

		return statusInfo;
	}

	/**
	 * Counts conversion rows in either direction, so from 'a' to 'b' is accepted if
	 * tv_unit_conversion holds a to b or b to a. The binds go from, to, to, from to match the two
	 * OR branches.
	 */
	private boolean uomExists(Connection conn, String fromUOM, String toUOM) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		int nRowsFound = 0;

		sql = "SELECT count(from_unit) num_rows FROM tv_unit_conversion WHERE (from_unit = ? AND to_unit = ?) OR (from_unit = ? AND to_unit = ?)";

		log.debug("Trying to run " + sql);

		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, fromUOM);
			pstmt.setString(2, toUOM);
			pstmt.setString(3, toUOM);
			pstmt.setString(4, fromUOM);

			rs = pstmt.executeQuery();

			while (rs.next()) {
				nRowsFound = rs.getInt("NUM_ROWS");
			}
		}
		catch (SQLException e) {
			// On failure the count stays 0 and the method returns false, so validateUOMS then
			// reports the conversion as not defined.
			log.fatal("Not able to find unit conversion factors");
		}
		finally {
			if (pstmt != null) {
				ConnectionFactory.cleanUp(null, pstmt, rs);
			}
		}

		// Any positive count means at least one matching conversion row exists.
		return (nRowsFound == 0) ? false : true;
	}
}
