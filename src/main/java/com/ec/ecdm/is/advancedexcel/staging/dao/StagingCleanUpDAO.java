/*
 * Removes rows from imp_staging whose record_status matches a LIKE pattern, under four independent
 * policies. These are: keep only the newest N rows, delete every match, delete matches older than
 * N days, or keep only the newest N files. The caller supplies the connection, and only statements
 * and result sets are released here, so commit and closing stay with the caller. Instances share
 * state across calls: the sql field is overwritten by each query, and totalNumberOfRows is cached
 * the first time it is loaded.
 */
package com.ec.ecdm.is.advancedexcel.staging.dao;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class StagingCleanUpDAO{

	private String sql = null;
	/**
	 * A value of 0 means not yet loaded. Once it is nonzero, later calls reuse it whatever
	 * recordStatus they pass, and only a count of zero is queried again.
	 */
	private int totalNumberOfRows = 0;
	
	private static final Logger log = Logger.getLogger(StagingCleanUpDAO.class);

	private void setTotalNumberOfRows(Connection conn , String recordStatus) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		// Matching uses LIKE, so a pattern such as a trailing % selects a family of statuses.
		sql = "SELECT count(*) num_rows FROM imp_staging s WHERE s.record_status like ?";
		try{
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, recordStatus);
			rs = pstmt.executeQuery();
			// count(*) yields a single row, so the loop reads it once.
			while(rs.next()){
				//retrieve the number of rows using the column name
				totalNumberOfRows = rs.getInt("NUM_ROWS");
				log.debug("Total number of rows in the database: " + totalNumberOfRows);
			}
		}
		catch (SQLException e) {
			// The rethrown exception carries only the original's text; the cause and SQL state are
			// not attached.
			throw new SQLException(e.toString());
		}
		finally{
			// The connection is passed as null so it stays open for the caller.
			if(pstmt != null) ConnectionFactory.cleanUp(null, pstmt, rs);
		}
	}

	public void cleanMaxNumberOfRows(Connection conn, int maxNumberOfRows, String recordStatus) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		log.debug("In cleanMaxNumberOfRows");
		// A limit of zero or less disables this policy.
		if(maxNumberOfRows > 0){
			log.debug("Deleting all rows above: " + maxNumberOfRows);
			try{

				if(totalNumberOfRows == 0) setTotalNumberOfRows(conn, recordStatus);

				if(totalNumberOfRows > maxNumberOfRows){
					log.debug("Need to delete: " + (totalNumberOfRows - maxNumberOfRows) + " rows");
					// The innermost query lists matching rows newest first, Oracle rownum numbers
					// them in that order, and the outer filter keeps numbers past the limit. For
					// example, with a limit of 100 and 130 matches, rows numbered 101 to 130 are
					// deleted: the 30 oldest.
					sql = "SELECT imp_staging_no FROM " +
							"(" +
							"SELECT rownum row_number, t1.imp_staging_no FROM " +
							"(SELECT s.imp_staging_no " +
							" FROM imp_staging s " +
							"WHERE s.record_status like ?" +
							"ORDER BY s.created_date DESC" +
							") t1" +
							") t2 " +
							"WHERE t2.row_number > ?";
					sql = "DELETE FROM imp_staging WHERE imp_staging_no IN (" + sql + ")";
					log.debug("Trying to run sql: " + sql);
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, recordStatus);
					// The limit is bound as a string and compared with the numeric row number.
					pstmt.setString(2, Integer.toString(maxNumberOfRows));					
					pstmt.execute();
				}else{
					log.info("Nothig to delete");
				}
			}
			catch (SQLException e) {
				throw new SQLException(e.toString());
			}
			finally{
				if(pstmt != null) ConnectionFactory.cleanUp(null, pstmt, rs);
			}
		}else{
			log.info("Nothig to delete");
		}
	}

	public void cleanImmediateDelete(Connection conn, boolean immediateDelete, String recordStatus) throws SQLException {
		log.debug("In cleanImmediateDelete");
		if(immediateDelete){
			PreparedStatement pstmt = null;

			try{
				// Removes every matching row regardless of age or count.
				sql = "DELETE FROM imp_staging s WHERE s.record_status like ?";

				log.debug("Trying to run sql: " + sql);

				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, recordStatus);
				pstmt.execute();
				
			}
			catch (SQLException e) {
				throw new SQLException(e.toString());
			}
			finally{
				if(pstmt != null) ConnectionFactory.cleanUp(null, pstmt, null);
			}
		}else{
			log.debug("Nothing to delete");
		}
	}

	public void cleanNumberOfDays(Connection conn, int numberOfDays, String recordStatus) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int numRowsToDelete = 0;

		log.debug("In cleanNumberOfDays");
		if(numberOfDays > 0){
			if(totalNumberOfRows == 0) setTotalNumberOfRows(conn, recordStatus);

			//check first if there is something to delete
			try{
				// In Oracle date arithmetic SYSDATE minus created_date is a number of days,
				// including fractions. With numberOfDays 7, a row created 7.5 days ago counts and
				// one created exactly 7 days ago does not.
				sql = "SELECT count(*) num_rows " +
						" FROM imp_staging s " +
						" WHERE s.record_status like ? AND SYSDATE - s.created_date>?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, recordStatus);
				pstmt.setString(2, Integer.toString(numberOfDays));
				rs = pstmt.executeQuery();
				while(rs.next()){
					//retrieve the number of rows using the column name
					numRowsToDelete = rs.getInt("NUM_ROWS");
					log.debug("Number of rows to delete: " + numRowsToDelete);
				}
				// Closed and nulled before pstmt is reused, so the finally block only has the
				// delete statement left to release.
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
				//now delete if there is something to
				if(numRowsToDelete > 0){
					sql = "DELETE  FROM imp_staging s WHERE s.record_status like ? AND SYSDATE - s.created_date>?";
					log.debug("Trying to run sql: " + sql);
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, recordStatus);
					pstmt.setString(2, Integer.toString(numberOfDays));
					pstmt.execute();
				}else{
					log.info("Nothig to delete");
				}
			}
			catch (SQLException e) {
				throw new SQLException(e.toString());
			}
			finally{
				if(pstmt != null) ConnectionFactory.cleanUp(null, pstmt, rs);
			}
		}else{
			log.info("Nothing to delete");
		}
	}

	/**
	 * This policy has no check that the limit is above zero. A limit of 0 removes the rows of
	 * every matching file whenever any exist, because every file's rank is above 0.
	 */
	public void cleanMaxNumberOfFiles(Connection conn, int maxNumberOfFiles, String recordStatus) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int numberOfFiles = 0;
		
		log.debug("In cleanMaxNumberOfFiles");
		
		try{
			// Counts distinct file names, not rows.
			sql = "SELECT count(distinct s.file_name) files FROM imp_staging s where s.record_status like ?";
			pstmt = conn.prepareStatement(sql);

			pstmt.setString(1, recordStatus);
			
			rs = pstmt.executeQuery();
			while(rs.next()){
				//retrieve the number of files using the column name
				numberOfFiles = rs.getInt("FILES");
				log.debug("Number of files: " + numberOfFiles);
			}
			
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
			if(numberOfFiles > maxNumberOfFiles){
				log.debug("Need to delete: " + (numberOfFiles - maxNumberOfFiles) + " files");
				// Each matching file is ranked by its newest created_date, newest first. Files
				// ranked beyond the limit are selected; with a limit of 5 and 8 files, the three
				// files whose latest row is oldest go.
				sql = 	"SELECT file_name "+ 
						"FROM ( "+
						"SELECT rownum row_number,t1.* "+ 
						" FROM ( "+
						"SELECT DISTINCT s.file_name,MAX(s.created_date) created_date "+
						"FROM imp_staging s "+
						"WHERE s.record_status like ? "+
						"GROUP BY s.file_name "+ 
						" ORDER BY created_date DESC"+
						" ) t1"+
						") t2 "+
						"WHERE t2.row_number>?";
				// The outer delete filters on file_name only, so it removes all rows of a selected
				// file, including rows whose status does not match the pattern.
				sql = "DELETE FROM imp_staging WHERE file_name IN (" + sql + ")";
				log.debug("Trying to run sql: " + sql);
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, recordStatus);
				pstmt.setString(2, Integer.toString(maxNumberOfFiles));
				pstmt.execute();
			}else{
				log.info("Nothing to delete");
			}
		}
		catch (SQLException e) {
			throw new SQLException(e.toString());
		}
		finally{
			if(pstmt != null) ConnectionFactory.cleanUp(null, pstmt, rs);
		}
	}		
}
