/*
 * Builds the engine's source-side objects and caches some of them in static fields. The two
 * adapter managers and the named in-memory queues are created on first request and reused after
 * that, so every caller shares the same instances. JMS objects come from JNDI lookups on each
 * call. createSourceTagService loads an adapter class by name through reflection and picks a
 * constructor. It wraps the adapter in a row or tag service, initializes it with parameters and
 * attributes, and requires the adapter to report itself available. Any failure in that path
 * reaches the caller as a single SourceException.
 */
package com.ec.frmw.is.engine.source.factory;

import com.ec.frmw.is.engine.adapter.AdapterManager;
import com.ec.frmw.is.engine.adapter.I_Adapter;
import com.ec.frmw.is.engine.adapter.I_AdapterManager;
import com.ec.frmw.is.engine.adapter.I_RowAdapter;
import com.ec.frmw.is.engine.adapter.I_TagAdapter;
import com.ec.frmw.is.engine.config.I_ConfigService;
import com.ec.frmw.is.engine.config.service.ConfigService;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.SourceException;
import com.ec.frmw.is.engine.model.I_DataTransferObjectQueue;
import com.ec.frmw.is.engine.model.impl.DataTransferObjectContext;
import com.ec.frmw.is.engine.model.impl.DataTransferObjectQueue;
import com.ec.frmw.is.engine.source.I_RowService;
import com.ec.frmw.is.engine.source.I_SourceService;
import com.ec.frmw.is.engine.source.I_TagService;
import com.ec.frmw.is.engine.source.service.RowService;
import com.ec.frmw.is.engine.source.service.TagService;

import java.io.File;
import java.lang.reflect.Constructor;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.CreateException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

/**
 * Every member is static, so the caches live as long as the loaded class and are shared by all
 * callers.
 */
public class SourceObjectFactory {

	/**
	 * Cached adapter manager.
	 */
	private static I_AdapterManager adapterManager = null;

	/**
	 * Map of queues that have been instantiated.
	 */
	private static Map<String, I_DataTransferObjectQueue> localQueues = new TreeMap<String, I_DataTransferObjectQueue>();

	/**
	 * Contains the factory Logger
	 */
	private static Logger log = Logger
			.getLogger(SourceObjectFactory.class);

	/**
	 * Cached template manager.
	 */
	private static I_AdapterManager templateManager = null;

	/**
	 * Creates the I_AdapterManager object, or returns the cached one.
	 * 
	 * @param configFile
	 * @return
	 * @throws ConfigurationException
	 */
	public static I_AdapterManager createAdapterManager(File configFile)
			throws ConfigurationException {

		if (log.isDebugEnabled())
			log.debug("Creating adapter manager");

		// Only the first call reads configFile; later calls return the cached manager even if they
		// pass a different file.
		if (adapterManager == null) {
			if (log.isDebugEnabled())
				log.debug("Creating new adapter manager");
			adapterManager = new AdapterManager(configFile);
		} else {
			if (log.isDebugEnabled())
				log.debug("Using cached adapter manager");
		}

		return adapterManager;
	}

	/**
	 * Returns the cached queue with the given name, creating it if needed.
	 * 
	 * @param queueName
	 * @return
	 */
	public static I_DataTransferObjectQueue createDataTransferObjectQueue(
			String queueName) {

		if (log.isDebugEnabled())
			log.debug("Creating data transfer object queue");

		// Queues are keyed by name in a TreeMap, so the same name always yields the same queue
		// object; a null name throws NullPointerException under natural ordering.
		I_DataTransferObjectQueue queue = localQueues
				.get(queueName);

		if (queue == null) {
			if (log.isDebugEnabled())
				log.debug("Creating new queue");
			queue = new DataTransferObjectQueue();
			// The new queue is stored before it is returned, so a second request for the same name
			// gets this instance back.
			localQueues.put(queueName, queue);
		} else {
			if (log.isDebugEnabled())
				log.debug("Using cached queue");
		}

		return queue;
	}
	/**
	 * Creates the SCADAConfig object.
	 * 
	 * @param context
	 * @param sourceSystemType
	 * @return
	 * @throws ConfigurationException
	 */
	public static I_ConfigService createECISConfig(
			DataTransferObjectContext context, String sourceSystemType)
			throws ConfigurationException {

		if (log.isDebugEnabled())
			log.debug("Creating SCADAConfig");

		// A new config service is built on every call; unlike the managers, it is not cached.
		I_ConfigService scadaConfig = new ConfigService(
				context,
				sourceSystemType);
		return scadaConfig;
	}

