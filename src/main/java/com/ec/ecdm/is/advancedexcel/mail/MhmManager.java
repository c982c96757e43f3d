/*
 * Pulls matching unread mail from the inherited folder into the mhm_msg and mhm_msg_att tables and
 * hands each stored message to PullMailLoadMessage. doPullMailIntoMHM filters messages by subject
 * with the account's compare operator. For each match, handleMHM inserts a header row with status
 * READING and writes its converted CLOB, stores the body or each attachment as a BLOB row, then
 * sets the status to ACCEPTED and loads the message. All steps for one message share one
 * connection, either the caller's or one opened for that message and released after it. The
 * inherited account and folder must be set before the pull.
 */
package com.ec.ecdm.is.advancedexcel.mail;

import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.ecdm.is.advancedexcel.mail.exception.PullMailException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Stores pulled mail messages in the MHM message area.
 * @see PullMailManager
 *
 */
public class MhmManager extends PullMailManager {

	/**
	 * Shared by all instances; the static closeQuietly also logs through it.
	 */
	private static Logger log = Logger.getLogger(MhmManager.class);
	
	/**
	 * Saves the Message into the MHM message area. The message will then be
	 * passed for processing by the load message layer.
	 * @param conn a connection to database, or null to open one per message.
	 * @throws PullMailException for general handling and below mentioned exceptions
	 * @throws MessagingException on reading the message.
	 * @throws IOException on reading the message.
	 */
	public void doPullMailIntoMHM(Connection conn) throws PullMailException, MessagingException, IOException {

		String mailCompareOperator = mailAccount.getMailCompareOperator();
		String searchStr = mailAccount.getMailSearchString();

		// Checked before the folder is read, so a missing operator fails without touching any
		// message.
		if (mailCompareOperator == null) {
			throw new PullMailException("Drop-in folder does not exist. Please check ECIS configuration");
		}

		Message[] message = null;
		try {
			message = folder.getMessages();
		} catch (MessagingException e) {
			throw new PullMailException("Not able to read messages.", e);
		}
		// An empty folder only logs, and nothing is written to the database.
		if (message.length == 0) {
			log.info("Did not find any messages!");
			return;
		}

		for (int i = 0; i < message.length; i++) {
			// Operator names compare case-insensitively, so "contains" selects the CONTAINS test.
			// An operator equal to none of the four constants lets no message through.
			if ( (mailCompareOperator.compareToIgnoreCase(PullMailConstants.COMPARE_OPERATOR_EQUALS) == 0 && equals(message[i].getSubject(),searchStr)) ||
				 (mailCompareOperator.compareToIgnoreCase(PullMailConstants.COMPARE_OPERATOR_STARTS_WITH) == 0 && startsWidth(message[i].getSubject(),searchStr)) ||
				 (mailCompareOperator.compareToIgnoreCase(PullMailConstants.COMPARE_OPERATOR_CONTAINS) == 0 && contains(message[i].getSubject(),searchStr)) ||
			     (mailCompareOperator.compareToIgnoreCase(PullMailConstants.COMPARE_OPERATOR_ENDS_WITH) == 0 && endsWidth(message[i].getSubject(),searchStr)) ) {
				
				Flags flags = message[i].getFlags();
				// Only unseen messages are stored. SEEN is set after handleMHM returns, so a
				// message whose storing throws stays unseen, and the exception ends the loop,
				// leaving later messages for the next pull.
				if ( !flags.contains(Flags.Flag.SEEN) ) {
					handleMHM(conn, message[i]);
					message[i].setFlag(Flags.Flag.SEEN, true);
				}
			}
		}
	}

