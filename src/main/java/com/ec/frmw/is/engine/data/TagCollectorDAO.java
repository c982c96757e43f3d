/*
 * Loads Tag Collector source and target tag settings through JDBC and writes back per-tag read and
 * transfer times. The read methods query two views, filtered by source id when one is given. They
 * turn database date text in "yyyy-MM-dd HH:mm:ss" form into DateHelper's format before storing it
 * on the model objects. The write methods parse those DateHelper strings back into Timestamps, so
 * values passed in must already use that format. Each database method opens its own connection
 * through UtilityFactory.createConnection, releases it in a finally block or try-with-resources,
 * and rethrows SQL and parse errors as ConfigurationException.
 */
package com.ec.frmw.is.engine.data;

import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.SystemException;
import com.ec.frmw.is.engine.model.I_TCSource;
import com.ec.frmw.is.engine.model.I_TCSourceTime;
import com.ec.frmw.is.engine.model.I_TCTarget;
import com.ec.frmw.is.engine.model.impl.TCSource;
import com.ec.frmw.is.engine.model.impl.TCSourceTime;
import com.ec.frmw.is.engine.model.impl.TCTarget;
import com.ec.frmw.is.engine.util.DateHelper;
import com.ec.frmw.is.engine.util.UtilityFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds no fields; each method builds its own formatter and logger, so callers share no state
 * between calls.
 */
public class TagCollectorDAO {



	/**
	 * With a null sourceSystem every row of v_is_source_tag_list is returned; otherwise only rows
	 * whose source_id matches. An empty result gives an empty list, not null. NEXT_READ is parsed
	 * on every row, so each row needs it set, while a null END_TIME leaves the end date null.
	 */
	public static List<I_TCSource> getTCSources(String sourceSystem,
			String ecSystem) throws ConfigurationException, SystemException {

		// Created per call, so no instance is shared between callers; SimpleDateFormat keeps
		// mutable parse state.
		SimpleDateFormat sdfDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Logger log = Logger.getLogger(TagCollectorDAO.class);
		Connection con = null;
		PreparedStatement st = null;
		ResultSet rs = null;

		List<I_TCSource> tcSources = new LinkedList<I_TCSource>();
		log.debug("Trying to read Tag Collector source tags from database");

		try {
			// The where clause and the bind at parameter index 1 below depend on the same null
			// test; changing one without the other breaks the statement.
			String sql = "select * from v_is_source_tag_list ";
			if(sourceSystem != null) {
				sql += "where source_id = ? ";
			}
			if (log.isDebugEnabled()) {
				log.debug("Sql-Statement for getting source tags: " + sql);
			}

			con = UtilityFactory.createConnection(ecSystem);
			st = con.prepareStatement(sql);
			if (sourceSystem != null) {
				st.setString(1, sourceSystem);
			}
			rs = st.executeQuery();
			if (log.isDebugEnabled())
				log.debug("Query executed, parsing resultset.");

			while (rs.next()) {
				I_TCSource tcSource = new TCSource();
				String tagId = rs.getString("TAG_ID");
				String sourceInterval = rs.getString("SOURCE_INTERVAL");
				String sourceFunction = rs.getString("SOURCE_FUNCTION");
				String targetFunction = rs.getString("TARGET_FUNCTION");
				String sourceDelay = rs.getString("SOURCE_DELAY");
				String DataType = rs.getString("SOURCE_DATATYPE");
				String dstRegion = rs.getString("TIME_ZONE_REGION");
				String targetTimeCorrection = rs.getString("TARGET_TIME_CORRECTION");
				// The function name is read before the dates and mapped to its numeric code. A
				// null SOURCE_FUNCTION fails here because the mapping calls equals on it.
				int sourceFunctionValue = getSourceFunctionValue(sourceFunction);
				String startTime = rs.getString("NEXT_READ");
				String endTime = rs.getString("END_TIME");
				String fromTime = rs.getString("FROM_TIME");
				String toTime = rs.getString("TO_TIME");
				String shiftTimeToPeriodStart = rs.getString("SHIFT_TIME_TO_PERIOD_ST");
				if (log.isDebugEnabled()) {
					log.debug("Parsing tag " + tagId + " with startTime: "
							+ startTime + " and endTime: " + endTime);
				}
				java.util.Date startDate = sdfDB.parse(startTime);
				java.util.Date endDate = endTime != null ? sdfDB.parse(endTime)
						: null;
				// Converting to DateHelper's format keeps the model's date strings in the same
				// form that updateNextRead later parses back.
				startTime = DateHelper.getSimpleDateFormater().format(startDate);
				endTime   = endDate != null ? DateHelper.getSimpleDateFormater().format(endDate):null;

				tcSource.setTagId(tagId);
				tcSource.setSourceInterval(sourceInterval);
				tcSource.setSourceFunction(sourceFunctionValue);
				tcSource.setTargetFunction(targetFunction);
				tcSource.setStartDate(startTime);
				tcSource.setEndDate(endTime);
				tcSource.setSourceDelay(sourceDelay);
				tcSource.setDataType(DataType);
				tcSource.setDSTRegion(dstRegion);
				tcSource.setTargetTimeCorrection(targetTimeCorrection);
				tcSource.setShiftTimeToPeriodStart(shiftTimeToPeriodStart);

				// Null and empty values are both treated as unset and leave the model's from time
				// untouched. This matches clearFromAndToTime, which writes empty strings to these
				// columns.
				if(fromTime!=null && !"".equals(fromTime)) {
					java.util.Date fromTimeDate = sdfDB.parse(fromTime);
					fromTime = DateHelper.getSimpleDateFormater().format(fromTimeDate);
					tcSource.setFromTime(fromTime);
				}

				if(toTime!=null && !"".equals(toTime)) {
					java.util.Date toTimeDate = sdfDB.parse(toTime);
					toTime = DateHelper.getSimpleDateFormater().format(toTimeDate);
					tcSource.setToTime(toTime);
				}

				tcSources.add(tcSource);
				// Logged once per row read, not once after the loop.
				log.debug("Tag Collector source tags read successfully");
			}
		} catch (SQLException e) {
			throw new ConfigurationException(
					"SQL failed at retrieval of source tags", e);
		} catch (ParseException e) {
			throw new ConfigurationException(
					"Could not parse date at retrieval of source tags", e);
		} finally {
			// Runs on success and on each wrapped exception, so the connection, statement and
			// result set are released before any ConfigurationException leaves the method.
			UtilityFactory.cleanUp(con, st, rs);
		}
		return tcSources;
	}

