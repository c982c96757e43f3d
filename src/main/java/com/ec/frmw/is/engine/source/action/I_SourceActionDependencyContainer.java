package com.ec.frmw.is.engine.source.action;

import com.ec.frmw.is.engine.config.I_ConfigService;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.SourceException;
import com.ec.frmw.is.engine.exception.SystemException;
import com.ec.frmw.is.engine.source.I_DataTransferObjectService;
import com.ec.frmw.is.engine.source.I_RequestGroupingService;
import com.ec.frmw.is.engine.source.I_RequestIntervalService;
import com.ec.frmw.is.engine.source.I_SourceService;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Map;

import javax.ejb.CreateException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.naming.NamingException;
import javax.security.auth.login.LoginException;

/**
 * Source action dependency container interface
 *
 */
public interface I_SourceActionDependencyContainer
{

	/** 
	 * Retrieve the EC context configuration instance.
	 * 
	 * @return 
	 */
	I_ConfigService getECISConfig() throws ConfigurationException;
	
	/** 
	 * Retrieve the JMS queue instance.
	 * 
	 * @return
	 * @throws ConfigurationException 
	 */
	Queue getQueue() throws RemoteException, LoginException, NamingException, CreateException, ConfigurationException;
	
	/** 
	 * Retrieve the JMS queue binding connection.
	 * 
	 * @return
	 */
	QueueConnection getQueueConnection() throws RemoteException, LoginException, JMSException, NamingException, CreateException, ConfigurationException;
	
	/** 
	 * Retrieve the JMS queue session.
	 * 
	 * @return
	 */
	QueueSession getQueueSession() throws JMSException;
	
	/** 
	 * Retrieve the ISMG RequestGroupingService.
	 * 
	 * @return
	 */
	I_RequestGroupingService getRequestService();
	
	/** 
	 * Retrieve the JNDI source service instance.
	 * @param con	Database connection
	 */
	I_SourceService getSourceService(Connection con) throws SourceException, ConfigurationException;
	
	/** 
	 * Retrieve the JNDI source service instance and set the associative name-value array.
	 * @param con	Database connection
	 * @param additionalParameters	Associative name-value array
	 */
	I_SourceService getSourceService(Connection con, Map<String,Object> additionalParameters) throws SourceException, ConfigurationException;
	
	/** 
	 * Set the EC context configured instance.
	 * 
	 * @param ecisConfig
	 */
	void setECISConfig(I_ConfigService ecisConfig);
	
	/** 
	 * Set the JMS queue instance
	 * 
	 * @param queue
	 */
	void setQueue(Queue queue);
	
	/** 
	 * Set the JMS queue binding connection.
	 * 
	 * @param queueConnection
	 */
	void setQueueConnection(QueueConnection queueConnection);
	
	/** 
	 * Set the JMS queue session.
	 * 
	 * @param queueSession
	 */
	void setQueueSession(QueueSession queueSession);
	
	/** 
	 * Set the source service instance.
	 * 
	 * @param sourceService
	 */
	void setSourceService(I_SourceService sourceService);
		
	/**
	 * Get the interval service for the Request Service
	 * to get intervals based on info from the I_DSTInfo
	 * 
	 * @return
	 * @throws ConfigurationException
	 * @throws SystemException 
	 */
	I_RequestIntervalService getIntervalService() throws ConfigurationException, SystemException;
	
	/**
	 * Set the interval service to be used by
	 * the I_RequestGroupingService impl in the case
	 * that another interval service is provided
	 * other than the implementation the container sets up.
	 * 
	 * @param intervalService
	 */
	void setIntervalService(I_RequestIntervalService intervalService);
	
	/**
	 * Get the I_DataTransferObjectService. 
	 * 
	 * @return
	 */
	I_DataTransferObjectService getDTOService();
}
