/*
 * Reads tag samples from an archive through an OLE DB data source reached over DCOM with
 * j-Interop, and returns them to the engine as I_Sample lists. initializeAdapter must run first:
 * it reads the parameter map, builds the connection string and the SQL filter fragments, creates
 * the DCOM session and opens the Connection that every query uses, and finalizeAdapter closes
 * both. getSamples, getAggregation and getLatest each loop over the tags in the map, build one SQL
 * text per tag and hand it to getSamplesFromDB, which turns each recordset row into a Sample.
 * Per-tag successes and failures are collected in a shared TagStatus rather than thrown, and
 * getStatus hands that status over and starts a fresh one. Tags whose value type is 1 read their
 * value through the float cast chosen at setup.
 */
package com.ec.frmw.is.engine.adapter.pi.jinterop;

import com.ec.eccore.util.date.DateHelper;
import com.ec.frmw.is.engine.adapter.A_TagAdapter;
import com.ec.frmw.is.engine.adapter.I_TagAdapter;
import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.MissingLibraryException;
import com.ec.frmw.is.engine.model.I_CommandObject;
import com.ec.frmw.is.engine.model.I_Sample;
import com.ec.frmw.is.engine.model.I_TagStatus;
import com.ec.frmw.is.engine.model.I_TagValue;
import com.ec.frmw.is.engine.model.impl.Sample;
import com.ec.frmw.is.engine.model.impl.Tag;
import com.ec.frmw.is.engine.model.impl.TagStatus;
import com.ec.frmw.is.engine.model.impl.TagValue;

import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.common.JISystem;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.automation.JIAutomationException;
import org.jinterop.dcom.impls.automation.JIExcepInfo;

/**
 * No method here is synchronized, and every query method writes to the same tagStatus field that
 * getStatus swaps out, so calls that overlap share one status object.
 */
public class PiAdapter extends A_TagAdapter implements I_TagAdapter
{
	public static final String	DIGITALVALUE_TRUE			= "-720897";
	public static final String	DIGITALVALUE_FALSE			= "-720896";
	
	/**
	 * Class name text that can show up in a variant's toString; getSamplesFromDB treats any tag,
	 * time or value whose text contains it as empty.
	 */
	private static final String	VARIANTBODY_EMPTY			= "org.jinterop.dcom.core.VariantBody$EMPTY";
	
	/**
	 * Lengths in seconds, used only by getTimeStep; a month counts as 30 days (2592000 s) and a
	 * year as 365 days (31536000 s).
	 */
	private static final int	DAY							= 86400;
	private static final int	HOUR						= 3600;
	private static final int	MINUTE						= 60;
	private static final int	MONTH						= 30 * 24 * 3600;
	/**
	 * Keys read from the parameter map in initializeAdapter, matched exactly as written; "pwd" is
	 * the data-source password placed in the connection string, while "domainpwd" with
	 * "domainuser" and "authdomain" go to the DCOM session.
	 */
	private static final String	PARAMETER_AUTHDOMAIN		= "authdomain";
	private static final String	PARAMETER_DOMHOST			= "domhost";
	private static final String	PARAMETER_DSN				= "dsn";
	private static final String	PARAMETER_LOGFILE			= "logfile";
	private static final String	PARAMETER_PASSWORD			= "pwd";
	private static final String	PARAMETER_PWD				= "domainpwd";
	private static final String	PARAMETER_TIMEOUT			= "timeout";
	private static final String	PARAMETER_USERNAME			= "username";
	private static final String	PARAMETER_USR				= "domainuser";
	
	/**
	 * commandtimeout and connectiontimeout are read after timeout, so either one overrides the
	 * shared value for its own setting.
	 */
	private static final String	PARAMETER_COMMAND_TIMEOUT	= "commandtimeout";
	private static final String	PARAMETER_CONNECTION_TIMEOUT= "connectiontimeout";
	private static final String	PARAMETER_USENTLMV2			= "usentlmv2";	
	private static final String PARAMETER_AVG_CALCBASIC		= "avg_calcbasis";
	private static final String PARAMETER_MAX_CALCBASIC		= "max_calcbasis";
	private static final String PARAMETER_MIN_CALCBASIC		= "min_calcbasis";
	private static final String PARAMETER_SUM_CALCBASIC		= "sum_calcbasis";
	private static final String PARAMETER_PCTGOOD			= "pctgood";
	private static final String PARAMETER_STATUS_LATEST		= "statuschecklatest";
	private static final String PARAMETER_32_BIT_VALUE		= "float32";

	/**
	 * Empty unless statuschecklatest starts with y or t; then it becomes a status filter that
	 * getLatest puts into both its outer query and its MAX(time) subquery.
	 */
	private String statusCheckLatest						= "";
	
	/**
	 * Select expression for the value column of tags with value type 1; initializeAdapter sets it
	 * to a Float32 or Float64 cast, and it stays empty until then.
	 */
	private String valueCast								= "";

	/**
	 * Optional " AND PCTGOOD >= n " clause appended to the average, maximum, mean, minimum and
	 * total queries; empty means no such filter.
	 */
	private String pctGood									= "";
	
	private static final int	WEEK						= 7 * 24 * 3600;

	private static final int	YEAR						= 365 * 24 * 3600;

	private String				adapterId					= null;

	/**
	 * Status code written verbatim into the SQL; raw and interpolated queries keep only rows with
	 * this status.
	 */
	private String				bestQuality					= "0";

	/**
	 * Null until initializeAdapter opens one or setConnection supplies one; every query method
	 * calls execute on it.
	 */
	private Connection			connection					= null;
	
