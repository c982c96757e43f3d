package com.ec.ecdm.is.advancedexcel.mail;

import com.ec.ecdm.is.advancedexcel.mail.exception.PullMailException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

import org.apache.log4j.Logger;

public class DropFolderManager extends PullMailManager {
	/**
	 * Variable log instantiates a Logger for DropFolderManager
	 */
	private static Logger log = Logger.getLogger(DropFolderManager.class);

	public void doPullMailIntoDropFolder() throws PullMailException,
			MessagingException, IOException {

		String mailCompareOperator = mailAccount.getMailCompareOperator();
		String searchStr = mailAccount.getMailSearchString();
		dropFolder = mailAccount.getMailDropFolder();

		if (dropFolder == null)
			throw new PullMailException(
					"Drop-in folder does not exist. Please check ECIS configuration. dropFolder=null");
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

					// Save attachment to server
					handleDropFolder(message[i]);

					message[i].setFlag(Flags.Flag.SEEN, true);
				}
			}

		} // end for loop

	}

	/*
	 ************************************************************************************
	 * Private method handleDropFolder
	 ************************************************************************************
	 * 
	 * @param Message
	 * 
	 * @exception MessagingException
	 * 
	 * @return void
	 */
	private void handleDropFolder(Message message) throws MessagingException,
			IOException {

		String prefix = null;

		try {

			Object content = message.getContent();
			Part part = null;
			Multipart multipart = null;

			if (content instanceof Multipart) {

				multipart = (Multipart) content;

				// Number of attachments [multipart.count-1]
				int numAttachments = multipart.getCount();

				// Number of last attachment
				numAttachments--;
				log.debug("Number of attachments found: " + numAttachments);

				for (int i = 1; i <= numAttachments; i++) {

					part = multipart.getBodyPart(i);

					if (part.getFileName() != null) {

						// Check Content-Type is "application/zip"
						String contentType = getContentType(part
								.getContentType());
						log.debug("Content-Type: >" + contentType + "<");
						saveToFile(dropFolder, prefix, part.getFileName(), part
								.getInputStream(), contentType);
					}
				}

			} else {
				// Check Content-Type is "application/zip"
				String contentType = getContentType(message.getContentType());

				if (message.getFileName() != null) {

					saveToFile(dropFolder, prefix, message.getFileName(),
							message.getInputStream(), contentType);
				} else {
					String filename = message.getSubject();
					filename = filename.replace(':', '-');
					saveToFile(dropFolder, prefix, filename + ".txt", message
							.getInputStream(), contentType);
				}
			}

		} catch (MessagingException e) {
			throw new MessagingException(e.toString());
		} catch (IOException e) {
			throw new IOException(e.toString());
		}
	}

	/*
	 ************************************************************************************
	 * Public method saveToFile
	 ************************************************************************************
	 * 
	 * @param String
	 * 
	 * @param InputStream
	 * 
	 * @exception IOException
	 * 
	 * @return void
	 */
	public void saveToFile(String path, String prefix, String filename,
			InputStream input, String contentType) throws IOException {

		String tempFile = null;

		filename = baseFileName(filename);

		if (prefix == null)
			tempFile = path + filename;
		else
			tempFile = path + prefix + filename;

		try {

			File file = new File(tempFile);

			if (prefix != null) {

				int i = 0;

				while (file.exists()) {

					tempFile = path + prefix + i + "_" + filename;

					file = new File(tempFile);

					i++;

				}

			}

			log.debug("Saving file " + tempFile);
			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			BufferedInputStream bis = new BufferedInputStream(input);

			try {
				int aByte;

				while ((aByte = bis.read()) != -1) {

					bos.write(aByte);
				}

				bos.flush();
			} finally {
				try {
					bos.close();
				} finally {
					bis.close();
				}
			}

			// Unzipping file
			if (("application/zip".equalsIgnoreCase(contentType))
					&& (mailAccount.isMailUnzip())) {

				PullMailZipFileManager zipManager = new PullMailZipFileManager();

				if (tempFile.lastIndexOf("\\") != -1) {

					tempFile = tempFile.substring(tempFile.lastIndexOf("\\") + 1);

				} else if (tempFile.lastIndexOf("/") != -1) {

					tempFile = tempFile.substring(tempFile.lastIndexOf("/") + 1);
				}

				zipManager.unzipFile(dropFolder, tempFile);
			}

		} catch (IOException e) {

			throw new IOException(e.toString());

		} finally {

			// Delete zip file
			if (("application/zip".equalsIgnoreCase(contentType))
					&& (mailAccount.isMailUnzip())
					&& (mailAccount.isMailUnzipDelete())) {

				File f = new File(dropFolder + tempFile);
				f.delete();
			}

		}
	}

	/*
	 * Returns the last name component of the given file name, without any
	 * directory part.
	 */
	private static String baseFileName(String filename) throws IOException {
		String name = filename.substring(Math.max(filename.lastIndexOf('/'),
				filename.lastIndexOf('\\')) + 1);
		if (name.length() == 0 || name.equals(".") || name.equals(".."))
			throw new IOException("Invalid file name: " + filename);
		return name;
	}
}