	/**
	 * Maps function names to codes: SUM 1, AVG 2, MIN 3, MAX 4, MEAN 5, LATEST 6, VALUE_AT_END 7,
	 * VALUE_AT_START 8, COMPRESSED 9, AVG_AT_END 10, and any other text 0. The first six are
	 * compared case-sensitively and the last four ignore case, so "avg" yields 0 while
	 * "compressed" yields 9.
	 */
	private static int getSourceFunctionValue(String sourceFunction) {
		int sourceFunctionValue = 0;

		if (sourceFunction.equals("AVG")) {
			sourceFunctionValue = 2;
		} else if (sourceFunction.equals("MAX")) {
			sourceFunctionValue = 4;
		} else if (sourceFunction.equals("MIN")) {
			sourceFunctionValue = 3;
		} else if (sourceFunction.equals("MEAN")) {
			sourceFunctionValue = 5;
		} else if (sourceFunction.equals("LATEST")) {
			sourceFunctionValue = 6;
		} else if (sourceFunction.equals("SUM")) {
			sourceFunctionValue = 1;
		} else if (sourceFunction.equalsIgnoreCase("VALUE_AT_END")) {
			sourceFunctionValue = 7;
		} else if (sourceFunction.equalsIgnoreCase("VALUE_AT_START")) {
			sourceFunctionValue = 8;
		} else if (sourceFunction.equalsIgnoreCase("COMPRESSED")) {
			sourceFunctionValue = 9;
		} else if (sourceFunction.equalsIgnoreCase("AVG_AT_END")) {
			sourceFunctionValue = 10;
		}
		return sourceFunctionValue;
	}

