/*
 * Reads and writes import staging data in imp_staging, joined to imp_source_mapping and
 * imp_source_interface, over Oracle-dialect SQL on connections from ConnectionFactory. The query
 * methods turn '*' in file-name and interface-code filters into LIKE patterns, keep only rows with
 * a date, number or string value whose record status is ready for the interface's validation
 * setting, and build each StagingRow through createStagingRow. Inserts go row by row into
 * tv_imp_staging, and approval sets record_status to 'A'. Each public method opens its own
 * connection and releases it in finally. Failures are logged through SolutionLogger and rethrown
 * as DAOException, except row insert failures outside JOB transactions, which only log a warning.
 */
package com.ec.ecdm.is.advancedexcel.staging.dao;

import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingRow;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;
import com.ec.frmw.is.dc.core.exception.DAOException;
import com.ec.frmw.is.dc.core.util.DateHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Has no instance fields, so calls share no JDBC state; every method gets a fresh connection and
 * releases it before returning.
 */
public class DefaultStagingDAO implements StagingDAO {
	/**
	 * Shared by all instances; debug output of generated SQL is guarded by isDebugEnabled so the
	 * string is only built when it will be written.
	 */
	private static Logger log = Logger.getLogger(DefaultStagingDAO.class);

	@Override
	public List<StagingRow> getStagingRows() throws DAOException {
		// A null file name adds no file filter, so with the interface code also null this returns
		// every processable staging row.
		return getStagingRows(null);
	}

	@Override
	public List<StagingRow> getStagingRows(String fileName) throws DAOException {
		return getStagingRows(fileName, null);
	}

	@Override
	public List<String> getFileNamesOfUnprocessedRows(String interfaceCode) throws DAOException {
		// A null file name means no file filter, so the result covers every file staged for the
		// matching interfaces.
		return getFileNamesOfUnprocessedRows(interfaceCode, null);
	}

	@Override
	public List<String> getFileNamesOfUnprocessedRows(String interfaceCode, String fileName) throws DAOException {
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		List<String> fileNames = new LinkedList<String>();
		String interfaceCodeExpression = null;
		String fileNameExpression = null;
		// '*' is the caller's wildcard and '%' the SQL LIKE one, so "prod*.xlsx" becomes the
		// pattern "prod%.xlsx"; a name without '*' still goes through LIKE and matches exactly
		// unless it holds '%' or '_'.
		if (fileName != null) {
			fileNameExpression = fileName.replace("*", "%");
		}

		if (interfaceCode != null) {
			interfaceCodeExpression = interfaceCode.replace("*", "%");
		}

		try {
			conn = ConnectionFactory.getConnection();
			// Bind values are collected in the same order their '?' placeholders are appended
			// below, interface code before file name; a new filter must add its value at the
			// matching point.
			List<String> values = new ArrayList<String>(2);
			
			// A row counts as unprocessed when its status is 'V' on an interface with staging
			// validation 'Y', or 'P' or 'V' when validation is 'N' or unset; rows with all three
			// value columns null are skipped.
			String sql = "SELECT distinct file_name, max(s.imp_staging_no) as ID from imp_staging s, "
					 	 + "imp_source_mapping sm, imp_source_interface si where s.interface_code = sm.interface_code "
						 + "and sm.interface_code = si.interface_code and s.code = sm.code and " 
						 + "((s.record_status = 'V' AND si.staging_validation_ind = 'Y') OR " 
					 	 + "(s.record_status IN ('P','V') AND NVL(si.staging_validation_ind, 'N') = 'N')) "  
					 	 + "AND ( value_date IS NOT NULL OR value_number IS NOT NULL OR value_string IS NOT NULL ) ";
			if (interfaceCodeExpression != null) {
				sql += "and s.interface_code like ? ";
				values.add(interfaceCodeExpression);
			}

			if (fileNameExpression != null) {
				sql += "and s.file_name like ? ";
				values.add(fileNameExpression);
			}
			// Each file name appears once, ordered by its highest imp_staging_no, so a file whose
			// latest staging row has ID 40 comes before one whose latest has ID 75.
			sql += "group by file_name order by ID ";
			if (log.isDebugEnabled()) {
				log.debug("Staging SQL: " + sql);
			}

			st = conn.prepareStatement(sql);
			// JDBC parameter indexes start at 1, hence i + 1.
			for (int i = 0; i < values.size(); i++) {
				st.setString(i + 1, values.get(i));
			}
			rs = st.executeQuery();

			while (rs.next()) {
				fileNames.add(rs.getString("FILE_NAME"));
			}
		} catch (SQLException e) {
			String errorMessage = "Failed to retrieve filenames from database.";
			String recommendation = "Check that the EC application / database is installed correctly.";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new DAOException(errorMessage, e);
		} catch (NamingException e) {
			String errorMessage = "Failed to retrieve filenames from database.";
			String recommendation = "Check that the EC application is running correctly.";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new DAOException(errorMessage, e);
		} finally {
			// Runs on success and on failure, so the connection, statement and result set are
			// handed back even when a DAOException is thrown.
			ConnectionFactory.cleanUp(conn, st, rs);
		}
		return fileNames;
	}

