/*
 * Reads Tag Collector configuration from two database views and writes last-transfer times back to
 * a table. Each public static method opens a connection via UtilityFactory, runs one prepared
 * statement, maps rows onto SourceTag or TargetTag objects, and releases resources in a finally
 * block. Timestamps are converted between the database text form and the 'T'-separated form held
 * on tag objects, through two shared static formatters guarded by synchronized helpers.
 * SQLException and ParseException are both reported as ConfigurationException.
 */
package com.ec.frmw.is.ext.ec.data;

import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.ext.ec.model.I_SourceTag;
import com.ec.frmw.is.ext.ec.model.I_TargetTag;
import com.ec.frmw.is.ext.ec.model.SourceTag;
import com.ec.frmw.is.ext.ec.model.TargetTag;
import com.ec.frmw.is.ext.factory.UtilityFactory;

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
 * Data Access Object for the Tag Collector configuration.
 */
public class TagCollectorDAO
{
	/**
	 * Text form stored on tag objects and expected back in updateTargetTags; it differs from sdfDB
	 * only by the 'T' between date and time.
	 */
	private static SimpleDateFormat sdfEC = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Text form in which the views return START_TIME, END_TIME and LAST_TRANSFER.
	 */
	private static SimpleDateFormat sdfDB = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	
	private static Logger log = Logger.getLogger(TagCollectorDAO.class);

	/**
	 * SimpleDateFormat keeps internal state while parsing, so each shared static instance is
	 * locked for the call; every caller in this class goes through these two helpers.
	 */
	private static Date parse(SimpleDateFormat sdf, String text)
			throws ParseException {
		synchronized (sdf) {
			return sdf.parse(text);
		}
	}

	private static String format(SimpleDateFormat sdf, Date date) {
		synchronized (sdf) {
			return sdf.format(date);
		}
	}

	/**
	 * Returns a configuration list of source tags for the specified system.
	 * Source tags can have mappings to one or more target tags.
	 * 
	 * @param sourceSystem a source system, or null for all systems
	 * @return configuration list of source tags
	 * @throws ExecutionException connection throws SQL exception
	 * @throws ConfigurationException failed to load source tags for system
	 */
	public static List<I_SourceTag> getSourceTags(String sourceSystem)
			throws ExecutionException, ConfigurationException {
		Connection con = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		List<I_SourceTag> sourceTags = new LinkedList<I_SourceTag>();

		try {
			// The where clause is appended only for a given system, and parameter 1 is bound only
			// in the same case, so the placeholder count always matches the bindings.
			String sql = "select * " + "from v_is_source_tag_list ";

			if (sourceSystem != null) {
				sql += "where source_id = ? ";
			}

			con = UtilityFactory.createConnection();
			st = con.prepareStatement(sql);
			if (sourceSystem != null) {
				st.setString(1, sourceSystem);
			}

			rs = st.executeQuery();

			// An empty result yields an empty list rather than null.
			while (rs.next()) {
				I_SourceTag sourceTag = new SourceTag();

				String tagId = rs.getString("TAG_ID");
				String sourceInterval = rs.getString("SOURCE_INTERVAL");
				String sourceFunction = rs.getString("SOURCE_FUNCTION");
				int sourceFunctionValue = 0;

				// Text is mapped to a number: AVG gives 1, MIN gives 2, MAX gives 3, MEAN gives 4;
				// any other text leaves the value at 0.
				if (sourceFunction.equals("AVG")) {
					sourceFunctionValue = 1;
				} else if (sourceFunction.equals("MAX")) {
					sourceFunctionValue = 3;
				} else if (sourceFunction.equals("MIN")) {
					sourceFunctionValue = 2;
				} else if (sourceFunction.equals("MEAN")) {
					sourceFunctionValue = 4;
				}

				String startTime = rs.getString("START_TIME");
				String endTime = rs.getString("END_TIME");

				// Start time is always parsed, while a null end time stays null through both
				// conversions.
				Date startDate = parse(sdfDB, startTime);
				Date endDate = endTime != null ? parse(sdfDB, endTime) : null;

				// Reformatting only moves the text from database form to tag form, replacing the
				// space between date and time with 'T'.
				startTime = format(sdfEC, startDate);
				endTime = endDate != null ? format(sdfEC, endDate) : null;

				sourceTag.setTagId(tagId);
				sourceTag.setSourceInterval(sourceInterval);
				sourceTag.setSourceFunction(sourceFunctionValue);
				sourceTag.setStartDate(startTime);
				sourceTag.setEndDate(endTime);

				sourceTags.add(sourceTag);
			}
		} catch (SQLException e) {
			throw new ConfigurationException(
					"Could not retrieve Tag Collector configuration");
		} catch (ParseException e) {
			throw new ConfigurationException(
					"Could not retrieve Tag Collector configuration");
		} finally {
			// Runs on success and on either wrapped exception, so the connection, statement and
			// result set are released in every path.
			UtilityFactory.cleanUp(con, st, rs);
		}

		return sourceTags;
	}