	/**
	 * Reads stored next-read times from trans_source_time for one source id. The source id on each
	 * result comes from the argument, not from column 1. Tag id and next_read are read by position
	 * 2 and 3, so the select list order must stay as written.
	 */
	public static List<I_TCSourceTime> getTCSourceTimes(
			String configurationId, String ecSystem)
			throws ConfigurationException, SystemException {
		Logger log = Logger.getLogger(TagCollectorDAO.class);
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		List<I_TCSourceTime> tcSourceTimes = new LinkedList<I_TCSourceTime>();
		log.debug("Trying to insert Tag Collector source timing");

		try {
			con = UtilityFactory.createConnection(ecSystem);
			String sql = "select source_id, tag_id, next_read from trans_source_time ";
			sql += "where source_id = ?";
			ps = con.prepareStatement(sql);
			ps.setString(1, configurationId);
			rs = ps.executeQuery();

			while(rs.next()) {
				I_TCSourceTime sourceTime = new TCSourceTime();

				sourceTime.setSourceId(configurationId);
				sourceTime.setTagId(rs.getString(2));
				// The Timestamp is formatted into DateHelper's format, matching what
				// updateNextRead parses when the value is written back.
				sourceTime.setNextRead(
					DateHelper.getSimpleDateFormater().format(rs.getTimestamp(3)));

				tcSourceTimes.add(sourceTime);
			}
			log.debug("Succeeded to insert Tag Collector source timing");
		} catch (SQLException e) {
			throw new ConfigurationException(
					"SQL failed at insert of source time", e);
		} finally {
			UtilityFactory.cleanUp(con, ps, rs);
		}

		return(tcSourceTimes);
	}

