package com.ec.ecdm.is.advancedexcel.sourcemapping.jobaction;

import com.ec.ecdm.is.advancedexcel.factory.DAOFactory;
import com.ec.ecdm.is.advancedexcel.factory.ServiceFactory;
import com.ec.ecdm.is.advancedexcel.sourcemapping.dao.SourceMappingDAO;
import com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation.FileNavigator;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMapping;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingInputBodyFormat;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;
import com.ec.ecdm.is.advancedexcel.validation.service.ConfigValidationService;
import com.ec.ecdm.is.common.service.FileDropService;
import com.ec.frmw.is.dc.core.data.DTO;
import com.ec.frmw.is.dc.core.data.DTOBodyFormat;
import com.ec.frmw.is.dc.core.exception.DAOException;
import com.ec.frmw.is.dc.core.exception.DataProcessException;
import com.ec.frmw.is.dc.core.exception.ECISException;
import com.ec.frmw.is.dc.core.job.JobActionParameter;
import com.ec.frmw.is.dc.core.job.JobActionParameterProvider;
import com.ec.frmw.is.dc.core.job.JobActionSource;
import com.ec.frmw.is.dc.core.job.JobTransactionAware;
import com.ec.frmw.is.dc.core.monitor.JobActionStatusLogger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Job implementation which creates a staging model based on an existing metamodel
 * reads staging table figures excel files 
 * and copies those figures into the staging table
 *
 */
public abstract class FileJobAction extends JobActionSource implements JobActionStatusLogger,JobTransactionAware,JobActionParameterProvider{

	/**
	 * Logger
	 */
	private static Logger log = Logger.getLogger(FileJobAction.class);

	/**
	 * The path to the folder where the files will moved after they have been processed  
	 * successfully.
	 */
	protected static final String  COMPLETED_FOLDER="COMPLETED_FOLDER";

	/**
	 * Is the default database validation ON / OFF i.e. Y or N
	 */
	protected static final String  CONFIG_VALIDATION="CONFIG_VALIDATION";


	/**
	 * The path to the folder where the files will be picked up.
	 */
	protected static final String  DROP_FOLDER="DROP_FOLDER";

	/**
	 * The path to the folder where the files will be moved if any read errors has been detected
	 */
	protected static final String ERROR_FOLDER="ERROR_FOLDER";

	/**
	 * Choice of the file drop service (FILE, DB or FTP)
	 */
	protected static final String FILE_DROP_SERVICE="FILE_DROP_SERVICE";

	/**
	 * The prefix of the file name(s) to pickup 
	 */
	protected static final String FILE_FILTER="FILE_FILTER";


	/**
	 * The interface code configuration parameter name
	 */
	protected static final String INTERFACE_CODE="INTERFACE_CODE";
	
	
	/**
	 * The name of FTP server which connect to
	 */
	protected static final String FTP_SERVER_NAME="FTP_SERVER_NAME";
	
	/**
	 * User name for requesting to connect FTP server
	 */
	protected static final String FTP_USER_NAME="FTP_USER_NAME";
	
	/**
	 * Password
	 */
	protected static final String FTP_PASSWORD="FTP_PASSWORD";
	
	/**
	 * Port
	 */
	protected static final String FTP_PORT="FTP_PORT";
	
	/**
	 * Remove the downloaded file from FTP server?
	 */
	protected static final String FTP_REMOVE_FILE="FTP_REMOVE_FILE";

	/**
	 * The pick up mechanism to be used.
	 */
	protected String fileDropServiceType="FILE";

	/**
	 * Which status code to return
	 */
	protected int statusCode=1;

	/**
	 * The path to the folder where the files will moved after they have been processed  
	 * successfully.
	 */
	protected String completedFolder;

	/**
	 * The driver to the config database
	 */
	protected String configDBDriver = null;

	/**
	 * The password to the config database
	 */
	protected String configDBPassword = null;

	/**
	 * The url to the config database
	 */
	protected String configDBURL = null;

	/**
	 * The user name to the config database
	 */
	protected String configDBUserName = null;

	/**
	 * The path to the folder where the files will be picked up.
	 */
	protected String dropFolder;