	/**
	 * -1 means the value was not configured, in which case neither the connection string nor the
	 * Connection setters receive it.
	 */
	private			int						commandTimeout = -1;
	private			int						connectTimeout = -1;

	private String				connectString;

	private String				dsn;

	protected final Logger		log							= Logger.getLogger(getClass());

	private String				logFile;

	private String				password;

	/**
	 * Kept so finalizeAdapter can destroy the DCOM session after closing the connection.
	 */
	private JISession			session;
	/**
	 * Collects per-tag outcomes across query calls until getStatus replaces it.
	 */
	private I_TagStatus			tagStatus					= new TagStatus();

	private String				userName;
	
	private boolean				useNTLMv2					= false;
	/**
	 * A null calcbasis adds no clause; otherwise getAggregation appends a calcbasis filter to the
	 * average, maximum, minimum and total queries, but never to mean.
	 */
	private String				avgCalcbasis;
	private String				maxCalcbasis;
	private String				minCalcbasis;
	private String				sumCalcbasis;
	

	/**
	 * Builds a header line of field names and then one line per row, starting from MoveFirst, so
	 * the cursor ends at EOF; the string is built even when debug logging is off and only the log
	 * call is guarded.
	 */
	public void printRS(Recordset rs) throws JIException
	{
		Fields fs = rs.getFields();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fs.getCount(); i++)
		{
			sb.append(fs.getItem(i).getName() + " ");
		}
		sb.append("\n");
		rs.MoveFirst();