	@Override
	public List<StagingRow> getStagingRows(String fileName, String interfaceCode) throws DAOException {
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		List<StagingRow> stagingRows = new LinkedList<StagingRow>();
		String fileNameExpression = null;
		String interfaceCodeExpression = null;

		if (fileName != null) {
			fileNameExpression = fileName.replace("*", "%");
		}

		if (interfaceCode != null) {
			interfaceCodeExpression = interfaceCode.replace("*", "%");
		}

		try {
			conn = ConnectionFactory.getConnection();
			List<String> values = new ArrayList<String>(2);

			StringBuilder sql = new StringBuilder();
			// Selects every column createStagingRow reads by name; dropping or renaming a column
			// here makes createStagingRow throw SQLException.
			sql.append(
					"SELECT si.ec_data_level, si.ec_valid_level, s.interface_code, si.type interface_type, s.code, ")
					.append("NVL(sm.staging_group, sm.code) staging_group, s.ec_key, file_name, staging_row, staging_column, ")
					.append("staging_type, s.key_1, s.key_2, s.key_3, s.key_4, s.key_5, s.key_6, s.key_7, s.key_8, s.key_9, s.key_10, ")
					.append("value_date, value_number, value_string, si.transaction_type, si.overwrite, s.record_status, s.created_by, ")
					.append("s.imp_staging_no, si.rev_text_value ")
					.append("from imp_staging s, imp_source_mapping sm, imp_source_interface si ")
					.append("where s.interface_code = sm.interface_code").append(" and sm.interface_code = si.interface_code")
					.append(" and s.code = sm.code")
					.append(" and ((s.record_status = 'V' AND si.staging_validation_ind = 'Y') OR ")
					.append("(s.record_status IN ('P','V') AND NVL(si.staging_validation_ind, 'N') = 'N'))")
					.append(" AND (value_date IS NOT NULL OR value_number IS NOT NULL OR value_string IS NOT NULL) ");
			// Here the file filter is appended before the interface filter, the reverse of
			// getFileNamesOfUnprocessedRows, and the values list follows that order.
			if (fileNameExpression != null) {
				sql.append("and file_name like ? ");
				values.add(fileNameExpression);
			}

			if (interfaceCodeExpression != null) {
				sql.append("and s.interface_code like ? ");
				values.add(interfaceCodeExpression);
			}

			// Rows come back in mapping sort order, then by spreadsheet row and column, and the
			// caller receives them in that order.
			sql.append("order by sm.sort_order, s.staging_row, s.staging_column ");
			String query = sql.toString();
			if (log.isDebugEnabled()) {
				log.debug("Staging SQL: " + query);
			}

			st = conn.prepareStatement(query);
			for (int i = 0; i < values.size(); i++) {
				st.setString(i + 1, values.get(i));
			}
			rs = st.executeQuery();

			while (rs.next()) {
				StagingRow stagingRow = createStagingRow(rs);
				stagingRows.add(stagingRow);
			}
		} catch (SQLException e) {
			String errorMessage = "Failed to retrieve staging rows from database.";
			String recommendation = "Check that the EC application / database is installed correctly.";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new DAOException(errorMessage, e);
		} catch (NamingException e) {
			String errorMessage = "Failed to retrieve staging rows from database.";
			String recommendation = "Check that the EC application is running correctly.";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new DAOException(errorMessage, e);
		} finally {
			ConnectionFactory.cleanUp(conn, st, rs);
		}
		return stagingRows;
	}

