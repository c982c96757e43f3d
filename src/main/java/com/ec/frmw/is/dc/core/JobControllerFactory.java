package com.ec.frmw.is.dc.core;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.frmw.is.dc.core.data.DTOBodyFormatValidator;
import com.ec.frmw.is.dc.core.data.JobConfigDAO;
import com.ec.frmw.is.dc.core.data.impl.DatabaseJobConfigDAO;
import com.ec.frmw.is.dc.core.data.impl.DefaultDTOBodyFormatValidator;
import com.ec.frmw.is.dc.core.data.impl.ParameterizedJobConfigDAO;
import com.ec.frmw.is.dc.core.data.impl.XMLJobConfigDAO;
import com.ec.frmw.is.dc.core.error.ErrorHandler;
import com.ec.frmw.is.dc.core.error.impl.DefaultErrorHandler;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;
import com.ec.frmw.is.dc.core.job.Job;
import com.ec.frmw.is.dc.core.job.JobConfig;
import com.ec.frmw.is.dc.core.job.JobController;
import com.ec.frmw.is.dc.core.job.JobIdentifier;
import com.ec.frmw.is.dc.core.job.impl.DefaultJobController;
import com.ec.frmw.is.dc.core.job.impl.JobBuilder;

import org.apache.log4j.Logger;

/**
 * Factory class for job controllers.
 *
 */
public class JobControllerFactory {

    //Logger
    private static final Logger log = Logger.getLogger(JobControllerFactory.class);
    

    /**
     * Get a new job controller based on the given job identifier and a default
     * configuration dao.
     *
     * @param jobIdentifier
     * @return a job controller
     * @throws ConfigurationException throws exception if unable to get a job controller
     */
    public static JobController getJobController(JobIdentifier jobIdentifier) throws
            ConfigurationException {

        JobConfigDAO configDAO = null;

        //TODO: get the config dao from the configdao factory or something
        configDAO = new XMLJobConfigDAO();

        return getJobController(jobIdentifier, configDAO);
    }

    /**
     * Allows the passing of a UserEvent object, that contains parameters that
     * parameterized config will use. Returns a job controller based on the job
     * identifier and on a configuration dao created from the job identifier's
     * config type.
     * Known config types are PARAMETERIZED, XML and DB.
     * @param jobIdentifier The identifier of the job to be executed
     * @param ue Wrapper for a request and its parameters
     * @return a job controller
     * @throws ConfigurationException throws exception if unable to get a job controller
     */
    public static JobController getJobController(JobIdentifier jobIdentifier, UserEvent ue) throws
            ConfigurationException {

        JobConfigDAO configDAO = null;

        // Config types are matched case-insensitively. A null or unknown type falls through to an
        // unchecked IllegalArgumentException, not a ConfigurationException.
        if ("PARAMETERIZED".equalsIgnoreCase(jobIdentifier.getConfigType())) {
            // Only the parameterized DAO reads the user event. The other types ignore ue.
            configDAO = new ParameterizedJobConfigDAO(ue);
        }
        else if ("XML".equalsIgnoreCase(jobIdentifier.getConfigType())) {
            configDAO = new XMLJobConfigDAO();
        }
        else if ("DB".equalsIgnoreCase(jobIdentifier.getConfigType())) {
        	configDAO = new DatabaseJobConfigDAO();
        }
        else {
            //TODO: if more config dao types is implemented modify the valid range and set a proper exception type.
            throw new IllegalArgumentException("The config type " + jobIdentifier.getConfigType() + " is not supported by the system");
        }
        return getJobController(jobIdentifier, configDAO);
    }

    /**
     * Get a job controller based on the given job id and confifuration dao.
     * 
     * @param jobIdentifier
     * @param configDAO
     * @return a job controller
     * @throws ConfigurationException throws exception if unable to get a job controller
     */
    public static JobController getJobController(JobIdentifier jobIdentifier, JobConfigDAO configDAO) throws
            ConfigurationException {
        // Every public overload ends here, so checks added in createJobController apply to all of
        // them.
        return createJobController(jobIdentifier, configDAO);
    }

    /**
     * Get a job controller with the id and configuration information passed.
     * Also configures errorHandler and DTOBodyFormatValidator, and sets the
     * built job on the controller.
     *
     * @param jobId the identifier of the job
     * @param configDAO job configuration
     * @return a job controller
     * @throws ConfigurationException if no configuration exists for the job id
     */
    private static JobController createJobController(JobIdentifier jobId, JobConfigDAO configDAO) throws
            ConfigurationException {

        // JobConfigDAO returns an empty config instead of null when nothing is found, so the
        // emptiness test below is the not-found check.
        JobConfig jobConfig = configDAO.getJobConfiguration(jobId);
        
        // No action configurations means the job is unknown, and the method stops before anything
        // is built.
        if (jobConfig.getJobActionConfigurations().isEmpty()){
        	String errorMessage = "Could not find any configuration for the job id " + jobId.getId();
        	log.error(errorMessage);
        	throw new ConfigurationException(errorMessage);
        } else {
        	//FIXME: Change to use dependecy injection here instead
        	JobController jobController = new DefaultJobController();
        	// The controller, validator and error handler are new on every call, so nothing is
        	// shared between controllers.
        	DTOBodyFormatValidator dataFormatValidator = new DefaultDTOBodyFormatValidator();
        	ErrorHandler errorHandler = new DefaultErrorHandler();
        	// The validator goes to the builder, not the controller. The built job then gets the
        	// identifier used for the lookup.
        	Job job = JobBuilder.buildJob(jobConfig, dataFormatValidator);
        	//set identifier for the configured job
        	job.setJobId(jobId);
        
        	jobController.setErrorHandler(errorHandler);
        	jobController.setJob(job);
           
        	return jobController;
        }
    }
}
