package com.ec.frmw.is.engine.source.action;

import com.ec.frmw.is.engine.config.I_ConfigService;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.SourceException;
import com.ec.frmw.is.engine.exception.SystemException;
import com.ec.frmw.is.engine.model.impl.DataTransferObjectContext;
import com.ec.frmw.is.engine.source.I_DataTransferObjectService;
import com.ec.frmw.is.engine.source.I_RequestGroupingService;
import com.ec.frmw.is.engine.source.I_RequestIntervalService;
import com.ec.frmw.is.engine.source.I_SourceService;
import com.ec.frmw.is.engine.source.factory.SourceObjectFactory;
import com.ec.frmw.is.engine.source.service.DataTransferObjectService;
import com.ec.frmw.is.engine.source.service.RequestGroupingService;
import com.ec.frmw.is.engine.source.service.RequestIntervalService;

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

import org.apache.log4j.Logger;

/**
 * Source action dependency container that lazily creates the source action dependencies
 */
public class SourceActionDependencyContainer implements I_SourceActionDependencyContainer
{
	private static Logger log = Logger.getLogger(SourceActionDependencyContainer.class);
	
	/**
	 * Each dependency is created on first get and then cached. A setter replaces the cached
	 * instance. There is no locking around the null checks.
	 */
	private I_ConfigService config = null;
	private String configurationId = null;
	private DataTransferObjectContext context = null;
	private Queue queue = null;
	private QueueConnection queueConnection = null;
	private QueueSession queueSession = null;
	private I_RequestGroupingService requestService = null;
	private I_SourceService service = null;
	private I_RequestIntervalService intervalService;
	private I_DataTransferObjectService dtoService;;
	
	/**
	 * @param context Data transfer object context
	 * @param configurationId Id of the configuration to load
	 */
	public SourceActionDependencyContainer(DataTransferObjectContext context, String configurationId)
	{
		if (log.isDebugEnabled())
			log.debug("Setting up dependencies");
		
		this.context = context;
		this.configurationId = configurationId;
		
	}
	
	/**
	 * Retrieve the ISMG configuration singleton.
	 */
	public I_ConfigService getECISConfig() throws ConfigurationException
	{
		if (config == null)
		{
			// Built from the constructor's context and configurationId. Calling setECISConfig
			// before the first get skips the factory.
			config = SourceObjectFactory.createECISConfig(this.context, this.configurationId);
		}
		return config;
	}
	
	/** 
	 * Retrieve the JMS queue singleton.
	 * 
	 * @return
	 * @throws ConfigurationException 
	 */
	public Queue getQueue() throws RemoteException, LoginException, NamingException, CreateException, ConfigurationException
	{
		if (queue == null)
		{
			queue = SourceObjectFactory.createJMSQueue();
		}
		return this.queue;
	}
	
	/** 
	 * Retrieve the JMS queue connection singleton.
	 * 
	 * @return
	 */
	public QueueConnection getQueueConnection() throws RemoteException, LoginException, JMSException, NamingException, CreateException, ConfigurationException
	{
		if (queueConnection == null)
		{
			this.queueConnection = SourceObjectFactory.createJMSQueueConnection();
		}

		// start() runs on every call, so a connection given through setQueueConnection is also
		// started here. JMS ignores start on a connection that is already started.
		this.queueConnection.start();
		return queueConnection;
	}
	
	/** 
	 * Retrieve the JMS queue session singleton.
	 * 
	 * @return
	 */
	public QueueSession getQueueSession() throws JMSException
	{
		if (this.queueSession == null)
		{
			// Requires a connection from getQueueConnection or setQueueConnection first, because
			// this getter never creates one. The session is non-transacted with auto-acknowledge.
			this.queueSession = queueConnection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
		}
		return this.queueSession;
	}
	
	/** 
	 * Retrieve the ISMG RequestGroupingService singleton
	 * 
	 * @return
	 */
	public I_RequestGroupingService getRequestService()
	{
		if (this.requestService == null)
		{
			this.requestService = new RequestGroupingService();
		}
		return requestService;
	}
	