	/**
	 * Writes the message to the database into MHM_MSG table with 'ACCEPTED'.
	 * The message is then loaded using the PullMailLoadMessage.
	 * 
	 * @param conn a database connection.
	 * @param msg a mail message.
	 * @throws PullMailException on various exception.
	 */
	private void handleMHM(Connection conn, Message msg) throws PullMailException {
		
		// True only when the connection is opened here, so a connection supplied by the caller is
		// never cleaned up by this method.
		boolean cleanConnection = false;
		try {
			// The content is read before any connection is opened, so a message that cannot be
			// parsed never takes a database connection.
			Object o = msg.getContent();
			if (conn == null) {
				conn = ConnectionFactory.getMessageBrokerConnection();
				cleanConnection = true;
			}

			// The header row comes first because every attachment row is keyed by its message id.
			int messageId = createMessage(conn,msg);			
			if (o instanceof Multipart) {
				saveToMHM(conn, messageId, (Multipart) o);
			} else {
				String contentType = getContentType(msg.getContentType());
				String parameter = createParameter(conn,contentType);
				// A single-part message is stored whole as one attachment; a null file name is
				// replaced inside saveToMHM.
				saveToMHM(conn, messageId, parameter, msg.getInputStream(),msg.getFileName(), contentType);
			}
			// ACCEPTED is set only after all attachment rows are written, so a row still in
			// READING marks a message whose storing did not finish.
			setMHMStatus(conn,messageId,"ACCEPTED");
			PullMailLoadMessage pullMailLoadMsg = new PullMailLoadMessage(String.valueOf(messageId));
			pullMailLoadMsg.load(conn);

		} catch (MessagingException e) {
			throw new PullMailException(e.toString());
		} catch (IOException e) {		
			throw new PullMailException(e.toString());
		} catch(SQLException e) {
			throw new PullMailException(e.toString());
		} catch (NamingException e) {
			throw new PullMailException(e.toString());		
		} catch (MessageLoadingException e) {
			// A load failure is only logged, so the method returns normally, the caller marks the
			// mail as seen and the row stays ACCEPTED.
			log.error("MessageLoadingException "+ e.getMessage(),e);
		} finally {
			if (cleanConnection) {
				ConnectionFactory.cleanUp(conn);
			}
		}
	}
	
	private String createParameter(Connection conn, String contentType) throws MessagingException {

		org.dom4j.Document document = DocumentHelper.createDocument();
		Element mail = document.addElement("mail");
		mail.addElement("parameter")
				.addAttribute("name", "drop_folder")
				.addAttribute("value", mailAccount.getMailDropFolder());

		mail.addElement("parameter")
				.addAttribute("name", "content_type")
				.addAttribute("value", contentType);

		mail.addElement("parameter")
				.addAttribute("name", "unzip")
				.addAttribute("value", ""+mailAccount.isMailUnzip());

		mail.addElement("parameter")
				.addAttribute("name", "unzip_delete")
				.addAttribute("value", ""+mailAccount.isMailUnzipDelete());

		return document.asXML();
	}

	/**
	 * Overwrites the status of the header row with the given message id.
	 */
	private void setMHMStatus(Connection conn, int messageId, String status) throws PullMailException {

		Statement st = null;
		try {
			String sql = " UPDATE mhm_msg SET status='" + status + "' WHERE message_id=" + messageId;
			log.debug("Running sql: " + sql);
			st = conn.createStatement();
			st.execute(sql);
		} catch (SQLException e) {
			throw new PullMailException(e.toString());
		} finally {
			ConnectionFactory.cleanUp(null, st, null);
		}
	}

