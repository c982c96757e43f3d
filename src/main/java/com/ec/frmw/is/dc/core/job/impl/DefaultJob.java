/*
 * Keeps a job's actions in add order, with the source in its own slot and targets in a list, and
 * transports in a map keyed by sender and receiver ids. Ordered lookups walk the full action list,
 * while getJobAction searches only targets. getTransportType answers direct or indirect from
 * whether a transport exists for the pair.
 */
package com.ec.frmw.is.dc.core.job.impl;

import com.ec.frmw.is.dc.core.job.Job;
import com.ec.frmw.is.dc.core.job.JobAction;
import com.ec.frmw.is.dc.core.job.JobActionSource;
import com.ec.frmw.is.dc.core.job.JobActionTarget;
import com.ec.frmw.is.dc.core.job.JobIdentifier;
import com.ec.frmw.is.dc.core.job.JobTransactionAware;
import com.ec.frmw.is.dc.core.monitor.JobActionStatusLogger;
import com.ec.frmw.is.dc.core.transport.TransportSender;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DefaultJob implements Job 

{
    List <JobActionTarget> targetJobActions = new LinkedList<JobActionTarget>();
    /**
     * The last JobActionSource added; an earlier one stays in jobActions but is no longer returned
     * as the source.
     */
    JobActionSource sourceJobAction; 
    /**
     * Set separately through setJobActionSourceId; addJobAction does not fill it from the source
     * action.
     */
    String sourceJobActionId;
    List <JobAction> jobActions = new LinkedList<JobAction>();
    /**
     * Keyed by retreiveTransportId, e.g. sender "A" and receiver "B" map to "T_A_B".
     */
    Map <String,TransportSender> transports = new HashMap<String,TransportSender>();
    JobIdentifier jobId;
    
    @Override
    public int getNumberOfJobActions()
    {
        return jobActions.size();
    }

    @Override
    public void addJobAction(JobAction jobAction) 
    {
        // The action is appended before its type is checked, so one rejected by the else branch
        // still remains in jobActions.
        jobActions.add(jobAction);
        
        if(jobAction instanceof JobActionSource)
        {
            this.sourceJobAction = (JobActionSource) jobAction;
        }else if(jobAction instanceof JobActionTarget)
        {
            JobActionTarget targetJobAction = (JobActionTarget) jobAction;
            targetJobActions.add( targetJobAction);
        } else {
            throw new IllegalArgumentException("Job action type not supported by Job");
        }
    }

    @Override
    public List <JobAction> getJobActions() 
    {
        return jobActions;
    }

    @Override
    public JobActionSource getJobActionSource() 
    {
        return sourceJobAction;
    }

    @Override
    public List<JobActionTarget> getTargetJobActions()
    {
        return targetJobActions;
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        
        for (JobAction jobAction : jobActions) 
        {
            sb.append(jobAction.getName()+"\n");
        }
        return sb.toString();
        
    }

    @Override
    public String getJobActionSourceId() 
    {
        return this.sourceJobActionId;
    }

    @Override
    public void setJobActionSourceId(String sourceJobActionId) 
    {
        this.sourceJobActionId = sourceJobActionId;
    }

    @Override
    public JobActionTarget getJobAction(String destinationId) 
    {
        Iterator<JobActionTarget> jobActionIterator = targetJobActions.iterator();
        while (jobActionIterator.hasNext())
        {
            JobActionTarget jobAction = jobActionIterator.next();
            // Each target needs a non-null id, since equals is called on it; the first match wins.
            if (jobAction.getJobActionId().equals(destinationId))
            {
                return jobAction;
            }
        }
        // No target with that id, including the source's id, ends in this exception rather than
        // null.
        throw new IllegalArgumentException("Could not find the requested job action given by job action id: " + destinationId);
    }

    @Override
    public String getTransportType(String senderId, String receiverId) 
    {
        // Example: with a transport added for sending "A" and receiving "B",
        // getTransportType("A","B") gives INDIRECT while getTransportType("B","A") gives DIRECT,
        // as the key is directional.
        TransportSender transport = getTransport(senderId, receiverId);
        if(transport == null){
            return TRANSPORT_TYPE_DIRECT;
        }else{
            return TRANSPORT_TYPE_INDIRECT;
        }
    }

    @Override
    public String getNextJobActionId(String currentJobActionId) 
    {
        Iterator<JobAction> jobActionIterator = jobActions.iterator();
        while(jobActionIterator.hasNext())
        {
            JobAction jobAction = jobActionIterator.next();
            if(jobAction.getJobActionId().equals(currentJobActionId))
            {
                // When the match is the last action, this next call throws NoSuchElementException
                // instead of the exception below; hasNextJobAction tells whether a next action
                // exists.
                return jobActionIterator.next().getJobActionId();
            }
        }
        throw new IllegalArgumentException("Could not find the next job action given after the current job action id: " + currentJobActionId);
    }

    @Override
    public JobIdentifier getJobId() 
    {
        return this.jobId;
    }
    
    @Override
    public void setJobId(JobIdentifier jobId) 
    {
        this.jobId = jobId;
    }

    @Override
    public TransportSender getTransport(String sourceId, String destinationId)
    {
        String transportId = retreiveTransportId(sourceId,destinationId);
        // Null when no transport was added for this exact sender and receiver pair.
        return transports.get(transportId);
    }

    @Override
    public void addTransport(TransportSender transport) 
    {
        String source = transport.getSendingJobActionId();
        String destination = transport.getReceivingJobActionId();
        String name = retreiveTransportId(source, destination);
        // A second transport for the same pair replaces the first.
        transports.put(name, transport);
    }
    
    public static String retreiveTransportId(String sender, String receiver) 
    {
        String transportId = "T_";
        // Null ids concatenate as "null"; ids with underscores can give the same key, e.g. "A_B"
        // to "C" and "A" to "B_C" both give "T_A_B_C".
        transportId += sender + "_" + receiver;
        return transportId;
    }

    @Override
    public boolean hasNextJobAction(String currentJobActionId) 
    {
        Iterator<JobAction> jobActionIterator = jobActions.iterator();
        while(jobActionIterator.hasNext())
        {
            JobAction jobAction = jobActionIterator.next();
            if(jobAction.getJobActionId().equals(currentJobActionId))
            {
                // A match at the end does not stop the loop, so a later action with the same id
                // can still give true.
                if (jobActionIterator.hasNext()){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public List<JobActionStatusLogger> getJobActionStatusLoggers()
    {
        List<JobActionStatusLogger> loggers = new LinkedList<JobActionStatusLogger>();

        // Rebuilt on each call in action order, picking actions that also implement
        // JobActionStatusLogger.
        for (JobAction jobAction : this.jobActions) 
        {
            if(jobAction instanceof JobActionStatusLogger) 
            {
                loggers.add((JobActionStatusLogger) jobAction);
            }
        }
        
        return loggers;
    }

    @Override
    public List<JobTransactionAware> getJobTransactionAwareList() 
    {
        List<JobTransactionAware> transactionListeners = new LinkedList<JobTransactionAware>();
        
        // Same scan as for loggers, collecting actions that also implement JobTransactionAware.
        for (JobAction jobAction : this.jobActions) 
        {
            if(jobAction instanceof JobTransactionAware) 
            {
                transactionListeners.add((JobTransactionAware) jobAction);
            }
        }
        
        return transactionListeners;
    }
}