	/**
	 * The path to the folder where the files will be moved if any read errors has been detected
	 */
	protected String errorFolder;

	/**
	 * The file drop service
	 */
	protected FileDropService fileDropService = null;

	/**
	 * The prefix of the file name(s) to pickup  
	 */
	protected String fileFilterString;

	/**
	 * The object which handles the navigation within the files.
	 */
	protected FileNavigator fileNavigator = null;

	/**
	 * The files which will be  read and processed
	 */
	protected List<File> files;

	/**
	 * The code which identifies the type of figures present in the excel file.
	 */
	protected String interfaceCode;

	/**
	 * The iterator over the figures
	 */
	protected IDTOIterator iterator = null;

	/**
	 * The source mapping service
	 */
	protected SourceMappingDAO sourceMappingDAO = null;

	/**
	 * The type of transaction configured for execution
	 */
	protected String transactionType;

	/**
	 * Is the default validation ON / OFF
	 */
	protected boolean validation=true;

	/**
	 * The validation service
	 */
	protected ConfigValidationService validationService;


	/**
	 * status messages 
	 */
	protected Set<String> statusMessages=new TreeSet<String>();
	/**
	 * @return the statusMessages
	 */
	public Set<String> getStatusMessages() {
		return statusMessages;
	}

	/**
	 * The name of FTP server
	 */
	protected String ftpServerName;

	/**
	 * The user name for requesting to connect FTP server
	 */
	protected String ftpusername;

	/**
	 * The password
	 */
	protected String ftppassword;

	/**
	 * The port
	 */
	protected int ftpport = -1;
	
	
	/**
	 * Remove the downloaded file from FTP server?
	 */
	protected boolean ftpremoveFile = true;


	/**
	 * Standard constructor for job action
	 * @param configParameters 
	 */
	public FileJobAction(Map<String, Object> configParameters){

		super(configParameters);

		dropFolder = (String) configParameters.get(DROP_FOLDER);
		completedFolder = (String) configParameters.get(COMPLETED_FOLDER);
		errorFolder = (String) configParameters.get(ERROR_FOLDER);
		fileFilterString = (String) configParameters.get(FILE_FILTER);
		interfaceCode = (String) configParameters.get(INTERFACE_CODE);
		String fileDropServiceTypeTemp = (String) configParameters.get(FILE_DROP_SERVICE);

		// A missing or empty value keeps the default "FILE".
		if (fileDropServiceTypeTemp!=null && fileDropServiceTypeTemp.length() >0 )
		{
			fileDropServiceType = fileDropServiceTypeTemp;
		}


		//Switch validation on/off
		String validationString = (String) configParameters.get(CONFIG_VALIDATION);
		// Only N, No, F or False, in any letter case, turn validation off. Any other value, or no
		// value, leaves it on.
		if (validationString != null && (validationString.equalsIgnoreCase("N") 
				|| validationString.equalsIgnoreCase("No") 
				|| validationString.equalsIgnoreCase("F") 
				|| validationString.equalsIgnoreCase("False")))
		{
			validation=false;
		}
		
		//get FTP parameters
		ftpServerName = (String) configParameters.get(FTP_SERVER_NAME);
		ftpusername = (String) configParameters.get(FTP_USER_NAME);
		ftppassword = (String) configParameters.get(FTP_PASSWORD);
		String portN = (String) configParameters.get(FTP_PORT);
		try{
			// Integer.parseInt also throws NumberFormatException for null, so a missing port lands
			// in the catch as well. For example, "21" gives 21, while a missing value, "" or "abc"
			// gives -1.
			ftpport = Integer.parseInt(portN);
		}catch (NumberFormatException e) {
			if (log.isDebugEnabled())
			{
				log.debug("Can not parse int for " + FTP_PORT);
			}
			//-1 for default port
			ftpport = -1;
		}
		
		//Remove the downloaded file unless switched off
		String ftpremoveFileString = (String) configParameters.get(FTP_REMOVE_FILE);
		// Same rule as validation: removal stays on unless one of the four false spellings is
		// given.
		if (ftpremoveFileString != null && (ftpremoveFileString.equalsIgnoreCase("N") 
				|| ftpremoveFileString.equalsIgnoreCase("No") 
				|| ftpremoveFileString.equalsIgnoreCase("F") 
				|| ftpremoveFileString.equalsIgnoreCase("False")))
		{
			ftpremoveFile=false;
		}

	}

