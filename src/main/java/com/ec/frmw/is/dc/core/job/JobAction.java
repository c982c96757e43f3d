package com.ec.frmw.is.dc.core.job;

import com.ec.frmw.is.dc.core.data.DTO;
import com.ec.frmw.is.dc.core.data.DTOBody;
import com.ec.frmw.is.dc.core.data.DTOBodyFormat;
import com.ec.frmw.is.dc.core.data.DTOHeader;
import com.ec.frmw.is.dc.core.data.impl.DefaultDTO;
import com.ec.frmw.is.dc.core.data.impl.DefaultDTOHeader;

import java.util.Map;

/**
 * A JobAction defines the basic unit of work inside a job. 
 * Different implementations will implement different functionality in their processData methods. 
 *
 */
public abstract class JobAction {
    
    protected JobIdentifier jobIdentifier;
    public Map <String,Object> configParameters;
    protected String jobActionId;
    
    
    public JobIdentifier getJobIdentifier()
    {
        return jobIdentifier;
    }
    
    /**
     * Builds a DTO with a new header and a body of this action's output format.
     */
    public  DTO getEmptyDTO() throws InstantiationException, IllegalAccessException
    {
        DTOHeader header = new DefaultDTOHeader();
        // The body class must have an accessible no-argument constructor; otherwise newInstance
        // throws one of the declared exceptions.
        Class<? extends DTOBody> bodyClass = getOutputFormat().getDTOBodyClass();
        DTOBody body = bodyClass.newInstance();
        DTO dto = new DefaultDTO(header, body);
        return dto;
    }
    
    public String getJobActionId() {
        return jobActionId;
    }

    public void setJobActionId(String jobActionId) {
        this.jobActionId = jobActionId;
    }

    
    public abstract  boolean isValid();
    
    /**
     * The parameter map is stored as given and exposed through the public field.
     */
    public JobAction(Map<String, Object>  configParameters)
    {
        this.configParameters = configParameters;
    }
    
    public abstract  String getName();

    /**
     * This method returns the output format of this job action. 
     */
    public abstract DTOBodyFormat getOutputFormat();

    /**
     * This method is called when setting up the job. Apart from reading out the configuration parameters,
     * implementers should not spend to much time in this method. 
     * 
     *  This method is meant to be used for preparing resources and data structures that the JobAction 
     *  would like to use when processing data.
     */
    public abstract void initializeJobAction();

    /**
     * Set on each action so it can report which job it belongs to.
     */
    public void setJobIdentifier(JobIdentifier jobId) 
    {
        jobIdentifier = jobId;
    }
    
    /**
     * This method tears down all resources previously initialized.
     */
    public abstract void finalizeJobAction();

}