	@Override
	public void insertStagingRows(List<StagingRow> stagingRows, String transactionType, String fileOwner) throws DAOException {
		Connection conn = null;
		PreparedStatement ps = null;

		try {
			conn = ConnectionFactory.getConnection();
			
			// Lists 21 target columns; imp_staging_no and record_status are not supplied here.
			String sql = "INSERT INTO tv_imp_staging(interface_code, code, ec_key, file_name, staging_row, staging_column, "
					+ "staging_type, key_1, key_2, key_3, key_4, key_5, key_6, key_7, key_8, key_9, key_10, value_date, "
					+ "value_number, value_string, created_by) ";
			// Used for logging purpose
			String logSQL = sql;

			// logSQL gets only "VALUES(" and is filled with literal values by insertRow purely for
			// the debug log; the statement itself uses bind parameters.
			sql += "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			logSQL += "VALUES(";

			// Keeps the prefix so each row's log text starts fresh rather than accumulating
			// previous rows' values.
			String sqlPreString = logSQL;
			ps = conn.prepareStatement(sql);
			// One prepared statement is reused for every row; a DAOException from insertRow is not
			// caught by the handlers below, so it leaves the loop, skipping the remaining rows,
			// after finally releases the connection.
			for (StagingRow row : stagingRows) {
				insertRow(transactionType, conn, ps, logSQL, row, fileOwner);
				logSQL = sqlPreString; // Reset for next insert
			}
		} catch (NamingException e) {
			String errorMessage = "Could not insert staging row.";
			String recommendation = "Check that the EC application / database is installed correctly.";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new DAOException(errorMessage, e);
		} catch (SQLException e){
			String errorMessage = "Could not insert staging row.";
			String recommendation = "Check that the EC application / database is installed correctly.";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new DAOException(errorMessage, e);
		} finally {
			ConnectionFactory.cleanUp(conn, ps, null);
		}
	}

	/**
	 * Binds one StagingRow to the 21 parameters of the shared insert statement, in the column
	 * order of the INSERT, and executes it; logSQL is a local copy built up only for debug output.
	 */
	private void insertRow(String transactionType, Connection conn, PreparedStatement ps, String logSQL, StagingRow row, String fileOwner) throws DAOException {
		// Insert row
		try {
			String fileName = row.getFileName();
			ps.setString(1, row.getInterfaceCode());
			logSQL += "'" + row.getInterfaceCode() + "', ";

			ps.setString(2, row.getCode());
			logSQL += "'" + row.getCode() + "', ";

			// Optional text columns are bound with setNull and an explicit VARCHAR type when
			// absent, since setString is not used for missing values here.
			if (row.getEcKey() != null) {
				ps.setString(3, row.getEcKey());
				logSQL += "'" + row.getEcKey() + "', ";
			} else {
				ps.setNull(3, Types.VARCHAR);
				logSQL += "null, ";
			}

			ps.setString(4, fileName);
			logSQL += "'" + fileName + "', ";

			ps.setInt(5, row.getRow());
			logSQL += row.getRow() + ", ";

			ps.setInt(6, row.getColumn());
			logSQL += row.getColumn() + ", ";

			ps.setString(7, row.getType());
			logSQL += "'" + row.getType() + "', ";

			// key_1 to key_10 use the same null-or-value pattern, at parameters 8 to 17.
			if (row.getKey1() != null) {
				ps.setString(8, row.getKey1());
				logSQL += "'" + row.getKey1() + "', ";
			} else {
				ps.setNull(8, Types.VARCHAR);
				logSQL += "null, ";
			}

			if (row.getKey2() != null) {
				ps.setString(9, row.getKey2());
				logSQL += "'" + row.getKey2() + "', ";
			} else {
				ps.setNull(9, Types.VARCHAR);
				logSQL += "null, ";
			}

			if (row.getKey3() != null) {
				ps.setString(10, row.getKey3());
				logSQL += "'" + row.getKey3() + "', ";
			} else {
				ps.setNull(10, Types.VARCHAR);
				logSQL += "null, ";
			}

			if (row.getKey4() != null) {
				ps.setString(11, row.getKey4());
				logSQL += "'" + row.getKey4() + "', ";
			} else {
				ps.setNull(11, Types.VARCHAR);
				logSQL += "null, ";
			}

			if (row.getKey5() != null) {
				ps.setString(12, row.getKey5());
				logSQL += "'" + row.getKey5() + "', ";
			} else {
				ps.setNull(12, Types.VARCHAR);
				logSQL += "NULL, ";
			}

			if (row.getKey6() != null) {
				ps.setString(13, row.getKey6());
				logSQL += "'" + row.getKey6() + "', ";
			} else {
				ps.setNull(13, Types.VARCHAR);
				logSQL += "NULL, ";
			}

			if (row.getKey7() != null) {
				ps.setString(14, row.getKey7());
				logSQL += "'" + row.getKey7() + "', ";
			} else {
				ps.setNull(14, Types.VARCHAR);
				logSQL += "NULL, ";
			}

			if (row.getKey8() != null) {
				ps.setString(15, row.getKey8());
				logSQL += "'" + row.getKey8() + "', ";
			} else {
				ps.setNull(15, Types.VARCHAR);
				logSQL += "NULL, ";
			}

			if (row.getKey9() != null) {
				ps.setString(16, row.getKey9());
				logSQL += "'" + row.getKey9() + "', ";
			} else {
				ps.setNull(16, Types.VARCHAR);
				logSQL += "NULL, ";
			}

			if (row.getKey10() != null) {
				ps.setString(17, row.getKey10());
				logSQL += "'" + row.getKey10() + "', ";
			} else {
				ps.setNull(17, Types.VARCHAR);
				logSQL += "NULL, ";
			}

			if (row.getDateValue() != null) {
				// The backward slashes in front of the double-quotes for the
				// date format are necessary
				Date dateValue = row.getDateValue();
				// Bound as a Timestamp so the time of day is kept, not just the date.
				ps.setTimestamp(18, new java.sql.Timestamp(dateValue.getTime()));
				logSQL += "to_date('" + DateHelper.getISODate(row.getDateValue().getTime()) + "', 'yyyy-MM-dd\"T\"HH24:mi:ss'), ";
			} else {
				// A missing date goes in as a typed NULL of DATE.
				ps.setNull(18, Types.DATE);
				logSQL += "null, ";
			}

			if (row.getNumericValue() != null) {
				// The numeric value is checked against null before binding, so only present
				// numbers are written; absent ones become NULL rather than 0.
				ps.setDouble(19, row.getNumericValue());
				logSQL += row.getNumericValue() + ", ";
			} else {
				ps.setNull(19, Types.NUMERIC);
				logSQL += "null, ";
			}

			if (row.getStringValue() != null) {
				ps.setString(20, row.getStringValue());
				logSQL += "'" + row.getStringValue() + "' ";
			} else {
				ps.setNull(20, Types.VARCHAR);
				logSQL += "null, ";
			}

			// created_by
			if (fileOwner != null) {
				ps.setString(21, fileOwner);
				logSQL += "'" + fileOwner + "' ";
			} else {
				// Without a file owner, created_by falls back to the user id from the current
				// ECSessionContext.
				ps.setString(21, ECSessionContext.getUserId());
				logSQL += "'" + ECSessionContext.getUserId() + "' ";
			}

			logSQL += ")";

			if (log.isDebugEnabled()) {
				log.debug("Executing SQL: " + logSQL);
			}
			// Executes immediately per row; no batching is used, so each row's failure is seen and
			// handled on its own below.
			ps.execute();
		} catch (SQLException e) {
			// Only the transaction type "JOB", in any case, turns a failed insert into a
			// DAOException that stops the run; any other type, including null, logs a warning with
			// the database message and lets the caller continue with the next row.
			if ("JOB".equalsIgnoreCase(transactionType)) {
				String errorMessage = "Could not insert staging row.";
				String recommendation = "Check that the EC application / database is installed correctly.";
				SolutionLogger.error(log, errorMessage, recommendation, e);
				throw new DAOException(errorMessage, e);
			} else {
				String warningMessage = "Could not insert staging row. Will be ignored due to row based transaction type.";
				String recommendation = "Check the log to see the details about the write root cause: Details " + e.getMessage();						
				SolutionLogger.warn(log, warningMessage, recommendation);
			}
		}
	}

	@Override
	public void approveStagingData(List<StagingRow> stagingRows) throws DAOException {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = ConnectionFactory.getConnection();

			// Every update sets record_status to 'A'; the WHERE clause is chosen below.
			String sql = "update imp_staging set record_status = 'A' ";

			// If the first row has no staging row number, rows are approved
			// by interface code, code and file name, which approves the
			// entire staging file. Otherwise each row is approved by its
			// staging row number.
			boolean isBatchUpdate = false;
			// The choice is made once, from the first row only; an empty list takes the per-row
			// branch, prepares the statement and executes nothing.
			if (stagingRows.size() > 0 && stagingRows.get(0).getStagingRowNo() == 0) {
				isBatchUpdate = true;
			}

			// Batch mode only touches rows still at status 'P', so validated 'V' rows for the same
			// file are not approved this way.
			sql += isBatchUpdate ? "where record_status = 'P' " + "and interface_code = ? " + "and code = ? " + "and file_name = ? "
					: "where imp_staging_no = ? ";

			ps = conn.prepareStatement(sql);

			if (isBatchUpdate) {
				// Each list entry re-runs the file-wide update; repeating the same interface, code
				// and file changes nothing the second time because those rows are already 'A'.
				for (StagingRow row : stagingRows) {
					ps.setString(1, row.getInterfaceCode());
					ps.setString(2, row.getCode());
					ps.setString(3, row.getFileName());
					ps.execute();
				}
			} else {
				for (StagingRow row : stagingRows) {
					// Per-row mode approves exactly the staging row with this imp_staging_no,
					// whatever its current status.
					ps.setInt(1, row.getStagingRowNo());
					ps.execute();
				}
			}
		} catch (NamingException e) {
			String errorMessage = "Could not approve rows in staging";
			String recommendation = "Check that the EC application / database is installed and running correctly";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new DAOException(errorMessage, e);
		} catch (SQLException e){
			String errorMessage = "Could not approve rows in staging";
			String recommendation = "Check that the EC application / database is installed and running correctly";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new DAOException(errorMessage, e);
		} finally {
			ConnectionFactory.cleanUp(conn, ps, null);
		}
	}
		
