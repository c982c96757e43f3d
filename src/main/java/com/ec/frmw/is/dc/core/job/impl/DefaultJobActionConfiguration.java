/*
 * Holds one job action's class name, parameters, id and order, and orders configurations by that
 * order number so a sorted list puts actions in sequence.
 */
package com.ec.frmw.is.dc.core.job.impl;

import com.ec.frmw.is.dc.core.job.JobActionConfiguration;

import java.util.Map;

public class DefaultJobActionConfiguration implements JobActionConfiguration 
{
    
    private String jobActionClass;
    private Map <String,Object> parameters; 
    /**
     * Starts at 0, so configurations never given an order compare as equal to each other and
     * before any positive order.
     */
    public Integer jobActionOrder = 0;
    private String jobActionId;

    public DefaultJobActionConfiguration(String jobActionClass, Map <String,Object> parameters) 
    {
        this.jobActionClass = jobActionClass;
        this.parameters = parameters;
    }

    public String getJobActionClass() 
    {
        return jobActionClass;
    }

    public Map <String,Object> getJobActionParameters() 
    {
        return parameters;
    }

    public int compareTo(JobActionConfiguration o) 
    {
        // Example: orders 2 and 5 give a negative result, so 2 sorts first; the other side's
        // Integer is unboxed, so it must not be null.
        return this.jobActionOrder.compareTo(o.getJobActionOrder());
    }

    @Override
    public void setParameters(Map<String, Object> parameters) 
    {
        this.parameters = parameters;
    }

    @Override
    public  void setJobActionClass(String jobActionClass) 
    {
        this.jobActionClass = jobActionClass;
    }

    @Override
    public void setJobActionOrder(int jobActionOrder) 
    {
        this.jobActionOrder = jobActionOrder;
    }

    @Override
    public Integer getJobActionOrder() 
    {
        return this.jobActionOrder;
    }

    @Override
    public void setJobActionId(String jobActionId) 
    {
        this.jobActionId = jobActionId;
    }

    @Override
    public String getJobActionId() 
    {
        return this.jobActionId;
    }
}
