/*
 * Turns a prepared-statement string and its ordered column values into a literal SQL statement and
 * appends it to a file. generateSql fills each ? with a literal built from the value's SQL type,
 * converting numbers between units first when needed. writeStatement chains it to writeToFile and
 * logs any checked failure as a warning. The output file is resolved once and then kept in a
 * static field shared by all callers.
 */
package com.ec.frmw.is.engine.util;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOClass;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOColValue;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOProperty;
import com.ec.eccore.util.unitconversion.UnitConversion;
import com.ec.eccore.util.unitconversion.UnitConversionException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * Class to create sql statements and write them to a file.
 *
 */
public class SQLWriter {

    private static final Logger log = Logger.getLogger(SQLWriter.class);

    /**
     * Resolved on the first write and reused afterwards, so a later change to the log-directory
     * property does not move the file.
     */
    private static File sqlStatements = null;

    /**
     * sortedValue must hold DAOColValue items in the same order as the ? marks. daoClass may be
     * null, in which case no data unit is known and numbers are written without conversion.
     */
    public static String generateSql(String preparedStatementString, List sortedValue, DAOClass daoClass)
            throws ParseException, SQLException, DAOException, UnitConversionException {

        UnitConversion converter = null;

        converter = new UnitConversion();

        boolean isDebug = log.isDebugEnabled();
        String stringValue = null;

        String sqlStatement = preparedStatementString;
        Iterator it = sortedValue.iterator();
        // Each pass fills the leftmost remaining ? after the text inserted by earlier values.
        // Surplus values change nothing once no ? is left, and placeholders without a value
        // stay as ?.
        int searchFrom = 0;
        while (it.hasNext()) {
            DAOColValue values = (DAOColValue) it.next();
            String propertyName = values.getProperty();
            int datatype = values.getDatatype();
            String value = values.getValue();
            // INTEGER and FLOAT fall through to DOUBLE, so all three numeric types share one
            // conversion and validation path.
            switch (datatype) {
                case Types.INTEGER:

                case Types.FLOAT:

                case Types.DOUBLE:
                    // A null or empty number becomes the SQL literal null, with no unit lookup.
                    if ((value != null) && !(value.equals(""))) {


                        String dataUnit = null;
                        String viewUnit = null;

                        // The data unit comes from the property's dataunit attribute, while the
                        // view unit comes from the column value itself; an empty view unit counts
                        // as none.
                        if (daoClass != null) {
                            DAOProperty daoProperty = daoClass.getProperty(propertyName);
                            if (daoProperty != null) {
                                dataUnit = daoProperty.getAttributeValue("dataunit");
                            }
                        }
                        if ((values.getObjectViewUnit() != null) && (values.getObjectViewUnit().length() > 0)) {
                            viewUnit = values.getObjectViewUnit();
                        }

                        // Conversion runs only when both units are non-empty and differ; for
                        // example, value 2 with view unit km and data unit m is passed to convert
                        // as (km, m, 2), and the result replaces the value.
                        if (dataUnit != null &&
                                (!dataUnit.equals("")) &&
                                viewUnit != null && (!viewUnit.equals("")) && !(viewUnit.equals(dataUnit))) {

                            // viewUnit and dataUnit are set and differ, therefore convert
                            if (isDebug) {
                                log.debug("dataUnit[" + dataUnit + "] does not equal " +
                                        "viewUnit[" + viewUnit +
                                        "] About to convert values...");
                            }

                            if (converter == null) {
                                converter = new UnitConversion();
                            }

                            BigDecimal newValue = new BigDecimal(value);
                            try {
                                newValue = converter.convert(viewUnit, dataUnit, newValue);
                            } catch (UnitConversionException e) {
                                // An error occured, throw it further
                                log.error("Unit convertion failed", e);
                                throw e;
                            } catch (ParseException e) {
                                // Parser failed, throw it further
                                throw e;
                            }
                            // BigDecimal.toString can give scientific notation such as 1E+3 for
                            // some scales, and that text is what goes into the SQL.
                            value = newValue.toString();
                            if (isDebug) {
                                log.debug("Converted value: " + value);
                            }
                        }
                        try {
                            // Parsing again checks that the final text, converted or not, is a
                            // number, so non-numeric input becomes a DAOException naming the
                            // property instead of reaching the SQL.
                            new BigDecimal(value);
                        } catch (NumberFormatException e) {
                            throw new DAOException("Invalid number[" + e.getMessage() + "] in " + propertyName);
                        }

                        stringValue = value;
                    } else {
                        stringValue = "null";
                    }
                    break;
                // Quoted, with inner quotes doubled, so an empty string gives '' rather
                // than null. A null value gives SQL null.
                case Types.VARCHAR:
                    stringValue = value == null ? "null" : "'" + escapeQuotes(value) + "'";
                    break;
                case Types.DATE:
                    // Date text is inserted inside quotes exactly as given; unlike VARCHAR, an
                    // empty string becomes null here.
                    if ((value != null) && !(value.equals(""))) {

                        stringValue = "'" + escapeQuotes(value) + "'";
                    } else {
                        stringValue = "null";
                    }
                    break;
            }
            // Example: sqlStatement: Insert into Test (testID, value) values ( ?, ?)
            int idx = sqlStatement.indexOf('?', searchFrom);
            // Tracing the example with values 7 and it's: the first ? becomes 7 and searchFrom
            // moves past it, then the second becomes 'it''s', giving values ( 7, 'it''s').
            if (idx >= 0) {
                sqlStatement = sqlStatement.substring(0, idx) + stringValue + sqlStatement.substring(idx + 1);
                searchFrom = idx + stringValue.length();
            }
        }

        // The semicolon and newline let successive statements sit one per line in the appended
        // file.
        return sqlStatement + ";\n";

    }

    // Doubles single quotes so the value can sit inside an SQL string literal
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Every checked failure from generateSql is logged as a warning and not rethrown, so nothing
     * is written for that statement and the caller gets no exception.
     */
    public static void writeStatement(String preparedStatementString, List sortedValue, DAOClass daoClass) {

        try {
            String sqlStatement = generateSql(preparedStatementString, sortedValue, daoClass);
            writeToFile(sqlStatement);
        } catch (ParseException e) {
            log.warn(e);
        } catch (SQLException e) {
            log.warn(e);
        } catch (DAOException e) {
            log.warn(e);
        } catch (UnitConversionException e) {
            log.warn(e);
        }
    }

    public static void writeToFile(String sqlStatement){

        try {
            if(sqlStatements == null){
                // The directory comes from the jboss.server.log.dir system property; if that
                // property is unset, string concatenation makes the path start with the text null.
                String logPath = System.getProperty("jboss.server.log.dir");
                sqlStatements = new File(logPath + File.separator + "SQLStatements.sql");
            }
            if(!sqlStatements.exists()){
                sqlStatements.createNewFile();
            }
            // The stream is opened in append mode and closed after each statement, so every call
            // adds to the end of the file and releases it at once.
            FileOutputStream fos = new FileOutputStream(sqlStatements, true); // true = append file
            try {
                // getBytes encodes with the platform default charset.
                fos.write(sqlStatement.getBytes());
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            // I/O failures go to standard output, not to the logger, and the caller sees no
            // exception.
            System.out.println("Could not create file\n"+e.getMessage());
        }
    }
}
