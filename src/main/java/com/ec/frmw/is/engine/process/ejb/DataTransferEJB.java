/*
 * Message-driven bean that listens on queue/ECISQueue and hands each text message to a
 * DataTransferAction, running each delivery in its own new container-managed transaction. A
 * maxSession of 1 limits the listener to a single session, so messages are handled one at a time,
 * and the pooled instances come from "ecis-strict-max-pool". A SystemException from the action is
 * logged and rethrown as an EJBException so that the container treats the delivery as failed.
 */
package com.ec.frmw.is.engine.process.ejb;

import com.ec.frmw.is.engine.exception.SystemException;
import com.ec.frmw.is.engine.process.action.DataTransferAction;
import com.ec.frmw.is.engine.security.impl.LoginHelper;

import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJBException;
import javax.ejb.MessageDriven;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;
import org.jboss.ejb3.annotation.Pool;

/**
 * Message Driven Bean implementation class for: DataTransferEJB. Passes the
 * text messages of queue/ECISQueue to a DataTransferAction.
 * 
 */

@MessageDriven(name = "DataTransferEJB", 
		activationConfig = {
				@ActivationConfigProperty(propertyName = "destinationType", 
											propertyValue = "javax.jms.Queue"),
			    @ActivationConfigProperty(propertyName = "destination", 
			    							propertyValue = "queue/ECISQueue"),
			    @ActivationConfigProperty(propertyName = "acknowledgeMode", 
			    							propertyValue = "Auto-acknowledge"),
			    @ActivationConfigProperty(propertyName = "maxSession", 
			    							propertyValue = "1"),
			    @ActivationConfigProperty(propertyName = "subscriptionDurability", 
			    							propertyValue = "Durable") 
			})

@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
@TransactionManagement(value = TransactionManagementType.CONTAINER)
@Pool(value = "ecis-strict-max-pool")
@RolesAllowed ( "WEB")
public class DataTransferEJB implements MessageListener {

	// Created on the first message and then reused for every later message handled by the same
	// pooled instance.
	private DataTransferAction action = null;
	private Logger log = Logger.getLogger(this.getClass());

	@PermitAll
	public void onMessage(Message message) {

		// Non-text messages are logged and dropped; returning normally lets auto-acknowledge
		// consume them, so they are not redelivered.
		if (!(message instanceof TextMessage)) {
			log.error("Message is not the correct type (TextMessage)");
			return;
		}

		if (message == null) {
			log.error("Message recieved was null");
			return;
		}
		if (action == null) {
			action = new DataTransferAction();
			action.setLoginHelper(new LoginHelper());
		}
		try {
				action.process(message);
		} catch (SystemException e) {
				log.error("Caught a SystemException:  " + e.getMessage(), e);
				// Throwing EJBException makes the container roll back the REQUIRES_NEW
				// transaction, and the receipt of the message is undone with it.
				throw new EJBException("Caught a SystemException:  ", e);
		}
	}
}