	/**
	 * Looks up the JMS queue.
	 * 
	 * @return
	 */
	public static Queue createJMSQueue() throws NamingException,
			RemoteException, LoginException, CreateException,
			ConfigurationException {

		// Resolves a fixed JNDI name through the default InitialContext; if the name is not bound,
		// NamingException is thrown.
		return (Queue) InitialContext.doLookup("queue/ECISQueue");

	}

	/**
	 * Looks up the JMS connection factory and creates a QueueConnection.
	 * 
	 * @return
	 * @throws NamingException
	 */
	public static QueueConnection createJMSQueueConnection()
			throws JMSException, NamingException, RemoteException,
			LoginException, CreateException, ConfigurationException {

		QueueConnectionFactory qcf = (QueueConnectionFactory) InitialContext.doLookup(
				"ConnectionFactory");
		// Each call opens a new connection that is not kept here, so the caller owns it and must
		// close it.
		QueueConnection connection = qcf.createQueueConnection();

		return connection;

	}

	/**
	 * Creates a row service for the given adapter.
	 * 
	 * @param adapter
	 * @return
	 */
	public static I_RowService createRowService(I_RowAdapter adapter) {

		if (log.isDebugEnabled())
			log.debug("Creating SCADA service");

		// Only the adapter is attached here; no parameters are set and the adapter is not
		// initialized, unlike in createSourceTagService.
		I_RowService scadaService = new RowService();

		scadaService.setAdapter(adapter);

		return scadaService;
	}

