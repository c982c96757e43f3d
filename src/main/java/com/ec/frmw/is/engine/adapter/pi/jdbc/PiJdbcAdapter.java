/*
 * Reads time-series samples from a remote archive over JDBC, wrapping each archive query in
 * OPENQUERY against a configured linked server. initializeAdapter has to run first: it reads the
 * parameters, builds the SQL fragments the queries share, opens the one connection and can run a
 * check query. getSamples, getAggregation and getLatest each loop over the requested tags and
 * build one archive query per tag. Each query runs through getSamplesFromDB, which turns rows into
 * samples. Each tag's outcome is added to tagStatus until getStatus hands the entries over and
 * starts a fresh collection. finalizeAdapter closes the shared connection.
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
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * The purpose of this "adapter" is to retrieve samples from a PI server, via JDBC/SQL, using OPENQUERY against a linked server.
 * 
 * <b>It takes the following parameters:</b><br>
 * dbdriver - the Java JDBC driver class.<br>
 * connecturl - database url for the PI server<br>
 * username - Username to login to PI server with.<br>
 * pwd - password for the PI server, empty if not set.<br>
 * linkedserver - name of the linked server used in the OPENQUERY calls, can be blank.<br> 
 * check-valid-connection-sql - query run after the connection is set up, to check that the PI server is available<br>
 * pctgood - minimum PCTGOOD value (0-100) required for the aggregated values.<br>
 * statuschecklatest - True or False (values starting with Y or T count as True); whether getLatest() only returns values with good status.<br>
 * float32 - True or False (values starting with Y or T count as True); whether values are cast to Float32 instead of Float64.<br>
 */
public class PiJdbcAdapter extends A_TagAdapter implements I_TagAdapter {

	/**
	 * Keys looked up in the parameter map given to initializeAdapter; since that map is copied
	 * into a TreeMap with natural String order, the lookups are exact and case-sensitive.
	 */
	private static final String PARAMETER_USERNAME = "username";

	private static final String PARAMETER_PASSWORD = "pwd";

	private static final String PARAMETER_CONNECT_URL = "connecturl";

	private static final String PARAMETER_DB_DRIVER = "dbdriver";

	private static final String PARAMETER_LOGFILE = "logfile";

	private static final String PARAMETER_TIMEOUT = "timeout";

	private static final String PARAMETER_LINKED_SERVER = "linkedserver";

	private static final String PARAMETER_ALIVE_QUERY = "check-valid-connection-sql";

	private static final String PARAMETER_PCTGOOD = "pctgood";
	
	private static final String PARAMETER_STATUS_LATEST = "statuschecklatest";
	
	private static final String PARAMETER_32_BIT_VALUE = "float32";

	/**
	 * SQL fragment added to both the outer query and the MAX(time) subquery of getLatest; it stays
	 * empty, adding no status filter, unless statuschecklatest starts with y or t.
	 */
	private String statusCheckLatest = "";

	/**
	 * Select-list expression for the value column of tags whose type is 1; initializeAdapter sets
	 * it to a Float32 or Float64 cast, and it is empty until then.
	 */
	private String valueCast = "";

	/**
	 * WHERE fragment such as " AND PCTGOOD >= 80 " appended to the total, average, minimum,
	 * maximum and mean queries; empty means no PCTGOOD filter.
	 */
	private String pctGood = "";

	private String adapterId = null;

	/**
	 * Status value a row must carry in the raw and interpolated queries; initializeAdapter also
	 * copies it into statusCheckLatest.
	 */
	private String bestQuality = "0";

	/**
	 * Single connection shared by every query method; it is opened by initializeAdapter or
	 * supplied through setConnection, and closed by finalizeAdapter.
	 */
	private Connection con = null;

	/**
	 * Logger named after the runtime class, so a subclass logs under its own name.
	 */
	protected final Logger log = Logger.getLogger(this.getClass());

	/**
	 * One second
	 */
	private static final int SECOND = 1;

	/**
	 * One minute in seconds
	 */
	private static final int MINUTE = 60 * SECOND;