	/**
	 * Returns a configuration list of target tags for the specified system.
	 * Target tags can have mappings from one or more source tags.
	 * 
	 * @param sourceSystem a source system, or null for all systems
	 * @return configuration list of target tags
	 * @throws ExecutionException connection throws SQL exception
	 * @throws ConfigurationException failed to load target tags for system
	 */
	public static List<I_TargetTag> getTargetTags(String sourceSystem)
			throws ExecutionException, ConfigurationException {
		Connection con = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		List<I_TargetTag> targetTags = new LinkedList<I_TargetTag>();

		try {
			// Same optional filter as getSourceTags, applied to the target view.
			String sql = "select * " + "from v_is_target_tag_list ";

			if (sourceSystem != null) {
				sql += "where source_id = ? ";
			}

			con = UtilityFactory.createConnection();
			st = con.prepareStatement(sql);
			if (sourceSystem != null) {
				st.setString(1, sourceSystem);
			}

			rs = st.executeQuery();

			int mappingCount = 0;

			while (rs.next()) {
				I_TargetTag targetTag = new TargetTag();

				String tagId = rs.getString("TAG_ID");
				String targetInterval = rs.getString("TARGET_INTERVAL");
				String targetFunction = rs.getString("TARGET_FUNCTION");
				String dataClass = rs.getString("DATA_CLASS");
				String attribute = rs.getString("ATTRIBUTE");
				String fromUnit = rs.getString("FROM_UNIT");
				String toUnit = rs.getString("TO_UNIT");
				String lastTransferDate = rs.getString("LAST_TRANSFER");
				// A null LAST_TRANSFER stays null; otherwise it is converted from database form to
				// tag form.
				Date lastTransferTime = lastTransferDate != null ? parse(sdfDB,
						lastTransferDate) : null;
				lastTransferDate = lastTransferTime != null ? format(sdfEC,
						lastTransferTime) : null;
				String summerTime = rs.getString("USE_SUMMERTIME");
				String minimumSamples = rs.getString("MINIMUM_SAMPLES");
				String targetDayTime = rs.getString("TARGET_DATETIME");
				String targetTimeCorrection = rs
						.getString("TARGET_TIME_CORRECTION");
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
				// The correction is parsed as an integer only when present; non-numeric text
				// raises NumberFormatException, which neither catch clause handles.
				if (targetTimeCorrection != null) {
					targetTag.setTargetTimeCorrection(Integer
							.parseInt(targetTimeCorrection));
				}
				targetTag.setTargetTruncate(targetTruncate);

				// Each of the ten PK_ATTR_n/PK_VAL_n column pairs becomes a name-to-value entry
				// only when its value is non-null; if two pairs share a name, the later pair wins
				// in the HashMap.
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

				mappingCount++;

				targetTags.add(targetTag);

			}
		} catch (SQLException e) {
			throw new ConfigurationException(
					"Could not retrieve Tag Collector configuration");
		} catch (ParseException e) {
			throw new ConfigurationException(
					"Could not retrieve Tag Collector configuration");
		} finally {
			UtilityFactory.cleanUp(con, st, rs);
		}

		return targetTags;
	}

	/**
	 * Stores the last transfer value of each given target tag.
	 * 
	 * @param targetTags list of target tags in configuration
	 * @throws ExecutionException connection throws SQL exception
	 * @throws ConfigurationException failed to update target tags for system
	 */
	public static void updateTargetTags(List<I_TargetTag> targetTags)
			throws ExecutionException, ConfigurationException {
		Connection con = null;
		PreparedStatement ps = null;

		try {
			con = UtilityFactory.createConnection();

			// One statement is prepared and reused for every tag, with its three parameters
			// rebound on each pass.
			String sql = "update trans_target_time ";
			sql += "set last_transfer = ?, ";
			sql += "rev_text = ? ";
			sql += "where target_tagid = ?";

			ps = con.prepareStatement(sql);

			// An empty list executes nothing and still opens and releases a connection.
			for (I_TargetTag targetTag : targetTags) {
				String targetTagId = targetTag.getTargetTagId();
				// Each tag's last transfer text must be in sdfEC form; a null or malformed value
				// ends the loop with ConfigurationException, and rows already executed are not
				// rolled back by this method.
				Date dbDate = parse(sdfEC, targetTag.getLastTransferDate());
				Timestamp sqlTimeStamp = new Timestamp(dbDate
						.getTime());
				// Revision text is "ECIS - " followed by the current time in sdfEC form, computed
				// separately for each row.
				String revText = "ECIS - " + format(sdfEC, new Date());
				ps.setTimestamp(1, sqlTimeStamp);
				ps.setString(2, revText);
				ps.setString(3, targetTagId);
				ps.execute();
			}
		} catch (SQLException e) {
			throw new ConfigurationException(
					"Could not update Tag Collector configuration");
		} catch (ParseException e) {
			throw new ConfigurationException(
					"Could not update Tag Collector configuration");
		} finally {
			// No result set is opened by an update, so null is passed in its place.
			UtilityFactory.cleanUp(con, ps, null);
		}
	}
}