	/**
	 * Works like getTCSources but on v_is_target_tag_list, returning one TCTarget per row; a null
	 * sourceSystem returns every row. A null LAST_TRANSFER stays null on the model.
	 */
	public static List<I_TCTarget> getTCTargets(String sourceSystem,
			String ecSystem) throws ConfigurationException, SystemException {

		SimpleDateFormat sdfDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Logger log = Logger.getLogger(TagCollectorDAO.class);
		Connection con = null;
		PreparedStatement st = null;
		ResultSet rs = null;

		List<I_TCTarget> targetTags = new LinkedList<I_TCTarget>();
		log.debug("Trying to read Tag Collector target tags from database");

		try {

			String sql = "select * from v_is_target_tag_list ";
			if (sourceSystem != null) {
				sql += "where source_id = ?";
			}
			if (log.isDebugEnabled()) {
				log.debug("Sql-Statement for getting TCTargets: " + sql);
			}
			con = UtilityFactory.createConnection(ecSystem);
			st = con.prepareStatement(sql);
			if (sourceSystem != null) {
				st.setString(1, sourceSystem);
			}
			rs = st.executeQuery();

			if (log.isDebugEnabled())
				log.debug("Query executed");
			int mappingCount = 0;

			while (rs.next()) {
				I_TCTarget targetTag = new TCTarget();
				String tagId = rs.getString("TAG_ID");
				String targetInterval = rs.getString("TARGET_INTERVAL");
				String targetFunction = rs.getString("TARGET_FUNCTION");
				String dataClass = rs.getString("DATA_CLASS");
				String attribute = rs.getString("ATTRIBUTE");
				String fromUnit = rs.getString("FROM_UNIT");
				String toUnit = rs.getString("TO_UNIT");
				String lastTransferDate = rs.getString("LAST_TRANSFER");
				java.util.Date lastTransferTime = lastTransferDate != null ? sdfDB
						.parse(lastTransferDate) : null;
				lastTransferDate = lastTransferTime != null ? DateHelper
						.getSimpleDateFormater().format(lastTransferTime) : null;
				String summerTime = rs.getString("USE_SUMMERTIME");
				String minimumSamples = rs.getString("MINIMUM_SAMPLES");
				String targetDayTime = rs.getString("TARGET_DATETIME");
				String targetTimeCorrection = rs.getString("TARGET_TIME_CORRECTION");
				String targetTruncate = rs.getString("TARGET_TRUNCATE");

				String targetTagId = rs.getString("TARGET_TAG_ID");
				String pkName1 = rs.getString("PK_ATTR_1");
				String pkName2 = rs.getString("PK_ATTR_2");
				String pkName3 = rs.getString("PK_ATTR_3");
				String pkName4 = rs.getString("PK_ATTR_4");
				String pkName5 = rs.getString("PK_ATTR_5");
				String pkName6 = rs.getString("PK_ATTR_6");
				String pkName7 = rs.getString("PK_ATTR_7");
				String pkName8 = rs.getString("PK_ATTR_8");
				String pkName9 = rs.getString("PK_ATTR_9");
				String pkName10 = rs.getString("PK_ATTR_10");
				String pkVal1 = rs.getString("PK_VAL_1");
				String pkVal2 = rs.getString("PK_VAL_2");
				String pkVal3 = rs.getString("PK_VAL_3");
				String pkVal4 = rs.getString("PK_VAL_4");
				String pkVal5 = rs.getString("PK_VAL_5");
				String pkVal6 = rs.getString("PK_VAL_6");
				String pkVal7 = rs.getString("PK_VAL_7");
				String pkVal8 = rs.getString("PK_VAL_8");
				String pkVal9 = rs.getString("PK_VAL_9");
				String pkVal10 = rs.getString("PK_VAL_10");
				String dstRegion = rs.getString("TIME_ZONE_REGION");

				targetTag.setTagId(tagId);
				targetTag.setTargetTagId(targetTagId);
				targetTag.setTargetFunction(targetFunction);
				targetTag.setTargetInterval(targetInterval);
				targetTag.setTargetDatetime(targetDayTime);
				targetTag.setDataClass(dataClass);
				targetTag.setAttribute(attribute);
				targetTag.setFromUnit(fromUnit);
				targetTag.setToUnit(toUnit);
				targetTag.setLastTransfer(lastTransferDate);
				targetTag.setMinimumSamples(minimumSamples);
				targetTag.setSummerTimeUsage(summerTime);
				targetTag.setDSTRegion(dstRegion);
				// The correction is stored as an int only when the column is non-null. Non-numeric
				// text throws NumberFormatException, which is not among the exceptions caught
				// below and so passes to the caller unwrapped.
				if (targetTimeCorrection != null) {
					targetTag.setTargetTimeCorrection(Integer.parseInt(targetTimeCorrection));
				}
				targetTag.setTargetTruncate(targetTruncate);
				// Builds key/value pairs from the ten PK_ATTR_n / PK_VAL_n columns, including a
				// pair only when its value is non-null. For example, PK_ATTR_1 "A" with PK_VAL_1
				// "x" and PK_VAL_2 null gives {A=x}. If two pairs share a name, the
				// higher-numbered value replaces the earlier one.
				Map<String, String> pkValues = new HashMap<String, String>();
				if (pkVal1 != null) {
					pkValues.put(pkName1, pkVal1);
				}
				if (pkVal2 != null) {
					pkValues.put(pkName2, pkVal2);
				}
				if (pkVal3 != null) {
					pkValues.put(pkName3, pkVal3);
				}
				if (pkVal4 != null) {
					pkValues.put(pkName4, pkVal4);
				}
				if (pkVal5 != null) {
					pkValues.put(pkName5, pkVal5);
				}
				if (pkVal6 != null) {
					pkValues.put(pkName6, pkVal6);
				}
				if (pkVal7 != null) {
					pkValues.put(pkName7, pkVal7);
				}
				if (pkVal8 != null) {
					pkValues.put(pkName8, pkVal8);
				}
				if (pkVal9 != null) {
					pkValues.put(pkName9, pkVal9);
				}
				if (pkVal10 != null) {
					pkValues.put(pkName10, pkVal10);
				}
				targetTag.setPKValues(pkValues);

				mappingCount += 1;
				targetTags.add(targetTag);

				log.debug("Tag Collector target tags read successfully");
				if (log.isDebugEnabled()) {
					// getConfigValues is only called when debug logging is on, so building that
					// text costs nothing otherwise.
					log.debug(targetTag.getConfigValues());
				}
			}
		} catch (SQLException e) {
			throw new ConfigurationException(
					"SQL failed at retrieval of target tags", e);
		} catch (ParseException e) {
			throw new ConfigurationException(
					"Could not parse date retrieval of target tags", e);
		} finally {
			UtilityFactory.cleanUp(con, st, rs);
		}
		return targetTags;
	}