	private int createMessage(Connection conn, Message msg) throws PullMailException {

		Date validFrom = null;
		Date validTo = null;
		int messageId = -1;
		// One day in milliseconds: 24*60*60*1000 = 86,400,000.
		long day = 24*60*60*1000L;
		String sql =
		  "insert into mhm_msg(" +
		  	"DIRECTION, " +
		  	"STATUS, " +
		  	"received_date, " +
		  	"msg_type, " +
		  	"subject, " +
		  	"sender, " +
		  	"recipient," +
		  	"valid_from,"+ 
		  	"valid_to,"+ 
		  	"EC_SYSTEM_REF,"+
		  	"MESSAGE_ID,"+
		  	"message_converted,"+
		  	"log, " +
			"revision"+ 
		  ")"+
		  "values(" +
		  	"'I',"+
		  	"'READING',"+
		  	"?,"+
		  	"?,"+
		  	"?,"+
		  	"?,"+
		  	"?,"+
		  	"?,"+
		  	"?,"+
		  	"?," +
		  	"?,"+
			"empty_clob(),"+
			"empty_clob(),"+
			"0"+
			")";
		
		PreparedStatement pstm = null;
		try {
			Date recievedDate = msg.getReceivedDate();
			// Falls back to the current time when the server gives no received date.
			if (recievedDate == null) {
				recievedDate = new Date();
			}
			validFrom = recievedDate;
			// The validity window is seven days, for example a received time t gives valid_to = t
			// + 604,800,000 ms.
			validTo = new Date(validFrom.getTime() + (7*day) );

			// The id is computed on the same connection just before the insert that uses it.
			messageId = getNextMsgId(conn);
			Timestamp recievedTimestamp = new Timestamp(recievedDate.getTime());
			
			pstm = conn.prepareStatement(sql);
			pstm.setTimestamp(1 , recievedTimestamp);
			pstm.setString(2 , PullMailConstants.MESSAGE_TYPE);
			pstm.setString(3 , msg.getSubject() );
			pstm.setString(4 , "sender");
			pstm.setString(5 , "recipient");
			Timestamp validFromTimestamp = new Timestamp(validFrom.getTime());
			pstm.setTimestamp(6,validFromTimestamp);

			Timestamp validToTimestamp = new Timestamp(validTo.getTime());
			pstm.setTimestamp(7,validToTimestamp);

			// The same id goes into EC_SYSTEM_REF as text and into MESSAGE_ID as a number.
			pstm.setString(8 , messageId+"");
			pstm.setInt   (9 , messageId);
			pstm.executeQuery();
		} catch(SQLException e) {
			throw new PullMailException(e.toString());
		} catch (MessagingException e) {
			throw new PullMailException(e.toString());
		} finally {
			ConnectionFactory.cleanUp(pstm,null);
		}
		
		// Runs after the insert so the SELECT FOR UPDATE finds the row and its empty_clob()
		// column.
		createConvertedMsg(conn, validFrom, messageId, PullMailConstants.MESSAGE_TYPE);
		return messageId;
	}

	/**
	 * Creates a MailMessage and writes its converted form to the Mhm_msg table.
	 * @param conn a database connection.
	 * @param validFrom the date when it is valid from.
	 * @param messageId the message id.
	 * @param messageType the message type.
	 */
	private void createConvertedMsg(Connection conn, Date validFrom, int messageId, String messageType) throws PullMailException {

		// Writes the converted MailMessage into the message_converted CLOB of an existing row.
		Statement stmt = null;
		ResultSet rs = null;
		
		MailMessage message = new MailMessage();
		message.setMessageType(messageType);
		message.setMessageFromDate(DateHelper.toIsoDate(validFrom));
		String convertedMessage = message.getConvertedMessage();

		try {
			stmt = conn.createStatement();
			// FOR UPDATE locks the row, which the CLOB write through the returned locator needs.
			String fillBlobSql = " SELECT message_converted FROM mhm_msg WHERE message_id=" + messageId + " FOR UPDATE";
			log.debug("Running sql: " + fillBlobSql);
			rs = stmt.executeQuery(fillBlobSql);
			rs.next();

			log.debug("Ready to start loading...");
			Clob clob = rs.getClob(1);
			// Writing starts at position 1, the first character of the empty CLOB.
			OutputStream os = clob.setAsciiStream(1);
			os.write(convertedMessage.getBytes());
			os.close();
			
		} catch (SQLException e) {
			throw new PullMailException(e.toString());
		} catch (IOException e) {
			throw new PullMailException(e.toString());
		} finally {
			ConnectionFactory.cleanUp(stmt, rs);
		}
	}

