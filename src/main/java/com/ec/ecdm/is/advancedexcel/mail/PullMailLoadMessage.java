package com.ec.ecdm.is.advancedexcel.mail;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Loads the attachments stored for a message number from the
 * <code>mhm_msg_att</code> table and saves each attached file into the
 * drop folder given by the attachment's XML parameters, optionally
 * unzipping (and then deleting) zip attachments.
 */
public class PullMailLoadMessage {

	protected final Logger log = Logger.getLogger(getClass());
	/**
	 * Kept as text and parsed to a long by each loader, so a non-numeric value fails only when
	 * load or loadAttachments runs.
	 */
	protected String messageNo;

	public PullMailLoadMessage(String messageNo){
		this.messageNo = messageNo;
	}
	
	/**
	 * Checks whether attachments exist for the message number and, if so,
	 * loads and saves them.
	 */
	public void load(Connection conn) throws MessageLoadingException {
		PreparedStatement attachmentStmt = null;
		ResultSet attachmentRs = null;

		try {
			// Parsed before any SQL, so a bad number is reported as MessageLoadingException with
			// the offending text.
			long messageId = Long.parseLong(messageNo);

			String sql = "SELECT count(*) count " + 
						"FROM mhm_msg_att " + 
						"WHERE attachment_id = ?";    		
			attachmentStmt = conn.prepareStatement(sql);
			attachmentStmt.setLong(1, messageId);
			attachmentRs = attachmentStmt.executeQuery();
			// A count query always returns exactly one row, so next() needs no check here.
			attachmentRs.next();
			int count = attachmentRs.getInt(1);
			
			if(count > 0){
				loadAttachments(conn);
			}
		} catch(NumberFormatException e) {
	        throw new MessageLoadingException("Message number '" + messageNo + "' is not a long number: " + e.getMessage());
		} catch (SQLException e) {
			throw new MessageLoadingException(e.getMessage());
		}finally {
			ConnectionFactory.cleanUp(attachmentStmt, attachmentRs);
		}
	}
	

	public void loadAttachments(Connection conn) throws MessageLoadingException {
		PreparedStatement attachmentStmt = null;
		ResultSet attachmentRs = null;

		try {
			long messageId = Long.parseLong(messageNo);

			String sql = "SELECT attachment_id,attachment_name,attachment,parameter,created_date " + 
						"FROM mhm_msg_att " + 
						"WHERE attachment_id = ? FOR UPDATE";    		
			attachmentStmt = conn.prepareStatement(sql);
			attachmentStmt.setLong(1, messageId);
			attachmentRs = attachmentStmt.executeQuery();
			while(attachmentRs.next()){

				Blob blob = attachmentRs.getBlob("ATTACHMENT");
				InputStream attachment = blob.getBinaryStream();
				Clob clob = attachmentRs.getClob("PARAMETER");
				InputStream parameters = clob.getAsciiStream();
				String filename =  attachmentRs.getString("attachment_name");
				Date createdDate = attachmentRs.getDate("CREATED_DATE");

				// The row is saved before its streams are closed, because saveMessage reads the
				// blob and clob streams.
				saveMessage(attachment,parameters,filename,createdDate);

				attachment.close();
				parameters.close();
			}
		} catch(NumberFormatException e) {
	        throw new MessageLoadingException("Message number '" + messageNo + "' is not a long number: " + e.getMessage());
		} catch (SQLException e) {
			throw new MessageLoadingException(e.getMessage());
		} catch (IOException e) {
			throw new MessageLoadingException(e.getMessage());
		} catch (DocumentException e) {
			throw new MessageLoadingException(e.getMessage());
		} finally {
			ConnectionFactory.cleanUp(attachmentStmt, attachmentRs);
		}
	}
	
