/*
 * Reads tag time series from a database table through a SourceRowJdbcAdapter delegate and turns
 * each result row into a Sample of value, timestamp and optional quality. initializeAdapter has to
 * run first. It builds the tag-list, samples and latest-value SQL from configured column and table
 * names, or takes ready-made SQL from the parameters, and then initializes the delegate. Each read
 * method loads one SQL into the shared delegate, then for each tag sets placeholder properties and
 * fetches rows, so calls on one instance need to run one at a time. Tags that are read
 * successfully collect in a status object, which getStatus hands over and resets.
 */
package com.ec.frmw.is.engine.adapter.jdbc;

import com.ec.frmw.is.engine.adapter.I_TagAdapter;
import com.ec.frmw.is.engine.adapter.jdbc.connect.I_ECJdbcAdapterConnector;
import com.ec.frmw.is.engine.adapter.jdbc.prop.TempPropertyDao;
import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.model.I_CommandObject;
import com.ec.frmw.is.engine.model.I_Row;
import com.ec.frmw.is.engine.model.I_Sample;
import com.ec.frmw.is.engine.model.I_TagStatus;
import com.ec.frmw.is.engine.model.impl.Sample;
import com.ec.frmw.is.engine.model.impl.Tag;
import com.ec.frmw.is.engine.model.impl.TagStatus;
import com.ec.frmw.is.engine.model.impl.TagValue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SourceTagJdbcAdapter implements I_TagAdapter {
    /**
     * Property keys that fill the $key$ tokens in the generated SQL, so each value must match the
     * token text built in initializeAdapter exactly.
     */
    private static final String      TAG_EX           = "tagEx";
    private static final String      END_DATE_RKEY    = "endDate";
    private static final String      START_DATE_RKEY  = "startDate";
    private static final String      TAG_ID_RKEY      = "tagId";
    private static final String      RESOLUTION       = "resolution";
    public static final String       UPDATE_SRC_SQL   = "UPDATE_SQL";
    public static final String       DISABLE_TRANSACTIONS = "DISABLE_TRANSACTIONS";
    /**
     * Collects tags read successfully since the last getStatus call, which swaps it for a new
     * instance.
     */
    private I_TagStatus               statusObject = new TagStatus();
    private Logger                    l              = Logger.getLogger(SourceRowJdbcAdapter.class);
    private String                    adapterId;
    /**
     * Single row reader shared by every read method, so its SQL and properties are overwritten on
     * each call; initializeAdapter replaces it unless it reports itself as a test case.
     */
    private SourceRowJdbcAdapter      delegate       = new SourceRowJdbcAdapter();

    /**
     * Parameter keys naming the tag id, table, value, timestamp and quality columns from which
     * initializeAdapter generates the standard queries.
     */
    public static final String        SQL_TAG_ID  = "SQL_TAG_ID";
    public static final String        SQL_TABLE   = "SQL_TABLE";
    public static final String        SQL_VALUE   = "SQL_VALUE";
    public static final String        SQL_DAYTIME = "SQL_DAYTIME";
    public static final String        SQL_QUALITY = "SQL_QUALITY";

    /**
     * Parameter keys for complete SQL texts; the samples, latest and tags ones are used only when
     * generation from column names yields nothing, and the aggregate ones are read as given.
     */
    public static final String        GET_SAMPLES_SQL = "GET_SAMPLES_SQL";
    public static final String        GET_LATEST_SQL  = "GET_LATEST_SQL";
    public static final String        GET_TAGS_SQL    = "GET_TAGS_SQL";
    public static final String        GET_AVG_SQL     = "GET_AVG_SQL";
    public static final String        GET_MEAN_SQL    = "GET_MEAN_SQL";
    public static final String        GET_MAX_SQL     = "GET_MAX_SQL";
    public static final String        GET_MIN_SQL     = "GET_MIN_SQL";
    public static final String        GET_SUM_SQL     = "GET_SUM_SQL";
    /**
     * Filled from the parameters on each initialization; they may end up null when the keys are
     * absent.
     */
    private String                    sqlTagId    = "";
    private String                    sqlTable    = "";
    private String                    sqlValue    = "";
    private String                    sqlDaytime  = "";
    private String                    sqlQuality  = "";
    private String                    getSamplesSQL;
    private String                    getLatestSQL;
    private String                    getTagsSQL;

    /**
     * Stay null unless the matching GET_*_SQL key is present, which makes getAggregation throw for
     * that function.
     */
    private String                    getAvgSQL;
    private String                    getMeanSQL;
    private String                    getMaxSQL;
    private String                    getMinSQL;
    private String                    getSumSQL;

    public String getAdapterId() {
        return adapterId;
    }

    public void setAdapterId(String adapterId) {
        this.adapterId = adapterId;
    }

    // function codes: 1 = SUM, 2 = AVG, 3 = MIN, 4 = MAX, 5 = MEAN
    public List<I_Sample> getAggregation(Map<String, Integer> tags, String fromDate, String toDate, int resolution, int function) throws AdapterException {
        // Picks the aggregate SQL for the function code, e.g. function 4 loads getMaxSQL and
        // throws AdapterException if MAX was never configured.
        List<I_Sample> returnSamples = new ArrayList<I_Sample>();
        if (function == 2) {
            if (getAvgSQL == null) {
                throw new AdapterException("No SQL given for function AVG in configuration of adapter");
            } else {
                delegate.setSQL(getAvgSQL);
            }
        } else if (function == 5) {
            if (getMeanSQL == null) {
                throw new AdapterException("No SQL given for function MEAN in configuration of adapter");
            } else {
                delegate.setSQL(getMeanSQL);
            }
        } else if (function == 4) {
            if (getMaxSQL == null) {
                throw new AdapterException("No SQL given for function MAX in configuration of adapter");
            } else {
                delegate.setSQL(getMaxSQL);
            }
        } else if (function == 3) {
            if (getMinSQL == null) {
                throw new AdapterException("No SQL given for function MIN in configuration of adapter");
            } else {
                delegate.setSQL(getMinSQL);
            }
        } else if (function == 1) {
            if (getSumSQL == null) {
                throw new AdapterException("No SQL given for function SUM in configuration of adapter");
            } else {
                delegate.setSQL(getSumSQL);
            }
        }

        // The aggregate query gets the same placeholders as getSamples plus the resolution, passed
        // as its decimal text, e.g. 3600 becomes "3600".
        for (String tag : tags.keySet()) {
            delegate.setProperty(TAG_ID_RKEY, tag);
            delegate.setProperty(START_DATE_RKEY, fromDate);
            delegate.setProperty(END_DATE_RKEY, toDate);
            delegate.setProperty(RESOLUTION, new Integer(resolution).toString());
            // Each returned row is read positionally: value at index 0, timestamp at 1, quality at
            // 2, so a configured aggregate SQL must select its columns in that order.
            List<I_Row> rows = delegate.getRows();
            for (int i = 0; i < rows.size(); i++) {
                I_Row r = rows.get(i);

                Sample s = new Sample();
                s.setTagId(tag);
                TagValue v = new TagValue();
                v.setObject(r.getValue(0).getValue());
                s.setValue(v);

                s.setTimeStamp(r.getValue(1).getStringValue());

                // Quality is set only when column 2 gives a non-null value; a non-numeric one is
                // logged and the sample is still added without quality.
                try {
                    if (r.getValue(2) != null) {
                        s.setQuality(Integer.parseInt(r.getValue(2).getStringValue()));
                    }
                } catch (NumberFormatException nfe) {
                    l.warn("error parsing qualityinput \"" + r.getValue(2) + "\"", nfe);
                }
                returnSamples.add(s);
            }
            // Marks the tag as successful once its query returned, even when it produced no rows.
            statusObject.addSuccessful(new Tag(tag));
        }
        return returnSamples;
    }

    public List<I_Sample> getLatest(Map<String, Integer> tags, String beforeTime) throws AdapterException {
        List<I_Sample> returnSamples = new ArrayList<I_Sample>();
        // Uses the SQL generated with a MAX subquery, or the configured one, then keeps only the
        // first row per tag; tags with no rows add nothing to the result.
        delegate.setSQL(getLatestSQL);
        for (String tag : tags.keySet()) {
            delegate.setProperty(TAG_ID_RKEY, tag);
            // Only the end bound is set, since the latest-value query refers to tagId and endDate
            // alone.
            delegate.setProperty(END_DATE_RKEY, beforeTime);
            List<I_Row> rows = delegate.getRows();
            if (rows.size() > 0) {
                I_Row r = rows.get(0); //get only the first row

                Sample s = new Sample();
                s.setTagId(tag);
                TagValue v = new TagValue();
                v.setObject(r.getValue(0).getValue());
                s.setValue(v);

                s.setTimeStamp(r.getValue(1).getStringValue());

                try {
                    if (r.getValue(2) != null) {
                        s.setQuality(Integer.parseInt(r.getValue(2).getStringValue()));
                    }
                } catch (NumberFormatException nfe) {
                    l.warn("error parsing qualityinput \"" + r.getValue(2) + "\"", nfe);
                }
                returnSamples.add(s);
            }
        }
        return returnSamples;
    }

    public List<I_Sample> getSamples(Map<String, Integer> tags, String fromDate, String toDate) throws AdapterException {
        List<I_Sample> returnSamples = new ArrayList<I_Sample>();
        // For each tag the query is rerun with the tag and date bounds; the generated SQL compares
        // both bounds strictly, so rows stamped exactly at fromDate or toDate are left out.
        delegate.setSQL(getSamplesSQL);
        for (String tag : tags.keySet()) {
            delegate.setProperty(TAG_ID_RKEY, tag);
            delegate.setProperty(START_DATE_RKEY, fromDate);
            delegate.setProperty(END_DATE_RKEY, toDate);
            List<I_Row> rows = delegate.getRows();
            for (int i = 0; i < rows.size(); i++) {
                I_Row r = rows.get(i);

                Sample s = new Sample();
                s.setTagId(tag);
                TagValue v = new TagValue();
                v.setObject(r.getValue(0).getValue());
                s.setValue(v);

                s.setTimeStamp(r.getValue(1).getStringValue());

                try {

                    if (r.getValue(2) != null) {
                        s.setQuality(Integer.parseInt(r.getValue(2).getStringValue()));
                    }
                } catch (NumberFormatException nfe) {
                    l.warn("error parsing qualityinput \"" + r.getValue(2) + "\"", nfe);
                }
                returnSamples.add(s);
            }
            // Every tag whose rows were fetched without an exception is recorded, including tags
            // with an empty result.
            statusObject.addSuccessful(new Tag(tag));
        }
        return returnSamples;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    public I_TagStatus getStatus() {
        // Returns the current collector and starts a new one, so each call reports only the tags
        // gathered since the previous call.
        I_TagStatus resultStatus = statusObject;
        statusObject = new TagStatus();
        return resultStatus;
    }

    public List<String> getTagList(String tagFilter) throws AdapterException {
        // The filter replaces the $tagEx$ token, which the generated SQL compares with LIKE, so a
        // filter such as "FLOW%" would list every tag id starting with FLOW.
        delegate.setSQL(getTagsSQL);
        delegate.setProperty(TAG_EX, tagFilter);
        List<I_Row> res = delegate.getRows();
        List<String> retur = new ArrayList<String>();
        for (I_Row row : res) {
            // Only column 0 is read, so a configured GET_TAGS_SQL must select the tag id first.
            retur.add(row.getValue(0).getStringValue());
        }
        return retur;
    }

    @Override
    public void finalizeAdapter() throws ConfigurationException, AdapterException {
        if (delegate != null) {
            delegate.finalizeAdapter();
        }
    }

    public void initializeAdapter(Map<String, Object> adapterParameters, Map<String, Object> adapterAttributes)
            throws com.ec.frmw.is.engine.exception.ConfigurationException, AdapterException {
        try {
            // Runs without a reusable connector and turns an IllegalArgumentException into a
            // ConfigurationException.
            initializeAdapter(adapterParameters, adapterAttributes, null);
        } catch(IllegalArgumentException iae) {
            throw new ConfigurationException("Error initing adapter:"+iae.getMessage(), iae);
        }
    }
    
    public void initializeAdapter(Map<String, Object> adapterParameters, Map<String, Object> adapterAttributes, I_ECJdbcAdapterConnector reusableConnector)
            throws ConfigurationException, AdapterException {
        try {
        // A delegate that reports isTestCase, e.g. one injected through setRowJdbcAdapter, is
        // kept; any other is replaced with a new SourceRowJdbcAdapter.
        if ((delegate != null) && (!delegate.isTestCase())) {
            delegate = new SourceRowJdbcAdapter();
        }
        sqlTagId = (String) adapterParameters.get(SQL_TAG_ID);
        sqlTable = (String) adapterParameters.get(SQL_TABLE);
        sqlValue = (String) adapterParameters.get(SQL_VALUE);
        sqlDaytime = (String) adapterParameters.get(SQL_DAYTIME);
        sqlQuality = (String) adapterParameters.get(SQL_QUALITY);
        // Generation needs both the tag column and the table; with tag column TAG and table T the
        // tags SQL becomes SELECT UNIQUE TAG FROM T WHERE TAG LIKE '$tagEx$'.
        if (!isEmpty(sqlTagId) && !isEmpty(sqlTable)) {
            StringBuffer sqlBuf = new StringBuffer();
            sqlBuf.append("SELECT UNIQUE ")
                    .append(sqlTagId)
                    .append(" FROM ")
                    .append(sqlTable)
                    .append(" WHERE ")
                    .append(sqlTagId)
                    .append(" LIKE '$")
                    .append(TAG_EX)
                    .append("$'");
            getTagsSQL = sqlBuf.toString();
            // Sample and latest SQL also need the value and timestamp columns; quality is optional
            // and, when given, appended as the third selected column.
            if (!isEmpty(sqlValue) && !isEmpty(sqlDaytime)) {
                String selQAL = "";
                if (!isEmpty(sqlQuality)) selQAL = ", " + sqlQuality;

                sqlBuf = new StringBuffer();
                // With value V, timestamp D and quality Q this gives SELECT V, D, Q FROM T WHERE
                // TAG='$tagId$' AND D>to_date('$startDate$', ...) AND D<to_date('$endDate$', ...),
                // where the to_date mask expects timestamps such as 2020-01-31T13:45:00.
                sqlBuf.append("SELECT ")
                        .append(sqlValue)
                        .append(", ")
                        .append(sqlDaytime)
                        .append(selQAL)
                        .append(" FROM ")
                        .append(sqlTable)
                        .append(" WHERE ")
                        .append(sqlTagId)
                        .append("='$")
                        .append(TAG_ID_RKEY)
                        .append("$' AND ")
                        .append(sqlDaytime)
                        .append(">to_date('$")
                        .append(START_DATE_RKEY)
                        .append("$', 'yyyy-MM-dd\"T\"HH24:Mi:SS') AND ")
                        .append(sqlDaytime)
                        .append("<to_date('$")
                        .append(END_DATE_RKEY)
                        .append("$', 'yyyy-MM-dd\"T\"HH24:Mi:SS')");
                getSamplesSQL = sqlBuf.toString();
                sqlBuf = new StringBuffer();
                // Same column list, but rows must lie before endDate and share the greatest
                // timestamp below endDate for the tag, found by a subquery on the same table.
                sqlBuf.append("SELECT ")
                        .append(sqlValue)
                        .append(", ")
                        .append(sqlDaytime)
                        .append(selQAL)
                        .append(" FROM ")
                        .append(sqlTable)
                        .append(" WHERE ")
                        .append(sqlTagId)
                        .append("='$")
                        .append(TAG_ID_RKEY)
                        .append("$' AND ")
                        .append(sqlDaytime)
                        .append("<to_date('$")
                        .append(END_DATE_RKEY)
                        .append("$', 'yyyy-MM-dd\"T\"HH24:Mi:SS') AND ")
                        .append(sqlDaytime)
                        .append("=(")
                        .append("SELECT MAX(")
                        .append(sqlDaytime)
                        .append(") FROM ")
                        .append(sqlTable)
                        .append(" WHERE ")
                        .append(sqlTagId)
                        .append("='$")
                        .append(TAG_ID_RKEY)
                        .append("$' AND ")
                        .append(sqlDaytime)
                        .append("<to_date('$")
                        .append(END_DATE_RKEY)
                        .append("$', 'yyyy-MM-dd\"T\"HH24:Mi:SS')")
                        .append(")");
                getLatestSQL = sqlBuf.toString();
            }
        }
        // Configured SQL fills in only what generation left empty, so generated queries win
        // whenever enough column names are present.
        if (isEmpty(getSamplesSQL)) getSamplesSQL = (String) adapterParameters.get(GET_SAMPLES_SQL);
        if (isEmpty(getLatestSQL)) getLatestSQL = (String) adapterParameters.get(GET_LATEST_SQL);
        if (isEmpty(getTagsSQL)) getTagsSQL = (String) adapterParameters.get(GET_TAGS_SQL);

        // Samples and latest SQL are required, and these exceptions end up as
        // ConfigurationException; the tags SQL may stay empty here.
        if (isEmpty(getSamplesSQL)) throw new IllegalArgumentException("Missing configuration, cannot create/find getSamples sql");
        if (isEmpty(getLatestSQL)) throw new IllegalArgumentException("Missing configuration, cannot create/find getLatest sql");

        // Each aggregate SQL is taken only when its key is present, so a key mapped to null still
        // leaves the field null.
        if (adapterParameters.containsKey(GET_AVG_SQL) == true) {
            getAvgSQL = (String) adapterParameters.get(GET_AVG_SQL);
        }
        if (adapterParameters.containsKey(GET_MEAN_SQL) == true) {
            getMeanSQL = (String) adapterParameters.get(GET_MEAN_SQL);
        }
        if (adapterParameters.containsKey(GET_MAX_SQL) == true) {
            getMaxSQL = (String) adapterParameters.get(GET_MAX_SQL);
        }
        if (adapterParameters.containsKey(GET_MIN_SQL) == true) {
            getMinSQL = (String) adapterParameters.get(GET_MIN_SQL);
        }
        if (adapterParameters.containsKey(GET_SUM_SQL) == true) {
            getSumSQL = (String) adapterParameters.get(GET_SUM_SQL);
        }

        // Writes the resolved SQL back into the caller's parameter map, which the delegate then
        // receives.
        adapterParameters.put(GET_SAMPLES_SQL, getSamplesSQL);
        adapterParameters.put(GET_TAGS_SQL, getTagsSQL);

        SourceRowJdbcAdapter delegate = this.delegate;
        // The delegate's own SQL key is set to the samples query before it initializes; every read
        // method later replaces it through setSQL.
        adapterParameters.put("SQL", getSamplesSQL);
        // The delegate gets a new TempPropertyDao on each initialization, before its own
        // initializeAdapter runs.
        delegate.setJdbcAdapterProperyDAO(new TempPropertyDao());
        delegate.initializeAdapter(adapterParameters, adapterAttributes, reusableConnector);
        } catch(IllegalArgumentException iae) {
            throw new ConfigurationException("Error initing adapter:"+iae.getMessage(), iae);
        }

    }

    private boolean isEmpty(String value) {
        // Treats null and "" as empty; whitespace-only text counts as present.
        return "".equals(value) || value == null;
    }

    @Override
    public I_CommandObject[] getCommands() {
        // Throws on every call instead of returning a command list.
        throw new IllegalArgumentException("NOT IMPLEMENTED");
    }
    
    private String defaultRecordStatus = "";

    @Override
    public String getDefaultRecordStatus() {
        return defaultRecordStatus;
    }
    
    @Override
    public void setDefaultRecordStatus(String defaultRecordStatus) {
        this.defaultRecordStatus = defaultRecordStatus;
    }
    
    /**
     * Replaces the delegate directly; it survives initializeAdapter only if its isTestCase returns
     * true.
     */
    public void setRowJdbcAdapter(SourceRowJdbcAdapter srjaMock) {
        this.delegate = srjaMock;
    }

    @Override
    public List<I_Sample> readAtTimes(Map<String, Integer> tags, List<Long> timestamps, long timeStampAdjustment) {
        // Returns an empty list for any input, which matches supportReadAtTimes returning false.
        return new LinkedList<I_Sample>();
    }

    @Override
    public boolean supportReadAtTimes() {
        return false;
    }

}
