package com.ec.frmw.is.dc.core.job;

import java.util.Map;

/**
 * Every job config for a job consists of a set of job action configurations,
 * representing the actions consumed by the {@link Job}.
 * 
 */
public interface JobActionConfiguration extends Comparable<JobActionConfiguration> {

    /**
     * Returns the class location of the class to be instantiated as a JobAction.
     */
    public String getJobActionClass();

    /**
     * Returns the parameters passed with the job action configuration.
     */
    public Map<String, Object> getJobActionParameters();
    
   
    /**
     * Sets the parameters passed with the job action configuration.
     */    
    public void setParameters(Map<String, Object> parameters);

    /**
     * Sets the class location of the class to be instantiated as a JobAction.
     * 
     * @param jobActionClass
     */
    public void setJobActionClass(String jobActionClass);

    /**
     * The sort position of this action within the job; configurations compare by this value.
     */
    public void setJobActionOrder(int jobActionOrder);

    public Integer getJobActionOrder();
    
    /**
     * The id that transports and next-action lookups use to refer to this action.
     */
    public void setJobActionId(String jobActionId);
    public String getJobActionId();
    
}