	/**
	 * Instantiates the given adapter class and wraps it in a row or tag
	 * service.
	 * 
	 * @param adapterClass
	 * @param library
	 * @param adapterParameters
	 * @param adapterAttributes
	 * @param configId
	 * @param con
	 * @return
	 * @throws SourceException
	 */
	public static I_SourceService createSourceTagService(String adapterClass,
			String library, Map<String, Object> adapterParameters,
			Map<String, Object> adapterAttributes, String configId, Connection con)
			throws SourceException {

		I_Adapter adapter = null;

		try {

			if (log.isDebugEnabled())
				log.debug("Creating SCADA Service with adapter "
						+ adapterClass);
			// Loads the class by its fully qualified name; an unknown name throws
			// ClassNotFoundException, which the catch below rewraps.
			Class classObject = Class.forName(adapterClass);

			Constructor[] constructors = classObject.getConstructors();
			adapter = null;
			// A null map is replaced by an empty one, so the size checks below work and the
			// service always receives a non-null map.
			if (adapterParameters == null)
				adapterParameters = new TreeMap<String, Object>();

			// The choice rests only on the first public constructor. If it takes any arguments,
			// the class must also offer a public constructor taking one String, which receives
			// library. Otherwise the no-argument constructor is used. A class with no public
			// constructor fails on constructors[0] and ends in the catch below.
			if (constructors[0].getParameterTypes().length > 0) {

				Constructor c = classObject
						.getConstructor(new Class[] { String.class });
				adapter = (I_Adapter) c
						.newInstance(new Object[] { library });

			} else {
				Constructor c = classObject.getConstructor();
				adapter = (I_Adapter) c.newInstance();

			}

			// Row adapters are tested first, so a class implementing both interfaces gets a
			// RowService.
			if (adapter instanceof I_RowAdapter) {
				I_RowService scadaService = new RowService();

				scadaService.setParameters(adapterParameters);

				scadaService.setAdapter((I_RowAdapter) adapter);

				// An empty map is passed to initializeAdapter as null rather than as the map; in
				// both branches the id is set only after initialization.
				if (adapterParameters.size() <= 0) {
					if (log.isDebugEnabled())
						log.debug("Initializing adapter - NO PARAMETERS");

					adapter.initializeAdapter(null, adapterAttributes);
					adapter.setAdapterId(configId);

				} else {
					if (log.isDebugEnabled())
						log
								.debug("Initializing adapter - WITH "
										+ adapterParameters.size()
										+ " PARAMETERS");

					adapter.initializeAdapter(adapterParameters, adapterAttributes);

					adapter.setAdapterId(configId);
					// The status is applied only when the adapter also implements I_TagAdapter;
					// the value is cast to String, so a value of any other type throws
					// ClassCastException.
					if (adapterParameters.containsKey(
							"DEFAULT_RECORD_STATUS")
							&& adapter instanceof I_TagAdapter)
						((I_TagAdapter) adapter)
								.setDefaultRecordStatus((String) adapterParameters
										.get(
												"DEFAULT_RECORD_STATUS"));

				}

				// Availability is checked only after initialization; this exception is thrown
				// inside the try, so the catch below rewraps it.
				if (adapter.isAvailable() == false) {
					throw new SourceException(
							"the adapter returned status unavailable see server log for details");
				}

				return scadaService;
			} else if (adapter instanceof I_TagAdapter) {
				// Same sequence as the row branch, but with a TagService and a tag adapter.
				I_TagService scadaService = new TagService();
				scadaService.setParameters(adapterParameters);
				scadaService.setAdapter((I_TagAdapter) adapter);
				if (adapterParameters.size() <= 0) {
					if (log.isDebugEnabled())
						log.debug("Initializing adapter - NO PARAMETERS");
					adapter.initializeAdapter(null, adapterAttributes);
					adapter.setAdapterId(configId);
				} else {
					if (log.isDebugEnabled())
						log
								.debug("Initializing adapter - WITH "
										+ adapterParameters.size()
										+ " PARAMETERS");
					adapter.initializeAdapter(adapterParameters, adapterAttributes);
					adapter.setAdapterId(configId);
					if (adapterParameters.containsKey(
							"DEFAULT_RECORD_STATUS")
							&& adapter instanceof I_TagAdapter)
						((I_TagAdapter) adapter)
								.setDefaultRecordStatus((String) adapterParameters
										.get(
												"DEFAULT_RECORD_STATUS"));
				}
				if (adapter.isAvailable() == false) {
					throw new SourceException(
							"the adapter returned status unavailable see server log for details");
				}
				return scadaService;
			} else {
				// Reached when the adapter implements neither interface; this exception is also
				// rewrapped by the catch below.
				throw new SourceException(
						"Wrong type of source, neither Tag nor RowFileAdapter");
			}
		} catch (Exception exp) {
			// Failures from loading, construction, initialization and the checks above all leave
			// as one SourceException, with the original as its cause.
			throw new SourceException(
					"Could not instantiate specified adapter in SCADAService",
					exp);
		}
	}

	/**
	 * Creates a tag service for the given adapter.
	 * 
	 * @param adapter
	 * @return
	 */
	public static I_TagService createTagService(I_TagAdapter adapter) {

		if (log.isDebugEnabled())
			log.debug("Creating SCADA service");

		// Only the adapter is attached; no parameters or initialization, the same as
		// createRowService.
		I_TagService scadaService = new TagService();

		scadaService.setAdapter(adapter);

		return scadaService;
	}

	/**
	 * Creates the template I_AdapterManager object, or returns the cached one.
	 * 
	 * @param configFile
	 * @return
	 * @throws ConfigurationException
	 */
	public static I_AdapterManager createTemplateManager(File configFile)
			throws ConfigurationException {

		if (log.isDebugEnabled())
			log.debug("Creating adapter manager");

		// This cache is kept apart from adapterManager; each field is filled from the file passed
		// on its own first call.
		if (templateManager == null) {
			if (log.isDebugEnabled())
				log.debug("Creating new adapter manager");
			templateManager = new AdapterManager(configFile);
		} else {
			if (log.isDebugEnabled())
				log.debug("Using cached adapter manager");
		}

		return templateManager;
	}

}
