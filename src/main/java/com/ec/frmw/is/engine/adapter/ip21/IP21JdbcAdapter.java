/*
 * Reads process-historian data over one JDBC connection and turns the rows into samples for the
 * engine. initializeAdapter must run first: it checks the configuration, builds the SQL fragments
 * kept in fields (value expression, timestamp expressions, status filters, field and request
 * filters), opens the connection and can run an alive query. getSamples, getLatest and
 * getAggregation build one parameterised query per requested tag, run it through getSamplesFromDB
 * and record each tag's success or failure in a shared status object. getStatus hands that status
 * to the caller and starts a fresh one, and finalizeAdapter closes the connection.
 */
package com.ec.frmw.is.engine.adapter.ip21;

import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.frmw.is.engine.adapter.A_TagAdapter;
import com.ec.frmw.is.engine.adapter.I_TagAdapter;
import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.model.I_CommandObject;
import com.ec.frmw.is.engine.model.I_Sample;
import com.ec.frmw.is.engine.model.I_TagStatus;
import com.ec.frmw.is.engine.model.I_TagValue;
import com.ec.frmw.is.engine.model.impl.Sample;
import com.ec.frmw.is.engine.model.impl.Tag;
import com.ec.frmw.is.engine.model.impl.TagStatus;
import com.ec.frmw.is.engine.model.impl.TagValue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Instances hold one open connection and per-configuration SQL fragments, so a single instance
 * serves one configured data source. Query methods record per-tag outcomes in tagStatus instead of
 * throwing, so one failing tag does not stop the others.
 */
public class IP21JdbcAdapter extends A_TagAdapter implements I_TagAdapter {

    /**
     * Seconds per hour and per minute, used by getTimeStep to split a resolution given in seconds.
     */
    private static final int HOUR = 3600;
    private static final int MINUTE = 60;
    private static final String PARAMETER_PASSWORD = "pwd";
    private static final String PARAMETER_USERNAME = "username";
    private static final String PARAMETER_CONNECT_URL = "connecturl";
    private static final String PARAMETER_DB_DRIVER = "dbdriver";
    private static final String PARAMETER_ALIVE_QUERY = "check-valid-connection-sql";
    private static final String PARAMETER_FIELD_ID = "fieldid";
    private static final String PARAMETER_REQUEST = "request";
    private static final String PARAMETER_TIME_FIELD = "timestamp";
    private static final String PARAMETER_VALUEFUNCTION = "valuefunction";
    private static final String PARAMETER_TIMESTAMP_START = "timestampstart";
    private static final String PARAMETER_CHECK_STATUS_SAMPLE = "checkstatussample";
    private static final String PARAMETER_CHECK_STATUS_AGGREGATE = "checkstatusaggregate";
    /**
     * Accepts 0 to 29 characters drawn from letters, digits and _ . $ # -, so the configured value
     * function can be placed inside quotes in the select list without breaking out of them.
     */
    private static final Pattern validValueFunctionParameterPattern = Pattern.compile("^[a-zA-Z0-9_.$#-]{0,29}$");
    /**
     * Empty until initializeAdapter sets it to either a single space or a status filter; it is
     * concatenated straight into every history query.
     */
    private String statusCheckSample = "";
    /**
     * Stays empty, which means no status filter on aggregate queries, unless checkstatusaggregate
     * starts with y or t.
     */
    private String statusCheckAggregate = "";
    /**
     * When null, queries carry no FIELD_ID condition; otherwise the value is bound as an extra
     * parameter wrapped in FT(?).
     */
    private String fieldId;
    /**
     * When null, history queries carry no REQUEST condition; aggregate queries never use it.
     */
    private String request;
    /**
     * Select-list expression for the timestamp column in history queries, for example ISO8601(TS)
     * by default.
     */
    private String timestampHistory;
    private String valuefunction;
    /**
     * Select-list expression for the timestamp in aggregate queries; defaults to ISO8601(TS_START)
     * and can be overridden separately from timestampHistory.
     */
    private String timestampStart;
    private String adapterId = null;
    /**
     * Status code that the status filters compare against; it is never changed, so enabled filters
     * read STATUS=0.
     */
    private String bestQuality = "0";
    /**
     * Shared by every query method; it is null until initializeAdapter or setConnection supplies
     * one.
     */
    private Connection con = null;
    protected final Logger log = Logger.getLogger(getClass());
    private String password;
    /**
     * Collects the per-tag outcomes of query calls until getStatus swaps it for a new instance.
     */
    private I_TagStatus tagStatus = new TagStatus();
    private String userName;
    private String urlConnectString;
    private String dbDriver;
    private String aliveQuery;

    /**
     * Doubles single quotes, so a tag written O'X becomes O''X. In the query methods the result is
     * used only in log and status messages, while the queries bind the original name as a
     * parameter.
     */
    private String checkTag(String tag) {
        tag = tag.replace("'", "''");
        return tag;
    }