	/**
	 * Each of the four parameters drop_folder, unzip, unzip_delete and content_type must be
	 * present in the XML; a missing one leaves elm null and the getValue call throws
	 * NullPointerException.
	 */
	private void saveMessage(InputStream attachment,InputStream parameters,String filename,Date createdDate) throws DocumentException,IOException{

		String dropFolder,contentType,unzip,unzipDelete;
		Document xmlDocument = null;
		Element elm = null;
		xmlDocument = toDocument(parameters);

		elm = (Element) xmlDocument.selectSingleNode("//mail/parameter[@name='drop_folder']" );
		dropFolder = elm.attribute("value").getValue();
		
		elm = (Element) xmlDocument.selectSingleNode("//mail/parameter[@name='unzip']" );
		unzip = elm.attribute("value").getValue();

		elm = (Element) xmlDocument.selectSingleNode("//mail/parameter[@name='unzip_delete']" );
		unzipDelete = elm.attribute("value").getValue();
		
		elm = (Element) xmlDocument.selectSingleNode("//mail/parameter[@name='content_type']" );
		contentType = elm.attribute("value").getValue();	
		
		String prefix = null;
		String tempFile = null;

		if(prefix == null){
			// The name is appended directly to dropFolder, so dropFolder must end with a path
			// separator: "/data/drop/" plus "a.zip" gives "/data/drop/a.zip".
			tempFile = dropFolder + filename;
		}else{
			tempFile = dropFolder + prefix + filename;				
		}

		// Rejects names such as "../x" whose canonical path leaves the drop folder, and does so
		// before any file is created.
		if (!isInDropFolder(dropFolder, new File(tempFile))) {
			throw new IOException("Attachment name '" + filename + "' resolves outside the drop folder");
		}

		File file;

		try{
			file = new File(tempFile);
			if(prefix != null){
				int i = 0;
				while ( file.exists() ) {
					tempFile = dropFolder + prefix + i + "_" + filename;
					file = new File(tempFile);
					i++;
				} 
			}

			log.debug("Saving file " + tempFile);
			
			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos);

			BufferedInputStream bis = new BufferedInputStream(attachment);
			int aByte;

			try {
				// Copies one byte at a time; the buffered streams on both sides keep this from
				// becoming one system call per byte.
				while ((aByte = bis.read()) != -1) {
					bos.write(aByte);
				}
				bos.flush();
			} finally {
				if (bos != null) {
					bos.close();
				}
			}

			if (bis != null) {
				bis.close();
			}
			
			// Unzips only when content_type is application/zip and unzip is "true", both compared
			// case-insensitively.
			if ("application/zip".equalsIgnoreCase(contentType)
              		&& "true".equalsIgnoreCase(unzip)) {
				PullMailZipFileManager zipManager = new PullMailZipFileManager();
				
				// unzipFile expects the bare file name relative to the drop folder
				if (tempFile.lastIndexOf("\\") != -1) {
					tempFile = tempFile.substring(tempFile.lastIndexOf("\\")+1);
				} else if (tempFile.lastIndexOf("/") != -1) {
					tempFile = tempFile.substring(tempFile.lastIndexOf("/")+1);
				}
				
				zipManager.unzipFile(dropFolder, tempFile);
			}
		
		}catch (IOException e) {
			// The rethrown exception carries the original type and message only as text, without
			// the cause.
			throw new IOException(e.toString());
		} finally {
			// Runs whether the copy and unzip succeeded or failed, so with unzip_delete "true" the
			// zip is removed either way; after an unzip, tempFile holds the bare name, which is
			// joined back onto dropFolder.
			if ("application/zip".equalsIgnoreCase(contentType)
              		&& "true".equalsIgnoreCase(unzip) 
              		&& "true".equalsIgnoreCase(unzipDelete)) {
				File f = new File(dropFolder + tempFile);
				f.delete();
			}
		}

	}
	
    private static boolean isInDropFolder(String dropFolder, File file) throws IOException {
        // Appending "x" and taking the parent turns "/data/drop/" into "/data/drop" but
        // "/data/drop" into "/data", so the base is the directory dropFolder names only when
        // dropFolder ends with a separator.
        File base = new File(dropFolder + "x").getAbsoluteFile().getParentFile().getCanonicalFile();
        String basePath = base.getPath();
        // The trailing separator stops a sibling path such as "/data/drop2/f" from matching the
        // prefix "/data/drop".
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    public Document toDocument(InputStream fis) throws DocumentException {
        // The reader decodes the clob's ASCII stream with the platform default charset.
        Reader reader = new InputStreamReader(fis);
        SAXReader saxReader = new SAXReader();
        try {
            // do not resolve external entities or DTDs
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // If the parser does not support one of these features, the call fails here, so
            // parsing never runs with them left on.
            throw new DocumentException(e);
        }
        return saxReader.read(reader);
    }
}