	/**
	 * Feed posted value back
	 * @param statusCode
	 */
	public void setStatusCode(int statusCode){

		this.statusCode = statusCode;

	}

	@Override
	public void finalizeJobAction() {

		//No request to keep open

	}

	@Override
	public Map<String, JobActionParameter> getJobActionParameters() {

		Map<String, JobActionParameter> parameters = new HashMap<String, JobActionParameter>();

		
		JobActionParameter fileDropServiceType = new JobActionParameter(FILE_DROP_SERVICE);
		fileDropServiceType.setDescription("Selects the file pickup mechanism");
		fileDropServiceType.setDefaultValue("FILE");
		parameters.put(FILE_DROP_SERVICE,fileDropServiceType);

		JobActionParameter completedFolder = new JobActionParameter(COMPLETED_FOLDER);
		completedFolder.setMandatory(true);
		completedFolder.setDescription("The path to the folder where the files will moved after they have been processed successfully");
		parameters.put(COMPLETED_FOLDER,completedFolder);

		JobActionParameter dropFolder = new JobActionParameter(DROP_FOLDER);
		dropFolder.setMandatory(true);
		dropFolder.setDescription("The path to the folder where the files will be picked up");
		parameters.put(DROP_FOLDER,dropFolder);

		JobActionParameter errorFolder = new JobActionParameter(ERROR_FOLDER);
		errorFolder.setMandatory(true);
		errorFolder.setDescription("The path to the folder where the files will be moved if any read errors has been detected");
		parameters.put(ERROR_FOLDER,errorFolder);

		JobActionParameter fileFilter = new JobActionParameter(FILE_FILTER);
		fileFilter.setMandatory(true);
		fileFilter.setDescription("The prefix of the file name(s) to pickup from the drop folder. No asterix is used for this parameter.");
		parameters.put(FILE_FILTER,fileFilter);

		JobActionParameter interfaceCode = new JobActionParameter(INTERFACE_CODE);
		interfaceCode.setMandatory(true);
		interfaceCode.setDescription("The interface code to be used during read.");
		parameters.put(INTERFACE_CODE,interfaceCode);

		JobActionParameter configValidation = new JobActionParameter(CONFIG_VALIDATION);
		configValidation.setDescription("Turns validation of the configuration on or off.");
		configValidation.setDefaultValue("Y");
		parameters.put(CONFIG_VALIDATION,configValidation);

		
		JobActionParameter ftpServerName = new JobActionParameter(FTP_SERVER_NAME);
		ftpServerName.setDescription("The name of FTP server which connect to");
		parameters.put(FTP_SERVER_NAME, ftpServerName);
		
		JobActionParameter ftpusername = new JobActionParameter(FTP_USER_NAME);
		ftpusername.setDescription("User name for requesting to connect FTP server");
		parameters.put(FTP_USER_NAME, ftpusername);
		
		JobActionParameter ftppassword = new JobActionParameter(FTP_PASSWORD);
		ftppassword.setDescription("Password");
		parameters.put(FTP_PASSWORD, ftppassword);
		
		JobActionParameter ftpport = new JobActionParameter(FTP_PORT);
		ftpport.setDescription("Port");
		parameters.put(FTP_PORT, ftpport);
		
		JobActionParameter ftpremoveFileString = new JobActionParameter(FTP_REMOVE_FILE);
		ftpremoveFileString.setDescription("Options of Remove the downloaded file from FTP server.");
		ftpremoveFileString.setDefaultValue("N");
		parameters.put(FTP_REMOVE_FILE, ftpremoveFileString);
		return parameters;

	}

	@Override
	public int getJobActionStatusCode() {

		validateNumberOfRowsProduced();

		// Status 4 is set on every failure path in this class and is never lowered. Otherwise, any
		// status message, including the zero-rows message added just above, raises the code to 2.
		if (statusMessages.size()>0 && statusCode!=4)
		{
			statusCode=2;
		}

		return statusCode;

	}

