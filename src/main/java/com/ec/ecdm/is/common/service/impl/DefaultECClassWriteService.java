/*
 * Writes class records into database views through JDBC. insertClassRecord builds an INSERT and a
 * matching UPDATE from the record's valued attributes, binds the values, and runs the insert; if
 * the insert fails with error code 1, it binds the key values and runs the update instead. The
 * connection, both prepared statements and the debug parameter maps are instance fields shared
 * across calls, so initializeService must open the connection first, and finalizeService closes
 * everything so that a later initializeService reconnects. Column order, parameter positions and
 * key positions all follow the order of getAttributesWithValue, so that order must be the same
 * when statements are built and when values are bound.
 */
package com.ec.ecdm.is.common.service.impl;

import com.ec.ecdm.is.common.database.ConnectionFactory;
import com.ec.ecdm.is.common.database.impl.ECDMConnectionFactory;
import com.ec.ecdm.is.common.exception.ECClassException;
import com.ec.ecdm.is.common.model.ClassAttributeUOM;
import com.ec.ecdm.is.common.model.ClassRecord;
import com.ec.ecdm.is.common.model.ECClassAttribute;
import com.ec.ecdm.is.common.model.ECClassAttributeValue;
import com.ec.ecdm.is.common.service.ECClassWriteService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Instances hold mutable connection and statement state between calls, so one instance should
 * serve one caller at a time.
 */
public class DefaultECClassWriteService implements ECClassWriteService {

    /**
     * Column used in place of an OBJECT_ID attribute when the class type is DATA; it is
     * lower-cased before it goes into the SQL.
     */
    private static final String ATTRIBUTE_OBJECT_CODE = "OBJECT_CODE";
    private static final String ATTRIBUTE_OBJECT_ID = "OBJECT_ID";

    /**
     * Null until initializeService and again after finalizeService; insertClassRecord refuses to
     * run while it is null.
     */
    private Connection conn = null;
    /**
     * When null, initializeService asks the factory for its default connection instead of a named
     * one.
     */
    private String ecSystem = null;
    /**
     * Compared to the record's class name ignoring case, to decide whether insertPS and updatePS
     * can be reused.
     */
    private String currentClassName = null;

    private static Logger log = Logger.getLogger(DefaultECClassWriteService.class);

    /**
     * setConnectionFactory must replace this before initializeService for the new factory to
     * supply the connection.
     */
    private ConnectionFactory connectionFactory = new ECDMConnectionFactory();

    /**
     * Statements for the current class; a class switch closes and replaces them, and
     * finalizeService closes them.
     */
    private PreparedStatement insertPS = null;
    private PreparedStatement updatePS = null;

    /**
     * SQL text that the statements are prepared from and that debug logging renders.
     */
    private StringBuilder insertSQL = new StringBuilder();
    private StringBuilder updateSQL = new StringBuilder();
    /**
     * Map from 1-based parameter position to bound value, used only to render readable SQL in
     * debug logs; a null value is stored as the text NULL.
     */
    private Map<Integer, Object> insertSQLAttribute = new HashMap<>();
    private Map<Integer, Object> updateSQLAttribute = new HashMap<>();

