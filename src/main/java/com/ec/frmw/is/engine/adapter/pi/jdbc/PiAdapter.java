/*
 * Reads time-series tag data from a JDBC archive database and returns it as samples.
 * initializeAdapter must run first. It validates the parameter map, builds the SQL fragments
 * (value cast, percent-good filter, latest-status filter), opens the shared connection and can run
 * a liveness query. getSamples, getLatest and getAggregation each loop over the tags in the map,
 * build one parameterised query per tag and pass it to getSamplesFromDB, which runs it on the
 * shared connection and turns the rows into samples. Each tag's outcome is collected in a shared
 * status object, which getStatus hands out and resets; finalizeAdapter closes the connection.
 */
package com.ec.frmw.is.engine.adapter.pi.jdbc;

import com.ec.eccore.util.date.DateHelper;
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
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class PiAdapter extends A_TagAdapter implements I_TagAdapter {

	/**
	 * Lengths in seconds used by getTimeStep. A month is fixed at 30 days and a year at 365, so
	 * real calendar lengths are not followed.
	 */
	private static final int DAY = 24 * 60 * 60;
	private static final int HOUR = 60 * 60;
	private static final int MINUTE = 60;
	private static final int MONTH = 30 * 24 * 60 * 60;
	private static final String PARAMETER_LOGFILE = "logfile";
	private static final String PARAMETER_LOGLEVEL = "loglevel";
	private static final String PARAMETER_PASSWORD = "pwd";
	private static final String PARAMETER_USERNAME = "username";
	private static final int WEEK = 7 * 24 * 60 * 60;
	private static final int YEAR = 365 * 24 * 60 * 60;
	private static final String PARAMETER_CONNECT_URL = "connecturl";
	private static final String PARAMETER_DB_DRIVER = "dbdriver";
	private static final String PARAMETER_ALIVE_QUERY = "check-valid-connection-sql";
	private static final String PARAMETER_TIME_ZONE = "timezone";
	private static final String PARAMETER_AVG_CALCBASIC = "avg_calcbasis";
	private static final String PARAMETER_MAX_CALCBASIC = "max_calcbasis";
	private static final String PARAMETER_MIN_CALCBASIC = "min_calcbasis";
	private static final String PARAMETER_SUM_CALCBASIC = "sum_calcbasis";
	private static final String PARAMETER_PCTGOOD = "pctgood";
	private static final String PARAMETER_STATUS_LATEST = "statuschecklatest";
	private static final String PARAMETER_32_BIT_VALUE = "float32";


	/**
	 * Select expression for the value column, used only for tags whose map value is 1. It is empty
	 * until initializeAdapter sets it to a Float32 or Float64 cast.
	 */
	private String valueCast = "";
	/**
	 * Extra WHERE text for getLatest. It stays empty unless statuschecklatest starts with y or t;
	 * then it limits both the outer query and its MAX(time) subquery to rows whose status equals
	 * bestQuality.
	 */
	private String statusCheckLatest = "";
	/**
	 * Extra WHERE text placed into the aggregate queries. It stays empty unless pctgood is set to
	 * a value that parses as an int.
	 */
	private String pctGood = "";

	private String adapterId = null;
	/**
	 * Status value bound into the raw and interpolated queries and built into statusCheckLatest,
	 * so those queries keep only rows with this status.
	 */
	private String bestQuality = "0";

	/**
	 * Single connection shared by every query method. It is null until initializeAdapter or
	 * setConnection assigns it, so those methods need it set first.
	 */
	private Connection con = null;
	protected final Logger log = Logger.getLogger(getClass());

	private String logFile;

	private String logLevel;

	private String password;

	/**
	 * Collects per-tag successes and errors across calls until getStatus swaps it for a new
	 * instance.
	 */
	private I_TagStatus tagStatus = new TagStatus();

	private String userName;

	private String urlConnectString;

	private String dbDriver;
	/**
	 * Zone ID the database times are compared in; convertToLocalISODate shifts every UTC input
	 * into this zone.
	 */
	private String timezone;
	/**
	 * Optional calcbasis filter values for the average, max, min and total queries. A null value
	 * means no calcbasis condition is added, and the mean query never adds one.
	 */
	private String avgCalcbasis;
	private String maxCalcbasis;
	private String minCalcbasis;
	private String sumCalcbasis;

	/**
	 * Optional query run once after connecting; if it returns no row, initializeAdapter fails.
	 */
	private String aliveQuery;

	/**
	 * Closes the shared connection when one is set and wraps a close failure in AdapterException.
	 */
	@Override
	public void finalizeAdapter() throws ConfigurationException, AdapterException {
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {
				throw new AdapterException("Could not close PI database connection", e);
			}
		}
	}

	@Override
	public String getAdapterId() {
		return adapterId;
	}

	/**
	 * Runs one query per tag over the half-open range from to to, and concatenates the rows of all
	 * tags in the order the map's key set gives them. The function code picks the archive table
	 * named in each case label, and the resolution becomes the timestep. A failing query, a bad
	 * function code or a null map value is logged and recorded against that tag in tagStatus, and
	 * the loop continues. Only a date that cannot be parsed aborts the whole call.
	 */
	@Override
	public List<I_Sample> getAggregation(final Map<String, Integer> tagsMap,
			final String utcFromDate, final String utcToDate,
			final int resolution, final int function) throws AdapterException {

		// Both bounds are turned into local wall-clock strings because the WHERE clauses filter on
		// the time column, while each row's timestamp is read back from __utctime.
		String fromDate = convertToLocalISODate(utcFromDate);
		String toDate = convertToLocalISODate(utcToDate);


		String sql;

		// prepare the result List
		List<I_Sample> sampleList = new LinkedList<I_Sample>();

		if (log.isDebugEnabled()) {
			log.debug("Getting aggregated samples");
		}

		// calculate the time step
		String timeStep = getTimeStep(resolution);

		// Create a list of tags....
		List<String> tags = new LinkedList<String>();
		// The keys are copied into a list before looping. The time step computed just above is
		// shared by every tag in this call; for example, a resolution of 3600 gives "1h".
		tags.addAll(tagsMap.keySet());

		// foreach(tag : tags)
		for (String tag : tags) {

			// Parameters are added in the same order as the ? marks in the chosen SQL, because
			// getSamplesFromDB binds them by position starting at 1.
			List<String> sqlParams = new ArrayList<String>();

			Tag thisTag = new Tag();
			thisTag.setTagId(tag);

			try {
				// Prepare the appropriate query depending on the selected function
				switch (function) {
				case 0: // PICOMP2
					// A map value of 1 selects the cast value expression instead of the raw value
					// column. A null map value fails on unboxing here, and the RuntimeException
					// handler records it for this tag.
					if(tagsMap.get(tag)==1){
						sql = "SELECT tag," + valueCast + ",__utctime FROM piarchive..picomp2 WHERE tag = ? AND status = ? AND time >= DATE(?) AND time < DATE(?)";
					} else {
						sql = "SELECT tag,value,__utctime FROM piarchive..picomp2 WHERE tag = ? AND status = ? AND time >= DATE(?) AND time < DATE(?)";
					}
					sqlParams.add(tag);
					sqlParams.add(bestQuality);
					sqlParams.add(fromDate);
					sqlParams.add(toDate);
					break;

				case 2: // PIAVG
					if(tagsMap.get(tag)==1){
						// pctGood is inserted between the time bounds and the timestep condition.
						// It holds no ? mark, so the bind order stays tag, from, to, step.
						sql = "SELECT tag," + valueCast + ",__utctime FROM piarchive..piavg WHERE tag = ? AND time >= DATE(?) AND time < DATE(?) "
								+ pctGood + " AND timestep = TIME(?)";
					} else {
						sql = "SELECT tag,value,__utctime FROM piarchive..piavg WHERE tag = ? AND time >= DATE(?) AND time < DATE(?) "
								+ pctGood + " AND timestep = TIME(?)";
					}
					sqlParams.add(tag);
					sqlParams.add(fromDate);
					sqlParams.add(toDate);
					sqlParams.add(timeStep);
					// The calcbasis condition is added last to both the SQL and the list, which
					// keeps the bind positions aligned.
					if (avgCalcbasis != null) {
						sql += " AND calcbasis = ? ";
						sqlParams.add(avgCalcbasis);
					}
					break;

				case 3: // PIMIN
					if(tagsMap.get(tag)==1){
						sql = "SELECT tag," + valueCast + ",__utctime FROM piarchive..pimin WHERE tag = ? AND time >= DATE(?) AND time < DATE(?) "
								+ pctGood + " AND timestep = TIME(?)";
					} else {
						sql = "SELECT tag,value,__utctime FROM piarchive..pimin WHERE tag = ? AND time >= DATE(?) AND time < DATE(?) "
								+ pctGood + " AND timestep = TIME(?)";
					}
					sqlParams.add(tag);
					sqlParams.add(fromDate);
					sqlParams.add(toDate);
					sqlParams.add(timeStep);
					if (minCalcbasis != null) {
						sql += " AND calcbasis = ? ";
						sqlParams.add(minCalcbasis);
					}
					break;

				case 4: // PIMAX
					if(tagsMap.get(tag)==1){
						sql = "SELECT tag," + valueCast + ",__utctime FROM piarchive..pimax WHERE tag = ? AND time >= DATE(?) AND time < DATE(?) "
								+ pctGood + " AND timestep = TIME(?)";
					} else {
						sql = "SELECT tag,value,__utctime FROM piarchive..pimax WHERE tag = ? AND time >= DATE(?) AND time < DATE(?) "
								+ pctGood + " AND timestep = TIME(?)";
					}
					sqlParams.add(tag);
					sqlParams.add(fromDate);
					sqlParams.add(toDate);
					sqlParams.add(timeStep);
					if (maxCalcbasis != null) {
						sql += " AND calcbasis = ? ";
						sqlParams.add(maxCalcbasis);
					}
					break;

					// Arithmetic Mean
				case 5: // PIMEAN
					// Unlike the average, min, max and total cases, this case never adds a
					// calcbasis condition.
					if(tagsMap.get(tag)==1){
						sql = "SELECT tag," + valueCast + ",__utctime FROM piarchive..pimean WHERE tag = ? AND time >= DATE(?) AND time < DATE(?) "
								+ pctGood + " AND timestep = TIME(?)";
					} else {
						sql = "SELECT tag,value,__utctime FROM piarchive..pimean WHERE tag = ? AND time >= DATE(?) AND time < DATE(?) "
								+ pctGood + " AND timestep = TIME(?) ";
					}
					sqlParams.add(tag);
					sqlParams.add(fromDate);
					sqlParams.add(toDate);
					sqlParams.add(timeStep);
					break;

				case 1: // PITOTAL
					if(tagsMap.get(tag)==1){
						sql = "SELECT tag," + valueCast + ",__utctime FROM piarchive..pitotal WHERE tag = ? AND time >= DATE(?) AND time < DATE(?) "
								+ pctGood + " AND timestep = TIME(?)";
					} else {
						sql = "SELECT tag,value,__utctime FROM piarchive..pitotal WHERE tag = ? AND time >= DATE(?) AND time < DATE(?) "
								+ pctGood + " AND timestep = TIME(?)";
					}
					sqlParams.add(tag);
					sqlParams.add(fromDate);
					sqlParams.add(toDate);
					sqlParams.add(timeStep);
					if (sumCalcbasis != null) {
						sql += " AND calcbasis = ? ";
						sqlParams.add(sumCalcbasis);
					}
					break;

				case 9: // PIINTERP
					// Here the status condition comes after the time bounds, so bestQuality is
					// added after toDate rather than right after the tag as in case 0.
					if(tagsMap.get(tag)==1){
						sql = "SELECT tag," + valueCast + ",__utctime FROM piarchive..piinterp2 WHERE tag = ? AND time >= DATE(?) AND time < DATE(?) AND status = ? AND timestep = TIME(?)";
					} else {
						sql = "SELECT tag,value,__utctime FROM piarchive..piinterp2 WHERE tag = ? AND time >= DATE(?) AND time < DATE(?)  AND status = ? AND timestep = TIME(?)";
					}
					sqlParams.add(tag);
					sqlParams.add(fromDate);
					sqlParams.add(toDate);
					sqlParams.add(bestQuality);
					sqlParams.add(timeStep);
					break;

				// An unknown code throws inside the try, so the handler below catches it and
				// records it as an error for every tag, instead of stopping the call.
				default:
					throw new AdapterException("Wrong input-function: "
							+ function);
				}

				// The map value is passed on as the value-type flag, so getSamplesFromDB knows
				// whether to turn decimal commas into dots.
				List<I_Sample> tmpSamples = getSamplesFromDB(tag, sql,
						tagsMap.get(tag), sqlParams);
				// Print size of samples
				if (tmpSamples != null) {
					if (log.isDebugEnabled()) {
						log.debug("Samples retrieved: " + tmpSamples.size());
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Samples was null");
					}
				}

				// Success is recorded only after the rows are added, so a tag whose query throws
				// is never marked successful.
				sampleList.addAll(tmpSamples);
				tagStatus.addSuccessful(thisTag);

			} catch (RuntimeException e) {
				// Both handlers log the failure and record it against the tag, adding the cause's
				// message when there is one. Swallowing the exception lets the remaining tags
				// still be queried.
				log.error("Error caught while running aggregated function on tag "
						+ tag + ": ", e);
				Throwable cause = e.getCause();
				if (cause != null) {
					tagStatus.addError(
							thisTag,
							"Error caught while running aggregated function on tag "
									+ tag + ": " + e.getMessage() + "cause: "
									+ cause.getMessage());
				} else {
					tagStatus.addError(
							thisTag,
							"Error caught while running aggregated function on tag "
									+ tag + ": " + e.getMessage());
				}
			} catch (AdapterException e) {
				log.error("Error caught while running aggregated function on tag " + tag + ": ", e);

				Throwable cause = e.getCause();
				if (cause != null) {
					tagStatus.addError(thisTag,"Error caught while running aggregated function on tag " + tag + ": " + e.getMessage() + "cause: " + cause.getMessage());
				} else {
					tagStatus.addError(thisTag,"Error caught while running aggregated function on tag " + tag + ": " + e.getMessage());
				}
			}


		}

		return sampleList;
	}

	/**
	 * No commands are offered; callers get null, not an empty array.
	 */
	@Override
	public I_CommandObject[] getCommands() {
		return null;
	}

	/**
	 * Returns at most one sample per tag: the newest row at or before utcBeforeTime. Failures are
	 * recorded per tag in tagStatus, the same way as in getAggregation.
	 */
	@Override
	public List<I_Sample> getLatest(final Map<String, Integer> tagsMap, final String utcBeforeTime)
	throws AdapterException {
		// Prepare local ISO date
		String beforeTime = convertToLocalISODate(utcBeforeTime);


		List<I_Sample> sampleList = new LinkedList<I_Sample>();

		List<String> tags = new LinkedList<String>();
		tags.addAll(tagsMap.keySet());
		for (String tag : tags) {

			List<String> sqlParams = new ArrayList<String>();


			Tag thisTag = new Tag();
			thisTag.setTagId(tag);
			try {
				String sql = null;

				// Newest sample at or before beforeTime
				if(tagsMap.get(tag)==1){
					// The subquery finds the latest time at or before the bound, and the outer
					// query keeps rows from that time up to the bound, newest first. TOP 1 then
					// keeps a single row even when several share that time. statusCheckLatest goes
					// into both parts, so the subquery's maximum is taken over the same rows the
					// outer query can return.
					sql = "SELECT TOP 1 tag," + valueCast + ",__utctime FROM piarchive..picomp2 WHERE tag =? " + statusCheckLatest
							+ " AND time >= (SELECT MAX(time) FROM piarchive..picomp2 WHERE tag = ? "
							+ statusCheckLatest + " AND time <= DATE(?))"
							+ " AND time <= DATE(?) ORDER BY time DESC";

				} else {
					sql = "SELECT TOP 1 tag,value,__utctime FROM piarchive..picomp2 WHERE tag = ? " + statusCheckLatest
							+ " AND time >= (SELECT MAX(time) FROM piarchive..picomp2 WHERE tag = ? "
							+ statusCheckLatest + " AND time <= DATE(?))"
							+ " AND time <= DATE(?) ORDER BY time DESC";
				}

				// Bind order follows the ? marks: the outer tag, the subquery tag, the subquery
				// bound, then the outer bound. Both bounds are the same converted time.
				sqlParams.add(tag);
				sqlParams.add(tag);
				sqlParams.add(beforeTime);
				sqlParams.add(beforeTime);

				List<I_Sample> tmpSamples = getSamplesFromDB(tag, sql,
						tagsMap.get(tag), sqlParams);
				sampleList.addAll(tmpSamples);
				tagStatus.addSuccessful(thisTag);

			} catch (RuntimeException e) {
				log.error("Error caught while running getLatest function on tag "
						+ tag + ": ", e);
				Throwable cause = e.getCause();
				if (cause != null) {
					tagStatus.addError(
							thisTag,
							"Error caught while running getLatest function on tag "
									+ tag + ": " + e.getMessage()
									+ "cause: " + cause.getMessage());
				} else {
					tagStatus.addError(thisTag,
							"Error caught while running getLatest function on tag "
									+ tag + ": " + e.getMessage());
				}
			} catch (AdapterException e) {
				log.error("Error caught while running getLatest function on tag "
						+ tag + ": ", e);

				Throwable cause = e.getCause();
				if (cause != null) {
					tagStatus.addError(thisTag,
							"Error caught while running getLatest function on tag "
									+ tag + ": " + e.getMessage()
									+ "cause: " + cause.getMessage());
				} else {
					tagStatus.addError(thisTag,
							"Error caught while running getLatest function on tag "
									+ tag + ": " + e.getMessage());
				}
			}

		}

		return sampleList;
	}

	/**
	 * Fetches, for each tag, the raw rows in the half-open range from to to whose status equals
	 * bestQuality. It uses the same query as function 0 of getAggregation and records each tag's
	 * outcome in tagStatus.
	 */
	@Override
	public List<I_Sample> getSamples(final Map<String, Integer> tagsMap,
			final String utcFromDate, final String utcToDate)
	throws AdapterException {
		String sql = null;
		List<I_Sample> sampleList = new LinkedList<I_Sample>();
		if (log.isDebugEnabled()) {
			log.debug("Retrieving standard samples");
		}

		List<String> tags = new LinkedList<String>();
		tags.addAll(tagsMap.keySet());

		String fromDate = convertToLocalISODate(utcFromDate);
		String toDate = convertToLocalISODate(utcToDate);

		for (String tag : tags) {

			List<String> sqlParams = new ArrayList<String>();

			Tag thisTag = new Tag();
			thisTag.setTagId(tag);

			try {
				if(tagsMap.get(tag)==1){
					sql = "SELECT tag," + valueCast + ",__utctime FROM piarchive..picomp2 WHERE tag = ? AND status = ? AND time >= DATE(?) AND time < DATE(?)";
				} else {
					sql = "SELECT tag,value,__utctime FROM piarchive..picomp2 WHERE tag = ? AND status = ? AND time >= DATE(?) AND time < DATE(?)";
				}

				sqlParams.add(tag);
				sqlParams.add(bestQuality);
				sqlParams.add(fromDate);
				sqlParams.add(toDate);

				List<I_Sample> tmpSamples = getSamplesFromDB(tag, sql,
						tagsMap.get(tag), sqlParams);
				sampleList.addAll(tmpSamples);
				tagStatus.addSuccessful(thisTag);

			} catch (RuntimeException e) {
				log.error("Error caught while running getSamples function on tag "
						+ tag + ": ", e);
				Throwable cause = e.getCause();
				if (cause != null) {
					tagStatus.addError(
							thisTag,
							"Error caught while running getSamples function on tag "
									+ tag + ": " + e.getMessage()
									+ "cause: " + cause.getMessage());
				} else {
					tagStatus.addError(thisTag,
							"Error caught while running getSamples function on tag "
									+ tag + ": " + e.getMessage());
				}
			} catch (AdapterException e) {
				log.error("Error caught while running getSamples function on tag "
						+ tag + ": ", e);

				Throwable cause = e.getCause();
				if (cause != null) {
					tagStatus.addError(thisTag,
							"Error caught while running getSamples function on tag "
									+ tag + ": " + e.getMessage()
									+ "cause: " + cause.getMessage());
				} else {
					tagStatus.addError(thisTag,
							"Error caught while running getSamples function on tag "
									+ tag + ": " + e.getMessage());
				}
			}


		}

		if (log.isDebugEnabled()) {
			log.debug("Number of samples retrieved: " + sampleList.size());
		}

		return sampleList;
	}

	/**
	 * Prepares sql on the shared connection, binds every parameter as a string by position, and
	 * builds a Sample from column 2 (value) and column 3 (timestamp) of each row. Column 1 is not
	 * read; the tag id comes from tagId. Any SQLException becomes an AdapterException, and its
	 * message includes the statement's first warning when there is one.
	 */
	private List<I_Sample> getSamplesFromDB(final String tagId, final String sql, final Integer valueType,
			final List<String> sqlParams) throws AdapterException {

		// prepare the result List
		List<I_Sample> sampleList = new LinkedList<I_Sample>();

		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			int droppedSamples = 0;
			pst = con.prepareStatement(sql);

			int counter = 0;
			for (String parameter : sqlParams) {
				counter++;
				pst.setString(counter, parameter);
			}

			rs = pst.executeQuery();

			while (rs.next()) {

				String value = rs.getString(2);

				// tagId is the same for every row, so a null tagId drops all rows, while a null
				// timestamp drops only that row. Dropped rows are counted and reported in one
				// warning after the loop.
				Timestamp timeStamp = rs.getTimestamp(3);

				// If tagId/timeStamp equals null, dont save sample
				if (tagId == null || timeStamp == null) {
					log.debug("Sample contains null-value on either tagId or timeStamp, dropping sample");
					droppedSamples++;
				} else {
					I_TagValue sampleValue = new TagValue();
					// A null value still produces a sample with its timestamp, but its TagValue
					// string is never set.
					if (value == null) {
						if (log.isDebugEnabled()) {
							log.debug("value is null for tag: " + tagId
									+ " and timestamp: "
									+ timeStamp);
						}
					} else {
						// For cast values, a decimal comma in the driver's text becomes a dot; for
						// example, "12,5" becomes "12.5".
						if (valueType == 1) {
							value = value.replace(',', '.');
						}
						sampleValue.setString(value);
					}

					// Quality is set to 0 on every sample, whatever the row's status was.
					I_Sample sample = new Sample(tagId, DateHelper
							.toIsoDate(timeStamp), sampleValue);
					sample.setQuality(0);
					sampleList.add(sample);
				}
			}

			if (droppedSamples > 0) {
				log.warn("Dropped " + droppedSamples + " samples when getting samples from PI");
			}
		} catch (SQLException e) {
			// The statement's warnings are read before throwing, so their message can be added to
			// the exception text. If reading them fails as well, the original SQLException is
			// still used as the cause.
			SQLWarning sqlWarning = null;
			String errorMsg = null;

			try {
				if (pst != null) {
					sqlWarning = pst.getWarnings();
					if (sqlWarning == null) {
						log.debug("SQLWarning returned from statement is null");
					} else {
						log.error("SQLWarning has errorcode: " + sqlWarning.getErrorCode() + " and message: " + sqlWarning.getMessage());
						errorMsg = sqlWarning.getMessage();
					}
				}
			} catch (SQLException sqlException) {
				log.debug("Caught SQLException: ", e);
				log.debug("Caused by: ", e.getCause());
				throw new AdapterException("Could not retrieve data from PI database", e);
			}

			log.debug("Caught SQLException: ", e);
			log.debug("Caused by: ", e.getCause());

			if (errorMsg == null) {
				throw new AdapterException("Could not retrieve data from PI database", e);
			} else {
				throw new AdapterException("Could not retrieve data from PI database, errrorMsg: " + errorMsg, e);
			}
		} finally {
			// Runs on both success and failure. A close error is only logged, so it does not
			// replace the returned list or the exception already thrown.
			try {
				if (rs != null) {
					rs.close();
				}
				if (pst != null) {
					pst.close();
				}
			} catch (SQLException e) {
				log.error("Was not able to close working objects against the PI database", e);
			}
		}

		return sampleList;
	}

	/**
	 * Hands back the collected status and starts a new one, so each call reports only the tags
	 * handled since the previous call.
	 */
	@Override
	public I_TagStatus getStatus() {
		I_TagStatus resultStatus = tagStatus;
		tagStatus = new TagStatus();
		return resultStatus;
	}

	/**
	 * Looks up tagFilter in the point table using equality, not LIKE, so the list holds one entry
	 * per matching row and is empty when no tag has exactly that name. Errors while querying or
	 * closing are rethrown as AdapterException.
	 */
	@Override
	public List<String> getTagList(final String tagFilter) throws AdapterException {
		List<String> tags = new LinkedList<String>();

		PreparedStatement st = null;
		ResultSet rs = null;
		String sql;

		try {

			// The command used to get the taglist is based on the tags defined on the
			// pipoint..classic table.
			// This table contains all the tags defined in the ClassicPoints for the PI
			// Server.
			sql = "select tag from pipoint..classic where tag = ?";

			if (log.isDebugEnabled()) {
				log.debug("About to execute the following query: " + sql);
			}

			st = con.prepareStatement(sql);
			st.setString(1, tagFilter);
			rs = st.executeQuery();

			// Looping thru the queried taglist
			while (rs.next()) {
				// Adding to taglist
				String tagId = rs.getString(1);
				tags.add(tagId);
				log.debug("Tag found: " + tagId);
			}

		} catch (SQLException e) {
			SQLWarning sqlWarning = null;
			String errorMsg = null;

			try {
				if (st != null) {
					sqlWarning = st.getWarnings();
					if (sqlWarning == null) {
						log.debug("SQLWarning returned from statement is null");
					} else {
						log.error("SQLWarning has errorcode: " + sqlWarning.getErrorCode() + " and message: " + sqlWarning.getMessage());
						errorMsg = sqlWarning.getMessage();
					}
				}
			} catch (SQLException sqlException) {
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
			// Unlike getSamplesFromDB, a close failure here is rethrown, so the caller gets an
			// exception instead of the tag list.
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
	 * Turns a resolution in seconds into the step text bound into TIME(?) by the aggregate
	 * queries.
	 */
	private String getTimeStep(final int resolution) {
		String result = "";

		int mn;
		int s;

		// Splits the number of seconds into units of fixed length, with a month as 30 days and a
		// year as 365 days. Each later non-zero unit overwrites the result, so the smallest non-zero
		// unit is used and expresses the whole resolution (in days when weeks or months do not
		// divide it). For example, 900 gives "15m", 5400 gives "90m" and 0 gives "1h".
		int years = resolution / YEAR;
		int months = (resolution - (years * YEAR)) / MONTH;
		int weeks = (resolution - (years * YEAR) - (months * MONTH)) / WEEK;
		int days = (resolution - (years * YEAR) - (months * MONTH) - (weeks * WEEK)) / DAY;
		int hrs = (resolution - (years * YEAR) - (months * MONTH) - (weeks * WEEK) - (days * DAY))
		/ HOUR;
		mn = (resolution - (years * YEAR) - (months * MONTH) - (weeks * WEEK) - (days * DAY) - (hrs * HOUR))
		/ MINUTE;
		s = (resolution - (years * YEAR) - (months * MONTH) - (weeks * WEEK) - (days * DAY)
				- (hrs * HOUR) - (mn * MINUTE));

		// A whole year such as 31536000 stays "1y", but any remainder overwrites it. For example,
		// 31539600 (a year plus an hour) ends as "8761h".
		if (years > 0) {
			result = years + "y";
		}

		if (months > 0) {
			// With 3888000 (45 days), months is 1 with a remainder, so the modulo test fails and
			// the result is "45d". The weeks and days checks below then also produce "45d".
			result = (resolution % MONTH == 0) ? (resolution / MONTH) + "mo" : (resolution / DAY) + "d";
		}

		if (weeks > 0) {
			// 1209600 gives weeks 2 and leaves no days, hours or minutes, so "2w" is the final
			// result.
			result = (resolution % WEEK == 0) ? (resolution / WEEK) + "w" : (resolution / DAY) + "d";
		}

		if (days > 0) {
			result = (resolution / DAY) + "d";
		}

		if (hrs > 0) {
			result = (resolution / HOUR) + "h";
		}

		if (mn > 0) {
			result = (resolution / MINUTE) + "m";
		}

		if (s > 0) {
			result = resolution + "s";
		}

		// A negative resolution also lands here: integer division truncates toward zero, so no
		// unit is above 0 and the result is "1h".
		if ("".equals(result)) {
			result = "1h";
		}

		return result;
	}

	/**
	 * Must run before any query. It copies the parameters, requires dbdriver, connecturl, username
	 * and a known timezone, reads the optional keys and derives the SQL fragments; it then loads
	 * the driver and opens the shared connection. Missing or invalid parameters throw
	 * ConfigurationException; driver loading, connection and alive-check failures throw
	 * AdapterException.
	 */
	@Override
	public void initializeAdapter(final Map<String, Object> inParameters, final Map<String, Object> adapterAttributes) throws ConfigurationException,
	AdapterException {

		if (log.isDebugEnabled()) {
			log.debug("Running initializeAdapter ");
		}

		// The lookups below use a TreeMap copy of the input, and a TreeMap rejects a null key when
		// put is called.
		Map<String, Object> parameters = new TreeMap<String, Object>();

		String timestampIntervalStart = "Timestamp Interval Start = True;"; // The ;is to ensure that it will be included regardless of how the urlConnectstring ends.

		// Iterate thru the inparameters
		Set<String> keySet = inParameters.keySet();
		for (String key : keySet) {
			parameters.put(key, inParameters.get(key));
		}

		// Check that the needed parameters are in the parametermap
		// if not present throw configurationexception

		if (parameters.containsKey(PARAMETER_DB_DRIVER)) {
			dbDriver = (String) parameters.get(PARAMETER_DB_DRIVER);
		} else {
			throw new ConfigurationException("Parameter: dbdriver needs to be set");
		}

		if (parameters.containsKey(PARAMETER_CONNECT_URL)) {
			urlConnectString = (String) parameters.get(PARAMETER_CONNECT_URL);
		} else {
			throw new ConfigurationException("Parameter: connecturl needs to be set");
		}

		if (parameters.containsKey(PARAMETER_USERNAME)) {
			userName = (String) parameters.get(PARAMETER_USERNAME);
		} else {
			throw new ConfigurationException("Parameter: username needs to be set");
		}

		// The password is optional and defaults to the empty string, which is still sent as the
		// password property.
		if (parameters.containsKey(PARAMETER_PASSWORD)) {
			password = (String) parameters.get(PARAMETER_PASSWORD);
		} else {
			password = "";
		}

		if (parameters.containsKey(PARAMETER_TIME_ZONE)) {
			timezone = (String) parameters.get(PARAMETER_TIME_ZONE);
			// The zone must exactly match an ID from TimeZone.getAvailableIDs().
			// TimeZone.getTimeZone, used in convertToLocalISODate, would otherwise fall back to
			// GMT for an unknown ID without any error.
			if(!validTimeZone()){
				throw new ConfigurationException("Parameter: timezone is not valid. " +
				"Please set valid time zone for the PI server " +
				"(e.g. America/Detroit, CET, Asia/Singapore, Australia/Sydney & etc).");
			}
		} else {
			throw new ConfigurationException("Parameter: timezone needs to be set");
		}

		if (parameters.containsKey(PARAMETER_AVG_CALCBASIC)) {
			avgCalcbasis = (String) parameters.get(PARAMETER_AVG_CALCBASIC);
		} else {
			avgCalcbasis = null;
		}

		if (parameters.containsKey(PARAMETER_MAX_CALCBASIC)) {
			maxCalcbasis = (String) parameters.get(PARAMETER_MAX_CALCBASIC);
		} else {
			maxCalcbasis = null;
		}

		if (parameters.containsKey(PARAMETER_MIN_CALCBASIC)) {
			minCalcbasis = (String) parameters.get(PARAMETER_MIN_CALCBASIC);
		} else {
			minCalcbasis = null;
		}

		if (parameters.containsKey(PARAMETER_SUM_CALCBASIC)) {
			sumCalcbasis = (String) parameters.get(PARAMETER_SUM_CALCBASIC);
		} else {
			sumCalcbasis = null;
		}

		if (parameters.containsKey(PARAMETER_LOGFILE)) {
			logFile = (String) parameters.get(PARAMETER_LOGFILE);
		}

		if (parameters.containsKey(PARAMETER_LOGLEVEL)) {
			logLevel = (String) parameters.get(PARAMETER_LOGLEVEL);
		}

		if (parameters.containsKey(PARAMETER_ALIVE_QUERY)) {
			aliveQuery = (String) parameters.get(PARAMETER_ALIVE_QUERY);
		} else {
			aliveQuery = null;
		}

		// An empty value leaves pctGood empty, and so does a missing key. Otherwise the text must
		// parse as an int and is inserted as written; for example, "80" yields " AND PCTGOOD >= 80
		// ".
		if (parameters.containsKey(PARAMETER_PCTGOOD)) {
			String checkStatusValue = (String) parameters.get(PARAMETER_PCTGOOD);
			if(("".equals(checkStatusValue))||(checkStatusValue==null)){
				pctGood = "";
			} else {
				// Make sure the value is an integer
				try {
					Integer.parseInt(checkStatusValue);
					pctGood = " AND PCTGOOD >= " + checkStatusValue + " ";
				} catch (NumberFormatException e) {
					throw new ConfigurationException("Parameter: pctgood needs to be set to a valid Integer.");
				}
			}
		}

		if (parameters.containsKey(PARAMETER_STATUS_LATEST)) {
			// Any value whose lowercase form starts with y or t, such as "Yes" or "TRUE", turns
			// the filter on; any other value leaves it empty.
			String checkStatusValue = (String) parameters.get(PARAMETER_STATUS_LATEST);
			// If the first char is y or t then only good-status samples count as latest
			if (checkStatusValue.toLowerCase().startsWith("y")
					|| checkStatusValue.toLowerCase().startsWith("t")) {
				statusCheckLatest = " AND STATUS=" + bestQuality + " ";
			}
		}

		// Float64 is the default cast, and only a value starting with y or t selects Float32.
		if (parameters.containsKey(PARAMETER_32_BIT_VALUE)) {
			String float32Value = (String) parameters.get(PARAMETER_32_BIT_VALUE);
			// If the first char is y or t then cast values to 32-bit floats
			if (float32Value.toLowerCase().startsWith("y")
					|| float32Value.toLowerCase().startsWith("t")) {
				valueCast = " CAST(value AS Float32) ";
			} else {
				valueCast = " CAST(value AS Float64) ";
			}
		} else {
			valueCast = " CAST(value AS Float64) ";
		}


		// Both sides are upper-cased, so the setting is appended only when the URL does not
		// already contain that phrase in any letter case.
		if(!(urlConnectString.toUpperCase().indexOf("Timestamp Interval Start".toUpperCase())!=-1)){
			urlConnectString += timestampIntervalStart;
		}

		if (log.isDebugEnabled()) {
			log.debug("About to run class.forname("
					+ dbDriver + ")");
		}
		try {

			// Loading the driver class lets it register with DriverManager before getConnection
			// looks for a driver that accepts the URL.
			Class.forName(dbDriver);

			if (log.isDebugEnabled()) {
				log.debug("About to get connection with urlConnectString: "
						+ urlConnectString + " userName: " + userName);
			}

			Properties properties = new Properties();
			properties.put("user", userName);
			properties.put("password", password);



			// The driver logging properties are sent only when logfile is set. LogLevel then
			// defaults to "0" when loglevel is missing or empty, and a loglevel without a logfile
			// has no effect.
			if (logFile != null) {
				properties.put("LogFile", logFile);
				if (logLevel != null && !logLevel.isEmpty()) {
					properties.put("LogLevel", logLevel);
				} else {
					properties.put("LogLevel", "0");
				}
			}

			con = DriverManager.getConnection(urlConnectString, properties);

			if (log.isDebugEnabled()) {
				log.debug("Connection recieved.");
			}

		} catch (SQLException e) {
			throw new AdapterException("Exception while setting up connection: ", e);
		} catch (ClassNotFoundException e) {
			throw new AdapterException("Exception while setting up connection: ", e);
		}


		// The alive check runs only when check-valid-connection-sql is configured. An SQLException
		// inside the check counts as not alive and makes this method throw.
		if (aliveQuery != null) {
			if (log.isDebugEnabled()) {
				log.debug("Alive query: " + aliveQuery);
			}
			if (!isAlive(aliveQuery)) {
				log.error("Unable to connect to PI server.");
				throw new AdapterException("Unable to connect to PI server." +
				" Please make sure the PI server is available.");
			} else {
				log.error("The PI server is running.");
			}
		}
	}

	@Override
	public void setAdapterId(final String adapterId) {
		this.adapterId = adapterId;
	}

	// Check if PI Server is running
	private boolean isAlive(final String query) throws AdapterException {

		// isAlive returns true when the query yields at least one row, and false when it yields
		// none or throws SQLException; only the first row is looked at.
		PreparedStatement pstm =  null;
		ResultSet rs = null;

		try{
			if (log.isDebugEnabled()) {
				log.debug("About to execute the following query: " + query);
			}

			pstm = con.prepareStatement(query);
			rs = pstm.executeQuery();

			// If the resultset has any rows, then PI-server is running
			if(rs.next()){
				return true;
			} else {
				return false;
			}

		} catch (SQLException e) {
			log.error("Exception while checking if PI server is alive", e);
			return false;
		}
	}


	/**
	 * Lets a caller supply the connection directly. The timezone and the SQL fragments keep their
	 * current values, because only initializeAdapter sets them.
	 */
	public void setConnection(final Connection connection) {
		this.con = connection;
	}

	/**
	 * Linear, case-sensitive scan of the JVM's zone IDs; a null timezone matches none and returns
	 * false.
	 */
	private boolean validTimeZone() {
		String[] availableTimeZones = TimeZone.getAvailableIDs();
		for (String tzId : availableTimeZones) {
			if (tzId.equals(timezone)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses a UTC timestamp in the pattern yyyy-MM-dd'T'HH:mm:ss and formats the same instant in
	 * the configured zone with the same pattern; for example, with CET in winter, 12:00:00 UTC
	 * becomes 13:00:00 on the same day. parse reads only the leading text, so trailing characters
	 * after the seconds are ignored rather than rejected.
	 */
	private String convertToLocalISODate(final String utcISODate) throws AdapterException {
		TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
		SimpleDateFormat ISOFormatLong = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		ISOFormatLong.setTimeZone(utcTimeZone);

		Calendar localTime = new GregorianCalendar(TimeZone.getTimeZone(timezone));
		try {
			// Text that does not begin with the pattern throws AdapterException. The query methods
			// convert their dates before the tag loop, so this aborts the whole call before any
			// tag is processed.
			localTime.setTimeInMillis(ISOFormatLong.parse(utcISODate).getTime());
		} catch (ParseException e) {
			throw new AdapterException("ParseException thrown when parsing isodate : " + utcISODate, e);
		}

		ISOFormatLong.setTimeZone(TimeZone.getTimeZone(timezone));
		String localISOFormat = ISOFormatLong.format(localTime.getTime());

		return localISOFormat;
	}


}