    @Override
    public void finalizeAdapter() throws ConfigurationException, AdapterException {
        if (con != null) {
            try {
                con.close();
            } catch (SQLException e) {
                throw new AdapterException("Could not close IP21 database connection", e);
            }
        }
    }

    @Override
    public String getAdapterId() {
        return adapterId;
    }

    /**
     * getAggregation
     *
     * @param tagsMap
     * @param fromDate
     * @param toDate
     * @param resolution
     * @param function
     * @return List<I_Sample>
     * @throws AdapterException
     */
    @Override
    public List<I_Sample> getAggregation(Map<String, Integer> tagsMap, String fromDate, String toDate, int resolution, int function) throws AdapterException {
        List<I_Sample> sampleList = new LinkedList<I_Sample>();

        if (log.isDebugEnabled()) {
            log.debug("Getting aggregated samples");
        }
        // Computed once for all tags; for resolution 3600 it yields "1:0:0", which is bound as the
        // period parameter in cases 1 to 4.
        String timeStep = getTimeStep(resolution);

        // Copies the keys so the loop can reassign the loop variable without touching the caller's
        // map; the Integer values are never read.
        List<String> tags = new LinkedList<String>();
        tags.addAll(tagsMap.keySet());
        for (String tag : tags) {
            String sql;
            List<String> sqlParams = new ArrayList<String>();
            Tag thisTag = new Tag();
            thisTag.setTagId(tag);
            try {
                // The unescaped name is kept for binding, because the escaped one only feeds the
                // messages in the catch blocks.
                String tagName = tag;
                tag = checkTag(tag);
                switch (function) {

                    case 0: {

                        // Bind values must be added in the same order as the ? markers in the SQL
                        // chosen below. The dates get ".000Z" appended, so callers pass timestamps
                        // to whole seconds without a zone suffix.
                        sqlParams.add(tagName);
                        sqlParams.add(fromDate + ".000Z");
                        sqlParams.add(toDate + ".000Z");
                        if (fieldId == null) {
                            if (request == null) {
                                // statusCheckSample sits between the NAME and TS conditions and
                                // has no placeholder, so it does not shift the parameter
                                // positions.
                                sql = "SELECT NAME, " + valuefunction + ", " + timestampHistory + " FROM HISTORY WHERE NAME = ? " + statusCheckSample + " AND TS >= ? AND TS < ?";
                            } else {
                                // The request value is added after the two dates because REQUEST =
                                // ? is the fourth marker.
                                sql = "SELECT NAME, " + valuefunction + ", " + timestampHistory + " FROM HISTORY WHERE NAME = ? " + statusCheckSample + " AND TS >= ? AND TS < ? AND REQUEST = ?";
                                sqlParams.add(request);
                            }
                        } else {

                            if (request == null) {
                                sql = "SELECT NAME, " + valuefunction + ", " + timestampHistory + " FROM HISTORY WHERE NAME = ? " + statusCheckSample + " AND TS >= ? AND TS < ? AND FIELD_ID = FT(?)";
                                sqlParams.add(fieldId);
                            } else {
                                // Here REQUEST = ? comes before FIELD_ID = FT(?), so request is
                                // added before fieldId to match.
                                sql = "SELECT NAME, " + valuefunction + ", " + timestampHistory + " FROM HISTORY WHERE NAME = ? " + statusCheckSample + " AND TS >= ? AND TS < ? AND REQUEST = ? AND FIELD_ID = FT(?)";
                                sqlParams.add(request);
                                sqlParams.add(fieldId);
                            }
                        }
                        break;
                    }
                    case 1: {

                        // Aggregate cases bind name, start, end and period in that order; the
                        // request filter is not applied to aggregates.
                        sqlParams.add(tagName);
                        sqlParams.add(fromDate + ".000Z");
                        sqlParams.add(toDate + ".000Z");
                        sqlParams.add(timeStep);

                        if (fieldId == null) {
                            // The window requires TS >= start and TS_END < end, so only periods
                            // that end before toDate are returned. The timestampStart expression
                            // supplies the third column read by getSamplesFromDB.
                            sql = "SELECT NAME, SUM, " + timestampStart + " FROM aggregates WHERE NAME = ? AND TS >= ? AND TS_END < ? " + statusCheckAggregate + " AND period = ?";
                        } else {
                            sql = "SELECT NAME, SUM, " + timestampStart + " FROM aggregates WHERE NAME = ? AND TS >= ? AND TS_END < ? " + statusCheckAggregate + " AND period = ? AND FIELD_ID = FT(?)";
                            sqlParams.add(fieldId);
                        }
                        break;
                    }
                    // Same query shape as case 1 but reads the AVG column.
                    case 2: {
                        sqlParams.add(tagName);
                        sqlParams.add(fromDate + ".000Z");
                        sqlParams.add(toDate + ".000Z");
                        sqlParams.add(timeStep);
                        if (fieldId == null) {
                            sql = "SELECT NAME, AVG, " + timestampStart + " FROM aggregates WHERE NAME = ? AND TS >= ? AND TS_END < ? " + statusCheckAggregate + " AND period = ?";
                        } else {
                            sql = "SELECT NAME, AVG, " + timestampStart + " FROM aggregates WHERE NAME = ? AND TS >= ? AND TS_END < ? " + statusCheckAggregate + " AND period = ? AND FIELD_ID = FT(?)";
                            sqlParams.add(fieldId);
                        }
                        break;
                    }
                    // Same query shape as case 1 but reads the MIN column.
                    case 3: {
                        sqlParams.add(tagName);
                        sqlParams.add(fromDate + ".000Z");
                        sqlParams.add(toDate + ".000Z");
                        sqlParams.add(timeStep);
                        if (fieldId == null) {
                            sql = "SELECT NAME, MIN, " + timestampStart + " FROM aggregates WHERE NAME = ? AND TS >= ? AND TS_END < ? " + statusCheckAggregate + " AND period = ?";
                        } else {
                            sql = "SELECT NAME, MIN, " + timestampStart + " FROM aggregates WHERE NAME = ? AND TS >= ? AND TS_END < ? " + statusCheckAggregate + " AND period = ? AND FIELD_ID = FT(?)";
                            sqlParams.add(fieldId);
                        }
                        break;
                    }
                    // Same query shape as case 1 but reads the MAX column.
                    case 4: {
                        sqlParams.add(tagName);
                        sqlParams.add(fromDate + ".000Z");
                        sqlParams.add(toDate + ".000Z");
                        sqlParams.add(timeStep);
                        if (fieldId == null) {
                            sql = "SELECT NAME, MAX, " + timestampStart + " FROM aggregates WHERE NAME = ? AND TS >= ? AND TS_END < ? " + statusCheckAggregate + " AND period = ?";
                        } else {
                            sql = "SELECT NAME, MAX, " + timestampStart + " FROM aggregates WHERE NAME = ? AND TS >= ? AND TS_END < ? " + statusCheckAggregate + " AND period = ? AND FIELD_ID = FT(?)";
                            sqlParams.add(fieldId);
                        }
                        break;
                    }
                    default: {
                        throw new AdapterException("Input function not supported by the IP21 Adapter: " + function);
                    }
                }

                // Rows from this tag are appended to the combined list, and the tag is marked
                // successful only after the query has returned.
                List<I_Sample> tmpSamples = getSamplesFromDB(sql, sqlParams);
                if (log.isDebugEnabled()) {
                    if (tmpSamples != null) {
                        log.debug("Samples retrieved: " + tmpSamples.size());
                    } else {
                        log.debug("Samples was null");
                    }

                }
                sampleList.addAll(tmpSamples);
                tagStatus.addSuccessful(thisTag);
            } catch (RuntimeException e) {
                log.error("Error caught while running aggregated function on tag " + tag + ": ", e);
                Throwable cause = e.getCause();
                if (cause != null) {
                    // The cause message is appended only when one exists, to avoid calling
                    // getMessage on null.
                    tagStatus.addError(thisTag, "Error caught while running aggregated function on tag " + tag + ": " + e.getMessage() + "cause: " + cause.getMessage());
                } else {
                    tagStatus.addError(thisTag, "Error caught while running aggregated function on tag " + tag + ": " + e.getMessage());
                }
            } catch (AdapterException e) {
                log.error("Error caught while running aggregated function on tag " + tag + ": ", e);
                Throwable cause = e.getCause();
                if (cause != null) {
                    tagStatus.addError(thisTag, "Error caught while running aggregated function on tag " + tag + ": " + e.getMessage() + "cause: " + cause.getMessage());
                } else {
                    tagStatus.addError(thisTag, "Error caught while running aggregated function on tag " + tag + ": " + e.getMessage());
                }
            }
        }
        return sampleList;
    }

