/*
 * Builds a PullMailAccount from the user event's parameters and runs the pull for the chosen
 * target. Parameters unzip, unzip_delete and ssl_required are true only for "y" in any case. The
 * target, compared case-insensitively, selects MhmManager, DropFolderManager or DatabaseManager.
 * Any failure sets status code 2 and the failure text on the response and is rethrown as
 * BusinessActionExecuteException, so the response is returned only on success.
 */
package com.ec.ecdm.is.advancedexcel.mail;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.ecdm.is.advancedexcel.mail.exception.PullMailException;

import java.io.IOException;
import java.sql.Connection;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;

/**
 * The PullMail business action. It reads the following user event parameters:
 * 
 * <UL>
 * <li>protocol - pop3 or imap</li>
 * <li>server - mail server to connect to</li>
 * <li>port - port number to connect to</li>
 * <li>user_id - user id on the mail server</li>
 * <li>password - password on the mail server</li>
 * <li>folder - the mail folder name</li>
 * <li>drop_folder</li>
 * <li>compare_operator - equals, starts_with, contains or ends_with</li> 
 * <li>search - search string that the subject needs to match</li>
 * <li>unzip - unzip messages before put into drop folder</li>
 * <li>unzip_delete - delete message when unzipped</li>
 * <li>ssl_required - ssl connection</li>
 * <li>target - mhm, database, drop_folder</li>
 * <li>interface_code</li>
 *     </UL>                
 */
public class PullMailBusinessAction extends AbstractBusinessAction {

	/**
	 * Reads the event set through setUserEvent, so that call must come first. The supplied
	 * connection is not passed on: the MHM and database pulls receive null.
	 */
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		
		UserEventResponse userEventResponse = new UserEventResponse();
		PullMailAccount mailAccount = new PullMailAccount();
		String statusInfo = null;
		
		String protocol = userEvent.getParameter("protocol");
		String server	= userEvent.getParameter("server");
		String port		= userEvent.getParameter("port");
		String userId	= userEvent.getParameter("user_id");
		String password	= userEvent.getParameter("password");
		String folder	= userEvent.getParameter("folder");
		String dropFolder	= userEvent.getParameter("drop_folder");
		String operator = userEvent.getParameter("compare_operator");
		String search 	= userEvent.getParameter("search");
		String target 	= userEvent.getParameter("target");
		String interfaceCode	= userEvent.getParameter("interface_code");
		
		boolean unzip = false;
		// Any value other than "y" in any case, including a missing parameter, leaves the flag
		// false.
		if ("y".equalsIgnoreCase(userEvent.getParameter("unzip") )) {
			unzip = true;
		}
			
		boolean unzipDelete = false;
		if ("y".equalsIgnoreCase(userEvent.getParameter("unzip_delete"))) {
			unzipDelete = true;
		}
		
		
		boolean sslRequired = false;
		if ("y".equalsIgnoreCase(userEvent.getParameter("ssl_required"))) {
			sslRequired = true;
		}
		
		log.debug("Protocol: " + protocol);
		log.debug("Server: " + server);
		log.debug("Port: " + port);
		log.debug("User ID: " + userId);
		// The password is masked in the log; only its absence shows as null.
		log.debug("Password: " + (password == null ? null : "****"));
		log.debug("Folder: " + folder);
		log.debug("Drop Folder: " + dropFolder);
		log.debug("Compare operator: " + operator);
		log.debug("Search: " + search);
		log.debug("Unzip: " + unzip);
		log.debug("Unzip and Delete: " + unzipDelete);
		log.debug("Target: " + target);
		log.debug("Interface Code: " + interfaceCode);
		log.debug("SSL Required: " + sslRequired);
		
