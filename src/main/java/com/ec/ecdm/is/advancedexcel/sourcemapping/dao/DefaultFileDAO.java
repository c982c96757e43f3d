package com.ec.ecdm.is.advancedexcel.sourcemapping.dao;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;
import com.ec.ecdm.is.common.model.FileExtended;
import com.ec.frmw.is.dc.core.exception.DAOException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;

import oracle.sql.BLOB;

import org.apache.log4j.Logger;

/**
 * Default handling of file content.
 */
public class DefaultFileDAO implements FileDAO {

	private static Logger log = Logger.getLogger(DefaultFileDAO.class);

	/**
	 * Cache of substituted names keyed by the original file name. Entries are never removed, so a
	 * name resolved once keeps its substitute for the life of this instance, without another
	 * staging query.
	 */
	private Map<String, String> fileNameSubstitues = new LinkedHashMap<String, String>();

	/**
	 * {@inheritDoc}
	 */
	public void insertFile(final InputStream inputStream,
						   final String filename,
						   final String interfaceCode, final boolean overwrite) throws DAOException {

		try (Connection con = ConnectionFactory.getConnection()) {
			if (log.isDebugEnabled()) {
				log.debug("Saving file " + filename + " to database");
			}
			int fileCount = 0;
			int fileNo = 0;
			try (PreparedStatement ps = con.prepareStatement("SELECT count(*) file_count FROM imp_source_interface_file "
						+ "WHERE interface_code = ? "
						+ "AND file_name = ?")) {
				ps.setString(1, interfaceCode);
				ps.setString(2, filename);
				try( ResultSet rs = ps.executeQuery() ) {
					while (rs.next()) {
						fileCount = rs.getInt("file_count");
					}
				}
			}
			// An existing row for the same interface and file name is reused. Only its content is
			// reset, so file_no and the other columns keep their values.
			if (fileCount == 0) {
				String sql = null;
				// Assign the next file number from ec system key.
			    try (PreparedStatement ps = con.prepareStatement("SELECT EcDp_System_Key.assignNextNumber('FILE_NO') FILE_NO FROM DUAL")) {
					try( ResultSet rs = ps.executeQuery() ) {
						while (rs.next()) {
							fileNo = rs.getInt("FILE_NO");
						}
					}
				}
				// INSERT FILE
				sql = "INSERT INTO IMP_SOURCE_INTERFACE_FILE(INTERFACE_CODE,FILE_NAME,FILE_NO,FILE_CONTENT,FILE_SOURCE,CREATED_BY,CREATED_DATE)"+
						" VALUES (?, ?, ?, empty_blob(), null, 'system', sysdate)";
				// The row is created with empty_blob() so that a locator exists. The content is
				// streamed into it afterwards through the FOR UPDATE select below.
				try( PreparedStatement insertBlobPs = con.prepareStatement(sql) ) {
					insertBlobPs.setString(1, interfaceCode);
					insertBlobPs.setString(2, filename);
					// fileNo stays 0 if the key query returns no row.
					insertBlobPs.setString(3, String.valueOf(fileNo));
					insertBlobPs.execute();
				}
				if (log.isDebugEnabled()) {
					log.debug("Running sql: " + sql + "; with parameter set" + interfaceCode + ", " + filename + ", "+ fileNo);
				}
			} else {
				// UPDATE Existing file in database
				String sql = "UPDATE IMP_SOURCE_INTERFACE_FILE SET FILE_CONTENT=empty_blob() WHERE interface_code = ? AND file_name= ?";
				try( PreparedStatement updateBlobPs = con.prepareStatement(sql) ) {
					updateBlobPs.setString(1, interfaceCode);
					updateBlobPs.setString(2, filename);
					updateBlobPs.execute();
				}
				if (log.isDebugEnabled()) {
					log.debug("Running sql: " + sql + "; with parameter set" + interfaceCode + ", " + filename);
				}
			}
			//START FILL BLOB
			String sql = " SELECT FILE_CONTENT FROM IMP_SOURCE_INTERFACE_FILE WHERE INTERFACE_CODE = ? AND file_name = ? FOR UPDATE";
			// FOR UPDATE locks the row and returns a writable locator. This must run after the
			// insert or update above, on the same connection.
			try( PreparedStatement fillBlobPs = con.prepareStatement(sql) ) {
				fillBlobPs.setString(1, interfaceCode);
				fillBlobPs.setString(2, filename);
				if (log.isDebugEnabled()) { log.debug("Running sql: " + sql + "; with parameter set" + interfaceCode + ", " + filename); }
				try (ResultSet rs = fillBlobPs.executeQuery() ) {
					// The row was created or reset above on this connection, so a row is expected
					// here.
					rs.next();
					BLOB blob = (BLOB) rs.getBlob("FILE_CONTENT");
					if (blob == null) {
						log.error("Can't get empty blob!");
					} else {
						int max = 0;
						int length;
						try (OutputStream os = blob.setBinaryStream(0L)) {
							// The buffer is sized to the LOB chunk size, so each write matches the
							// storage chunking.
							int chunk = blob.getChunkSize();
							byte[] chunkBytes = new byte[chunk];
							if (log.isDebugEnabled()) { log.debug("Start loading " + filename); }
							// The stream is read to its end but not closed here; the caller keeps
							// ownership of inputStream.
							while ((length=inputStream.read(chunkBytes))!=-1) {
								os.write(chunkBytes, 0, length);
								// Counts bytes actually written; it is used only for the debug
								// log.
								max += length;
							}
						}
						if (log.isDebugEnabled()) { log.debug(max + " bytes was written to the database."); }
					}
				}
			}
		} catch (SQLException e) {
			final String errorMessage = "Could not insert file. " + e.getMessage();

			String recommendation = "Check that the EC application / database is installed correctly.";

			SolutionLogger.error(log, errorMessage, recommendation, e);

			// Each failure kind is logged with a recommendation and rethrown as DAOException with
			// the original cause attached.
			throw new DAOException(errorMessage, e);
		} catch (IOException e) {
			String errorMessage = "Could not read file. " + e.getMessage();

			String recommendation = "Check that the file is available.";

			SolutionLogger.error(log, errorMessage, recommendation, e);

			throw new DAOException(errorMessage, e);
		} catch (NamingException e) {
			String errorMessage = "Could not connect to database.";

			String recommendation = "Check that the database is running.";

			SolutionLogger.error(log, errorMessage, recommendation, e);

			throw new DAOException(errorMessage, e);
		}
	}