    /**
     * Set the connection factory. The factory will be used
     * instead of the default
     *
     * @param connectionFactory
     */
    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;

    }

    /**
     * Insert a row with the given data into the view of its class.
     * <p/>
     * The view is determined from the given data.
     *
     * @param classRecord The data that should be inserted into the view
     */
    @Override
    public int insertClassRecord(ClassRecord classRecord, boolean forceCommit) throws ECClassException {

        // This unchecked exception escapes directly and is not wrapped in ECClassException.
        if (conn == null) {
            throw new IllegalStateException("Connection should be opened before inserting classes. Call initializeService method before trying to insert class data");
        }
        String className = classRecord.getEcClass().getName();
        String viewName = classRecord.getEcClass().getViewName();

        int status = OPERATION_OK;
        try {
            // Per-record scratch state is reset so that values from an earlier record cannot
            // appear in this record's debug SQL.
            insertSQLAttribute.clear();
            updateSQLAttribute.clear();
            insertSQL = new StringBuilder();
            updateSQL = new StringBuilder();

            // Reuse assumes this record has the same valued attributes in the same order as the
            // record the statements were built from, because parameter positions follow that
            // order.
            if (className.equalsIgnoreCase(currentClassName)) {
                if (insertPS == null) {
                    buildInsertUpdateStatements(viewName, classRecord);
                }

            } else {
                //Switching classes, prepared statement (and row) must be discarded
                if (insertPS != null) {
                    // The old statements are closed before new ones replace them, so they are not
                    // left open on the connection.
                    connectionFactory.cleanUp(null, insertPS, null);
                    connectionFactory.cleanUp(null, updatePS, null);
                }

                buildInsertUpdateStatements(viewName, classRecord);

            }

            // With forceCommit, a failed row comes back as OPERATION_FAILED; without it, an
            // IllegalStateException escapes, which the catch below does not handle.
            status = prepareAndExecuteRow(className, classRecord, forceCommit);

        } catch (SQLException e) {
            // Only statement preparation reaches this catch, because prepareAndExecuteRow handles
            // SQL errors from binding and executing itself.
            String errorMessage = "Could not perform database operation";
            throw new ECClassException(errorMessage, e);
        }

        return status;
    }

    /**
     * Runs the insert and falls back to the update when the driver reports error code 1;
     * usedParameters is the first update position left free for key values. Any other SQL error,
     * or a failing update, is rethrown to prepareAndExecuteRow.
     */
    private void executeStatement(ClassRecord classData, int usedParameters) throws SQLException {
        try {
            if (log.isDebugEnabled()) {
                String buildSQL = insertSQL.toString();
                // Each ? is replaced in turn with its bound value; the pattern [?] matches a
                // literal question mark, and quoteReplacement stops a $ or \ in a value from being
                // read as a group reference.
                for (int i = 1; i <= insertSQLAttribute.size(); i++) {
                    buildSQL = buildSQL.replaceFirst("[?]", Matcher.quoteReplacement(insertSQLAttribute.get(i).toString()));
                }

                log.debug("Insert SQL: " + buildSQL);
            }

            insertPS.execute();
        } catch (SQLException sqle) {
            if (sqle.getErrorCode() == 1) { //unique constraint violation, try to update
                log.warn("Could not insert row to database. Will now try to update.");

                // Example: attributes A(key), B, C(key), D give SET B=?,D=? at positions 1 and 2,
                // so usedParameters is 3, and A and C bind at 3 and 4 in WHERE A=? AND C=?.
                int i = usedParameters; //Key parameters follow the SET parameters
                for (ECClassAttribute curClassAttribute : classData.getAttributesWithValue()) {
                    if (curClassAttribute.isKey()) {
                        // Type codes follow setInsertValue: 0 binds a string, 1 a double, and 2 a
                        // timestamp built from the date.
                        if (curClassAttribute.getType().equals(0)) {
                            updatePS.setString(i, classData.getAttributeValue(curClassAttribute).getStringValue());
                            updateSQLAttribute.put(i, classData.getAttributeValue(curClassAttribute).getStringValue());
                        } else if (curClassAttribute.getType().equals(1)) {
                            updatePS.setDouble(i, classData.getAttributeValue(curClassAttribute).getNumericValue());
                            updateSQLAttribute.put(i, classData.getAttributeValue(curClassAttribute).getNumericValue());
                        } else if (curClassAttribute.getType().equals(2)) {
                            Date dateValue = classData.getAttributeValue(curClassAttribute).getDateValue();
                            updatePS.setTimestamp(i, new Timestamp(dateValue.getTime()));
                            updateSQLAttribute.put(i, dateValue);
                        }
                        // Only key attributes advance the position, matching the AND-joined key
                        // conditions in the WHERE clause.
                        i++;
                    }
                }

                if (log.isDebugEnabled()) {
                    String buildSQL = updateSQL.toString();
                    for (int j = 1; j <= updateSQLAttribute.size(); j++) {
                        buildSQL = buildSQL.replaceFirst("[?]", Matcher.quoteReplacement(updateSQLAttribute.get(j).toString()));
                    }

                    log.debug("Error message was: " + sqle.getMessage());
                    log.debug("UPDATE SQL being prepared: " + buildSQL);
                }

                try {
                    // The SET values were already bound by populatePreparedStatements, so only the
                    // key values had to be added here.
                    updatePS.execute();
                } catch (SQLException updateFailed) {
                    if (log.isDebugEnabled())
                        log.debug("Failed to perform update. Further handling determined by the commit options...");

                    throw updateFailed;
                }
            } else {
                throw sqle;
            }
        }
    }


    /**
     * Binds and runs one row; forceCommit decides whether an SQL error stops the caller with an
     * IllegalStateException or is logged and returned as OPERATION_FAILED.
     */
    private int prepareAndExecuteRow(String targetClass, ClassRecord classData, boolean forceCommit) {
        int status = OPERATION_OK;

        try {
            int usedParameters = populatePreparedStatements(classData);
            executeStatement(classData, usedParameters);
        } catch (SQLException e) {
            String errorMessage = "Could not write row to database. Table: " + targetClass + " - Message "
                    + e.getMessage();
            log.error(errorMessage);
            if (!forceCommit) {
                throw new IllegalStateException("Failed to write data to database");
            } else {
                status = OPERATION_FAILED;
            }
        }

        return status;

    }

    /**
     * Binds every valued attribute into insertPS at consecutive positions from 1, and each non-key
     * one into updatePS. It returns the count of non-key attributes plus one, which is where the
     * update's key parameters start.
     */
    private int populatePreparedStatements(ClassRecord classData) throws SQLException {
        //Both update and insert statements are filled
        log.debug("********* Preparing new row *********");

        int i = 1; // Start index at 1
        int updateIndex = 1;
        String delim = "";
        for (ECClassAttribute dataAttribute : classData.getAttributesWithValue()) {

            // A null value is bound as SQL NULL of the attribute's type.
            ECClassAttributeValue dataAttributeValue = classData.getAttributeValue(dataAttribute);
            i = setInsertValue(dataAttribute, dataAttributeValue, i);

            // only non-key values advance the update index
            updateIndex = setUpdateValue(dataAttribute, dataAttributeValue, updateIndex);

            delim = ",";
        }
        // first index of the update's key parameters
        return updateIndex;
    }

    /**
     * Binds one value at position i and returns i plus one; the position advances for every
     * attribute, so insert positions stay aligned with the column list even for a type outside 0
     * to 2.
     */
    private int setInsertValue(ECClassAttribute dataAttribute, ECClassAttributeValue dataAttributeValue, int i) throws SQLException {

        if (dataAttribute.getType().equals(0)) {
            if (dataAttributeValue == null) {
                insertPS.setNull(i, Types.VARCHAR);
                insertSQLAttribute.put(i, "NULL");
            } else {
                insertPS.setString(i, dataAttributeValue.getStringValue());
                insertSQLAttribute.put(i, dataAttributeValue.getStringValue());
            }
        } else if (dataAttribute.getType().equals(1)) {
            if (dataAttributeValue == null) {
                insertPS.setNull(i, Types.NUMERIC);
                insertSQLAttribute.put(i, "NULL");
            } else {
                insertPS.setDouble(i, dataAttributeValue.getNumericValue());
                insertSQLAttribute.put(i, dataAttributeValue.getNumericValue());
            }
        } else if (dataAttribute.getType().equals(2)) {
            if (dataAttributeValue == null) {
                insertPS.setNull(i, Types.DATE);
                insertSQLAttribute.put(i, "NULL");
            } else {
                // The date goes in as a Timestamp built from its epoch milliseconds, so the time
                // of day is kept; the debug map stores the Date itself.
                Date dateValue = dataAttributeValue.getDateValue();
                insertPS.setTimestamp(i, new Timestamp(dateValue.getTime()));
                insertSQLAttribute.put(i, dateValue);
            }
        }

        i++;

        return i;
    }

    /**
     * Works like setInsertValue but fills the SET part of updatePS; key attributes are skipped
     * without advancing i, because they bind later in the WHERE clause.
     */
    private int setUpdateValue(ECClassAttribute dataAttribute, ECClassAttributeValue dataAttributeValue, int i) throws SQLException {
        if (!dataAttribute.isKey()) {
            if (dataAttribute.getType().equals(0)) {
                if (dataAttributeValue == null) {
                    updatePS.setNull(i, Types.VARCHAR);
                    updateSQLAttribute.put(i, "NULL");
                } else {
                    updateSQLAttribute.put(i, dataAttributeValue.getStringValue());
                    updatePS.setString(i, dataAttributeValue.getStringValue());
                }
            } else if (dataAttribute.getType().equals(1)) {
                if (dataAttributeValue == null) {
                    updatePS.setNull(i, Types.NUMERIC);
                    updateSQLAttribute.put(i, "NULL");
                } else {
                    updateSQLAttribute.put(i, dataAttributeValue.getNumericValue());
                    updatePS.setDouble(i, dataAttributeValue.getNumericValue());
                }
            } else if (dataAttribute.getType().equals(2)) {
                if (dataAttributeValue == null) {
                    updatePS.setNull(i, Types.DATE);
                    updateSQLAttribute.put(i, "NULL");
                } else {
                    Date dateValue = dataAttributeValue.getDateValue();
                    updatePS.setTimestamp(i, new Timestamp(dateValue.getTime()));
                    updateSQLAttribute.put(i, dateValue);
                }
            }
            i++;
        }

        return i;
    }

    @Override
    public int insertClassRecords(List<ClassRecord> classDataList, boolean forceCommit) {
        throw new UnsupportedOperationException("Not supported yet");
    }

    @Override
    public void setSystemName(String ecSystem) {
        this.ecSystem = ecSystem;
    }

    /**
     * Each reference is nulled after cleanup, so a repeat call does nothing and the next
     * initializeService opens a fresh connection.
     */
    @Override
    public void finalizeService() {

        if (conn != null) {
            connectionFactory.cleanUp(conn, null, null);
            conn = null;//Set null to ensure reconnection
        }

        if (insertPS != null) {
            connectionFactory.cleanUp(null, insertPS, null);
            insertPS = null;
        }

        if (updatePS != null) {
            connectionFactory.cleanUp(null, updatePS, null);
            updatePS = null;
        }
    }

    /**
     * Opens a connection only if none is open, so repeated calls keep the current one; naming and
     * SQL failures become an IllegalStateException with the cause attached.
     */
    @Override
    public void initializeService() {
        try {
            if (conn == null) {
                if (ecSystem != null) {
                    conn = connectionFactory.getConnection(ecSystem);
                } else {
                    conn = connectionFactory.getConnection();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Problems connection to database", e);
        } catch (NamingException e) {
            throw new IllegalStateException("Problems connection to database", e);
        }

    }

    /**
     * Both SQL texts are built in step, so the column pass must run before the values pass, as
     * each appends to the same builders. Example with A(key), B, C(key), D in view V: INSERT INTO
     * V(A,B,C,D) VALUES(?,?,?,?) and UPDATE V SET B=?,D=? WHERE A=? AND C=?.
     */
    private void buildInsertUpdateStatements(String viewName, ClassRecord classData) throws SQLException {

        insertSQL.append("INSERT INTO ").append(viewName).append("(");
        updateSQL.append("UPDATE ").append(viewName).append(" SET ");
        buildColumnDefinition(classData);
        insertSQL.append(") VALUES(");
        updateSQL.append(" WHERE ");
        buildValuesAndWhereClause(classData);

        insertPS = conn.prepareStatement(insertSQL.toString());
        updatePS = conn.prepareStatement(updateSQL.toString());
    }

    /**
     * Adds every valued attribute to the insert column list and each non-key one as a SET
     * assignment, comma-separated; for a DATA class, OBJECT_ID is written as object_code.
     */
    private void buildColumnDefinition(ClassRecord classData) {
        String delim = "";
        String updateDelim = "";

        for (ECClassAttribute dataAttribute : classData.getAttributesWithValue()) {
            String attributeName = dataAttribute.getName();
            String classType = classData.getEcClass().getType();

            if (classType.equals("DATA") && attributeName.equalsIgnoreCase("OBJECT_ID")) {
                attributeName = ATTRIBUTE_OBJECT_CODE.toLowerCase();
            }

            insertSQL.append(delim).append(attributeName);

            if (!dataAttribute.isKey()) {
                //If this is a convertible value, use conversion
                String attributeValueExpression = "=?";
                // For a convertible unit, the placeholder is wrapped in ecdp_unit.convertValue
                // with the from and to units as quoted literals, so the bound value passes through
                // that database function.
                ClassAttributeUOM attUOM = classData.getAttributeUOM(dataAttribute);
                if (attUOM != null && attUOM.convertible()) {
                    attributeValueExpression = " = ecdp_unit.convertValue(?,'"
                            + escapeLiteral(attUOM.getFromUOM()) + "', '"
                            + escapeLiteral(attUOM.getToUOM()) + "') ";
                }
                updateSQL.append(updateDelim).append(attributeName).append(attributeValueExpression);
                updateDelim = ",";
            }

            delim = ",";
        }

    }

    /**
     * Doubles single quotes so that a unit name cannot end the SQL literal, so m'2 becomes m''2; a
     * null value becomes the text null through String.valueOf.
     */
    private static String escapeLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Adds one insert placeholder per valued attribute and one WHERE condition per key attribute,
     * joined by AND; keys are compared with a plain =? even when their insert placeholder uses a
     * unit conversion.
     */
    private void buildValuesAndWhereClause(ClassRecord classData) {
        String delim = "";
        String updateDelim = "";

        for (ECClassAttribute dataAttribute : classData.getAttributesWithValue()) {

            //If this is a convertible value, use conversion
            String attributeValueExpression = "?";
            ClassAttributeUOM attUOM = classData.getAttributeUOM(dataAttribute);
            if (attUOM != null && attUOM.convertible()) {
                attributeValueExpression = "ecdp_unit.convertValue(?,'"
                        + escapeLiteral(attUOM.getFromUOM()) + "', '"
                        + escapeLiteral(attUOM.getToUOM()) + "') ";
            }

            insertSQL.append(delim).append(attributeValueExpression);

            String attributeName = dataAttribute.getName();
            String classType = classData.getEcClass().getType();

            if (dataAttribute.isKey()) {

                // Applies the same DATA OBJECT_ID renaming as the column list, so the WHERE column
                // matches the inserted column.
                if ((classType.equals("DATA")) && attributeName.equalsIgnoreCase(ATTRIBUTE_OBJECT_ID)) {
                    attributeName = ATTRIBUTE_OBJECT_CODE.toLowerCase();
                } else {
                    attributeName = dataAttribute.getName();
                }

                updateSQL.append(updateDelim).append(attributeName).append("=? ");
                updateDelim = " AND ";
            }
            delim = ",";
        }

        // Closes the VALUES list; the update text needs no closing part.
        insertSQL.append(")");

    }
}
