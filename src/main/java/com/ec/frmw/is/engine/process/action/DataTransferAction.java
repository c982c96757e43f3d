/*
 * Takes a data transfer object (DTO), either Base64-decoded from a JMS text message or passed in
 * directly, and sends it through the processing services chosen by its content-type meta
 * attribute. Each entry point builds a fresh ErrorObject and a ConfigService for the DTO.
 * processDTO then routes sample DTOs through aggregation, mapping and EC class services, and row
 * DTOs through package and EC class services. It then runs an optional callback class named in the
 * DTO's meta attributes. All steps add their failures to the shared errorObject field, and
 * ErrorService logs it to the database afterwards.
 */
package com.ec.frmw.is.engine.process.action;

import com.ec.eccore.controller.event.ErrorObject;
import com.ec.eccore.util.Base64;
import com.ec.frmw.is.engine.adapter.iohandlers.CSVIOHandler;
import com.ec.frmw.is.engine.adapter.jdbc.connect.I_ECJdbcAdapterConnector;
import com.ec.frmw.is.engine.config.I_ConfigService;
import com.ec.frmw.is.engine.config.service.ConfigService;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.SystemException;
import com.ec.frmw.is.engine.model.I_DataTransferObject;
import com.ec.frmw.is.engine.model.I_ErrorRow;
import com.ec.frmw.is.engine.model.I_TargetTag;
import com.ec.frmw.is.engine.model.impl.DataTransferObjectContext;
import com.ec.frmw.is.engine.model.impl.ErrorService;
import com.ec.frmw.is.engine.process.I_DataTransferCallback;
import com.ec.frmw.is.engine.process.I_DataTransferServiceFactory;
import com.ec.frmw.is.engine.process.factory.DataTransferServiceFactory;
import com.ec.frmw.is.engine.process.service.ECClassService;
import com.ec.frmw.is.engine.process.service.PackageService;
import com.ec.frmw.is.engine.process.service.TagAggregationService;
import com.ec.frmw.is.engine.process.service.TagMappingService;
import com.ec.frmw.is.engine.security.I_LoginHelper;
import com.ec.frmw.is.engine.security.impl.LoginHelper;
import com.ec.frmw.is.engine.util.DTOContentWriter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class DataTransferAction {
	private static Logger log = Logger.getLogger(DataTransferAction.class);
	/**
	 * Supplies the mapping, aggregation and EC class services; replaceable through setDtFactory.
	 */
	private I_DataTransferServiceFactory dtFactory;
	/**
	 * ConfigService per key of the form "<config id>:<context>", e.g. "CFG1:" followed by the
	 * context's string form.
	 */
	private Map<String, ConfigService> ecConfigServiceMap;
	/**
	 * Creation time in milliseconds for each key in ecConfigServiceMap; getECISConfig reads it
	 * with longValue(), so both maps need the same keys.
	 */
	private Map<String, Long> lastChangedConfigServiceMap;
	/**
	 * Error collector shared by every step of one processing run; both process methods replace it
	 * at the start, and processDTO rebinds it to the object it is given.
	 */
	private ErrorObject errorObject;
	/**
	 * Stays null until setLoginHelper is called, so process(Message) needs that setter called
	 * first, because it calls login and logout on this field.
	 */
	private I_LoginHelper loginHelper = null;
	
	
	// Constructor
	
	public DataTransferAction() {
		super();
		this.ecConfigServiceMap = new HashMap<String, ConfigService>();
		this.lastChangedConfigServiceMap = new HashMap<String, Long>();
		this.errorObject = new ErrorObject();
		this.dtFactory = new DataTransferServiceFactory();
	}
	
	// Support methods.
	
	/**
	 * Get a configService for the system/grouping that this DTO came from. A new config is
	 * created on every call and stored in the config map together with its creation time.
	 * 
	 * @param dto
	 * @return
	 * @throws ConfigurationException 
	 */
	private ConfigService getECISConfig(I_DataTransferObject dto) throws ConfigurationException{	
		if (log.isDebugEnabled()) {
			log.debug("Config when creating ECISConfig in DataTransferAction is: "+ dto. getContext());
		}
		ConfigService configService = null;
		// The config id may be null; string concatenation then gives a key starting with "null:",
		// which still works as a map key.
		String configId = (String) dto.getMetaAttribute("META_ATTR_CONFIG_ID");
		String key = configId + ":" + dto.getContext(); 
		// Both branches build a new ConfigService and overwrite the map entry and timestamp, so
		// callers never get a cached instance. The stored time is read in the first branch but not
		// used to choose a path.
		if(ecConfigServiceMap.containsKey(key)) { 
			// ECIS Config found for config, replace it with a new one.
			long lastChangedConfigService = lastChangedConfigServiceMap.get(key).longValue();
				if (log.isDebugEnabled()) {
					log.debug("Found config in ecisConfigMap which was timed out, creating new config.");
				}
				configService = new ConfigService(dto.getContext(), configId);
				ecConfigServiceMap.put(key, configService);
				lastChangedConfigService = System.currentTimeMillis();
				lastChangedConfigServiceMap.put(key, Long.valueOf(lastChangedConfigService));	
		}else{
			// No ECIS Config found for configs, create new.
			if (log.isDebugEnabled()) {
				log.debug("Could not find any configs in ecConfigMap, creating new ECISConfig");
			}
			configService = new ConfigService(dto.getContext(), (String) dto.getMetaAttribute("META_ATTR_CONFIG_ID"));
			ecConfigServiceMap.put(key, configService);
			long lastChangedConfigService = System.currentTimeMillis();
			lastChangedConfigServiceMap.put(key, Long.valueOf(lastChangedConfigService));
		}
		return configService;
	}
	
	// The real meat of the class.
		
	public synchronized Message process(Message message) throws SystemException {
		ConfigService ecConfig = null;
		// A fresh ErrorObject per message keeps errors from an earlier message out of this run's
		// database log.
		errorObject = new ErrorObject();
		// The outer try exists only so the finally below logs out whatever happens, including a
		// SystemException leaving processDTO.
		try {
		try {
			if (log.isDebugEnabled()) {
				log.debug("Trying to unpack message content");
			}
			// A message that is not a TextMessage makes this cast throw ClassCastException, which
			// none of the catch blocks below handle.
			TextMessage textMessage = (TextMessage) message;
			String messageString = textMessage.getText();
			Base64 base64Object = new Base64();
			// The Base64 text decodes to a serialized object; ClassNotFoundException and
			// IOException from this step are caught below.
			I_DataTransferObject dto = (I_DataTransferObject) base64Object.decode(messageString);
			DataTransferObjectContext dtoContext = dto.getContext();
			if (log.isDebugEnabled()) {
				log.debug("Message content decoded " + DTOContentWriter.getContent(dto));
				log.debug("Process method is about to log in using username: " + dtoContext.getUserName());
				DTOContentWriter.writeContent(dto);
			}
			// Login
			loginHelper.login(dtoContext.getUserName());
			// Configs
			ecConfig = getECISConfig(dto);
			// Process DTO
			processDTO(dto, ecConfig, errorObject);						
		} catch (JMSException e) {
			log.error(e.getClass().getName() + " occured in DataTransferAction while running services: " , e);
			errorObject.addError(e.getClass().getName() + " occured in Data Transfer Action while running services. Exception was: " + e.getMessage());			
		} catch (ClassNotFoundException e) {
			log.error(e.getClass().getName() + " occured in DataTransferAction while running services: " , e);
			errorObject.addError(e.getClass().getName() + " occured in Data Transfer Action while running services. Exception was: " + e.getMessage());
		} catch (IOException e) {
			log.error(e.getClass().getName() + " occured in DataTransferAction while running services: " , e);
			errorObject.addError(e.getClass().getName() + " occured in Data Transfer Action while running services. Exception was: " + e.getMessage());
		} catch (ConfigurationException e){
			log.error(e.getClass().getName() + " occured in DataTransferAction while running services: " , e);
			errorObject.addError(e.getClass().getName() + " occured in Data Transfer Action while running services. Exception was: " + e.getMessage());
		}
		// Use the error service to log whatever is in the errorObject.
		if (ecConfig != null) {
		ErrorService errorService = new ErrorService(errorObject, ecConfig.getEcSystem(), ecConfig.getSourceSystemConfigId(), "DataTransferAction");
		try {
			errorService.logToDatabase();
		} catch (ConfigurationException e) {
			log.error("Could not log errors to the database: " + e.getMessage() , e);			
		}
		}
		} finally {
			loginHelper.logout();
		}
		// The incoming message is returned unchanged; results go to the database and the callback,
		// not into the reply.
		return message;
	}

	/**
	 * Accepts a dto directly and runs it through the engine, without logging in.
	 * 
	 * @param dto
	 * @return ErrorObject
	 * @throws SystemException 
	 */
	public ErrorObject process(I_DataTransferObject dto) throws SystemException {
		ConfigService ecConfig = null;
		errorObject = new ErrorObject();
		try {
			if (log.isDebugEnabled()) {
				log.debug("Message content decoded " + DTOContentWriter.getContent(dto));
				log.debug("Process method is about to log in using username: " + dto.getContext().getUserName());
				DTOContentWriter.writeContent(dto);
			}				
			// Configs
			ecConfig = getECISConfig(dto);
			// Process DTO
			processDTO(dto, ecConfig, errorObject);						
		} catch (ConfigurationException e){
			log.error("ConfigurationException occured in DataTransferAction while running services: " , e);
			errorObject.addError("ConfigurationException occured in Data Transfer Action while running services. Exception was: " + e.getMessage());
		} 
		// Use the error service to log whatever is in the errorObject.
		if (ecConfig != null) {
		ErrorService errorService = new ErrorService(errorObject, ecConfig.getEcSystem(), ecConfig.getSourceSystemConfigId(), "DataTransferAction");
		try {
			errorService.logToDatabase();
		} catch (ConfigurationException e) {
			log.error("Could not log errors to the database: " + e.getMessage() , e);	
			errorObject.addError("Could not log errors to the database: " + e.getMessage());
		}
		}
		return errorObject;
	}
		
	
	/**
	 * Processes a dispatched data transfer object that has been retrieved from the DTO queue.
	 * 
	 * 
	 * @param dto
	 * @param ecConfig
	 * @param errorObject
	 * @throws SystemException 
	 * @throws ConfigurationException 
	 */
	public void processDTO(I_DataTransferObject dto, ConfigService ecConfig, ErrorObject errorObject) throws ConfigurationException, SystemException{
		// processRows and processSamples write to the field, not to the parameter, so rebinding it
		// here makes their errors land in the caller's object.
		this.errorObject = errorObject;
		// Lets callers pass null and have a config built from the DTO's config id and context.
		if (ecConfig == null){
			ecConfig = getECISConfig(dto);
		}
		String contentType = (String) dto.getMetaAttribute("META_ATTR_CONTENT_TYPE");
		// The comparisons are case-sensitive, and "I_SAMPLE".equals(null) is false, so a missing
		// content type ends in the unsupported-type error.
		if("I_SAMPLE".equals(contentType)){
			if (log.isDebugEnabled()) {
				log.debug("Recognised as DTO containing samples");
			}
			processSamples(dto, ecConfig);
		}else if("I_ROW".equals(contentType)){
			if (log.isDebugEnabled()) {
				log.debug("Recognised as DTO containing rows");
			}
			processRows(dto, ecConfig);
		}else{
			log.error("Error occured in DataTransferAction. Unsupported content type in DTO: " + contentType);
			errorObject.addError("Error occured in DataTransferAction. Unsupported content type in DTO: " + contentType);
		}
		// PERFORM CALL BACK
		doCallBack(dto, errorObject, ecConfig);
	}
	
	private void doCallBack(I_DataTransferObject dto, ErrorObject errorObject, ConfigService ecConfig) {
		try {
			// A null or empty class name skips the callback.
			String callbackClasspath = (String)dto.getMetaAttribute("CALLBACK_CLASSPATH");
			if (callbackClasspath != null && !"".equals(callbackClasspath)){
				Class c = Class.forName(callbackClasspath);
				// The class needs an accessible no-argument constructor; a class that does not
				// implement I_DataTransferCallback fails the cast with a ClassCastException, which
				// is not caught here.
				I_DataTransferCallback cb = (I_DataTransferCallback)c.newInstance();
				cb.dtoHandeled(dto.getMetaAtrributes(), errorObject, ecConfig.getEcSystem());				
			}
		} catch (ClassNotFoundException e) {
			log.error("error performing callback", e);
			errorObject.addError("error performing callback: " + e.getMessage() + " exception " + e.getClass().getName());			
		} catch (InstantiationException e) {
			log.error("error performing callback", e);
			errorObject.addError("error performing callback: " + e.getMessage() + " exception " + e.getClass().getName());
		} catch (IllegalAccessException e) {
			log.error("error performing callback", e);
			errorObject.addError("error performing callback: " + e.getMessage() + " exception " + e.getClass().getName());
		}		
	}
	
	private void processRows(I_DataTransferObject dto, I_ConfigService ecConfig) throws SystemException {
		I_ECJdbcAdapterConnector connector = null;
		// Process a DTO containing rows of data
		// Is DTO to be processed through a stored procedure?
		try{
			String dbPackageName = (String)dto.getMetaAttribute("META_ATTR_DB_PACKAGE_NAME");
			// The package service's result replaces this empty list; EC class results are then
			// appended, so a DTO with both attributes collects error rows from both.
			List errorRows = new ArrayList();
			if (dbPackageName != null && !"".equals(dbPackageName)){
				if (log.isDebugEnabled()) {
					log.debug("dbPackageName is: " + dbPackageName);
				}
				// The JDBC connector travels inside the DTO's meta attributes and is reset in the
				// finally block, even when the package call throws.
				connector = (I_ECJdbcAdapterConnector)dto.getMetaAttribute("META_ATTRIBUTE_EXT_JDBC_PARAMS");
				PackageService pService = new PackageService();
				errorRows = pService.process(dto, connector, errorObject);
			}
			// Is DTO to be mapped into Energy Component classes?
			String ecClassName = (String)dto.getMetaAttribute("META_ATTR_EC_CLASS_NAME");
			if (ecClassName != null && !"".equals(ecClassName)){
				if (log.isDebugEnabled()) {
					log.debug("ecClassName is: " + ecClassName);
				}
				// The last argument is false here and true in processSamples.
				ECClassService ecService = dtFactory.getEcClassService((ConfigService) ecConfig, dto.getContext(), false);
				errorRows.addAll(ecService.processRowDto(dto, errorObject));
			}
			String errorFile = (String) dto.getMetaAttribute("META_ATTR_ERROR_FILE");
			String useErrorCode = (String) dto.getMetaAttribute("META_ATTR_APPEND_ERROR_CODE");
			// Example: two failing rows, error file set and append-error-code "Y". The
			// case-insensitive match marks both rows to append their error code, and both are
			// written to the CSV file.
			if (errorRows.size() > 0){
				if (errorFile != null){
					// Any other value, or null, leaves the rows unmarked but still writes them
					// when a file is named.
					if ("true".equalsIgnoreCase(useErrorCode) || "y".equalsIgnoreCase(useErrorCode)){						
						for (int i = 0; i < errorRows.size(); i++) {
							I_ErrorRow errorRow = (I_ErrorRow) errorRows.get(i);
							errorRow.setAppendErrorRow(true);
						}
					}
					errorObject.addError("Some rows produced an error when the package tried to process them. Please look inside " + errorFile + " to see which rows.");
					CSVIOHandler csvIOHandler = new CSVIOHandler();
					csvIOHandler.writeObjectsToFile(errorRows, errorFile);
				}else{
					errorObject.addError("Some rows produced an error when the package tried to process them. If you specify the parameter 'ErrorFile' in the ecisconfig.xml for the correct config, you will get a list of them the next time you run them through the system. ");
				}
			}						
		} catch (NamingException e) {
			errorObject.addError("Error occured in Data Transfer Action while running processRows(). Exception was: " + e.getMessage());
		} catch (SQLException e) {
			errorObject.addError("Error occured in Data Transfer Action while running processRows(). Exception was: " + e.getMessage());			
		} catch (ConfigurationException e){
			errorObject.addError("Error occured in Data Transfer Action while running processRows(). Exception was: " + e.getMessage());
		} finally {
			if(connector != null) {				
				connector.reset();
			}
		}
			
	}
	
	/**
	 * Processes a data transfer object containing samples retrieved from the DTO queue. 
	 * This should be the normal flow for most DTOs. 
	 * 
	 * @param dto
	 * @param ecConfig
	 * @throws ConfigurationException
	 * @throws SystemException 
	 */
	protected void processSamples(I_DataTransferObject dto, ConfigService ecConfig) throws ConfigurationException, SystemException{
		// Must run before the services are obtained and used, since it changes the target tags
		// held by ecConfig that later steps read.
		checkAndUpdateHistoricalTags(dto, ecConfig); // If we have historical tags in this dto, we must make sure that no last_transfer time is updated when successfully transmitting to the database.
		TagMappingService mapService = dtFactory.getMappingService(ecConfig);
		ECClassService ecService = dtFactory.getEcClassService(ecConfig, dto.getContext(), true);
		if (log.isDebugEnabled()) {
			log.debug("Mappingservice retrieved, retrieving Aggregationservice.");
		}
		
		TagAggregationService aggService = null;
		// Starts as an empty list so the size check below is safe if no aggregation result is
		// assigned.
		List<I_DataTransferObject> aggDtos = Collections.emptyList();
		
		try {
			aggService = dtFactory.getAggregationService(ecConfig);
			if (log.isDebugEnabled()) {
				log.debug("Preparing to call aggregation service with dto of size " + dto.getSampleSize());
			}
			aggDtos = aggService.process(dto, errorObject);
		} finally {
			// release() runs whether or not aggregation throws; it is skipped only when the
			// factory itself failed.
			if (aggService != null) aggService.release();
		}
		if (aggDtos.size() > 0){
			log.info("Aggregation Service returned " + aggDtos.size() + " DTO.");
			// Only the first DTO returned from the aggregation service is used
			I_DataTransferObject aggReturn = aggDtos.get(0); 
			if (aggReturn != null){
				if (log.isDebugEnabled()) {
					log.debug("Aggregated DTO contains " + aggReturn.getSampleSize() + " samples");
				}
			}else{
				if (log.isDebugEnabled()) {
					log.debug("Aggregated DTO was null");
				}
				return;
			}
			if (log.isDebugEnabled()) {
				log.debug("Preparing to call mapping service with dto of size " + aggReturn.getSampleSize());
			}
			// Mapping can split one aggregated DTO into several, and each one goes to the EC class
			// service with the same errorObject.
			List<I_DataTransferObject> mapDtos = mapService.process(aggReturn, errorObject);
			log.info("Mapping service returned " + mapDtos.size() + " DTOs.");
			for (I_DataTransferObject mapReturn : mapDtos){
				if (log.isDebugEnabled()) {
					log.debug("Preparing to call EC class service with dto of size " + mapReturn.getSampleSize());
				}
				ecService.process(mapReturn, errorObject);
			}
		}
	}
	
	/**
	 * Checks to see if this DTO contains Historical Read samples
	 * if so it updates tags in ecConfig, so that they will not have their last transfers update.
	 * 
	 * @param dto
	 * @param ecConfig
	 * @throws ConfigurationException 
	 * @throws SystemException 
	 */
	private void checkAndUpdateHistoricalTags(I_DataTransferObject dto, ConfigService ecConfig) throws ConfigurationException, SystemException{
		// Unchecked cast: the attribute is assumed to hold a list of tag id strings; null or empty
		// leaves every tag unchanged.
		List<String> historicalTags = (List<String>) dto.getMetaAttribute("META_ATTR_EC_HISTORICAL_TAGS");
		if (historicalTags != null && historicalTags.size() > 0){
			List<I_TargetTag> targetTagList = ecConfig.getTargetTagList();
			// Compares every target tag with every historical id. For example, with historical ids
			// [A, C] and target tags A, B, C, only A and C get updateLastTransfer=false. The flag
			// is never set back to true here.
			for (I_TargetTag tag : targetTagList) {
				for (String tmpTagId : historicalTags) {
					if (tag.getTagId().equals(tmpTagId)){
						tag.setUpdateLastTransfer(false);
						if (log.isDebugEnabled()) {
							log.debug("Setting flag not to update last transfer due to historical read for tag: " + tag.getTagId());
						}
					}
				}
			}
		}
	}
	
	
	public void setDtFactory(I_DataTransferServiceFactory dtFactory) {
		this.dtFactory = dtFactory;
	}

	/**
	 * Replaces only the config map; getECISConfig expects every key here to have an entry in
	 * lastChangedConfigServiceMap, which this setter leaves as it is.
	 */
	public void setEcConfigMap(Map<String, ConfigService> ecConfigServiceMap) {
		this.ecConfigServiceMap = ecConfigServiceMap;
	}

	/**
	 * Both process methods replace this object with a new one at their start, so it only matters
	 * to direct processDTO callers who pass null-free objects anyway.
	 */
	public void setErrorObject(ErrorObject errorObject) {
		this.errorObject = errorObject;
	}
	
	/**
	 * Takes the concrete LoginHelper type although the field is the I_LoginHelper interface.
	 */
	public void setLoginHelper(LoginHelper loginHelper) {
		this.loginHelper = loginHelper;
	}
}