	/**
	 * One hour in seconds
	 */
	private static final int HOUR = 60 * MINUTE;

	/**
	 * One day in seconds
	 */
	private static final int DAY = 24 * HOUR;

	/**
	 * One week in seconds
	 */
	private static final int WEEK = 7 * DAY;

	/**
	 * One month in seconds (30 days)
	 */
	private static final int MONTH = 30 * DAY;

	/**
	 * One year in seconds (365 days)
	 */
	private static final int YEAR = 365 * DAY;

	private String userName;

	private String password;

	/**
	 * Collects per-tag success or error entries across every fetch call until getStatus swaps in a
	 * fresh instance.
	 */
	private I_TagStatus tagStatus = new TagStatus();

	private String urlConnectString;

	private String dbDriver;

	private String linkedServer;

	private String aliveQuery;

	/**
	 * Prepares a tag name for the nested query text; the callers still use the unescaped name for
	 * the Tag, the samples and the tagsMap lookups.
	 */
	private String checkTag(String tag) {
		tag = escapeValue(tag);
		return tag;
	}

	/**
	 * Escapes a value placed in a string literal of the PI query, which itself is a string literal of the OPENQUERY call.
	 */
	private String escapeValue(String value) {
		// Each quote is written four times because the text passes through two literal parsers:
		// for O'Neil the outer OPENQUERY literal holds O''''Neil, the outer parser turns that into
		// O''Neil inside the inner query, and the inner parser reads O'Neil.
		if (value == null) {
			return null;
		}
		return value.replace("'", "''''");
	}

	@Override
	public void finalizeAdapter() throws ConfigurationException, AdapterException {
		// Closing is skipped when no connection was set; a close failure surfaces as
		// AdapterException with the SQLException as its cause.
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
		// Stays null until setAdapterId is called.
		return adapterId;
	}