    @Override
    public I_CommandObject[] getCommands() {
        return null;
    }

    /**
     * getLatest
     *
     * @param beforeTime
     * @param tagsMap
     * @return List<I_Sample>
     */
    @Override
    public List<I_Sample> getLatest(Map<String, Integer> tagsMap, String beforeTime) throws AdapterException {
        List<I_Sample> sampleList = new LinkedList<I_Sample>();

        // Declared outside the loop and reassigned for every tag.
        String sql = null;

        List<String> tags = new LinkedList<String>();
        tags.addAll(tagsMap.keySet());
        for (String tag : tags) {
            List<String> sqlParams = new ArrayList<String>();
            Tag thisTag = new Tag();
            thisTag.setTagId(tag);

            try {
                String tagName = tag;
                tag = checkTag(tag);
                if (fieldId == null) {
                    // The name is bound twice, once for the outer query and once for the MAX
                    // subquery, followed by the cutoff for the subquery.
                    sqlParams.add(tagName);
                    sqlParams.add(tagName);
                    sqlParams.add(beforeTime + ".000Z");
                    if (request == null) {
                        // Placeholder order is outer NAME, subquery NAME, subquery TS, outer TS,
                        // which matches the four values added here and on the next line.
                        sql = "SELECT NAME, " + valuefunction + ", " + timestampHistory + " FROM HISTORY WHERE NAME =? AND TS >= (SELECT MAX(TS) FROM HISTORY WHERE NAME = ? " + statusCheckSample + " AND " + " TS <= ? ) " + " AND TS <= ? " + statusCheckSample + " ORDER BY TS DESC";
                        sqlParams.add(beforeTime + ".000Z");
                    } else {
                        // Markers run NAME, NAME, TS, REQUEST, TS, REQUEST, so request and the
                        // cutoff are appended alternately below.
                        sql = "SELECT NAME, " + valuefunction + ", " + timestampHistory + " FROM HISTORY WHERE NAME =? AND TS >= (SELECT MAX(TS) FROM HISTORY WHERE NAME = ? " + statusCheckSample + " AND TS <= ? AND REQUEST = ? )" + " AND TS <= ? " + statusCheckSample + " AND REQUEST = ? ORDER BY TS DESC";
                        sqlParams.add(request);
                        sqlParams.add(beforeTime + ".000Z");
                        sqlParams.add(request);
                    }
                } else {
                    // With a field id the subquery's FT(?) follows its TS marker, so fieldId is
                    // added fourth, before the outer filters repeat.
                    sqlParams.add(tagName);
                    sqlParams.add(tagName);
                    sqlParams.add(beforeTime + ".000Z");
                    sqlParams.add(fieldId);
                    if (request == null) {
                        sql = "SELECT NAME, " + valuefunction + ", " + timestampHistory + " FROM HISTORY WHERE NAME =? AND TS >= (SELECT MAX(TS) FROM HISTORY WHERE NAME = ? " + statusCheckSample + " AND TS <= ? AND FIELD_ID = FT(?))" + " AND TS <= ? " + statusCheckSample + " AND FIELD_ID = FT(?) ORDER BY TS DESC";
                        sqlParams.add(beforeTime + ".000Z");
                        sqlParams.add(fieldId);
                    } else {
                        // Eight markers in total: NAME, NAME, TS, FT, REQUEST, then TS, FT and
                        // REQUEST again for the outer query, matching the eight values built here.
                        sql = "SELECT NAME, " + valuefunction + ", " + timestampHistory + " FROM HISTORY WHERE NAME = ? AND TS >= (SELECT MAX(TS) FROM HISTORY WHERE NAME = ? " + statusCheckSample + " AND TS <= ? AND FIELD_ID = FT(?) AND REQUEST = ?)" + " AND TS <= ? " + statusCheckSample + " AND FIELD_ID = FT(?) AND REQUEST = ? ORDER BY TS DESC";
                        sqlParams.add(request);
                        sqlParams.add(beforeTime + ".000Z");
                        sqlParams.add(fieldId);
                        sqlParams.add(request);
                    }
                }
                // A tag with no history at or before the cutoff makes the subquery return NULL, so
                // no rows match and the tag is still marked successful with no samples.
                List<I_Sample> tmpSamples = getSamplesFromDB(sql, sqlParams);
                sampleList.addAll(tmpSamples);
                tagStatus.addSuccessful(thisTag);
            } catch (RuntimeException e) {
                log.error("Error caught while running getLatest function on tag " + tag + ": ", e);
                Throwable cause = e.getCause();
                if (cause != null) {
                    tagStatus.addError(thisTag, "Error caught while running getLatest function on tag " + tag + ": " + e.getMessage() + "cause: " + cause.getMessage());
                } else {
                    tagStatus.addError(thisTag, "Error caught while running getLatest function on tag " + tag + ": " + e.getMessage());
                }
            } catch (AdapterException e) {
                log.error("Error caught while running getLatest function on tag " + tag + ": ", e);
                Throwable cause = e.getCause();
                if (cause != null) {
                    tagStatus.addError(thisTag, "Error caught while running getLatest function on tag " + tag + ": " + e.getMessage() + "cause: " + cause.getMessage());
                } else {
                    tagStatus.addError(thisTag, "Error caught while running getLatest function on tag " + tag + ": " + e.getMessage());
                }
            }
        }
        return sampleList;
    }