	/**
	 * Marks the file as uploaded ('Y'). Only the last path element is matched against file_name;
	 * the directory is ignored.
	 */
	public void completeFile(final File filePath, final String interfaceCode) throws DAOException {
		log.debug("Completes the file");
		final String sql = "UPDATE imp_source_interface_file SET uploaded_into_ec_ind='Y' WHERE interface_code = ? AND file_name = ?";
		try (Connection con = ConnectionFactory.getConnection()) {
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				ps.setString(1, interfaceCode);
				ps.setString(2, filePath.getName());
				if (log.isDebugEnabled()) {
					log.debug("Running sql=" + sql);
				}
				ps.execute();
			}
		} catch (final SQLException e) {
			final String errorMessage = "Could not update data in database. " + e.getMessage();

			final String recommendation = "Check that the EC application / database is installed correctly.";

			SolutionLogger.error(log, errorMessage, recommendation, e);

			throw new DAOException(errorMessage);
		} catch (final NamingException e) {
			final String errorMessage = "Could not connect to the database. " + e.getMessage();

			final String recommendation = "Check that the EC application / database is installed correctly.";

			SolutionLogger.error(log, errorMessage, recommendation, e);

			throw new DAOException(errorMessage);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void failFile(final File filePath, final String interfaceCode) throws DAOException {
		log.debug("Fails the file");
		final String sql = "UPDATE imp_source_interface_file SET uploaded_into_ec_ind='E' WHERE interface_code = ? AND file_name = ?";
		try (Connection con = ConnectionFactory.getConnection()) {
			try (final PreparedStatement ps = con.prepareStatement(sql)) {
				ps.setString(1, interfaceCode);
				ps.setString(2, filePath.getName());
				if (log.isDebugEnabled()) {
					log.debug("Running sql=" + sql
							+ "; with parameter set" + interfaceCode + ", " + filePath.getName());
				}
				ps.execute();
			}
		} catch (final SQLException e) {
			final String errorMessage = "Could not update data in database. " + e.getMessage();

			final String recommendation = "Check that the EC application / database is installed correctly.";

			SolutionLogger.error(log, errorMessage, recommendation, e);

			throw new DAOException(errorMessage);
		} catch (final NamingException e) {
			final String errorMessage = "Could not connect to the database. " + e.getMessage();

			final String recommendation = "Check that the EC application / database is installed correctly.";

			SolutionLogger.error(log, errorMessage, recommendation, e);

			throw new DAOException(errorMessage);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public List<FileExtended> getDroppedFiles(final String interfaceCode, final String fileFilter) {
		// TODO Do we really want to use a missing file filter to fallback on all files?
		// It might happen that a developer forget to add a filter and he/she will not notice it because the filter might
		// not be needed in test since only a few files may be available. When used in production this will result
		// in ALL files being sent from client and processed which will take some time!
		// I would recommend using a fallback on files with no extension instead of all files, most users use an
		// extension on their files.
		final List<FileExtended> files = new LinkedList<FileExtended>();
		log.debug("Retrieves the available 'dropped' files from database");
		String importSorting = null;
		try (Connection con = ConnectionFactory.getConnection()) {
			// this is a query that fetches import_sorting column from the database. The column is used to store the value for sorting.
			String sqlSorting = "SELECT NVL(isi.import_sorting, 'FILE_NAME') IMPORT_SORTING FROM imp_source_interface isi "
					+ "WHERE isi.interface_code = ? ";
			try (PreparedStatement ps = con.prepareStatement(sqlSorting) ) {
				ps.setString(1, interfaceCode);
				if (log.isDebugEnabled()) {
					log.debug("Running sql=" + sqlSorting + "; with parameter set" + interfaceCode);
				}
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						importSorting = rs.getString("IMPORT_SORTING");
					}
				}
			}

			// Create a list for all parameters.
			final List<String> params = new ArrayList<String>();
			StringBuilder sql = new StringBuilder();
			// SQL is a join of imp_source_interface_file and imp_source_file_staus. It retrieves if a file is leted available for processing.
			sql.append("SELECT sif.file_name, sif.created_by, sif.created_date, sif.file_no ")
				.append("FROM imp_source_interface_file sif, imp_source_file_status sfs ")
				.append("WHERE sif.interface_code = sfs.interface_code (+) ")
				.append("AND sif.file_name = sfs.file_name (+) AND sif.interface_code= ? ");
			params.add(interfaceCode);


			// A null or empty filter adds no name restriction. A '*' in the filter becomes the SQL
			// wildcard '%'.
			if (fileFilter != null && !fileFilter.isEmpty()) {
				sql.append("AND sif.file_name like ? ");
				params.add(fileFilter.replace("*", "%"));
			}
			sql.append("AND (sfs.file_status = 'READ_READY' OR sfs.file_status IS NULL)");
			//order by statement is appended here. If there is no field for order, default order by the field will be used
			if ("CREATED_DATE".equalsIgnoreCase(importSorting)) {
				sql.append("ORDER BY sif.file_no ASC");
			} else {
				sql.append("ORDER BY LOWER(sif." + importSorting + ") ASC"); // It is assumed that import_sorting is a field from imp_source_interface_file i.e. sif
			}
			if (log.isDebugEnabled()) {
				log.debug("Running sql=" + sql.toString());
			}
			// Counter for indexing the prepared statements
			int counter = 1;
			try (PreparedStatement ps = con.prepareStatement(sql.toString()) ) {
				for (String param : params) {
					ps.setString(counter++, param);
				}
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						final String fileName = rs.getString("FILE_NAME");
						final String createdBy = rs.getString("CREATED_BY");
						// Create the file object with file name and user id.
						final FileExtended file = new FileExtended(fileName,createdBy);
						files.add(file);
					}
				}
			}
		} catch (final SQLException | NamingException e) {
			final String errorMessage = "Could not connect or retrieve data from database.";

			final String recommendation = "Check that the EC application / database is installed correctly.";

			SolutionLogger.error(log, errorMessage, recommendation, e);

			// This method throws an unchecked IllegalStateException, unlike the DAOException used
			// by the other methods here.
			throw new IllegalStateException(errorMessage, e);
		}
		return files;
	}

	/**
	 * {@inheritDoc}
	 */
	public InputStream getInputStream(final File file, final String interfaceCode)
			throws DAOException {
		log.debug("Retrieves an input stream for a file from database");
		InputStream returnStream = null;
		final String sql = "SELECT file_content FROM imp_source_interface_file WHERE interface_code = ? AND file_name = ?";
		try (Connection con = ConnectionFactory.getConnection()) {
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				ps.setString(1, interfaceCode);
				ps.setString(2, file.getName());
				if (log.isDebugEnabled()) {
					log.debug("Running sql=" + sql + "; with parameter set" + interfaceCode + ", " + file.getName() );
				}

				byte[] inputBytes = null;
				BLOB blob = null;
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						blob = (BLOB) rs.getBlob("FILE_CONTENT");
						if (blob != null) {
							if (log.isDebugEnabled()) {
								log.debug("Reading number of bytes: " + blob.length());
							}
							// The whole content is copied into memory because the connection
							// closes when this method returns. If several rows match, the last one
							// read wins.
							inputBytes = blob.getBytes(1L, (int) blob.length());
						}
					}
				}
				returnStream = new ByteArrayInputStream(inputBytes);
			}
		} catch (final SQLException e) {
			final String errorMessage = "Could not get data from database.";

			final String recommendation = "Check that the EC application / database is installed correctly.";

			SolutionLogger.error(log, errorMessage, recommendation, e);

			throw new DAOException(errorMessage);
		} catch (final NamingException e) {
			final String errorMessage = "Could not connect or retrieve data from database.";

			final String recommendation = "Check that the EC application / database is installed correctly.";

			SolutionLogger.error(log, errorMessage, recommendation, e);

			throw new DAOException(errorMessage);
		}
		return returnStream;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setFileStatus(final File filePath, final String interfaceCode, final String status, boolean forceUpdate) throws DAOException {
		if (log.isDebugEnabled()) { log.debug("Sets the file status. Force update: " + forceUpdate); }

		// The forced status update always runs first, on its own connection, whatever forceUpdate
		// is. forceUpdate is only written to the debug log.
		forcedUpdate(filePath, interfaceCode, status);
		// Declared outside the try so the SQLException handler can report the statement that was
		// running.
		String sql = "";
		try (Connection con = ConnectionFactory.getConnection()) {
			sql = "UPDATE imp_source_interface_file SET parsed_date = ecdp_date_time.getCurrentSysdate WHERE interface_code = ? AND file_name = ?";
			// Only WRITTEN_TO_STAGING and WRITTEN_TO_EC stamp a date column. Any other status is
			// applied only through the stored procedure call.
			if("WRITTEN_TO_STAGING".equals(status)) {
				try (PreparedStatement ps = con.prepareStatement(sql)){
					ps.setString(1, interfaceCode);
					ps.setString(2, filePath.getName());
					if (log.isDebugEnabled()) {
						log.debug("Setting Parsed_Date: " + sql
								+ "; with parameter set" + interfaceCode + ", " + filePath.getName());
					}
					ps.execute();
				}
			}
			if ("WRITTEN_TO_EC".equals(status)) {
				sql = "UPDATE imp_source_interface_file SET written_to_ec_date = ecdp_date_time.getCurrentSysdate WHERE interface_code = ? AND file_name = ?";
				try (PreparedStatement ps = con.prepareStatement(sql)) {
					ps.setString(1, interfaceCode);
					ps.setString(2, filePath.getName());
					if (log.isDebugEnabled()) {
						log.debug("Setting Written_To_EC_Date: " + sql
								+ "; with parameter set" + interfaceCode + ", " + filePath.getName());
					}
					ps.execute();
				}
			}
		} catch (final SQLException e) {
			final String errorMessage = "Error when trying to run sql: " + sql + ". Message: " + e.getMessage();
			final String recommendation = "Check that the EC application / database is installed correctly.";

			SolutionLogger.error(log, errorMessage, recommendation, e);

			throw new DAOException(errorMessage, e);
		} catch (final NamingException e) {
			final String errorMessage = "Could not connect to database.";

			final String recommendation = "Check that the database is running.";

			SolutionLogger.error(log, errorMessage, recommendation, e);

			throw new DAOException(errorMessage, e);
		}
	} // End Set File Status

	/**
	 * Sets file status
	 *
	 * @param filePath File
	 * @param interfaceCode Interface code
	 * @param status Status
	 * @throws DAOException Throws exception when no connection to DB
	 */
	private void forcedUpdate(final File filePath, final String interfaceCode, final String status) throws DAOException {
		// Runs the stored procedure with interface code, file name and status, in that order.
		final String sql = "{CALL EcDp_Import.UpdateFileStatusForced(?,?,?)}";
		try (Connection con = ConnectionFactory.getConnection()) {
			try (CallableStatement cs = con.prepareCall(sql)) {
				// When the file, its name or the interface code is null, the procedure call is
				// skipped without error, although a connection is still opened.
				if (filePath != null && filePath.getName() != null && interfaceCode != null) {
					if (log.isDebugEnabled()) {
						log.debug("Running sql=" + sql);
					}
					cs.setString(1, interfaceCode);
					cs.setString(2, filePath.getName());
					cs.setString(3, status);
					cs.execute();
				}
			}
		} catch (final SQLException e) {
			final String errorMessage = "Could update database. " + e.getMessage();

			final String recommendation = "Check that the EC application / database is installed correctly.";

			SolutionLogger.error(log, errorMessage, recommendation, e);

			throw new DAOException(errorMessage);
		} catch (final NamingException e) {
			final String errorMessage = "Could not connect to the database. "
					+ e.getMessage();

			final String recommendation = "Check that the EC application / database is installed correctly.";

			SolutionLogger.error(log, errorMessage, recommendation, e);

			throw new DAOException(errorMessage);
		}
	}

	/**
	 * For input fileName, it checks for existing fileNames in staging with the same name. It returns either the fileName parameter, or fileName appended with '_####' where '####' is a sequence number. The sequence
	 * number is the max existing number increased by one.
	 *
	 * @param fileName fileName
	 * @param interfaceCode interfaceCode
	 * @return filename
	 */
	public String getSubstitutedFileName(final String fileName, final String interfaceCode) throws DAOException {
		String substitutedFileName = fileNameSubstitues.get(fileName);
		// Matches an underscore followed by exactly four digits at the very end of the name, as in
		// "data.csv_0007". Five-digit suffixes such as "_10000" do not match.
		final String regExp = "_\\d\\d\\d\\d\\z";
		final Pattern pattern = Pattern.compile(regExp);

		if (substitutedFileName == null) {						// If this is the first time the fileNames is processed, it has to be substituted if it exists in staging.

			final String sql = "select distinct file_name from imp_staging where file_name like ? and interface_code = ? order by file_name";

			try (Connection conn = ConnectionFactory.getConnection()) {
				try (PreparedStatement stmt = conn.prepareStatement(sql)) {
					// Prefix match: finds the name itself and any name that starts with it, such
					// as earlier suffixed copies.
					stmt.setString(1, fileName+"%");
					stmt.setString(2, interfaceCode);
					try (ResultSet rs = stmt.executeQuery()) {
						// Starts from the original name. Rows arrive in ascending file_name order,
						// and only the name itself or its "_####" copies sorting at or after the
						// current candidate replace it.
						// Example: with "a.csv" and "a.csv_0003" in staging, the first row gives
						// "a.csv_0001" and the second gives "a.csv_0004". With no rows, the name
						// is returned unchanged.
						substitutedFileName = fileName;
						while (rs.next()) {
							final String currentFileName = rs.getString(1);
							if ((currentFileName.equals(fileName)
									|| (currentFileName.startsWith(fileName)
										&& currentFileName.substring(fileName.length()).matches("_\\d\\d\\d\\d")))
									&& currentFileName.compareTo(substitutedFileName) >= 0) {
								substitutedFileName = currentFileName;
								final Matcher matcher = pattern.matcher(currentFileName);
								final NumberFormat nf = new DecimalFormat("0000");
								if (matcher.find()) {
									final String stringNumber = matcher.group().substring(1);       // Pick the number substring without the underscore
									int number = Integer.parseInt(stringNumber);
									number++;                                                       // Increase max value found, by one
									// DecimalFormat pads to at least four digits, so 7 becomes
									// "0007". 9999 + 1 gives "10000", which the pattern above no
									// longer recognises.
									substitutedFileName = substitutedFileName.substring(0, matcher.start())+"_"+nf.format(number);
								} else {
									int sequenceStartNumber = 1;
									substitutedFileName = substitutedFileName+"_"+nf.format(sequenceStartNumber);
								}
							}
						}
					}
					// Cached even when no substitution was needed, so later calls for the same
					// name skip the query.
					fileNameSubstitues.put(fileName, substitutedFileName);
				}
			} catch (SQLException | NamingException e) {
				final String errorMessage = "Could not check existing filenames in staging";
				final String recommendation = "Check that the EC application / database is installed and running correctly";

				SolutionLogger.error(log, errorMessage, recommendation, e);
				throw new DAOException(errorMessage, e);
			}
		}
		return substitutedFileName;
	}

}