	@Override
	public int getNumberOfObjectsProcessed() {

		// Reports 0 until processData has created the iterator.
		if(iterator != null){

			return iterator.getNRowsProduced();

		}

		return 0;

	}

	@Override
	public DTOBodyFormat getOutputFormat() {

		return new StagingInputBodyFormat();

	}

	@Override
	public String getStatusInformation() {

		// Needs initializeJobAction to have set validationService first.
		String validationInfo = validationService.getStatusInfo();

		if(validationInfo != null){

			statusMessages.add(validationInfo);

		}

		// Can run on every call. statusMessages is a TreeSet, so a repeated message is stored only
		// once.
		validateNumberOfRowsProduced();

		String currentStatus = getName() + " read and produced " + this.getNumberOfObjectsProcessed() + " staging rows\n";

		currentStatus += getStatusMessages(statusMessages);

		return currentStatus;

	}

	/**
	 * performs validation on number of rows produced
	 */
	private void validateNumberOfRowsProduced()
	{
		// Zero rows counts as a warning: a message is added and the code becomes 2, unless it is
		// already 4.
		if (this.getNumberOfObjectsProcessed()==0)
		{
			statusMessages.add("No rows where procuced by the " + getName());

			if (this.statusCode != 4){

				this.statusCode = 2;

			}
		}
	}



	/**
	 * Aggregate all status messages into one string
	 * @return
	 */
	protected String getStatusMessages(Set<String> messages){

		// Numbering starts at 1 and follows the set's sorted order, not insertion order. For
		// example, {"b","a"} gives "\tDetail 1: a\n\tDetail 2: b\n". An empty set gives "".
		String completeStatus = "";

		int counter = 1;

		for (String message : messages) {

			completeStatus += "\tDetail " + counter++ + ": " + message + "\n";

		}

		return completeStatus;


	}

	@Override
	public boolean hasFinished() 
	{
		// Stays false until processData has created the iterator, so a job that has not processed
		// yet never counts as finished.
		if(iterator != null && !iterator.hasNext())
		{
			return true;
		}

		return false;

	}

	@Override
	public void initializeJobAction() 
	{
		// Each collaborator is created only when null, so values injected earlier through
		// setFileDropService or setSourceMappingDAO are kept.
		if(sourceMappingDAO == null){

			if (log.isDebugEnabled()){

				log.debug("Initializing source mapping service");

			}

			sourceMappingDAO = DAOFactory.getSourceMappingDAO();

		}

		if (fileNavigator == null)
		{
			fileNavigator = getFileNavigator();
		}

		if (fileDropService == null){

			if (log.isDebugEnabled()){
				log.debug("Initializing filedrop service");


			}


			// The type is compared ignoring case. An unknown type records a message, sets code 4
			// and throws, leaving fileDropService null.
			if("FILE".equalsIgnoreCase(fileDropServiceType))
			{

				if (log.isDebugEnabled())
				{
					log.debug("Setting up file drop service based on plain file system");
				}

				fileDropService = ServiceFactory.getFileDropService(dropFolder, completedFolder, errorFolder, fileFilterString);

			}
			else if("DB".equalsIgnoreCase(fileDropServiceType)){

				if (log.isDebugEnabled())
				{
					log.debug("Setting up file drop service based on database");
				}

				fileDropService = ServiceFactory.getDatabaseFileDropService(interfaceCode, fileFilterString);

			}else if("FTP".equalsIgnoreCase(fileDropServiceType))
			{
				if (log.isDebugEnabled())
				{
					log.debug("Setting up file drop service based on FTP");
				}
				
				try {
					fileDropService = ServiceFactory.getFtpFileDropService(ftpServerName, ftpusername, ftppassword, ftpport, 
							dropFolder, fileFilterString, interfaceCode, ftpremoveFile);
				} catch (ECISException e) {
					
					// An FTP setup failure is recorded in the status before it is rethrown, so
					// getStatusInformation still reports it.
					this.statusMessages.add(e.getMessage());
					this.statusCode = 4;
					throw new IllegalArgumentException(e.getMessage());
				}
			}
			else
			{
				String errorMessage = fileDropServiceType + " is not a valid file drop service type.";
				String recommendation = "Please select a valid file drop service type (FILE or DB or FTP).";
				SolutionLogger.error(log, errorMessage, recommendation);
				statusMessages.add(errorMessage);
				this.statusCode=4;

				throw new IllegalArgumentException(errorMessage);
			}
		}

		if (validationService == null){

			validationService = ServiceFactory.getValidationService();

		}

		// The file list is fetched once. transactionSucceeded and transactionFailed move exactly
		// these files.
		if(files == null){

			files = fileDropService.getDroppedFiles();

		}

	}

