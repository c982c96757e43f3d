/*
 * Handles messages in the same way as DataTransferEJB, but written against the EJB 2.x
 * MessageDrivenBean interface. Its create and remove callbacks do nothing, and the container's
 * context is only stored. Text messages go to a DataTransferAction that is created lazily, and a
 * SystemException is logged and rethrown as an EJBException.
 */
package com.ec.frmw.is.engine.process.ejb;

import com.ec.frmw.is.engine.exception.SystemException;
import com.ec.frmw.is.engine.model.impl.DataTransferObjectContext;
import com.ec.frmw.is.engine.process.action.DataTransferAction;
import com.ec.frmw.is.engine.security.impl.LoginHelper;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * Message driven bean in the EJB 2.x style that passes text messages
 * to a DataTransferAction.
 */

public class DataTransferMDB implements MessageDrivenBean, MessageListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Built on the first text message and kept for later calls on this instance.
	 */
	private DataTransferAction action = null;
	private MessageDrivenContext context;
	private Logger log = Logger.getLogger(this.getClass());

	public void ejbCreate() throws EJBException {

	}

	public void ejbRemove() throws EJBException {

	}

	public void onMessage(Message message) {
		DataTransferObjectContext dtoContext = null;

		// Anything that is not a TextMessage is logged and skipped without reaching the action.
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
			LoginHelper lh = new LoginHelper();
			action.setLoginHelper(new LoginHelper());
		}
		try {
			action.process(message);
		} catch (SystemException e) {
			log.error("Caught a SystemException:  " + e.getMessage(), e);
			// EJBException marks the delivery as a system failure for the container rather than a
			// normal return.
			throw new EJBException("Caught a SystemException:  ", e);
		}

	}

	public void setMessageDrivenContext(MessageDrivenContext context)
			throws EJBException {
		this.context = context;
	}

}