    /**
     * getSamples
     *
     * @param tagsMap
     * @param fromDate
     * @param toDate
     * @return List<I_Sample>
     */
    @Override
    public List<I_Sample> getSamples(Map<String, Integer> tagsMap, String fromDate, String toDate) throws AdapterException {
        List<I_Sample> sampleList = new LinkedList<I_Sample>();

        String sql;

        if (log.isDebugEnabled()) {
            log.debug("Retrieving standard samples");
        }
        List<String> tags = new LinkedList<String>();
        tags.addAll(tagsMap.keySet());
        for (String tag : tags) {
            List<String> sqlParams = new ArrayList<String>();
            Tag thisTag = new Tag();
            thisTag.setTagId(tag);

            try {
                // Name and both dates are bound before the SQL is chosen, because every variant
                // starts with the same three markers.
                sqlParams.add(tag);
                sqlParams.add(fromDate + ".000Z");
                sqlParams.add(toDate + ".000Z");
                // From here on, tag holds the quote-escaped form, which only feeds the error
                // messages.
                tag = checkTag(tag);
                sql = null;
                if (fieldId == null) {
                    if (request == null) {
                        sql = "SELECT NAME, " + valuefunction + ", " + timestampHistory + " FROM HISTORY WHERE NAME = ? " + statusCheckSample + " AND TS >= ? AND TS < ?";
                    } else {
                        sql = "SELECT NAME, " + valuefunction + ", " + timestampHistory + " FROM HISTORY WHERE NAME = ? " + statusCheckSample + " AND TS >= ? AND TS < ? AND REQUEST = ?";
                        sqlParams.add(request);
                    }
                } else if (request == null) {
                    sql = "SELECT NAME, " + valuefunction + ", " + timestampHistory + " FROM HISTORY WHERE NAME = ? " + statusCheckSample + " AND TS >= ? AND TS < ? AND FIELD_ID = FT(?)";
                    sqlParams.add(fieldId);
                } else {
                    // REQUEST = ? comes before FIELD_ID = FT(?), so request is bound before
                    // fieldId.
                    sql = "SELECT NAME, " + valuefunction + ", " + timestampHistory + " FROM HISTORY WHERE NAME = ? " + statusCheckSample + " AND TS >= ? AND TS < ? AND REQUEST = ? AND FIELD_ID = FT(?)";
                    sqlParams.add(request);
                    sqlParams.add(fieldId);
                }
                List<I_Sample> tmpSamples = getSamplesFromDB(sql, sqlParams);
                sampleList.addAll(tmpSamples);
                tagStatus.addSuccessful(thisTag);
            } catch (RuntimeException e) {
                log.error("Error caught while running getSamples function on tag " + tag + ": ", e);
                Throwable cause = e.getCause();
                if (cause != null) {
                    tagStatus.addError(thisTag, "Error caught while running getSamples function on tag " + tag + ": " + e.getMessage() + "cause: " + cause.getMessage());
                } else {
                    tagStatus.addError(thisTag, "Error caught while running getSamples function on tag " + tag + ": " + e.getMessage());
                }
            } catch (AdapterException e) {
                log.error("Error caught while running getSamples function on tag " + tag + ": ", e);
                Throwable cause = e.getCause();
                if (cause != null) {
                    tagStatus.addError(thisTag, "Error caught while running getSamples function on tag " + tag + ": " + e.getMessage() + "cause: " + cause.getMessage());
                } else {
                    tagStatus.addError(thisTag, "Error caught while running getSamples function on tag " + tag + ": " + e.getMessage());
                }
            }
        }
        // The count covers all tags together; failed tags add nothing to it.
        if (log.isDebugEnabled()) {
            log.debug("Number of samples retrieved: " + sampleList.size());
        }
        return sampleList;
    }