	/**
	 * Returns null when the query finds no row, and "" when a row exists but its rev_text_value is
	 * null, so callers can tell the two apart. Because of "distinct", several rows may come back.
	 * Only the first is used, and the SQL fixes no order among them.
	 */
	public static String  getRevTextTemplateValue(String sourceSystem,
			String ecSystem) throws ConfigurationException, SystemException {

		Logger log = Logger.getLogger(TagCollectorDAO.class);


		String revTextTemplateValue = null;

		// Nested try-with-resources close the result set, statement and connection in reverse
		// order, including when an SQLException is rethrown.
		try (
				Connection con = UtilityFactory.createConnection(ecSystem);
		) {

			StringBuilder sql = new StringBuilder("select distinct rev_text_value from v_is_target_tag_list ");

			if ( sourceSystem != null) {
				sql.append("where source_id = ? ");
			}

			if (log.isDebugEnabled()) {
				log.debug("Sql-Statement for getting rev text template value: " + sql.toString());
			}

			try (
					PreparedStatement ps = con.prepareStatement(sql.toString());
			) {
				if (sourceSystem != null) {
					ps.setString(1, sourceSystem);
				}
				try(	ResultSet rs = ps.executeQuery();
				) {

					if (rs.next()) {
						revTextTemplateValue = rs.getString("REV_TEXT_VALUE");
						if (revTextTemplateValue == null) {
							revTextTemplateValue = "";
						}
					}
				}
			}

		} catch (SQLException e) {
			throw new ConfigurationException(
					"SQL failed at retrieval of rev text template value", e);
		}

		return revTextTemplateValue;
	}

	/**
	 * Creates the trans_source_time row for a tag that updateNextRead found missing. It opens its
	 * own connection while the caller's connection is still open. rev_text is not set by this
	 * insert. getNextRead must hold a string in DateHelper's format, or a ParseException becomes a
	 * ConfigurationException.
	 */
	private static void insertNextRead(I_TCSourceTime tcSourceTime, String ecSystem,
			String configurationId, Logger log) throws ConfigurationException, SystemException {
		Connection con = null;
		PreparedStatement ps = null;

		log.debug("Trying to insert Tag Collector source timing");

		try {
			con = UtilityFactory.createConnection(ecSystem);

			String sql = "insert into trans_source_time(next_read, tag_id, source_id) ";
			sql += "values(?, ?, ?)";
			ps = con.prepareStatement(sql);
			String sourceTimeTagId = tcSourceTime.getTagId();
			java.util.Date dbDate = DateHelper.getSimpleDateFormater()
					.parse(tcSourceTime.getNextRead());
			java.sql.Timestamp sqlTimeStamp = new java.sql.Timestamp(dbDate
					.getTime());
			ps.setTimestamp(1, sqlTimeStamp);
			ps.setString(2, sourceTimeTagId);
			ps.setString(3, configurationId);
			ps.execute();
			log.debug("Succeeded to insert Tag Collector source timing");
		} catch (SQLException e) {
			throw new ConfigurationException(
					"SQL failed at insert of source time", e);
		} catch (ParseException e) {
			throw new ConfigurationException(
					"Could not parse date at insert of source time", e);
		} finally {
			UtilityFactory.cleanUp(con, ps, null);
		}
	}

	/**
	 * For each element, sets next_read and rev_text on the row matching tag id and
	 * configurationId, and inserts a new row when none matched. One prepared statement is reused
	 * for all elements with its parameters rebound each time. An empty list issues no statements.
	 * A failing element stops the loop, but elements before it have already been executed.
	 */
	public static void updateNextRead(List<I_TCSourceTime> tcSourceTimes, String ecSystem,
			String configurationId) throws ConfigurationException, SystemException {
		Logger log = Logger.getLogger(TagCollectorDAO.class);
		Connection con = null;
		PreparedStatement ps = null;

		log.debug("Trying to update Tag Collector source timing");

		try {
			con = UtilityFactory.createConnection(ecSystem);

			String sql = "update trans_source_time ";
			sql += "set next_read = ?, ";
			sql += "rev_text = ? ";
			sql += "where tag_id = ? ";
			sql += "and source_id = ?";
			ps = con.prepareStatement(sql);
			int nUpdated = 0;

			for(I_TCSourceTime sourceTime : tcSourceTimes) {
				String sourceTimeTagId = sourceTime.getTagId();
				java.util.Date dbDate = DateHelper.getSimpleDateFormater()
						.parse(sourceTime.getNextRead());
				java.sql.Timestamp sqlTimeStamp = new java.sql.Timestamp(dbDate
						.getTime());
				// Stamps the row with "ECIS - " plus the current time in DateHelper's format; a
				// new value is computed for each element.
				String revText = "ECIS - "
						+ DateHelper.getSimpleDateFormater().format(new Date());

				ps.setTimestamp(1, sqlTimeStamp);
				ps.setString(2, revText);
				ps.setString(3, sourceTimeTagId);
				ps.setString(4, configurationId);
				nUpdated = ps.executeUpdate();

				// no existing row for this tag yet, so create one
				if(nUpdated == 0) {
					insertNextRead(sourceTime, ecSystem, configurationId, log);
				}
			}
			log.debug("Succeeded to update Tag Collector source timing");
		} catch (SQLException e) {
			throw new ConfigurationException(
					"SQL failed at update of source tags", e);
		} catch (ParseException e) {
			throw new ConfigurationException(
					"Could not parse date at update of source tags", e);
		} finally {
			UtilityFactory.cleanUp(con, ps, null);
		}
	}