	@Override
	public boolean isValid() {

		return true;

	}

	@Override
    public Iterator<DTO> processData() throws DataProcessException {

		boolean isConfigValid = true;

		try{

			// With validation switched off, the configuration is treated as valid.
			if(validation){

				isConfigValid = validationService.validateConfig(interfaceCode);

			}

			if(!isConfigValid){

				//Indicate a fail status code
				statusCode = 4;
				String errorMessage = "Configuration is not valid due to: " + validationService.getStatusInfo();
				statusMessages.add(errorMessage);
				// DataProcessException is not a DAOException, so it passes the catch below
				// unchanged.
				throw new DataProcessException(this,null,errorMessage,null,true);

			}

			List<SourceMapping> sourceMappings = sourceMappingDAO.getSourceMappings(interfaceCode);

			iterator = getIterator(sourceMappings);

			// Read only after the mappings and iterator are obtained. If either of those steps
			// throws, transactionType is still unset on the first run, and the catch takes the
			// non-JOB branch.
			transactionType = sourceMappingDAO.getTransactionType(interfaceCode);

		}catch(DAOException e){

			if (log.isDebugEnabled()){

				log.debug("Failed during processing of files: " + e.getMessage(),e);

			}

			String errorMessage = "Failed during processing of files";
			statusMessages.add(errorMessage);
			statusCode = 4;
			// Only a transaction type of JOB, in any letter case, uses the constructor variant
			// with the trailing true flag.
			if ("JOB".equalsIgnoreCase(transactionType)){

				throw new DataProcessException(this,null,errorMessage,e,true);

			}else{

				throw new DataProcessException(this,null,errorMessage,e);

			}

		}

		return iterator;
	}

	/**
	 * @param fileDropService the fileDropService to set
	 */
	public void setFileDropService(FileDropService fileDropService) {

		this.fileDropService = fileDropService;

	}

	/**
	 * @param sourceMappingDAO the sourceMappingDAO to set
	 */
	public void setSourceMappingDAO(SourceMappingDAO sourceMappingDAO) {

		this.sourceMappingDAO = sourceMappingDAO;

	}

	@Override
	public void transactionFailed() {

		if(files != null){

			// Every picked-up file is failed. The first IOException stops the loop, leaving the
			// remaining files where they are.
			for(File file : files){

				try {

					fileDropService.failFile(file);

				} catch (IOException e) {

					String errorMessage = "Could not move file";
					String recommendation = "Please check that the file is not open or that the " + errorFolder + " is not write protected.";
					SolutionLogger.error(log, errorMessage, recommendation, e);

					throw new IllegalStateException(errorMessage,e);

				}

			}


		}

	}

	@Override
	public void transactionSucceeded() {


		if(files != null){

			for(File file : files){

				try {

					// Every picked-up file is completed. The first IOException stops the loop,
					// leaving the remaining files unmoved.
					fileDropService.completeFile(file);

				} catch (IOException e) {

					String errorMessage = "Could not move file";
					String recommendation = "Please check that the file is not open or that the " + dropFolder + " is not write protected.";
					SolutionLogger.error(log, errorMessage, recommendation, e);

					throw new IllegalStateException(errorMessage,e);

				}

			}


		}

	}

	/** 
	 * Gets the fileNavigator used by the JobAction
	 * @return
	 */
	protected abstract FileNavigator getFileNavigator();

	/** 
	 * Gets the iterator used by the JobAction
	 * @return
	 */
	protected abstract IDTOIterator getIterator(List<SourceMapping> sourceMappings) throws DAOException;
	
}
