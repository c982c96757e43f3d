/*
 * Describes a job as one source action followed by target actions, with transports keyed by sender
 * and receiver ids. Callers look up actions by id, walk them in order with hasNextJobAction and
 * getNextJobActionId, and ask getTransportType whether a hop between two actions goes through a
 * transport.
 */
package com.ec.frmw.is.dc.core.job;

import com.ec.frmw.is.dc.core.monitor.JobActionStatusLogger;
import com.ec.frmw.is.dc.core.transport.TransportSender;

import java.util.List;

public interface Job {
    
    /**
     * In DefaultJob, a registered transport between two actions gives INDIRECT, and none gives
     * DIRECT.
     */
    public static final String TRANSPORT_TYPE_INDIRECT = "TRANSPORT_TYPE_INDIRECT";
    public static final String TRANSPORT_TYPE_DIRECT   = "TRANSPORT_TYPE_DIRECT";

    void addTransport(TransportSender transport);
    JobIdentifier getJobId();
    boolean hasNextJobAction(String currentJobActionId);
    void setJobId(JobIdentifier jobId);
    
    int getNumberOfJobActions(); 
    void addJobAction(JobAction jobAction);
    List <JobAction> getJobActions();
    JobActionSource getJobActionSource();
    String getJobActionSourceId();
    TransportSender getTransport(String sourceId,String destinationId);
    void setJobActionSourceId(String sourceJobActionId);
    List<JobActionTarget> getTargetJobActions();
    JobActionTarget getJobAction(String destinationId);
    String getTransportType(String senderId, String receiverId);
    String getNextJobActionId(String currentJobActionId);
    
    public List<JobActionStatusLogger> getJobActionStatusLoggers();
    
    public List<JobTransactionAware> getJobTransactionAwareList();
}