		try {
			
			mailAccount.setMailPullProtocol(protocol);
			mailAccount.setMailPullServer(server);
			mailAccount.setMailPort(port);
			mailAccount.setMailPullUserID(userId);
			mailAccount.setMailPullPassword(password);
			mailAccount.setMailPullFolder(folder);
			mailAccount.setMailDropFolder(dropFolder);
			mailAccount.setMailCompareOperator(operator);
			mailAccount.setMailSearchString(search);
			mailAccount.setMailUnzip(unzip);
			mailAccount.setMailUnzipDelete(unzipDelete);
			mailAccount.setTarget(target);
			mailAccount.setInterfaceCode(interfaceCode);
			mailAccount.setSslRequired(sslRequired);
			
			// Set before the pull, so a target matching none of the three constants still returns
			// "OK" without reading any mail.
			userEventResponse.setText("OK");
			
    		if ( PullMailConstants.TARGET_MHM.equalsIgnoreCase(target) ){
    			MhmManager mhmManager = new MhmManager();
    	    	mhmManager.setAccount(mailAccount);
    	    	// With null, MhmManager opens and releases its own connection for each stored
    	    	// message.
    	    	mhmManager.doPullMailIntoMHM(null);
    		}
    		else if ( PullMailConstants.TARGET_DROP_FOLDER.equalsIgnoreCase(target) ) {
    			DropFolderManager dfManager = new DropFolderManager();
    			dfManager.setAccount(mailAccount);
    			dfManager.doPullMailIntoDropFolder();
    		} else if ( PullMailConstants.TARGET_DATABASE.equalsIgnoreCase(target) ) {
    			
    			DatabaseManager dbManager = new DatabaseManager();
    			dbManager.setAccount(mailAccount);
    			dbManager.doPullMailIntoDatabase(null);
    		}

		} catch (RuntimeException e) {
			statusInfo = "PullMail failed to complete processing. RuntimeException\n";
			userEventResponse.setStatusCode(2);
			userEventResponse.setText(statusInfo);
			if (log.isDebugEnabled())
				log.debug("PullMailBusinessAction failed with " + "the following status information: \n" + statusInfo);
			throw new BusinessActionExecuteException(statusInfo, e);
			
       	} catch (NoSuchProviderException e) {
			statusInfo = "PullMail failed to complete processing. NoSuchProviderException\n";
			userEventResponse.setStatusCode(2);
			userEventResponse.setText(statusInfo);
			if (log.isDebugEnabled())
				log.debug("PullMailBusinessAction failed with " + "the following status information: \n" + statusInfo);
			throw new BusinessActionExecuteException(statusInfo, e);
			
		} catch (MessagingException e) {
			statusInfo = "PullMail failed to complete processing. MessagingException\n";
        	userEventResponse.setStatusCode(2);
			userEventResponse.setText(statusInfo);
			if (log.isDebugEnabled())
				log.debug("ECISAction failed with the following status information: \n" + statusInfo);
			if (log.isDebugEnabled())
				log.debug("PullMailBusinessAction failed with " + "the following status information: \n" + statusInfo);
			throw new BusinessActionExecuteException(statusInfo, e);

		} catch (IOException e) {
			statusInfo = "PullMail failed to complete processing. IOException\n";
        	userEventResponse.setStatusCode(2);
			userEventResponse.setText(statusInfo);
			if (log.isDebugEnabled())
				log.debug("PullMailBusinessAction failed with " + "the following status information: \n" + statusInfo);
			throw new BusinessActionExecuteException(statusInfo, e);
		} catch(PullMailException e) {
			statusInfo = "PullMail failed to complete processing. PullMailException\n";
        	userEventResponse.setStatusCode(2);
			userEventResponse.setText(statusInfo);
			if (log.isDebugEnabled())
				log.debug("PullMailBusinessAction failed with " + "the following status information: \n" + statusInfo);
			throw new BusinessActionExecuteException(statusInfo, e);
		} 
		return userEventResponse;
	}
	
	/**
	 * Stores the event that execute reads its parameters from.
	 */
	public void setUserEvent(UserEvent userEvent) {
        this.userEvent = userEvent;
    }

}