		while (!rs.getEOF())
		{
			for (int i = 0; i < fs.getCount(); i++)
			{

				Field f = fs.getItem(i);
				JIVariant v = f.getValue();
				sb.append(v + " ");
			}
			sb.append("\n");
			rs.MoveNext();
		}
		if(log.isDebugEnabled()){
			log.debug(sb.toString());
		}
	}

	/**
	 * Constructor.
	 */
	public PiAdapter() throws MissingLibraryException
	{
		super();
	}

	/**
	 * Escapes single quotes so the value can be placed inside an SQL string literal.
	 */
	private String checkTag(String tag)
	{
		// Doubles each quote so the value cannot end the literal early; for example FI'101 becomes
		// FI''101.
		tag = tag.replace("'", "''");
		return tag;
	}

	@Override
	public void finalizeAdapter() throws AdapterException
	{
		// A failing Close, including a null connection when the adapter was never initialized, is
		// wrapped in an AdapterException, but the finally block still destroys the session, and
		// failures there are only logged at debug so the close error is the one the caller sees.
		try
		{
			connection.Close();
		}
		catch (Exception ex)
		{
			throw new AdapterException("Exception while closing connection: ", ex);
		}
		finally{
			if(session != null){
				try{
				JISession.destroySession(session);
				} catch(Exception e){
					log.debug("Cannot destroy session. ");
				}
			}
		}
	}

	@Override
	public String getAdapterId()
	{
		return adapterId;
	}

	@Override
	public List<I_Sample> getAggregation(Map<String, Integer> tagsMap, String fromDate, String toDate, int resolution, int function)
			throws AdapterException
	{
		// Unknown function codes do not reach the caller: the AdapterException from the default
		// branch is thrown inside the per-tag try, so every tag gets an error entry and the method
		// returns an empty list.
		List<I_Sample> sampleList = new LinkedList<I_Sample>();
		if(log.isDebugEnabled()){
			log.debug("Getting aggregated samples");
		}
		// keep the date parameters inside their SQL string literals
		fromDate = checkTag(String.valueOf(fromDate));
		toDate = checkTag(String.valueOf(toDate));
		// Computed once for all tags; for example a resolution of 3600 gives "1h", and 0 also
		// falls back to "1h".
		String timeStep = getTimeStep(resolution);
		List<String> tags = new LinkedList<String>();
		tags.addAll(tagsMap.keySet());
		// Each tag has its own try, so one failing tag is logged and recorded in tagStatus while
		// the rest are still queried.
		for (String tag : tags)
		{
			Tag thisTag = new Tag();
			thisTag.setTagId(tag);
			try
			{
				// Compared with == 1 through unboxing, so a tag mapped to null throws a
				// NullPointerException that lands in the RuntimeException branch; any value other
				// than 1 reads the raw value column.
				Integer valueType = tagsMap.get(tag);
				String tagId = tag;
				tag = checkTag(tag);

				String sql;
				// Codes map to tables as 0 raw compressed values at best status, 1 pitotal, 2
				// piavg, 3 pimin, 4 pimax, 5 pimean and 9 piinterp2; every window includes
				// fromDate and excludes toDate.
				switch (function)
				{
					// average
					case 2:
						
						// Aggregate tables are filtered by the pctGood fragment and a timestep
						// rather than by status.
						if (valueType == 1)
							sql = "SELECT tag," + valueCast + ",time FROM piarchive..piavg WHERE tag = '" + tag + "' AND time >= DATE('"
									+ fromDate + "') AND time < DATE('" + toDate + "') " + pctGood + " AND timestep = '" + timeStep + "'";
						else
							sql = "SELECT tag,value,time FROM piarchive..piavg WHERE tag = '" + tag + "' AND time >= DATE('"
									+ fromDate + "') AND time < DATE('" + toDate + "') " + pctGood + " AND timestep = '" + timeStep + "'";
						
						// Appended after the timestep clause, so the calcbasis filter is the last
						// condition of the query.
						sql+= (avgCalcbasis == null ? "" : " AND calcbasis = '" + avgCalcbasis + "'");
						break;

					// all samples
					case 0:
						// Raw compressed rows have no timestep; only rows whose status equals
						// bestQuality are kept.
						if (valueType == 1)
							sql = "SELECT tag," + valueCast + ",time FROM piarchive..picomp2 WHERE tag = '" + tag + "' AND status = "
									+ bestQuality + " AND time >= DATE('" + fromDate + "') AND time < DATE('" + toDate + "')";
						else
							sql = "SELECT tag,value,time FROM piarchive..picomp2 WHERE tag = '" + tag + "' AND status = " + bestQuality
									+ " AND time >= DATE('" + fromDate + "') AND time < DATE('" + toDate + "')";
						break;

					// interpolated values
					case 9:
						// Interpolated rows are filtered by both status and timestep, but not by
						// pctGood.
						if (valueType == 1)
							sql = "SELECT tag," + valueCast + ",time FROM piarchive..piinterp2 WHERE tag = '" + tag + "' AND time >= DATE('"
									+ fromDate + "') AND time < DATE('" + toDate + "') AND status = " + bestQuality + " AND timestep = '" + timeStep
									+ "'";
						else
							sql = "SELECT tag,value,time FROM piarchive..piinterp2 WHERE tag = '" + tag + "' AND time >= DATE('" + fromDate
									+ "') AND time < DATE('" + toDate + "') AND status = " + bestQuality + " AND timestep = '" + timeStep + "'";
						break;

					// maximum
					case 4:
						if (valueType == 1)
							sql = "SELECT tag," + valueCast + ",time FROM piarchive..pimax WHERE tag = '" + tag + "' AND time >= DATE('" + fromDate
									+ "') AND time < DATE('" + toDate + "') " + pctGood + " AND timestep = '" + timeStep + "'";
						else
							sql = "SELECT tag,value,time FROM piarchive..pimax WHERE tag = '" + tag + "' AND time >= DATE('" + fromDate
									+ "') AND time < DATE('" + toDate + "') " + pctGood + " AND timestep = '" + timeStep + "'"; 
						
						sql+= (maxCalcbasis == null ? "" : " AND calcbasis = '" + maxCalcbasis + "'");
						break;

					// mean
					case 5:
						// Unlike average, maximum, minimum and total, the mean query never gets a
						// calcbasis clause.
						if (valueType == 1)
							sql = "SELECT tag," + valueCast + ",time FROM piarchive..pimean WHERE tag = '" + tag + "' AND time >= DATE('"
									+ fromDate + "') AND time < DATE('" + toDate + "') " + pctGood + " AND timestep = '" + timeStep + "'";
						else
							sql = "SELECT tag,value,time FROM piarchive..pimean WHERE tag = '" + tag + "' AND time >= DATE('" + fromDate
									+ "') AND time < DATE('" + toDate + "') " + pctGood + " AND timestep = '" + timeStep + "'";
						break;

					// minimum
					case 3:
						if (valueType == 1)
							sql = "SELECT tag," + valueCast + ",time FROM piarchive..pimin WHERE tag = '" + tag + "' AND time >= DATE('" + fromDate
									+ "') AND time < DATE('" + toDate + "') " + pctGood + " AND timestep = '" + timeStep + "'";
						else
							sql = "SELECT tag,value,time FROM piarchive..pimin WHERE tag = '" + tag + "' AND time >= DATE('" + fromDate
									+ "') AND time < DATE('" + toDate + "') " + pctGood + " AND timestep = '" + timeStep + "'";
						
						sql+= (minCalcbasis == null ? "" : " AND calcbasis = '" + minCalcbasis + "'");
						break;

					// total
					case 1:
						if (valueType == 1)
							sql = "SELECT tag," + valueCast + ",time FROM piarchive..pitotal WHERE tag = '" + tag + "' AND time >= DATE('"
									+ fromDate + "') AND time < DATE('" + toDate + "') " + pctGood + " AND timestep = '" + timeStep + "'";
						else
							sql = "SELECT tag,value,time FROM piarchive..pitotal WHERE tag = '" + tag + "' AND time >= DATE('" + fromDate
									+ "') AND time < DATE('" + toDate + "') "+ pctGood + " AND timestep = '" + timeStep + "'";
						
						sql+= (sumCalcbasis == null ? "" : " AND calcbasis = '" + sumCalcbasis + "'");
						break;

					default:
						throw new AdapterException("Wrong input-function: " + function);
				}
				// getSamplesFromDB either returns a list or throws, so tmpSamples is never null
				// here.
				List<I_Sample> tmpSamples = getSamplesFromDB(tagId, sql, valueType);
				if (tmpSamples != null){
					if(log.isDebugEnabled()){
						log.debug("Samples retrieved: " + tmpSamples.size());
					}
				} else {
					if(log.isDebugEnabled()){
						log.debug("Samples was null");
					}
				}
				sampleList.addAll(tmpSamples);
				// A tag counts as successful even when its query returned no rows.
				tagStatus.addSuccessful(thisTag);
			}
			catch (RuntimeException e)
			{
				// The message uses the escaped tag, so any quote shows up doubled, while thisTag
				// still carries the raw id.
				log.error("Error caught while running aggregated function on tag " + tag + ": ", e);
				Throwable cause = e.getCause();
				if (cause != null)
				{
					tagStatus.addError(thisTag, "Error caught while running aggregated function on tag " + tag + ": " + e.getMessage() + "cause: "
							+ cause.getMessage());
				}
				else
				{
					tagStatus.addError(thisTag, "Error caught while running aggregated function on tag " + tag + ": " + e.getMessage());
				}
			}
			catch (AdapterException e)
			{
				// Reached when getSamplesFromDB fails or when the function code is unknown.
				log.error("Error caught while running aggregated function on tag " + tag + ": ", e);
				Throwable cause = e.getCause();
				if (cause != null)
				{
					tagStatus.addError(thisTag, "Error caught while running aggregated function on tag " + tag + ": " + e.getMessage() + "cause: "
							+ cause.getMessage());
				}
				else
				{
					tagStatus.addError(thisTag, "Error caught while running aggregated function on tag " + tag + ": " + e.getMessage());
				}
			}
		}
		return sampleList;
	}

	@Override
	public I_CommandObject[] getCommands()
	{
		// Returns null rather than an empty array, so callers must check before iterating.
		return null;
	}

	@Override
	public List<I_Sample> getLatest(Map<String, Integer> tagsMap, String beforeTime) throws AdapterException
	{
		// Each tag yields at most one sample: its newest row at or before beforeTime, skipping
		// back past rows that have no value.
		List<I_Sample> sampleList = new LinkedList<I_Sample>();
		List<String> tags = new LinkedList<String>();
		tags.addAll(tagsMap.keySet());
		// keep the date parameter inside its SQL string literal
		beforeTime = checkTag(String.valueOf(beforeTime));
		
		log.debug("About to retrieve latest samples");
		for (String tag : tags)
		{
			Tag thisTag = new Tag();
			thisTag.setTagId(tag);
			try
			{
				Integer valueType = tagsMap.get(tag);
				String tagId = tag;
				tag = checkTag(tag);
				String sql = null;
				boolean satisfied = false;
				List<I_Sample> tmpSamples = null;
				int counter = 0;
				// If the newest row has a null value, beforeTime moves one second before that
				// row's time and the query runs again; for example a null value at 12:00:00
				// retries with 11:59:59. After the eleventh such retry the loop stops, and
				// whatever the last query returned is still added.
				while(!satisfied){
					if (valueType == 1){
						// The subquery finds the latest time at or before beforeTime; the outer
						// query takes rows from that time up to beforeTime, newest first, and TOP
						// 1 keeps one row.
						sql = "SELECT TOP 1 tag,"  + valueCast + ",time FROM piarchive..picomp2 WHERE tag = '" + tag + "'  " + statusCheckLatest + "  AND time >= (SELECT MAX(time) FROM piarchive..picomp2 WHERE tag = '" + tag + "'  " + statusCheckLatest + "  AND time <= DATE('" + beforeTime +"'))" + " AND time <= DATE('" + beforeTime +"') ORDER BY time DESC";
					}else{
						sql = "SELECT TOP 1 tag,value,time FROM piarchive..picomp2 WHERE tag = '" + tag + "'  " + statusCheckLatest + "  AND time >= (SELECT MAX(time) FROM piarchive..picomp2 WHERE tag = '" + tag + "'  " + statusCheckLatest + "  AND time <= DATE('" + beforeTime +"'))" + " AND time <= DATE('" + beforeTime +"') ORDER BY time DESC";
					}
					tmpSamples = getSamplesFromDB(tagId, sql, valueType);
					// No rows ends the search for this tag with an empty result, and the tag still
					// counts as successful.
					if(tmpSamples.size() != 0){
						I_Sample sample = tmpSamples.get(0);
						if(sample.getValue().getValue() == null){
							// empty value: search again one second before it
							String timeStamp = sample.getTimeStamp();
							Calendar time = DateHelper.getCalendarInstance();
							time.setTime(com.ec.frmw.is.engine.util.DateHelper.getSimpleDateFormater().parse(timeStamp));
							time.add(Calendar.SECOND, -1);
							// beforeTime is the method parameter itself, so a step back taken here
							// also applies to every tag processed after this one.
							beforeTime = com.ec.frmw.is.engine.util.DateHelper.getSimpleDateFormater().format(time.getTime());
							log.warn("Found empty value when searching for latest value, running latest query again with beforeTime: " + beforeTime);
							counter++;
						} else {
							satisfied = true;
						}
					} else {
						satisfied = true;
					}
					// counter first exceeds 10 on the eleventh empty value, which ends the loop.
					if (counter > 10 && !satisfied){
						satisfied = true;
						log.warn("The latest 10 samples of this tag are bad values, no values returned");
					}
				}
				sampleList.addAll(tmpSamples);
				tagStatus.addSuccessful(thisTag);
			}
			catch (RuntimeException e)
			{
				log.error("Error caught while running getLatest function on tag " + tag + ": ", e);
				Throwable cause = e.getCause();
				if (cause != null)
				{
					tagStatus.addError(thisTag, "Error caught while running getLatest function on tag " + tag + ": " + e.getMessage() + "cause: "
							+ cause.getMessage());
				}
				else
				{
					tagStatus.addError(thisTag, "Error caught while running getLatest function on tag " + tag + ": " + e.getMessage());
				}
			}
			catch (AdapterException e)
			{
				log.error("Error caught while running getLatest function on tag " + tag + ": ", e);
				Throwable cause = e.getCause();
				if (cause != null)
				{
					tagStatus.addError(thisTag, "Error caught while running getLatest function on tag " + tag + ": " + e.getMessage() + "cause: "
							+ cause.getMessage());
				}
				else
				{
					tagStatus.addError(thisTag, "Error caught while running getLatest function on tag " + tag + ": " + e.getMessage());
				}
			}
			catch (ParseException e)
			{
				// Comes from parsing a sample's timestamp while stepping back past an empty value.
				log.error("Error caught while running getLatest function on tag " + tag + ": ", e);
				Throwable cause = e.getCause();
				if (cause != null)
				{
					tagStatus.addError(thisTag, "Error caught while running getLatest function on tag " + tag + ": " + e.getMessage() + "cause: "
							+ cause.getMessage());
				}
				else
				{
					tagStatus.addError(thisTag, "Error caught while running getLatest function on tag " + tag + ": " + e.getMessage());
				}
			}
		}
		return sampleList;
	}

	@Override
	public List<I_Sample> getSamples(Map<String, Integer> tagsMap, String fromDate, String toDate) throws AdapterException
	{
		// Runs one raw compressed query per tag, keeping only rows with status bestQuality whose
		// time lies in the window that includes fromDate and excludes toDate.
		List<I_Sample> sampleList = new LinkedList<I_Sample>();
		if(log.isDebugEnabled()){
			log.debug("Retrieving standard samples");
		}
		// keep the date parameters inside their SQL string literals
		fromDate = checkTag(String.valueOf(fromDate));
		toDate = checkTag(String.valueOf(toDate));
		List<String> tags = new LinkedList<String>();
		tags.addAll(tagsMap.keySet());
		for (String tag : tags)
		{
			Tag thisTag = new Tag();
			thisTag.setTagId(tag);
			try
			{
				Integer valueType = tagsMap.get(tag);
				String tagId = tag;
				tag = checkTag(tag);
				String sql = null;
				// A null value type fails on unboxing and is recorded as a per-tag error.
				if (valueType == 1)
					sql = "SELECT tag,"+ valueCast + ",time FROM piarchive..picomp2 WHERE tag = '" + tag + "' AND status = " + bestQuality + " AND time >= DATE('"
							+ fromDate + "') AND time < DATE('" + toDate + "')";
				else
					sql = "SELECT tag,value,time FROM piarchive..picomp2 WHERE tag = '" + tag + "'" + " AND status = "	+ bestQuality + " AND time >= DATE('"
							+ fromDate + "') AND time < DATE('" + toDate + "')";
				
				List<I_Sample> tmpSamples = getSamplesFromDB(tagId, sql, valueType);
				// Rows from every tag are appended in the order the map's key set gives the tags.
				sampleList.addAll(tmpSamples);
				tagStatus.addSuccessful(thisTag);
			}
			catch (RuntimeException e)
			{
				log.error("Error caught while running getSamples function on tag " + tag + ": ", e);
				Throwable cause = e.getCause();
				if (cause != null)
				{
					tagStatus.addError(thisTag, "Error caught while running getSamples function on tag " + tag + ": " + e.getMessage() + "cause: "
							+ cause.getMessage());
				}
				else
				{
					tagStatus.addError(thisTag, "Error caught while running getSamples function on tag " + tag + ": " + e.getMessage());
				}
			}
			catch (AdapterException e)
			{
				log.error("Error caught while running getSamples function on tag " + tag + ": ", e);
				Throwable cause = e.getCause();
				if (cause != null)
				{
					tagStatus.addError(thisTag, "Error caught while running getSamples function on tag " + tag + ": " + e.getMessage() + "cause: "
							+ cause.getMessage());
				}
				else
				{
					tagStatus.addError(thisTag, "Error caught while running getSamples function on tag " + tag + ": " + e.getMessage());
				}
			}
		}
		if(log.isDebugEnabled()){
			log.debug("Number of samples retrieved: " + sampleList.size());
		}
		return sampleList;
	}

	/**
	 * A more general method for retrieving samples from the database.
	 * 
	 * @param tagId the tag id set on the returned samples
	 * @param sql the query returning tag, value and time columns
	 * @param value_type the value type of the tag; 1 means a numeric value
	 * @return A list of samples
	 * @throws AdapterException if an error occurred retrieving the samples
	 */
	private List<I_Sample> getSamplesFromDB(String tagId, String sql,Integer value_type) throws AdapterException
	{
		// Columns are read by position, so each query passed in must select tag, value and time in
		// that order.
		List<I_Sample> sampleList = new LinkedList<I_Sample>();
		try
		{
			int droppedSamples = 0;
			if(log.isDebugEnabled()){
				log.debug("About to execute the following query: " + sql);
			}
			// The recordset is closed in the finally block, even when reading a row throws.
			Recordset rs = connection.execute(sql);
			try
			{
			Fields fs = rs.getFields();
			// An empty result skips MoveFirst and returns an empty list.
			if (!rs.getEOF()){
				rs.MoveFirst();
				while (!rs.getEOF())
				{
					Field tagIdField = fs.getItem(0);
					Field valueField = fs.getItem(1);
					Field timestampField = fs.getItem(2);

					JIVariant tagIdVariant = tagIdField.getValue();
					JIVariant timeStampVariant = timestampField.getValue();
					JIVariant valueVariant = valueField.getValue();
					
					/*
					 * Handle variants which are empty for timestamp or tag-id if these are empty, drop the sample.
					 */
					if ((tagIdVariant.isNull() || timeStampVariant.isNull()) || (tagIdVariant.equals(JIVariant.EMPTY()) || timeStampVariant.equals(JIVariant.EMPTY()))){
						if(log.isDebugEnabled()){
							log.debug("Sample contains null-value in either tagid or timestamp, dropping sample");
						}
						droppedSamples++;
					} else {
						String tagString = tagIdVariant.toString();
						String timeStampString = timeStampVariant.toString();
						// Some empty variants pass the checks above but print the empty-body class
						// name, so the text is checked too and such rows are dropped.
						if ((tagString.indexOf(VARIANTBODY_EMPTY) != -1) || (timeStampString.indexOf(VARIANTBODY_EMPTY) != -1)){
							if(log.isDebugEnabled()){
								log.debug("Sample contains empty-value on either tagid or timestamp, dropping sample");
							}
							droppedSamples++;
						} else {
							Date timeStamp = timeStampVariant.getObjectAsDate();
							I_TagValue sampleValue = new TagValue();
						
							// The row is kept with a null string value; getLatest looks for
							// exactly this case to decide whether to step back.
							if ((valueVariant.isNull()) || (valueVariant.equals(JIVariant.EMPTY()))){
								if(log.isDebugEnabled()){
									log.debug("valueVariant is null or empty");
								}
								sampleValue.setString(null);		
							} else {
								String valueString = valueVariant.toString();
								// No value is set on sampleValue here, yet the row is still added
								// as a sample.
								if(valueString.indexOf(VARIANTBODY_EMPTY) != -1){
									if(log.isDebugEnabled()){
										log.debug("ValueString is EMPTY for tag: " + tagId + " and timestamp: " + timeStamp.toString());
									}
								}
								else if (valueVariant.getType() == JIVariant.VT_DATE)
								{
									Date value = null;
									if(!valueVariant.isNull())
									{
										value = valueVariant.getObjectAsDate();
									}
									sampleValue.setDate(value);
								}
								else if (valueVariant.getType() == JIVariant.VT_BSTR)
								{
									String value = null;
									if(!valueVariant.isNull())
									{
										// Text values are read as strings without any separator
										// change.
										value = valueVariant.getObjectAsString2();
									}
									sampleValue.setString(value);
								}
								else{
									String value = null;
									if(!valueVariant.isNull()){
										// Any other variant type is taken as its object's text.
										value = valueVariant.getObject().toString();
										
										// use a dot as decimal separator for numeric values
										if (value_type == 1){
											// Numeric tags get a dot as decimal separator, for
											// example "12,5" becomes "12.5".
											value = value.replace(',','.');
										} 
									}
									sampleValue.setString(value);
								}							
							}
							// Timestamps are stored as ISO text, and every sample gets quality 0
							// no matter what status the row had.
							I_Sample sample = new Sample(tagId, DateHelper.toIsoDate(timeStamp), sampleValue);
							sample.setQuality(0);
							sampleList.add(sample);
						}
					}
					// Without this step the loop would never reach EOF.
					rs.MoveNext(); 
				} 
			}
			}
			finally
			{
				rs.Close();
			}
			if (droppedSamples > 0)
			{
				// Only rows missing a tag or time are counted; rows with an empty value are kept.
				log.warn("Dropped " + droppedSamples + " samples when getting samples from PI");
			}
			return sampleList;
		}
		catch (Exception e)
		{
			// Every failure, runtime ones included, is wrapped, so callers handle only
			// AdapterException.
			throw new AdapterException("Caught exception while getting samples from db: ", e);
		}
	}

	@Override
	public I_TagStatus getStatus()
	{
		// Hands back everything gathered since the last call and starts an empty status, so each
		// outcome is reported once.
		I_TagStatus resultStatus = tagStatus;
		tagStatus = new TagStatus();
		return resultStatus;
	}

	/**
	 * Returns a list of tag id's which are available on the adapter and match the given tag.
	 */
	@Override
	public List<String> getTagList(String tagFilter) throws AdapterException
	{
		List<String> tags = new LinkedList<String>();

		try
		{
			// Matches the tag name exactly rather than as a pattern, so the list has zero or more
			// entries of that one name; a null filter is searched as the text "null".
			String sql = "select tag from pipoint..classic where tag = '" + checkTag(String.valueOf(tagFilter)) + "'";
			Recordset rs = connection.execute(sql);
			try
			{
			Fields fs = rs.getFields();
			
			if (!rs.getEOF()){
				rs.MoveFirst();
				while (!rs.getEOF())
				{
					Field tagIdField = fs.getItem(0);

					JIVariant tagIdVariant = tagIdField.getValue();

					String tagId = tagIdVariant.getObjectAsString2();
					tags.add(tagId);
					rs.MoveNext();
				}
	
				// Runs after the loop has reached EOF; printRS goes back to the first row and logs
				// the whole result again.
				printRS(rs);
			}
			}
			finally
			{
				rs.Close();
			}
			
			return tags;
		}
		catch (Exception e)
		{
			log.error("Error caught while getting taglist: ", e);
			// The error is logged here and also thrown, so it can appear twice in the logs.
			throw new AdapterException("Error caught while getting tagList: ", e);
		}
	}

	/**
	 * Returns a time step for the getAggregationCall.
	 * 
	 * @param seconds the length of the requested timestep in seconds
	 * @return Returns a time step for the getAggregationCall
	 */
	private String getTimeStep(int seconds)
	{
		// Splits the seconds into years, 30-day months, weeks, days, hours, minutes and seconds,
		// each from what the larger units leave over.
		String result = "";
		
		int years = seconds/YEAR;
		int months = (seconds - (years * YEAR))/MONTH;
		int weeks = ((seconds - (years * YEAR) - (months * MONTH)))/WEEK;
		int days = ((seconds - (years * YEAR) - (months * MONTH) - (weeks * WEEK)))/DAY;
		int hrs  = ((seconds - (years * YEAR) - (months * MONTH) - (weeks * WEEK) - (days * DAY)))/HOUR;
		int mn   = ((seconds - (years * YEAR) - (months * MONTH) - (weeks * WEEK) - (days * DAY) - (hrs * HOUR)))/MINUTE;
		int s    = seconds - (years * YEAR) - (months * MONTH) - (weeks * WEEK) - (days * DAY) - (hrs * HOUR) - (mn * MINUTE);

		// Each check below overwrites result with the whole length counted in the finest non-zero
		// unit. 90000 s (1 d + 1 h) gives "25h", and 2678400 s (one 30-day month + 1 d) gives "31d".
		if(years > 0){
			result = years + "y";
		}
		if (months > 0){
			 result = (seconds % MONTH == 0) ? (seconds / MONTH) + "mo" : (seconds / DAY) + "d";
		}
		// 604800 s gives weeks 1 and nothing finer, so the result is "1w"; 1209600 s plus one hour
		// gives "337h".
		if(weeks > 0){
			result = (seconds % WEEK == 0) ? (seconds / WEEK) + "w" : (seconds / DAY) + "d";
		}
		if(days > 0){
			result = (seconds / DAY) + "d";
		}
		if(hrs > 0){
			result = (seconds / HOUR) + "h";
		}
		if(mn > 0){
			result = (seconds / MINUTE) + "m";
		}
		
		// A leftover second means the whole length is given in seconds, for example 90 gives
		// "90s".
		if (s > 0){
			result = seconds + "s";
		}
		
		// Zero or negative input leaves every part at or below zero, since integer division
		// truncates toward zero, so the result falls back to "1h".
		if ("".equals(result))
		{
			result = "1h";
		}
		return result;
	}

	@Override
	public void initializeAdapter(Map<String, Object> inParameters, Map<String, Object> adapterAttributes) throws ConfigurationException,
			AdapterException
	{
		// Turns on j-Interop auto registration before any session is created below.
		JISystem.setAutoRegisteration(true);

		try
		{
			// A failure here throws IllegalStateException, which lies outside the declared
			// configuration and adapter exceptions.
			JISystem.getLogger().setLevel(Level.SEVERE);
		}
		catch (SecurityException ex)
		{
			log.error("Exception while setting loglevel in PIAdapter: ", ex);
			throw new IllegalStateException("cannot set log preferences pi functionality disabled", ex);
		}
		// Copied into a TreeMap; the lookups below use exact, case-sensitive keys.
		Map<String, Object> parameters = new TreeMap<String, Object>();
		Set<String> keySet = inParameters.keySet();
		for (String key : keySet)
		{
			parameters.put(key, inParameters.get(key));
		}

		// dsn and username are required; without them setup stops before any session is created.
		if (parameters.containsKey(PARAMETER_DSN))
		{
			dsn = (String) parameters.get(PARAMETER_DSN);
		}
		else
		{
			throw new ConfigurationException("Parameter: " + PARAMETER_DSN + " needs to be set");
		}

		if (parameters.containsKey(PARAMETER_USERNAME))
		{
			userName = (String) parameters.get(PARAMETER_USERNAME);
		}
		else
		{
			throw new ConfigurationException("Parameter: " + PARAMETER_USERNAME + " needs to be set");
		}

		if (parameters.containsKey(PARAMETER_PASSWORD))
		{
			password = (String) parameters.get(PARAMETER_PASSWORD);
		}
		else
		{
			// A missing password is sent as an empty value in the connection string.
			password = "";
		}

		if (parameters.containsKey(PARAMETER_LOGFILE))
		{
			logFile = (String) parameters.get(PARAMETER_LOGFILE);
		}

		// For example timeout=30 with commandtimeout=60 ends with command timeout 60 and connect
		// timeout 30; non-numeric text throws AdapterException rather than ConfigurationException.
		if (parameters.containsKey(PARAMETER_TIMEOUT))
		{
			try
			{
				commandTimeout = Integer.parseInt((String) parameters.get(PARAMETER_TIMEOUT));
				connectTimeout = Integer.parseInt((String) parameters.get(PARAMETER_TIMEOUT));
			}
			catch (NumberFormatException ex)
			{
				throw new AdapterException("NumberFormatException thrown when parsing parameter: ", ex);
			}
		}		
		if (parameters.containsKey(PARAMETER_COMMAND_TIMEOUT))
		{
			try
			{
				commandTimeout = Integer.parseInt((String) parameters.get(PARAMETER_COMMAND_TIMEOUT));
			}
			catch (NumberFormatException ex)
			{
				throw new AdapterException("NumberFormatException thrown when parsing parameter: ", ex);
			}
		}
		
		if (parameters.containsKey(PARAMETER_CONNECTION_TIMEOUT))
		{
			try
			{
				connectTimeout = Integer.parseInt((String) parameters.get(PARAMETER_CONNECTION_TIMEOUT));
			}
			catch (NumberFormatException ex)
			{
				throw new AdapterException("NumberFormatException thrown when parsing parameter: ", ex);
			}
		}

		if (parameters.containsKey(PARAMETER_USENTLMV2))
		{
			String useNtlm2 = (String) parameters.get(PARAMETER_USENTLMV2);
			// Only y, yes and true, in any case, turn NTLMv2 on; anything else leaves it off.
			if(useNtlm2 != null && !"".equals(useNtlm2)){
				if("y".equalsIgnoreCase(useNtlm2) || "true".equalsIgnoreCase(useNtlm2) || "yes".equalsIgnoreCase(useNtlm2)){
					useNTLMv2 = true;
				}
			}
		}
		
		if (parameters.containsKey(PARAMETER_AVG_CALCBASIC))
		{
			avgCalcbasis = (String) parameters.get(PARAMETER_AVG_CALCBASIC);
		}
		else
		{
			avgCalcbasis = null;
		}
		
		if (parameters.containsKey(PARAMETER_MAX_CALCBASIC))
		{
			maxCalcbasis = (String) parameters.get(PARAMETER_MAX_CALCBASIC);
		}
		else
		{
			maxCalcbasis = null;
		}
		
		if (parameters.containsKey(PARAMETER_MIN_CALCBASIC))
		{
			minCalcbasis = (String) parameters.get(PARAMETER_MIN_CALCBASIC);
		}
		else
		{
			minCalcbasis = null;
		}
		
		if (parameters.containsKey(PARAMETER_SUM_CALCBASIC))
		{
			sumCalcbasis = (String) parameters.get(PARAMETER_SUM_CALCBASIC);
		}
		else
		{
			sumCalcbasis = null;
		}
		
		// The value must parse as an int, for example 80 gives " AND PCTGOOD >= 80 "; an empty
		// value clears the clause, and a missing key leaves it as it was.
		if (parameters.containsKey(PARAMETER_PCTGOOD)) {
			String checkStatusValue = (String) parameters.get(PARAMETER_PCTGOOD);
			if (!"".equals(checkStatusValue) && checkStatusValue != null) {
				try{
					Integer.parseInt(checkStatusValue);
					pctGood = " AND PCTGOOD >= " + checkStatusValue + " ";
				} catch (NumberFormatException e){
					throw new ConfigurationException("Parameter: " + PARAMETER_PCTGOOD + " needs to be set to a valid Integer.");
				}
			} else {
				pctGood ="";
			}
		}
		
		if (parameters.containsKey(PARAMETER_STATUS_LATEST)) {
			String checkStatusValue = (String) parameters.get(PARAMETER_STATUS_LATEST);
			// Any value starting with y or t, in any case, enables the status check for getLatest.
			if (checkStatusValue.toLowerCase().startsWith("y") || checkStatusValue.toLowerCase().startsWith("t")) {
				statusCheckLatest = " AND STATUS=" + bestQuality + " ";
			}
		}
		
		if (parameters.containsKey(PARAMETER_32_BIT_VALUE)) {
			String float32Value = (String) parameters.get(PARAMETER_32_BIT_VALUE);
			// A value starting with y or t selects Float32; anything else selects Float64.
			if (float32Value.toLowerCase().startsWith("y") || float32Value.toLowerCase().startsWith("t")) {
				valueCast = " CAST(value AS Float32) ";
			} else {
				valueCast = " CAST(value AS Float64) ";
			}
		} else {
			// Use float64 as default
			valueCast = " CAST(value AS Float64) ";
		}
		
		// Times are requested in UTC; the user name and password are placed into the string as
		// given.
		connectString = "Provider = PIOLEDB ; Data Source =" + dsn + "; User Id=" + userName + "; Password=" + password
				+ "; Timestamp Interval Start = True; Time Zone = UTC; Session ID=-1";

		// Timeouts go both into the string and, further down, onto the Connection, but only when
		// configured.
		if(commandTimeout != -1){
			connectString += "; Command Timeout = " + commandTimeout + "";
		}
		
		if(connectTimeout != -1){
			connectString += "; Connect Timeout = " + connectTimeout + "";
		}
		
		if (logFile != null)
		{
			connectString = connectString + "; Log File = " + logFile + "; Log Level = 0";
		}
		
		// Absent authdomain, domainuser or domainpwd keys are passed on as null.
		session = JISession.createSession((String) parameters.get(PARAMETER_AUTHDOMAIN), (String) parameters.get(PARAMETER_USR), (String) parameters.get(PARAMETER_PWD));

		if(useNTLMv2){
			// NTLMv2 is enabled together with session security.
			session.useSessionSecurity(true);
			session.useNTLMv2(true);
		}
		
		try
		{	String domhost = (String) parameters.get(PARAMETER_DOMHOST); 
			// A missing or blank domhost falls back to localhost.
			if(domhost == null || "".equals(domhost.trim())){
				domhost = "localhost";
			}
			// The connection string and timeouts are set before Open, which is called last.
			connection = new Connection(session, domhost);
			connection.setConnectionString(connectString);
			
			if(commandTimeout != -1){
				connection.setCommandTimeout(commandTimeout);
			}
			
			if(connectTimeout != -1){
				connection.setConnectTimeout(connectTimeout);
			}
			connection.Open();
		}
		catch (JIAutomationException e)
		{
			// JIAutomationException is caught before JIException so its exception info ends up in
			// the message.
			JIExcepInfo info = e.getExcepInfo();			
			throw new AdapterException("JIAutomationException while setting up connection. Class: " + ((Object)info).getClass() + " errorcode: " + info.getErrorCode() + " ExcepDesc: " + info.getExcepDesc() + " ExcepSource: " + info.getExcepSource() + " HelpFilePath: " + info.getHelpFilePath() + " : ", e);
		}
		catch (JIException e)
		{
			throw new AdapterException("JIException while setting up connection: ", e);
		}
		catch (UnknownHostException e)
		{
			throw new AdapterException("UnknownHostException while setting up connection: ", e);
		}catch(Exception e){
			// Anything else thrown during setup is wrapped, so setup reports connection problems
			// only as AdapterException.
			throw new AdapterException("Exception while setting up connection: ", e);
		}
	}

	@Override
	public void setAdapterId(String adapterId)
	{
		this.adapterId = adapterId;
	}
	
	/**
	 * Replaces the connection without opening it; queries use it as given, and finalizeAdapter
	 * closes it.
	 */
	public void setConnection(Connection connection){
		this.connection = connection;
	}
	

}