	@Override
	public int getStagingRows(String fileName, String groupName, String interfaceCode, int lastProcessedRow, int maxRowsToRead, List<StagingRow> stagingRows)
			throws DAOException {
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		String fileNameExpression = null;
		String interfaceCodeExpression = null;
		int rowCount = 0;
		
		if (fileName != null) {
			fileNameExpression = fileName.replace("*", "%");
		}

		if (interfaceCode != null) {
			interfaceCodeExpression = interfaceCode.replace("*", "%");
		}

		try {
			conn = ConnectionFactory.getConnection();
			// Holds both strings and the two integer paging bounds, which is why binding below
			// uses setObject.
			List<Object> values = new ArrayList<Object>(5);

			StringBuilder sql = new StringBuilder();
			// Oracle paging: the inner query is ordered first, rownum is then assigned to that
			// ordered set, and the outer level keeps rows numbered after lastProcessedRow; the
			// status filter is left out of the SQL.
			sql.append("select * from (select staging_rows.*, rownum rnum from( ")
			.append("select si.ec_data_level, si.ec_valid_level, s.interface_code, si.type interface_type, s.code, ")
			.append("NVL(sm.staging_group, sm.code) staging_group, s.ec_key, file_name, staging_row, staging_column, ")
			.append("staging_type, s.key_1, s.key_2, s.key_3, s.key_4, s.key_5, s.key_6, s.key_7, s.key_8, s.key_9, ")
			.append("s.key_10, value_date, value_number, value_string, si.transaction_type, si.overwrite, s.record_status, ")
			.append("s.created_by, s.imp_staging_no, si.staging_validation_ind, si.rev_text_value ")
			.append("from imp_staging s, imp_source_mapping sm, imp_source_interface si ")
			.append("where s.interface_code = sm.interface_code").append(" and sm.interface_code = si.interface_code").append(" and s.code = sm.code")
			.append(" and (value_date IS NOT NULL OR value_number IS NOT NULL OR value_string IS NOT NULL)");					
			if (fileNameExpression != null) {
				sql.append(" and s.file_name like ?");
				values.add(fileNameExpression);
			}

			if (interfaceCodeExpression != null) {
				sql.append(" and s.interface_code like ?");
				values.add(interfaceCodeExpression);
			}
			
			// A null group name matches only mappings with no staging group, not all groups.
			if (groupName != null) {
				sql.append(" and sm.staging_group = ?");
				values.add(groupName);
			}
			else{
				sql.append(" and sm.staging_group is null");

			}

			// imp_staging_no is the last sort key so rows with equal sort order, row and column
			// keep a fixed order between pages.
			sql.append(" order by sm.sort_order, s.staging_row, s.staging_column, s.imp_staging_no")
			.append(") staging_rows where rownum <= ?) where rnum > ?");
			// Upper bound first, then lower bound, to match the two placeholders; with
			// lastProcessedRow 100 and maxRowsToRead 50 the page is rows 101 to 150.
			values.add(Integer.valueOf(lastProcessedRow + maxRowsToRead));
			values.add(Integer.valueOf(lastProcessedRow));
			
			String query = sql.toString();
			if (log.isDebugEnabled()) {
				log.debug("Staging SQL: " + query);
			}

			st = conn.prepareStatement(query);
			for (int i = 0; i < values.size(); i++) {
				st.setObject(i + 1, values.get(i));
			}
			rs = st.executeQuery();

			while (rs.next()) {
				// Counts every row of the page, including rows the status test below rejects, so
				// the returned count can exceed the number of rows added to stagingRows.
				rowCount++;
				// The same readiness rule the other queries apply in SQL: status 'V' with
				// validation 'Y', or status 'P' or 'V' with validation 'N' or null; for example a
				// 'P' row on a 'Y' interface is counted but not added.
				if (("V".equals(rs.getString("record_status")) && "Y".equals(rs.getString("staging_validation_ind"))) || 
						((("P".equals(rs.getString("record_status"))) || ("V".equals(rs.getString("record_status"))))) && 
								((null == rs.getString("staging_validation_ind") || "N".equals(rs.getString("staging_validation_ind"))))) {
					StagingRow stagingRow = createStagingRow(rs);
					stagingRows.add(stagingRow);
				}
			}
		} catch (SQLException e) {
			String errorMessage = "Failed to retrieve staging rows from database.";
			String recommendation = "Check that the EC application / database is installed correctly.";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new DAOException(errorMessage, e);
		} catch (NamingException e) {
			String errorMessage = "Failed to retrieve staging rows from database.";
			String recommendation = "Check that the EC application is running correctly.";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new DAOException(errorMessage, e);
		} finally {
			ConnectionFactory.cleanUp(conn, st, rs);
		}
		return rowCount;
	}