	/**
	 * Builds one archive query per tag from the function code and the resolution, then collects
	 * all returned samples into one list. Codes 0 raw, 1 total, 2 average, 3 minimum, 4 maximum, 5
	 * mean and 9 interpolated are accepted. Any other code raises AdapterException inside the
	 * per-tag try, so every tag is recorded as an error and an empty list is returned instead of
	 * the exception escaping.
	 */
	@Override
	public List<I_Sample> getAggregation(Map<String, Integer> tagsMap, String fromDate, String toDate, int resolution, int function) throws AdapterException {
		// The dates are escaped once here and inserted into every tag's query as DATE('...')
		// arguments of the inner query.
		fromDate = escapeValue(fromDate);
		toDate = escapeValue(toDate);
		List<I_Sample> sampleList = new LinkedList<I_Sample>();
		String tag = null;
		String sql = null;
		// Computed once for all tags; for example a resolution of 60 gives "1m". The raw branch
		// (code 0) does not use it.
		String timeStep = getTimeStep(resolution);
		List<I_Sample> tmpSamples = null;
		Tag thisTag = null;

		if (log.isDebugEnabled()) {
			log.debug("Getting aggregated samples");
		}

		// The keys are copied to a list first; the map itself still supplies each tag's value type
		// through the unescaped tagId.
		List<String> tags = new LinkedList<String>();
		tags.addAll(tagsMap.keySet());
		Iterator<String> currentTag = tags.iterator();
		while (currentTag.hasNext()) {
			tag = currentTag.next();
			thisTag = new Tag();
			thisTag.setTagId(tag);
			try {
				String tagId = tag;
				tag = checkTag(tag);
				// retrieve samples for tag.
				switch (function) {
				case 0: // raw values
					// Type 1 selects the value through valueCast, so the archive returns it as a
					// float; any other type reads the value column as it is. The same split
					// repeats in every branch below.
					if (tagsMap.get(tagId) == 1) {
						// Raw compressed values: only rows with status bestQuality inside the
						// half-open range fromDate <= time < toDate.
						sql = "SELECT tag," + valueCast + ",time" + " FROM piarchive..picomp2" + " WHERE tag = ''" + tag + "'' AND status = " + bestQuality + " AND time >= DATE(''" + fromDate + "'') AND time < DATE(''" + toDate
								+ "'')";
					} else {
						sql = "SELECT tag,value,time" + " FROM piarchive..picomp2" + " WHERE tag = ''" + tag + "'' AND status = " + bestQuality + " AND time >= DATE(''" + fromDate + "'') AND time < DATE(''" + toDate + "'')";
					}

					break;
				case 1: // total
					if (tagsMap.get(tagId) == 1) {
						// The aggregate branches add the pctGood fragment and the timestep
						// interval; only the table name differs between codes 1 to 5.
						sql = "SELECT tag," + valueCast + ",time" + " FROM piarchive..pitotal" + " WHERE tag = ''" + tag + "''" + " AND time >= DATE(''" + fromDate + "'')" + " AND time < DATE(''" + toDate + "'') " + pctGood
								+ " AND timestep = ''" + timeStep + "''";
					} else {
						sql = "SELECT tag,value,time" + " FROM piarchive..pitotal" + " WHERE tag = ''" + tag + "''" + " AND time >= DATE(''" + fromDate + "'')" + " AND time < DATE(''" + toDate + "'') " + pctGood + " AND timestep = ''"
								+ timeStep + "''";
					}

					break;
				case 2: // average
					if (tagsMap.get(tagId) == 1) {
						sql = "SELECT tag," + valueCast + ",time" + " FROM piarchive..piavg" + " WHERE tag = ''" + tag + "''" + " AND time >= DATE(''" + fromDate + "'')" + " AND time < DATE(''" + toDate + "'') " + pctGood
								+ " AND timestep = ''" + timeStep + "''";
					} else {
						sql = "SELECT tag,value,time" + " FROM piarchive..piavg" + " WHERE tag = ''" + tag + "''" + " AND time >= DATE(''" + fromDate + "'')" + " AND time < DATE(''" + toDate + "'') " + pctGood + " AND timestep = ''"
								+ timeStep + "''";
					}
					break;
				case 3: // minimum
					if (tagsMap.get(tagId) == 1) {
						sql = "SELECT tag," + valueCast + ",time" + " FROM piarchive..pimin" + " WHERE tag = ''" + tag + "''" + " AND time >= DATE(''" + fromDate + "'')" + " AND time < DATE(''" + toDate + "'') " + pctGood
								+ " AND timestep = ''" + timeStep + "''";
					} else {
						sql = "SELECT tag,value,time" + " FROM piarchive..pimin" + " WHERE tag = ''" + tag + "''" + " AND time >= DATE(''" + fromDate + "'')" + " AND time < DATE(''" + toDate + "'') " + pctGood + " AND timestep = ''"
								+ timeStep + "''";
					}
					break;
				case 4: // maximum
					if (tagsMap.get(tagId) == 1) {
						sql = "SELECT tag," + valueCast + ",time" + " FROM piarchive..pimax" + " WHERE tag = ''" + tag + "''" + " AND time >= DATE(''" + fromDate + "'')" + " AND time < DATE(''" + toDate + "'') " + pctGood
								+ " AND timestep = ''" + timeStep + "''";
					} else {
						sql = "SELECT tag,value,time" + " FROM piarchive..pimax" + " WHERE tag = ''" + tag + "''" + " AND time >= DATE(''" + fromDate + "'')" + " AND time < DATE(''" + toDate + "'') " + pctGood + " AND timestep = ''"
								+ timeStep + "''";
					}
					break;
				case 5: // mean
					if (tagsMap.get(tagId) == 1) {
						sql = "SELECT tag," + valueCast + ",time" + " FROM piarchive..pimean" + " WHERE tag = ''" + tag + "''" + " AND time >= DATE(''" + fromDate + "'')" + " AND time < DATE(''" + toDate + "'') " + pctGood
								+ " AND timestep = ''" + timeStep + "''";
					} else {
						sql = "SELECT tag,value,time" + " FROM piarchive..pimean" + " WHERE tag = ''" + tag + "''" + " AND time >= DATE(''" + fromDate + "'')" + " AND time < DATE(''" + toDate + "'') " + pctGood + " AND timestep = ''"
								+ timeStep + "''";
					}
					break;
				case 9: // interpolated
					if (tagsMap.get(tagId) == 1) {
						// Interpolated values filter on status as the raw values do, but they also
						// need the timestep that spaces the interpolated points.
						sql = "SELECT tag," + valueCast + ",time" + " FROM piarchive..piinterp2" + " WHERE tag = ''" + tag + "''" + " AND time >= DATE(''" + fromDate + "'')" + " AND time < DATE(''" + toDate + "'')"
								+ " AND status = " + bestQuality + " AND timestep = ''" + timeStep + "''";
					} else {
						sql = "SELECT tag,value,time" + " FROM piarchive..piinterp2" + " WHERE tag = ''" + tag + "''" + " AND time >= DATE(''" + fromDate + "'')" + " AND time < DATE(''" + toDate + "'')" + " AND status = "
								+ bestQuality + " AND timestep = ''" + timeStep + "''";
					}
					break;
				default:
					throw new AdapterException("Wrong input-function: " + function);
				}
				// The query runs with the original tag name so the samples carry the unescaped id;
				// an SQL failure arrives as AdapterException and is caught below.
				tmpSamples = getSamplesFromDB(tagId, sql, tagsMap.get(tagId));
				if (tmpSamples != null) {
					if (log.isDebugEnabled()) {
						log.debug("Samples retrieved: " + tmpSamples.size());
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Samples was null");
					}
				}
				sampleList.addAll(tmpSamples);
				// A tag is marked successful only after its samples have been added to the result.
				tagStatus.addSuccessful(thisTag);
			} catch (RuntimeException e) {
				log.error("Error caught while running aggregated function on tag " + tag + ": ", e);
				Throwable cause = e.getCause();
				if (cause != null) {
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

	/**
	 * Offers no commands and answers with null rather than an empty array.
	 */
	@Override
	public I_CommandObject[] getCommands() {
		return null;
	}

	/**
	 * Fetches at most one sample per tag: the newest row at or before beforeTime. The subquery
	 * finds the greatest time not after beforeTime, the outer query keeps the rows from that time
	 * up to beforeTime, and TOP 1 with ORDER BY time DESC leaves a single row. With
	 * statuschecklatest set, both parts only consider rows with status bestQuality, so the result
	 * is the newest good value rather than the newest value.
	 */
	@Override
	public List<I_Sample> getLatest(Map<String, Integer> tagsMap, String beforeTime) throws AdapterException {
		beforeTime = escapeValue(beforeTime);
		List<I_Sample> sampleList = new LinkedList<I_Sample>();
		String tag = null;
		String sql = null;
		List<I_Sample> tmpSamples = null;
		Tag thisTag = null;

		List<String> tags = new LinkedList<String>();
		tags.addAll(tagsMap.keySet());

		Iterator<String> currentTag = tags.iterator();
		while (currentTag.hasNext()) {
			tag = currentTag.next();
			thisTag = new Tag();
			thisTag.setTagId(tag);
			try {
				String tagId = tag;
				tag = checkTag(tag);
				
				// Latest value at or before beforeTime
				if (tagsMap.get(tagId) == 1) {
					sql = "SELECT TOP 1 tag," + valueCast + ",time " + "FROM piarchive..picomp2 " + "WHERE tag = ''" + tag + "''  " + statusCheckLatest +
							" AND time >= (SELECT MAX(time) FROM piarchive..picomp2 WHERE tag = ''" + tag + "''  " + statusCheckLatest + " AND time <= DATE(''" + beforeTime + "''))" +
							" AND time <= DATE(''" + beforeTime + "'') " + "ORDER BY time DESC";
				} else {
					sql = "SELECT TOP 1 tag,value,time " + "FROM piarchive..picomp2 " + "WHERE tag = ''" + tag + "''  " + statusCheckLatest + 
							" AND time >= (SELECT MAX(time) FROM piarchive..picomp2 WHERE tag = ''" + tag + "''  " + statusCheckLatest + " AND time <= DATE(''" + beforeTime + "''))" +
							" AND time <= DATE(''" + beforeTime + "'') " + "ORDER BY time DESC";
				}

				// A tag with no row before beforeTime adds nothing to the list and is still marked
				// successful.
				tmpSamples = getSamplesFromDB(tagId, sql, tagsMap.get(tagId));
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
	 * Runs the same per-tag loop as getAggregation code 0: raw rows with status bestQuality in
	 * fromDate <= time < toDate, with per-tag failures recorded in tagStatus rather than thrown.
	 */
	@Override
	public List<I_Sample> getSamples(Map<String, Integer> tagsMap, String fromDate, String toDate) throws AdapterException {
		fromDate = escapeValue(fromDate);
		toDate = escapeValue(toDate);
		List<I_Sample> sampleList = new LinkedList<I_Sample>();
		String tag = null;
		String sql = null;
		List<I_Sample> tmpSamples = null;
		Tag thisTag = null;

		if (log.isDebugEnabled()) {
			log.debug("Retrieving standard samples");
		}

		List<String> tags = new LinkedList<String>();
		tags.addAll(tagsMap.keySet());

		Iterator<String> currentTag = tags.iterator();
		while (currentTag.hasNext()) {
			tag = currentTag.next();
			thisTag = new Tag();
			thisTag.setTagId(tag);
			try {
				String tagId = tag;
				tag = checkTag(tag);
				if (tagsMap.get(tagId) == 1) {
					sql = "SELECT tag," + valueCast + ",time" + " FROM piarchive..picomp2" + " WHERE tag = ''" + tag + "'' AND status = " + bestQuality + " AND time >= DATE(''" + fromDate + "'') AND time < DATE(''" + toDate
							+ "'')";
				} else {
					sql = "SELECT tag,value,time" + " FROM piarchive..picomp2" + " WHERE tag = ''" + tag + "'' AND status = " + bestQuality + " AND time >= DATE(''" + fromDate + "'') AND time < DATE(''" + toDate + "'')";
				}

				tmpSamples = getSamplesFromDB(tagId, sql, tagsMap.get(tagId));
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
		if (log.isDebugEnabled()) {
			log.debug("Number of samples retrieved: " + sampleList.size());
		}
		return sampleList;
	}

	/**
	 * Wraps the inner query in SELECT * FROM OPENQUERY(linkedServer, '...') on the shared
	 * connection and turns each row into a sample. Column 2 is read as the value text and column 3
	 * as the timestamp; column 1 is not read. It returns the collected list or throws
	 * AdapterException, and closes the statement and result set whenever they were created.
	 */
	private List<I_Sample> getSamplesFromDB(String tagId, String sql, Integer valueType) throws AdapterException {
		List<I_Sample> sampleList = new LinkedList<I_Sample>();
		Statement st = null;
		ResultSet rs = null;
		try {
			int droppedSamples = 0;
			st = con.createStatement();
			// The inner query sits between single quotes here, which is why every literal inside
			// it is written with doubled quotes and escapeValue quadruples them.
			String query = "SELECT * FROM OPENQUERY(" + this.linkedServer + ", '" + sql + "')";
			if (log.isDebugEnabled()) {
				log.debug("About to execute the following query: " + query);
			}
			rs = st.executeQuery(query);
			while (rs.next()) {
				// Reading the value as a string lets the same loop serve the cast float columns
				// and the raw value column.
				String value = rs.getString(2);
				Timestamp timeStamp = rs.getTimestamp(3);

				// Rows with a null timestamp are counted and skipped, and the count is logged once
				// as a warning after the loop.
				if (tagId != null && timeStamp != null) {
					I_TagValue sampleValue = new TagValue();

					// A null value still yields a sample, with a TagValue whose string was never
					// set, so the timestamp is kept.
					if (value == null) {
						if (log.isDebugEnabled()) {
							log.debug("value is null for tag: " + tagId + " and timestamp: " + timeStamp);
						}
					} else {
						// Types other than 1 keep the text as it is, so commas in a non-numeric
						// value are not altered.
						if (valueType == 1) { // change numeric from 1,22 to 1.22
							value = value.replace(',', '.');
						}
						sampleValue.setString(value);
						
					}

					// The timestamp becomes an ISO date string, and every sample gets quality 0
					// whatever the row's status was.
					I_Sample sample = new Sample(tagId, DateHelper.toIsoDate(timeStamp), sampleValue);
					sample.setQuality(0);
					sampleList.add(sample);

				} else {
					log.debug("Sample contains null-value on either tagId or timeStamp, dropping sample");
					droppedSamples++;
				}
			}
			if (droppedSamples > 0) {
				log.warn("Dropped " + droppedSamples + " samples when getting samples from PI");
			}
		} catch (SQLException e) {
			// The statement's warnings are read to add the server's message to the exception; if
			// reading them fails too, the original SQLException is still the cause.
			String errorMsg = null;
			try {
				SQLWarning sqlWarning = null;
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
			// Close failures are only logged here, so they never replace the returned list or an
			// exception already on its way out.
			try {
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				log.error("Was not able to close working objects against the PI database", e);
			}
		}
		return sampleList;
	}



	/**
	 * Hands over all entries gathered since the previous call and starts a fresh collection, so
	 * each call reports only the fetches made in between.
	 */
	@Override
	public I_TagStatus getStatus() {
		I_TagStatus resultStatus = tagStatus;
		tagStatus = new TagStatus();
		return resultStatus;
	}

	/**
	 * Looks up tag names equal to tagFilter in pipoint..classic through the linked server. The
	 * filter is compared with = and no wildcard handling, and the result holds the names as the
	 * server returns them, or is empty.
	 */
	@Override
	public List<String> getTagList(String tagFilter) throws AdapterException {
		List<String> tags = new LinkedList<String>();
		Statement st = null;
		ResultSet rs = null;
		try {

			String sql = "SELECT * FROM OPENQUERY(" + this.linkedServer + ", '" + "select tag from pipoint..classic where tag = ''" + escapeValue(tagFilter) + "''" + "')";
			if (log.isDebugEnabled()) {
				log.debug("About to execute the following query: " + sql);
			}
			st = con.createStatement();
			rs = st.executeQuery(sql);

			while (rs.next()) {
				String tagId = rs.getString(1);
				tags.add(tagId);
				log.debug("Tag found: " + tagId);
			}
		} catch (SQLException e) {
			String errorMsg = null;
			try {
				SQLWarning sqlWarning = null;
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
				// Unlike getSamplesFromDB, a close failure here is thrown as AdapterException,
				// which replaces any exception already thrown from the try block.
				log.error("Error caught while getting taglist: ", e);
				throw new AdapterException("Error caught while getting tagList: ", e);
			}
		}
		return tags;
	}

	/**
	 * Helper-method to translate from resolution in seconds into a string to be used in the timestep-column which can be
	 * used to set the interval in piarchive..pi*-tables
	 * 
	 * @param resolution resolution in seconds
	 * @return String for timestep-column
	 */
	private String getTimeStep(int resolution) {
		String result = "";
		int years = 0;
		int months = 0;
		int weeks = 0;
		int days = 0;
		int hrs = 0;
		int mn = 0;
		int s = 0;

		// The resolution is split from the largest unit down, each step dividing what the larger
		// units left over; for 2592000 (30 days), months is 1 and every other part is 0.
		years = resolution / YEAR;
		months = (resolution - years * YEAR) / MONTH;
		weeks = (resolution - years * YEAR - months * MONTH) / WEEK;
		days = (resolution - years * YEAR - months * MONTH - weeks * WEEK) / DAY;
		hrs = (resolution - years * YEAR - months * MONTH - weeks * WEEK - days * DAY) / HOUR;
		mn = (resolution - years * YEAR - months * MONTH - weeks * WEEK - days * DAY - hrs * HOUR) / MINUTE;
		s = resolution - years * YEAR - months * MONTH - weeks * WEEK - days * DAY - hrs * HOUR - mn * MINUTE;

		// Each later non-zero unit overwrites result, so the string uses the smallest non-zero
		// unit and expresses the whole resolution in it (in days when weeks or months do not
		// divide it). For example, 3600 gives "1h", 604800 gives "1w", and 90000 (one day plus
		// one hour) gives "25h".
		if (years > 0) {
			// A year alone gives "1y", but any smaller remainder overwrites it: 31539600 (one year
			// plus one hour) gives "8761h".
			result = years + "y";
		}
		// Months or weeks give their own unit only when they divide the whole resolution: 3888000
		// (45 days) splits into 1 month, 2 weeks and 1 day and ends as "45d".
		if (months > 0) {
			result = (resolution % MONTH == 0) ? (resolution / MONTH) + "mo" : (resolution / DAY) + "d";
		}
		if (weeks > 0) {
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
			result = (resolution / SECOND) + "s";
		}

		// Any positive resolution has at least one positive part, so only zero or a negative
		// resolution reaches this default.
		if ("".equals(result)) {
			result = "1h"; // Is default timestep
		}
		return result;
	}

	/**
	 * Initializes the Tag Adapter.
	 * 
	 * @see com.ec.frmw.is.engine.adapter.I_TagAdapter#initializeAdapter(java.util.Map, java.util.Map)
	 */
	@Override
	public void initializeAdapter(Map<String, Object> inParameters, Map<String, Object> adapterAttributes) throws ConfigurationException, AdapterException {
		if (log.isDebugEnabled()) {
			log.debug("Running initializeAdapter ");
		}

		// Copying into a TreeMap gives sorted, case-sensitive key lookups; each value read below
		// is cast to String.
		Map<String, Object> parameters = new TreeMap<String, Object>();

		Set<String> keySet = inParameters.keySet();
		Iterator<String> keyIterator = keySet.iterator();
		String key;
		while (keyIterator.hasNext()) {
			key = keyIterator.next();
			parameters.put(key, inParameters.get(key));
		}

		// dbdriver, connecturl and username are required and raise ConfigurationException when
		// absent. pwd and linkedserver default to empty strings, and a missing
		// check-valid-connection-sql skips the alive check.
		if (parameters.containsKey(PARAMETER_DB_DRIVER)) {
			this.dbDriver = (String) parameters.get(PARAMETER_DB_DRIVER);
		} else {
			throw new ConfigurationException("Parameter: " + PARAMETER_DB_DRIVER + " needs to be set");
		}

		if (parameters.containsKey(PARAMETER_CONNECT_URL)) {
			this.urlConnectString = (String) parameters.get(PARAMETER_CONNECT_URL);
		} else {
			throw new ConfigurationException("Parameter: " + PARAMETER_CONNECT_URL + " needs to be set");
		}

		if (parameters.containsKey(PARAMETER_USERNAME)) {
			this.userName = (String) parameters.get(PARAMETER_USERNAME);
		} else {
			throw new ConfigurationException("Parameter: " + PARAMETER_USERNAME + " needs to be set");
		}

		if (parameters.containsKey(PARAMETER_PASSWORD)) {
			this.password = (String) parameters.get(PARAMETER_PASSWORD);
		} else {
			this.password = "";
		}

		if (parameters.containsKey(PARAMETER_LINKED_SERVER)) {
			this.linkedServer = (String) parameters.get(PARAMETER_LINKED_SERVER);
		} else {
			this.linkedServer = "";
		}

		if (parameters.containsKey(PARAMETER_ALIVE_QUERY)) {
			this.aliveQuery = (String) parameters.get(PARAMETER_ALIVE_QUERY);
		} else {
			this.aliveQuery = null;
		}

		if ( parameters.containsKey(PARAMETER_PCTGOOD) ) {
			String checkStatusValue = (String)parameters.get(PARAMETER_PCTGOOD);
			// Null or empty leaves the filter off; otherwise the value must parse as an int, so
			// "80" yields " AND PCTGOOD >= 80 " and "80.5" is rejected.
			if ( "".equals(checkStatusValue) || checkStatusValue == null) {
				this.pctGood = "";    
			} else {
				try {
					// only validates that the value is an integer
					Integer.parseInt(checkStatusValue);
					this.pctGood = " AND PCTGOOD >= " + checkStatusValue + " ";
				} catch ( NumberFormatException e ) {  
					throw new ConfigurationException("Parameter: " + PARAMETER_PCTGOOD + " needs to be set to a valid Integer.");
				}        
			}
		}
		
		if ( parameters.containsKey(PARAMETER_STATUS_LATEST) ) {
			String checkStatusValue = (String)parameters.get(PARAMETER_STATUS_LATEST);
			// Only the first letter counts, ignoring case: "Yes", "true" and "T" turn the status
			// filter on, and anything else leaves it empty.
			if ( checkStatusValue.toLowerCase().startsWith("y") || checkStatusValue.toLowerCase().startsWith("t")  ) {
				this.statusCheckLatest = " AND STATUS=" + bestQuality + " ";
			}     	
		}
		
		// Float64 is used unless float32 starts with y or t; the choice only affects tags of type
		// 1.
		if ( parameters.containsKey(PARAMETER_32_BIT_VALUE) ) {
			String float32Value = (String)parameters.get(PARAMETER_32_BIT_VALUE);
			if ( float32Value.toLowerCase().startsWith("y") || float32Value.toLowerCase().startsWith("t")  ) {
				this.valueCast = " CAST(value AS Float32) ";
			} else {
				this.valueCast = " CAST(value AS Float64) ";
			}     	
		} else {
			this.valueCast = " CAST(value AS Float64) ";
		}
		

		if (log.isDebugEnabled()) {
			log.debug("About to run class.forname(" + dbDriver + ")");
		}
		try {
			// Loading the driver class lets DriverManager find a driver for the URL; the
			// connection opened next is kept in con for all later queries, and both kinds of
			// failure become AdapterException.
			Class.forName(dbDriver);
			if (log.isDebugEnabled()) {
				log.debug("About to get connection with urlConnectString: " + this.urlConnectString + " userName: " + this.userName);
			}
			con = DriverManager.getConnection(this.urlConnectString, this.userName, this.password);
			if (log.isDebugEnabled()) {
				log.debug("Connection recieved.");
			}
		} catch (SQLException e) {
			throw new AdapterException("Exception while setting up connection: ", e);
		} catch (ClassNotFoundException e) {
			throw new AdapterException("Exception while setting up connection: ", e);
		}
        
		// The check runs only after the connection exists, and it fails initialization with
		// AdapterException when isAlive reports false.
		if (aliveQuery != null) {
			if (log.isDebugEnabled()) {  
				log.debug("Alive query: " + aliveQuery);
			}
			boolean pi_conn_fail = !isAlive(aliveQuery);

			if (pi_conn_fail == true) {
				log.error("Unable to connect to PI server.");
				throw new AdapterException("Unable to connect to PI server. Please make sure the PI server is available.");
			}
		}
    
	}

	@Override
	public void setAdapterId(String adapterId) {
		// The id is only stored here and returned unchanged by getAdapterId.
		this.adapterId = adapterId;
	}
	
	/**
	 * Runs the check query directly on the connection, not through OPENQUERY, and reports true
	 * only when it returns at least one row; an SQLException is logged and reported as false
	 * rather than thrown.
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
			if (rs.next() == false)
				return false;
		} catch (SQLException e) {
			log.error("Exception while checking if PI server is alive", e);
			return false;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstm != null) {
					pstm.close();
				}
			} catch (SQLException e) {
				log.error("Was not able to close working objects against the PI database", e);
			}
		}
		return true;
	}

	/**
	 * Replaces the connection used by every query method without closing the old one; the query
	 * fragments and the linked server are still set only by initializeAdapter.
	 */
	public void setConnection(Connection connection){
		this.con = connection;
	}
	
}
