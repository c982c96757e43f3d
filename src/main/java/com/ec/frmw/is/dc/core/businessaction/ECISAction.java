package com.ec.frmw.is.dc.core.businessaction;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.frmw.is.dc.core.JobControllerFactory;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;
import com.ec.frmw.is.dc.core.job.JobController;
import com.ec.frmw.is.dc.core.job.JobIdentifier;
import com.ec.frmw.is.dc.core.job.impl.DefaultJobIdentifier;
import com.ec.frmw.is.dc.core.monitor.JobExecutionStatus;

import java.sql.Connection;

/**
 * Wrapper business action class. This class act as a facade
 * for the data connector system. 
 */
public class ECISAction extends AbstractBusinessAction {

    /**
     * If this is set through setJobIdentifier, the jobid and configtype request parameters are
     * ignored. Once it is built from the event it stays in the field, so a later execute on this
     * instance reuses it.
     */
    private JobIdentifier jobIdentifier = null;
    JobExecutionStatus status = null;

    /* (non-Javadoc)
     * @see com.ec.eccore.controller.event.AbstractBusinessAction#execute(java.sql.Connection)
     */
    public Object execute(Connection arg0)
            throws com.ec.eccore.controller.ejb.BusinessActionExecuteException {
       
        UserEventResponse userEventResponse = new UserEventResponse();
        JobController jobController = null;
       
            //Use the job identifier set on this object; if there is none, take it from the user event.
            try {
            	if (jobIdentifier == null) {
	            	String jobId = userEvent.getParameter("jobid");
	                jobIdentifier = new DefaultJobIdentifier(jobId);
	                //added config type so the identifier can use a configdao based on that
	                //if there is no config type a default is used, so the client do not have to care.                
	                String configType = userEvent.getParameter("configtype");
	                // Without a configtype parameter, the identifier keeps its default type.
	                if (configType != null) {
	                    jobIdentifier.setConfigType(configType);
	                }
            	}
                //send user event and used config type to the factory that will return a job controller
                jobController = JobControllerFactory.getJobController(jobIdentifier, userEvent);

                //actual execution
                jobController.execute();
                // The status is stored in the field so getStatus can return it after execute.
                status = jobController.getJobExecutionStatus();
                // Code 1 maps to response 0, and codes 2 or 4 map to response 1. Any other code
                // leaves the response status unset.
                int statusCode = status.getStatusCode();
                
                // 1 = execution ok, 2 and 4 = execution failed
                if (statusCode == 1) {
                    userEventResponse.setStatusCode(0);
                }
                if (statusCode == 2
                        || statusCode == 4) {
                    userEventResponse.setStatusCode(1);
                }
                userEventResponse.setText(status.getStatusAsString());
                
                if (log.isDebugEnabled())
                	log.debug("Final status message: \n" + status.getStatusAsString());
            } catch (RuntimeException e) {
                // This also catches an unsupported config type from the factory. In that case
                // jobController is still null and no job status is added.
                String statusInfo = "ECIS failed to complete processing\n";
                if (jobController != null) {
		            status = jobController.getJobExecutionStatus();
		            statusInfo += status.getStatusAsString();
                }
                // Runtime failures are turned into a code 2 response and are not rethrown.
                userEventResponse.setStatusCode(2);
                userEventResponse.setText(statusInfo + "\r\n" + e.getMessage());
                log.error("ECISAction failed with the following status information: \n" + statusInfo, e);
            } catch (ConfigurationException e) {
                // Code 2 is set, but the exception is rethrown, so this response is never
                // returned.
                userEventResponse.setStatusCode(2);
                userEventResponse.setText("Job could not be started because of configuration problems. Please check log");
                throw new BusinessActionExecuteException("ECIS Action failed because of configuration problems", e);
            }
        return userEventResponse;
    }
    
    public JobExecutionStatus getStatus() {
		return status;
	}
    
    public void setJobIdentifier(JobIdentifier jobIdentifier) {
    	this.jobIdentifier = jobIdentifier;
    }

    /**
     * userEvent is inherited from AbstractBusinessAction, and execute reads it to get the job
     * parameters.
     */
    public void setUserEvent(UserEvent userEvent) {
        this.userEvent = userEvent;
    }
   
}