	@Override
	public Map<String, List<String>> getStagingGroupNames(List<String> fileNames, String interfaceCode) throws DAOException {
		// Keyed by the file name as passed in, including the '*' form and possibly null, not by
		// the LIKE pattern used for the query.
		Map<String, List<String>> stagingGroupNamesPerFileName = new HashMap<>();
		
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			conn = ConnectionFactory.getConnection();

			// One query runs per file name on the same connection; a failure on any file stops the
			// loop and discards the partly filled map.
			for (String fileName : fileNames) {
				String fileNameExpression = null;
				String interfaceCodeExpression = null;

				if (fileName != null) {
					fileNameExpression = fileName.replace("*", "%");
				}

				if (interfaceCode != null) {
					interfaceCodeExpression = interfaceCode.replace("*", "%");
				}
				
				List<String> values = new ArrayList<String>(2);

				StringBuilder sql = new StringBuilder();
				sql.append("select sm.staging_group ")
				.append("from imp_staging s, imp_source_mapping sm, imp_source_interface si ")
				.append("where s.interface_code = sm.interface_code").append(" and sm.interface_code = si.interface_code").append(" and s.code = sm.code")
				.append(" and ((s.record_status = 'V' AND si.staging_validation_ind = 'Y') OR")
				.append(" (s.record_status IN ('P','V') AND NVL(si.staging_validation_ind, 'N') = 'N'))")
				.append(" and (value_date IS NOT NULL OR value_number IS NOT NULL OR value_string IS NOT NULL)");
				
				if (fileNameExpression != null) {
					sql.append(" and s.file_name like ? ");
					values.add(fileNameExpression);
				}

				if (interfaceCodeExpression != null) {
					sql.append(" and s.interface_code like ? ");
					values.add(interfaceCodeExpression);
				}

				// Grouping by staging_group returns each group once, with unset groups together as
				// a single null entry, ordered by the earliest sort order, row and column of the
				// rows in each group.
				sql.append("group by sm.staging_group ")
				.append("order by min(sm.sort_order), min(s.staging_row), min(s.staging_column)");
				
				String query = sql.toString();
				if (log.isDebugEnabled()) {
					log.debug("Group names SQL: " + query);
				}

				ps = conn.prepareStatement(query);
				for (int i = 0; i < values.size(); i++) {
					ps.setString(i + 1, values.get(i));
				}
				rs = ps.executeQuery();

				List<String> groupNames = new ArrayList<>();
				while (rs.next()) {
					groupNames.add(rs.getString("staging_group"));
				}
				
				// A file with no qualifying rows still gets an entry, mapped to an empty list.
				stagingGroupNamesPerFileName.put(fileName, groupNames);

				// Release this file's cursor before the next statement is prepared
				rs.close();
				ps.close();
			}
		} catch (SQLException e) {
			String errorMessage = "Could not fetch group names for staging file names.";
			String recommendation = "Check that the EC application / database is installed and running correctly";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new DAOException(errorMessage, e);
		} catch (NamingException e) {
			String errorMessage = "Could not fetch group names for staging file names.";
			String recommendation = "Check that the EC application / database is installed and running correctly";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new DAOException(errorMessage, e);
		} finally {
			// Only the statement and result set of the last file processed are still open here;
			// earlier ones were closed inside the loop.
			ConnectionFactory.cleanUp(conn, ps, rs);
		}
		return stagingGroupNamesPerFileName;
	}
	
	/**
	 * Maps the current result-set row to a StagingRow by column name; works for both row queries
	 * because each selects all of these columns.
	 */
	private StagingRow createStagingRow(ResultSet rs) throws SQLException {
		StagingRow stagingRow = new StagingRow();
		stagingRow.setStagingGroup(rs.getString("STAGING_GROUP"));
		stagingRow.setCode(rs.getString("CODE"));
		stagingRow.setEcKey(rs.getString("EC_KEY"));
		stagingRow.setFileName(rs.getString("FILE_NAME"));
		stagingRow.setInterfaceCode(rs.getString("INTERFACE_CODE"));
		stagingRow.setType(rs.getString("STAGING_TYPE"));
		stagingRow.setKey1(rs.getString("KEY_1"));
		stagingRow.setKey2(rs.getString("KEY_2"));
		stagingRow.setKey3(rs.getString("KEY_3"));
		stagingRow.setKey4(rs.getString("KEY_4"));
		stagingRow.setKey5(rs.getString("KEY_5"));
		stagingRow.setKey6(rs.getString("KEY_6"));
		stagingRow.setKey7(rs.getString("KEY_7"));
		stagingRow.setKey8(rs.getString("KEY_8"));
		stagingRow.setKey9(rs.getString("KEY_9"));
		stagingRow.setKey10(rs.getString("KEY_10"));
		// getInt returns 0 when the column is NULL, so a missing row or column number reads as 0.
		stagingRow.setRow(rs.getInt("STAGING_ROW"));
		stagingRow.setColumn(rs.getInt("STAGING_COLUMN"));
		stagingRow.setInterfaceType(rs.getString("INTERFACE_TYPE"));
		stagingRow.setTransactionType(rs.getString("TRANSACTION_TYPE"));
		// getDouble returns 0 for a SQL NULL, so value_number is only set when the column is not null.
		double numericValue = rs.getDouble("VALUE_NUMBER");
		if (!rs.wasNull()) {
			stagingRow.setNumericValue(numericValue);
		}
		stagingRow.setStringValue(rs.getString("VALUE_STRING"));
		stagingRow.setCreatedBy(rs.getString("CREATED_BY"));
		// Carries imp_staging_no back so approveStagingData can approve this exact row by number
		// rather than by file.
		stagingRow.setStagingRowNo(rs.getInt("IMP_STAGING_NO"));
		stagingRow.setRevText(rs.getString("REV_TEXT_VALUE"));

		// A null timestamp leaves the date value unset instead of creating a Date.
		Timestamp dateValueTimestamp = rs.getTimestamp("VALUE_DATE");
		if (dateValueTimestamp != null) {
			Date dateValue = new Date(dateValueTimestamp.getTime());
			stagingRow.setDateValue(dateValue);
		}

		stagingRow.setECDataLevel(rs.getString("EC_DATA_LEVEL"));
		stagingRow.setECValidationLevel(rs.getString("EC_VALID_LEVEL"));
		// The interface's OVERWRITE column is stored as the row's incremental-write setting.
		stagingRow.setIncrementalWrite(rs.getString("OVERWRITE"));		
		return stagingRow;
	}
}
