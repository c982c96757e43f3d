package com.ec.ecdm.is.advancedexcel.mail;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.ecdm.is.advancedexcel.mail.exception.PullMailException;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Class DatabaseManager defines the DatabaseManager which manages pull mail from the
 * mail server into the database.
 * 
 */

public class DatabaseManager extends PullMailManager {

	/**
	 * Variable log instantiates a Logger for DatabaseManager
	 */
	private static Logger log = Logger.getLogger(DatabaseManager.class);

	public void doPullMailIntoDatabase(Connection conn)
			throws PullMailException, MessagingException, IOException {

		String mailCompareOperator = mailAccount.getMailCompareOperator();
		String searchStr = mailAccount.getMailSearchString();

		if (mailCompareOperator == null)
			throw new PullMailException(
					"Drop-in folder does not exist. Please check ECIS configuration");

		Message message[] = null;

		try {
			message = folder.getMessages();
		} catch (MessagingException e) {
			throw new PullMailException("Not able to read messages.", e);
		}

		if (message.length == 0) {
			log.info("Did not find any messages!");
			return;
		}

		for (int i = 0; i < message.length; i++) {

			if (((mailCompareOperator.compareToIgnoreCase("EQUALS") == 0) && (equals(
					message[i].getSubject(), searchStr)))
					|| ((mailCompareOperator.compareToIgnoreCase("STARTS_WITH") == 0) && (startsWidth(
							message[i].getSubject(), searchStr)))
					|| ((mailCompareOperator.compareToIgnoreCase("CONTAINS") == 0) && (contains(
							message[i].getSubject(), searchStr)))
					|| ((mailCompareOperator.compareToIgnoreCase("ENDS_WITH") == 0) && (endsWidth(
							message[i].getSubject(), searchStr)))) {

				if (!message[i].getFlags().contains(Flags.Flag.SEEN)) {
					// Save content to database
					handleDB(conn, message[i]);

					message[i].setFlag(Flags.Flag.SEEN, true);
				}
			}

		}
	}

	/*
	 ************************************************************************************
	 * Private method handleDB
	 ************************************************************************************
	 * 
	 * @param Message
	 * 
	 * @exception PullMailException
	 * 
	 * @return void
	 */
	private void handleDB(Connection conn, Message message)
			throws PullMailException {

		boolean cleanConnection = false;

		try {

			Object content = message.getContent();

			if (conn == null) {

				conn = ConnectionFactory.getConnection();
				cleanConnection = true;
			}

			String interfaceCode = mailAccount.getInterfaceCode();

			if (content instanceof Multipart) {

				saveToDB(conn, interfaceCode, (Multipart) content);

			} else {
				saveToDB(conn, interfaceCode, message.getInputStream(),
						message.getFileName());
			}

		} catch (MessagingException e) {
			throw new PullMailException(e.toString());
		} catch (IOException e) {
			throw new PullMailException(e.toString());
		} catch (SQLException e) {
			throw new PullMailException(e.toString());
		} catch (NamingException e) {
			throw new PullMailException(e.toString());
		} finally {

			if (cleanConnection)
				ConnectionFactory.cleanUp(conn);
		}
	}

	/*
	 ************************************************************************************
	 * Private method saveToDB
	 ************************************************************************************
	 * 
	 * @param Multipart
	 * 
	 * @exception PullMailException
	 * 
	 * @return void
	 */
	private void saveToDB(Connection conn, String interfaceCode,
			Multipart multipart) throws PullMailException {

		Part part = null;

		try {

			// Number of attachments [multipart.count-1]
			int numAttachments = multipart.getCount();

			// Number of last attachment
			numAttachments--;
			log.debug("Number of attachments found: " + numAttachments);

			for (int i = 1; i <= numAttachments; i++) {

				part = multipart.getBodyPart(i);

				String filename = part.getFileName();

				// E-mail without attachment
				if (filename == null)
					filename = new Date().getTime() + ".txt";

				saveToDB(conn, interfaceCode, part.getInputStream(), filename);
			}

		} catch (MessagingException e) {
			throw new PullMailException(e.getMessage());
		} catch (IOException e) {
			throw new PullMailException(e.getMessage());
		}

	}

	/*
	 ************************************************************************************
	 * Private method saveToDB
	 ************************************************************************************
	 * 
	 * @param InputStream
	 * 
	 * @param String
	 * 
	 * @exception PullMailException
	 * 
	 * @return void
	 */
	private void saveToDB(Connection conn, String interfaceCode,
			InputStream inputStream, String filename)
			throws PullMailException {

		log.debug("Saving attachemt into database...");

		Statement stmt = null;

		try {

			stmt = conn.createStatement();

			if (filename == null)
				filename = new Date().getTime() + ".txt";

			insertFile(conn, inputStream, filename, interfaceCode);

		} catch (SQLException e) {
			throw new PullMailException(e.getMessage());
		} finally {

			ConnectionFactory.cleanUp(null, stmt, null);
		}

	}