	/** 
	 * Retrieve the JNDI source service instance.
	 * @param con	Database connection
	 */
	public I_SourceService getSourceService(Connection con) throws SourceException, ConfigurationException
	{
		// A null map means only the configured source system parameters are used.
		return getSourceService(con, null);

	}
	/** 
	 * Retrieve the JNDI source service instance.
	 * @param con	Database connection
	 * @param additionalParameters	Associative name-value array
	 */
	public I_SourceService getSourceService(Connection con, Map<String,Object> additionalParameters) throws SourceException, ConfigurationException
	{
		if (this.service == null)
		{
			I_ConfigService ecisConfig = getECISConfig(); 
			String adapterClass = ecisConfig.getSourceSystemAdapterClassName();
			String adapterLibrary = ecisConfig.getSourceSystemLibrary();;
			Map<String,Object> adapterParameters = ecisConfig.getSourceSystemParameters();
			// putAll lets an extra parameter override a configured entry with the same key.
			if (additionalParameters != null)
			{
				adapterParameters.putAll(additionalParameters);
			}
			Map<String,Object> adapterAttributes = ecisConfig.getSourceSystemAttributes();
			try
			{
				// The service is cached only if the factory succeeds. After a failure the field
				// stays null, so the next call tries again.
				this.service = SourceObjectFactory.createSourceTagService(adapterClass, adapterLibrary, adapterParameters, adapterAttributes, ecisConfig.getSourceSystemConfigId(), con);
			}
			catch (SourceException e)
			{
				// The retry calls the one-argument overload, so additionalParameters are not
				// applied to the degraded configuration. The recursion continues for as long as
				// creation fails and degradeConfiguration returns true.
				if (ecisConfig.degradeConfiguration())
				{
					log.warn("Trying to use backup configuration due to exception in orginal specified source", e);
					return getSourceService(con);//returns recursively a new instance or the already existing service of the backup to be degraded configuration
				}
				throw e;
			}
		}
		return this.service;
		
	}
	
	/** 
	 * Set the EC context configured instance.
	 * 
	 * @param ecisConfig
	 */
	public void setECISConfig(I_ConfigService ecisConfig)
	{
		// Services already built from the previous config are kept; only later lazy creation uses
		// the new one.
		this.config = ecisConfig;
	}
	
	/** 
	 * Set the JMS queue instance
	 * 
	 * @param queue
	 */
	public void setQueue(Queue queue)
	{
		this.queue = queue;
	}
	
	/** 
	 * Set the JMS queue binding connection.
	 * 
	 * @param queueConnection
	 */
	public void setQueueConnection(QueueConnection queueConnection)
	{
		this.queueConnection = queueConnection;
	}
	
	/** 
	 * Set the JMS queue session.
	 * 
	 * @param queueSession
	 */
	public void setQueueSession(QueueSession queueSession)
	{
		this.queueSession = queueSession;
	}
	
	/** 
	 * Set the source service instance.
	 * 
	 * @param sourceService
	 */
	public void setSourceService(I_SourceService sourceService)
	{
		// Passing null makes the next getSourceService build a new service from configuration.
		this.service = sourceService;
	}
	
	/**
	 * Get the interval service for the Request Service
	 * to get intervals based on info from the I_DSTInfo
	 * 
	 * @return
	 * @throws ConfigurationException
	 * @throws SystemException 
	 */
	public I_RequestIntervalService getIntervalService() throws ConfigurationException, SystemException
	{
		if(this.intervalService == null){
			// DST info is applied only to the instance created here. A service given through
			// setIntervalService is used as is.
			this.intervalService = new RequestIntervalService();
			I_ConfigService ecisConfig = getECISConfig();
			this.intervalService.setDSTInfo(ecisConfig.getDSTInfo());
		}
		return this.intervalService;
	}
	
	/**
	 * Set the interval service to be used by
	 * the I_RequestGroupingService impl in the case
	 * that another interval service is provided
	 * other than the implementation the container sets up.
	 * 
	 * @param intervalService
	 */
	public void setIntervalService(I_RequestIntervalService intervalService){
		this.intervalService = intervalService;
	}

	/**
	 * Sets the dto service
	 * 
	 * @param dtoService
	 */
	public void setDTOService(I_DataTransferObjectService dtoService){
		this.dtoService = dtoService;
	}

	/**
	 * Get the I_DataTransferObjectService from the container. 
	 * 
	 * @return
	 */
	public I_DataTransferObjectService getDTOService(){
		if(this.dtoService == null){
			// The default DataTransferObjectService is used unless setDTOService ran first.
			this.dtoService = new DataTransferObjectService();
		}
		return this.dtoService;
	}
}