	/**
	 * Sets from_time and to_time to empty strings in trans_mapping for each listed tag under
	 * configurationId, and restamps rev_text. getTCSources treats those empty values as unset. A
	 * tag with no matching row is skipped silently because no insert follows the update. The
	 * update count is assigned but never checked.
	 */
	public static void clearFromAndToTime(List<I_TCSourceTime> tcSources, String ecSystem,
			  String configurationId) throws ConfigurationException, SystemException {
		Logger log = Logger.getLogger(TagCollectorDAO.class);
		Connection con = null;
		PreparedStatement ps = null;

		log.debug("Trying to update Tag Collector source timing");

		try {
			con = UtilityFactory.createConnection(ecSystem);

			String sql = "update trans_mapping ";
			sql += "set from_time = '', ";
			sql += "to_time = '', ";
			sql += "rev_text = ? ";
			sql += "where tag_id = ? ";
			sql += "and source_id = ?";
			ps = con.prepareStatement(sql);
			int nUpdated = 0;

			for(I_TCSourceTime sourceTime : tcSources) {
				String sourceTimeTagId = sourceTime.getTagId();
				String revText = "ECIS - "+DateHelper.getSimpleDateFormater().format(new Date());

				ps.setString(1, revText);
				ps.setString(2, sourceTimeTagId);
				ps.setString(3, configurationId);
				nUpdated = ps.executeUpdate();
			}
			log.debug("Succeeded to clear from_time and to_time");
		} catch (SQLException e) {
			throw new ConfigurationException(
					"SQL failed at clearing from_time and to_time of source tags", e);
		} finally {
			UtilityFactory.cleanUp(con, ps, null);
		}
	}

	/**
	 * Sets last_transfer and rev_text in trans_target_time, matching on target_tagid alone, so
	 * every row with that target tag id is changed regardless of source. getLastTransferDate must
	 * be a DateHelper-format string. A target with no matching row changes nothing, because no
	 * insert follows the update.
	 */
	public static void updateTCTargets(List<I_TCTarget> targetTags, String ecSystem)
			throws ConfigurationException, SystemException {
		Logger log = Logger.getLogger(TagCollectorDAO.class);
		Connection con = null;
		PreparedStatement ps = null;
		log.debug("Trying to update Tag Collector targets");
		try {
			con = UtilityFactory.createConnection(ecSystem);
			String sql = "update trans_target_time ";
			sql += "set last_transfer = ?, ";
			sql += "rev_text = ? ";
			sql += "where target_tagid = ?";
			ps = con.prepareStatement(sql);

			for(I_TCTarget targetTag : targetTags) {
				String targetTagId = targetTag.getTargetTagId();
				java.util.Date dbDate = DateHelper.getSimpleDateFormater()
						.parse(targetTag.getLastTransferDate());
				java.sql.Timestamp sqlTimeStamp = new java.sql.Timestamp(
						dbDate.getTime());
				String revText = "ECIS - "
						+ DateHelper.getSimpleDateFormater().format(new Date());

				ps.setTimestamp(1, sqlTimeStamp);
				ps.setString(2, revText);
				ps.setString(3, targetTagId);
				ps.execute();
			}
			log.debug("Succeeded to update Tag Collector target tags");
		} catch (SQLException e) {
			throw new ConfigurationException(
					"SQL failed at update of target tags", e);
		} catch (ParseException e) {
			throw new ConfigurationException(
					"Could not parse date at update of target tags", e);
		} finally {
			// Called with a null result set because these write methods open none.
			UtilityFactory.cleanUp(con, ps, null);
		}
	}

}