	/**
	 * Returns the highest MESSAGE_ID among MESSAGE_TYPE rows plus one, for example 41 gives 42.
	 * With no such rows MAX is NULL, getInt reads 0 and the first id is 1.
	 */
	private int getNextMsgId(Connection conn) throws PullMailException {

		int messageId = -1;
		String messageNoSQL = "select MAX(MESSAGE_ID) from mhm_msg where msg_type = ? ";
		String msgType = PullMailConstants.MESSAGE_TYPE;

		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = conn.prepareStatement(messageNoSQL);
			st.setString(1, msgType);
			rs = st.executeQuery();

			if (rs.next()) {
				messageId = rs.getInt(1);
				messageId++;
				if (log.isDebugEnabled()) {
					log.debug("The next available messageId is:"+ messageId);
				}
			}

		} catch (SQLException e) {
			throw new PullMailException(e.toString());
		} finally {
			ConnectionFactory.cleanUp(st, rs);
		}
		return messageId;
	}

	private void saveToMHM(Connection conn, int messageId, Multipart multipart) throws PullMailException {

		Part part = null;
		try {
			int numAttachments = multipart.getCount();
			// The count includes the body part, so a count of 3 gives 2 attachments, read from
			// parts 1 and 2.
			numAttachments--;
			log.debug("Number of attachments found: "+ numAttachments);

			// part 0 is the message body, attachments follow
			for (int i = 1; i <= numAttachments; i++) {
				part = multipart.getBodyPart(i);
				String filename = part.getFileName();
				if (filename == null) {
					// An attachment without a file name gets the current milliseconds plus ".txt".
					filename = new Date().getTime() + ".txt";
				}
				String contentType = getContentType(part.getContentType());
				log.debug("Content-Type: >"	+ contentType+ "<");
				// Each attachment gets its own parameter XML carrying its own content type.
				String parameter = createParameter(conn,contentType);
				saveToMHM(conn, messageId, parameter,part.getInputStream(),filename,contentType);
			}
			
		} catch (MessagingException e) {
			throw new PullMailException(e.getMessage());
		} catch (IOException e) {
			throw new PullMailException(e.getMessage());
		}
	}

	/**
	 * Inserts an empty BLOB row keyed by message id and file name, then reselects it FOR UPDATE
	 * and streams the input into it. The select finds the row just inserted by that id and name
	 * pair and its still empty BLOB, so an earlier attachment of the same name is left as it is.
	 */
	private void saveToMHM(Connection conn, int messageId, String parameter,
			InputStream inputStream, String filename, String contentType) throws PullMailException {

		log.debug("Saving attachemts into MHM...(mhm_msg_att)");

		PreparedStatement stmt = null;
		PreparedStatement selectStmt = null;
		ResultSet rs = null;
		OutputStream outstream = null;
		try {
			if (filename == null) {
				filename = new Date().getTime() + ".txt";
			}

			String emptyBlob = "INSERT INTO mhm_msg_att(attachment_id,attachment_name,attachment,parameter,created_date)";
			emptyBlob = emptyBlob + "VALUES (?,?, empty_blob(),?,sysdate)";
			log.debug("Running sql: " + emptyBlob);
			stmt = conn.prepareStatement(emptyBlob);
			// attachment_id holds the message id, linking every attachment row to its mhm_msg row.
			stmt.setInt(1, messageId);
			stmt.setString(2, filename);
			stmt.setString(3, parameter);
			stmt.execute();

			String fillBlobSql = " SELECT attachment FROM mhm_msg_att WHERE attachment_id=? AND attachment_name=? AND dbms_lob.getlength(attachment)=0 FOR UPDATE";
			log.debug("Running sql: " + fillBlobSql);
			selectStmt = conn.prepareStatement(fillBlobSql);
			selectStmt.setInt(1, messageId);
			selectStmt.setString(2, filename);
			rs = selectStmt.executeQuery();
			rs.next();

			log.debug("Ready to start loading...");
			Blob blob = rs.getBlob("ATTACHMENT");
			if (blob == null) {
				log.error("Can't get empty blob!");
				throw new SQLException("can't get empty blob!");
			}

			log.debug("Get clob...");
			outstream = blob.setBinaryStream(1);
			// The stream is copied in 1024-byte chunks, so 2500 bytes are written as 1024, 1024
			// and 452.
			byte[] chunk = new byte[1024];
			int i = -1;
			
			// copy the attachment into the blob
			log.debug("Start loading "+ filename);
			int bytes = 0;
			while ((i = inputStream.read(chunk)) != -1) {
				outstream.write(chunk, 0, i);
				bytes += i;
			}
			log.debug(bytes	+ " bytes was written to the database.");
			// Closed here on success; the finally block closes again quietly so the streams are
			// released on failure too.
			inputStream.close();
			outstream.close();
			
		} catch (SQLException e) {
			throw new PullMailException(e.getMessage());
		} catch (IOException e) {
			throw new PullMailException(e.getMessage());
		} finally {
			closeQuietly(outstream);
			closeQuietly(inputStream);
			ConnectionFactory.cleanUp(null, selectStmt, rs);
			ConnectionFactory.cleanUp(null, stmt, null);
		}
	}

	/**
	 * Closes a stream if present, logging an IOException at debug level instead of throwing it.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				log.debug("Could not close stream: " + e.getMessage());
			}
		}
	}

}