	/*
	 ************************************************************************************
	 * insertFile
	 ************************************************************************************
	 * 
	 * Stores the stream as file content of the interface file row, creating
	 * the row first if it does not exist.
	 */

	public void insertFile(Connection conn, InputStream instream,
			String filename, String interfaceCode) throws PullMailException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = null;
		log.debug("Saving file " + filename + " to database");
		try {
			// check file exist in db

			sql = "SELECT count(*) file_count FROM imp_source_interface_file WHERE interface_code= ? AND file_name=?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, interfaceCode);
			stmt.setString(2, filename);
			log.debug("Trying to run sql: " + sql);
			rs = stmt.executeQuery();
			int fileCount = 0;
			while (rs.next()) {
				fileCount = rs.getInt("FILE_COUNT");
			}
			rs.close();
			stmt.close();
			rs = null;
			if (fileCount == 0) {
				int fileNo = 0;
				// Get the unique ID number for this attachment
				sql = "SELECT EcDp_System_Key.assignNextNumber('FILE_NO') FILE_NO FROM DUAL";
				stmt = conn.prepareStatement(sql);
				log.debug("Trying to run sql: " + sql);
				rs = stmt.executeQuery();

				while (rs.next()) {
					fileNo = rs.getInt("FILE_NO");
				}
				rs.close();
				stmt.close();
				rs = null;
				// Make an empty blob object first
				String emptyBlob = "INSERT INTO IMP_SOURCE_INTERFACE_FILE(INTERFACE_CODE,FILE_NAME,FILE_NO,FILE_CONTENT,FILE_SOURCE,CREATED_BY,CREATED_DATE) VALUES (?, ?, ?, empty_blob(), null, 'system', sysdate)";
				stmt = conn.prepareStatement(emptyBlob);
				stmt.setString(1, interfaceCode);
				stmt.setString(2, filename);
				stmt.setString(3, String.valueOf(fileNo));
				log.debug("Running sql: " + emptyBlob);
				stmt.execute();
				stmt.close();
			} else {
				String emptyBlob = "UPDATE IMP_SOURCE_INTERFACE_FILE SET FILE_CONTENT=empty_blob() WHERE interface_code=? AND file_name= ?";
				stmt = conn.prepareStatement(emptyBlob);
				stmt.setString(1, interfaceCode);
				stmt.setString(2, filename);
				log.debug("Running sql: " + emptyBlob);
				stmt.execute();
				stmt.close();
			}

			// Get the blob from the table so we can get that stream
			String fillBlobSql = " SELECT FILE_CONTENT FROM IMP_SOURCE_INTERFACE_FILE WHERE INTERFACE_CODE=? AND file_name=? FOR UPDATE";
			stmt = conn.prepareStatement(fillBlobSql);
			stmt.setString(1, interfaceCode);
			stmt.setString(2, filename);
			log.debug("Running sql: " + fillBlobSql);
			rs = stmt.executeQuery();
			rs.next();

			log.debug("Ready to start loading...");
			Blob blob = rs.getBlob("FILE_CONTENT");

			if (blob == null) {
				log.error("Can't get empty blob!");
				throw new SQLException("can't get empty blob!");
			}
			log.debug("Get blob...");

			OutputStream outstream = blob.setBinaryStream(0L);

			// start Read/Write cycle
			byte[] chunk = new byte[1024];
			int i = -1;
			log.debug("Start loading " + filename);
			int bytes = 0;
			while ((i = instream.read(chunk)) != -1) {
				outstream.write(chunk, 0, i);
				bytes += i;
			}

			log.debug(bytes + " bytes was written to the database.");
			instream.close();
			outstream.close();

			// Keep the "uploaded_into_ec_ind" column set to "N"
			sql = " UPDATE IMP_SOURCE_INTERFACE_FILE SET uploaded_into_ec_ind='N' WHERE INTERFACE_CODE=? AND file_name=?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, interfaceCode);
			stmt.setString(2, filename);
			log.debug("Running sql: " + sql);
			stmt.execute();
			stmt.close();

		} catch (SQLException e) {
			String errorMessage = "Could not insert file. " + e.getMessage();
			String recommendation = "Check that the EC application / database is installed correctly.";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new PullMailException(errorMessage);
		} catch (IOException e) {
			String errorMessage = "Could not read file. " + e.getMessage();
			String recommendation = "Check that the file is available.";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new PullMailException(errorMessage);
		} finally {
			ConnectionFactory.cleanUp(null, stmt, rs);
		}
	}

}