    /**
     * Runs one query whose columns must be name, value and timestamp in that order. The strings
     * are bound to the markers 1, 2, 3 and so on in list order, and each row becomes a sample with
     * quality 0. Any SQL failure becomes an AdapterException.
     */
    private List<I_Sample> getSamplesFromDB(String query, List<String> sqlParams) throws AdapterException {
        List<I_Sample> sampleList = new LinkedList<I_Sample>();
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            int droppedSamples = 0;
            st = con.prepareStatement(query);
            int counter = 0;
            // JDBC parameter indexes start at 1, so the counter is incremented before each bind.
            for (String parameter : sqlParams) {
                counter++;
                st.setString(counter, parameter);
            }
            if (log.isDebugEnabled()) {
                log.debug("About to execute the following query: " + query);
            }
            rs = st.executeQuery();
            String tagId;
            String timeStamp;
            String value;
            while (rs.next()) {
                tagId = rs.getString(1);
                timeStamp = rs.getString(3);
                value = "";

                // REAL columns are read as a double so the value text comes from Double.toString.
                // For example 1.5 becomes "1.5", and wasNull turns a database NULL into a null
                // value rather than 0.0.
                ResultSetMetaData rsmd = rs.getMetaData();
                if (rsmd.getColumnType(2) == java.sql.Types.REAL) {
                    Double doubleValue = rs.getDouble(2);
                    value = rs.wasNull() ? null : doubleValue.toString();
                } else {

                    value = rs.getString(2);
                }

                // Rows without a name or timestamp cannot form a sample, so they are counted and
                // skipped instead of failing the whole query.
                if ((tagId == null) || (timeStamp == null)) {
                    log.debug("Sample contains null-value on either tagId or timeStamp, dropping sample");
                    droppedSamples++;
                } else {
                    I_TagValue sampleValue = new TagValue();
                    // A sample is still produced when the value is null, but its TagValue has no
                    // string set.
                    if (value == null) {
                        if (log.isDebugEnabled()) {
                            log.debug("value is null for tag: " + tagId + " and timestamp: " + timeStamp);
                        }
                    } else {
                        // Commas become dots, so a value read as "3,25" is stored as "3.25".
                        value = value.replace(',', '.');
                        sampleValue.setString(value);
                    }
                    I_Sample sample = new Sample(tagId, timeStamp, sampleValue);
                    sample.setQuality(0);
                    sampleList.add(sample);
                }
            }
            if (droppedSamples > 0) {
                log.warn("Dropped " + droppedSamples + " samples when getting samples from IP21");
            }
        } catch (SQLException e) {
            // Reads the statement's first warning to add its message to the thrown exception.
            // Statement warnings can be read only when prepareStatement succeeded, which is why st
            // is checked for null.
            String errorMsg = null;
            SQLWarning sqlWarning;
            try {
                sqlWarning = null;
                if (st != null) {
                    sqlWarning = st.getWarnings();
                    if (sqlWarning == null) {
                        log.debug("SQLWarning returned from statement is null");
                    } else {
                        log.error("SQLWarning has errorcode: " + sqlWarning.getErrorCode() + " and message: " + sqlWarning.getMessage());
                        errorMsg = sqlWarning.getMessage();
                    }
                }
            } catch (SQLException e1) {
                log.debug("Caught SQLException: ", e);
                log.debug("Caused by: ", e.getCause());
                // If reading the warnings fails as well, the original exception is rethrown
                // without the extra message.
                throw new AdapterException("Could not retrieve data from IP21 database", e);
            }

            log.debug("Caught SQLException: ", e);
            log.debug("Caused by: ", e.getCause());
            if (errorMsg == null) {
                throw new AdapterException("Could not retrieve data from IP21 database", e);
            } else {
                throw new AdapterException("Could not retrieve data from IP21 database, errrorMsg: " + errorMsg, e);
            }
        } finally {
            // Closes the result set before its statement. An exception thrown here takes the place
            // of any exception already on its way out of the try block.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            } catch (SQLException e) {
                throw new AdapterException("Was not able to close working objects against the IP21 database", e);
            }
        }
        return sampleList;

    }

    @Override
    public I_TagStatus getStatus() {
        I_TagStatus resultStatus = tagStatus;
        tagStatus = new TagStatus();
        return resultStatus;
    }

    /**
     * Returns the tags in the history whose name equals tagFilter.
     *
     * @param tagFilter String specifying which tags to include in the list
     * @return List
     */
    @Override
    public List<String> getTagList(String tagFilter) throws AdapterException {
        List<String> tags = new LinkedList<String>();
        PreparedStatement st = null;
        ResultSet rs = null;
        try {

            String sql = "SELECT NAME FROM HISTORY WHERE NAME = ?";
            if (log.isDebugEnabled()) {
                log.debug("About to execute the following query: " + sql);
            }

            st = con.prepareStatement(sql);
            st.setString(1, tagFilter);

            rs = st.executeQuery();
            String tagId;
            while (rs.next()) {
                tagId = rs.getString(1);
                tags.add(tagId);
                if (log.isDebugEnabled()) {
                    log.debug("Tag found: " + tagId);
                }
            }

        } catch (SQLException e) {
            // Same warning handling as getSamplesFromDB: the first statement warning, if readable,
            // is added to the exception message.
            String errorMsg = null;
            SQLWarning sqlWarning;
            try {
                sqlWarning = null;
                if (st != null) {
                    sqlWarning = st.getWarnings();
                    if (sqlWarning == null) {
                        log.debug("SQLWarning returned from statement is null");
                    } else {
                        log.error("SQLWarning has errorcode: " + sqlWarning.getErrorCode() + " and message: " + sqlWarning.getMessage());
                        errorMsg = sqlWarning.getMessage();
                    }
                }
            } catch (SQLException e1) {
                log.error("Error caught while getting taglist: ", e);
                throw new AdapterException("Error caught while getting tagList: ", e);
            }

            log.error("Error caught while getting taglist: ", e);
            if (errorMsg == null) {
                throw new AdapterException("Error caught while getting tagList: ", e);

            } else {
                throw new AdapterException("Error caught while getting tagList, errorMsg: " + errorMsg + ": ", e);
            }
        } finally {

            try {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            } catch (SQLException e) {
                log.error("Error caught while getting taglist: ", e);
                throw new AdapterException("Error caught while getting tagList: ", e);
            }

        }
        return tags;
    }

    /**
     * getTimeStep: formats the resolution in seconds as hours:minutes:seconds.
     *
     * @param resolution
     * @return String result
     */
    private String getTimeStep(int resolution) {
        // Splits seconds into hours, minutes and seconds without zero padding. For example 5430
        // gives hrs 1, mn (5430 - 3600) / 60 = 30 and s 5430 - 3600 - 1800 = 30, so the result is
        // "1:30:30", while 3605 gives "1:0:5".
        String result = "";
        int hrs = resolution / HOUR;
        int mn = (resolution - (hrs * HOUR)) / MINUTE;
        int s = resolution - (hrs * HOUR) - (mn * MINUTE);

        result = hrs + ":" + mn + ":" + s;

        return result;
    }

    /**
     * initializeAdapter Takes the parameterlist as input and will setup the
     * connection.
     *
     * @param inParameters
     */
    @Override
    public void initializeAdapter(Map<String, Object> inParameters, Map<String, Object> adapterAttributes) throws ConfigurationException, AdapterException {
        if (log.isDebugEnabled()) {
            log.debug("Running initializeAdapter ");
        }

        // Works on a sorted copy, so later lookups do not depend on the caller's map.
        Map<String, Object> parameters = new TreeMap<String, Object>();
        Set<String> keySet = inParameters.keySet();
        for (String key : keySet) {
            parameters.put(key, inParameters.get(key));
        }

        if (parameters.containsKey(PARAMETER_DB_DRIVER)) {
            dbDriver = (String) parameters.get(PARAMETER_DB_DRIVER);
            if (parameters.containsKey(PARAMETER_CONNECT_URL)) {
                urlConnectString = (String) parameters.get(PARAMETER_CONNECT_URL);
                if (parameters.containsKey(PARAMETER_USERNAME)) {
                    userName = (String) parameters.get(PARAMETER_USERNAME);
                    // A missing password is passed to the driver as an empty string.
                    if (parameters.containsKey(PARAMETER_PASSWORD)) {
                        password = (String) parameters.get(PARAMETER_PASSWORD);
                    } else {
                        password = "";
                    }

                    if (parameters.containsKey(PARAMETER_ALIVE_QUERY)) {
                        aliveQuery = (String) parameters.get(PARAMETER_ALIVE_QUERY);
                    } else {
                        aliveQuery = null;
                    }
                    if (parameters.containsKey(PARAMETER_VALUEFUNCTION)) {
                        String tmpValue = (String) parameters.get(PARAMETER_VALUEFUNCTION);
                        // A value that fails the pattern is rejected. The accepted value becomes,
                        // for example, "Value using 'abc' " in the select list, and without the
                        // parameter the plain Value column is selected.
                        if (tmpValue != null && !(validValueFunctionParameterPattern.matcher(tmpValue).matches())) {
                            throw new ConfigurationException("The value function '" + tmpValue + "' is not valid.");
                        }
                        valuefunction = "Value using '" + tmpValue + "' ";
                    } else {
                        valuefunction = "Value";
                    }
                    if (parameters.containsKey(PARAMETER_REQUEST)) {

                        request = (String) parameters.get(PARAMETER_REQUEST);

                        log.debug("REQUEST set to: " + request);
                    } else {
                        request = null;
                        log.debug("REQUEST not set");
                    }
                    if (parameters.containsKey(PARAMETER_TIME_FIELD)) {
                        String tempTimestamp = (String) parameters.get(PARAMETER_TIME_FIELD);
                        // A name rejected by TextResourceHelper.isValidSqlObjectName aborts
                        // initialisation. An accepted name, for example TS_X, sets both the
                        // history and the aggregate timestamp expressions to ISO8601(TS_X).
                        if ((tempTimestamp != null) && (!TextResourceHelper.isValidSqlObjectName(tempTimestamp))) {
                            throw new ConfigurationException("Timestamp field '" + tempTimestamp + "' is not valid.");
                        } else {
                            timestampHistory = "ISO8601(" + tempTimestamp + ")";
                            timestampStart = "ISO8601(" + tempTimestamp + ")";
                        }
                        log.debug("Time field in queries against history set to: " + timestampHistory);
                    } else {
                        timestampHistory = "ISO8601(TS)";
                        timestampStart = "ISO8601(TS_START)";
                        log.debug("Parameter timestamp not set explicitly, using TS against History and if parameter timestampstart is not set, it will use TS_START against aggregates.");
                    }

                    // Evaluated after the timestamp parameter, so timestampstart overrides only
                    // the aggregate expression, even when timestamp is set too.
                    if (parameters.containsKey(PARAMETER_TIMESTAMP_START)) {
                        String tempTimestamp = (String) parameters.get(PARAMETER_TIMESTAMP_START);
                        if ((tempTimestamp != null) && (!TextResourceHelper.isValidSqlObjectName(tempTimestamp))) {
                            throw new ConfigurationException("Timestamp start field '" + tempTimestamp + "' is not valid.");
                        } else {
                            timestampStart = "ISO8601(" + tempTimestamp + ")";
                        }
                        log.debug("Time field in queries against aggregates set to: " + timestampStart);
                    }

                    if (parameters.containsKey(PARAMETER_FIELD_ID)) {
                        fieldId = (String) parameters.get(PARAMETER_FIELD_ID);
                        log.debug("FIELD_ID set to: " + fieldId);
                    } else {
                        fieldId = null;
                        log.debug("FIELD_ID not set");
                    }

                    // Status filter on sample queries is on unless the value starts with "n" or "f"
                    if (parameters.containsKey(PARAMETER_CHECK_STATUS_SAMPLE)) {
                        String checkStatusValue = (String) parameters.get(PARAMETER_CHECK_STATUS_SAMPLE);
                        // Matching is case-insensitive, so "false" or "No" disable the filter,
                        // while "true" or an empty value keep it on.
                        if ((checkStatusValue.toLowerCase().startsWith("n")) || (checkStatusValue.toLowerCase().startsWith("f"))) {
                            statusCheckSample = " ";
                        } else {
                            statusCheckSample = " AND STATUS=" + bestQuality + " ";
                        }
                    } else {
                        statusCheckSample = " AND STATUS=" + bestQuality + " ";
                    }

                    if (parameters.containsKey(PARAMETER_CHECK_STATUS_AGGREGATE)) {
                        String checkStatusValue = (String) parameters.get(PARAMETER_CHECK_STATUS_AGGREGATE);
                        // Aggregate status filtering is the opposite default: it turns on only for
                        // values starting with y or t, and otherwise stays empty.
                        if ((checkStatusValue.toLowerCase().startsWith("y")) || (checkStatusValue.toLowerCase().startsWith("t"))) {
                            statusCheckAggregate = " AND STATUS=" + bestQuality + " ";
                        }
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("About to run class.forname(" + dbDriver + ")");
                    }
                    try {
                        // Loads the driver class by name so DriverManager can find it; a missing
                        // class is wrapped in an AdapterException.
                        Class.forName(dbDriver);
                        if (log.isDebugEnabled()) {
                            log.debug("About to get connection with dbDriver: " + dbDriver + " urlConnectString: " + urlConnectString + " userName: " + userName);
                        }

                        con = DriverManager.getConnection(urlConnectString, userName, password);
                        if (log.isDebugEnabled()) {
                            log.debug("Connection recieved.");
                        }
                    } catch (SQLException e) {
                        throw new AdapterException("Exception while setting up connection: ", e);
                    } catch (ClassNotFoundException e) {
                        throw new AdapterException("Exception while setting up connection: ", e);
                    }

                    // The alive check runs only when a query is configured; on failure the
                    // exception is thrown but the connection just opened is left assigned to con.
                    if (aliveQuery != null) {
                        if (log.isDebugEnabled()) {
                            log.debug("Alive query: " + aliveQuery);
                        }
                        if (!isAlive(aliveQuery)) {
                            log.error("Unable to connect to IP21 server.");
                            throw new AdapterException("Unable to connect to IP21 server. Please make sure the IP21 server is available.");
                        }
                    }
                } else {
                    throw new ConfigurationException("Parameter: " + PARAMETER_USERNAME + " needs to be set");
                }
            } else {
                throw new ConfigurationException("Parameter: " + PARAMETER_CONNECT_URL + " needs to be set");
            }
        } else {
            throw new ConfigurationException("Parameter: " + PARAMETER_DB_DRIVER + " needs to be set");
        }
    }

    @Override
    public void setAdapterId(String adapterId) {
        this.adapterId = adapterId;
    }

    /**
     * Reports true when the query returns at least one row. Any SQLException is logged and
     * reported as false, so the caller sees a single failure path.
     */
    private boolean isAlive(String query) throws AdapterException {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        try {
            if (log.isDebugEnabled()) {
                log.debug("About to execute the following query: " + query);
            }
            pstm = con.prepareStatement(query);
            rs = pstm.executeQuery();
            if (!rs.next()) {
                return false;
            }
            return true;
        } catch (SQLException e) {
            log.error("Exception while checking if IP21 server is alive", e);
            return false;
        } finally {
            // Errors while closing are only logged at debug level, so they never change the
            // returned answer.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pstm != null) {
                    pstm.close();
                }
            } catch (SQLException e) {
                log.debug("Could not close alive query objects: ", e);
            }
        }
    }

    /**
     * Replaces the connection used by every query method without closing the previous one; it
     * skips all the configuration done in initializeAdapter.
     */
    public void setConnection(Connection connection) {
        con = connection;
    }
}
