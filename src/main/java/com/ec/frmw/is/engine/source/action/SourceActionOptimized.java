/*
 * Runs one source job: it reads the job and configuration ids from the user event, takes the JMS
 * queue objects, source adapter, configuration and request grouping service from a dependency
 * container, and then branches on the adapter type. A row adapter's DTOs are sent as they come,
 * while a tag adapter is queried per tag group, request period and interval group, and its results
 * are packed into DTOs of up to 1000 samples before being sent. Each DTO goes to the queue as a
 * Base64 text message. Next-read times are then stored for tags that had no errors, and the
 * outcome becomes a response status of 0, 1 or 2. setupDependencies must fill the shared fields
 * before either processing path runs, and cleanup always runs afterwards.
 */
package com.ec.frmw.is.engine.source.action;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.ErrorObject;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.Base64;
import com.ec.frmw.is.engine.config.I_ConfigService;
import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.SourceException;
import com.ec.frmw.is.engine.exception.SystemException;
import com.ec.frmw.is.engine.model.I_DataTransferObject;
import com.ec.frmw.is.engine.model.I_RequestPeriod;
import com.ec.frmw.is.engine.model.I_SourceIntervalGroup;
import com.ec.frmw.is.engine.model.I_SourceTag;
import com.ec.frmw.is.engine.model.I_SourceTagGroup;
import com.ec.frmw.is.engine.model.I_Tag;
import com.ec.frmw.is.engine.model.I_TagStatus;
import com.ec.frmw.is.engine.model.impl.DataTransferObject;
import com.ec.frmw.is.engine.model.impl.DataTransferObjectContext;
import com.ec.frmw.is.engine.model.impl.ErrorService;
import com.ec.frmw.is.engine.model.impl.Tag;
import com.ec.frmw.is.engine.model.impl.TagStatus;
import com.ec.frmw.is.engine.source.I_RequestGroupingService;
import com.ec.frmw.is.engine.source.I_RowService;
import com.ec.frmw.is.engine.source.I_SourceService;
import com.ec.frmw.is.engine.source.I_TagService;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.naming.NamingException;
import javax.security.auth.login.LoginException;

/**
 * The Source Action fetches data from a source system, using a
 * specific Source Adapter, and sends it to the rest of the
 * system via a JMS queue.
 *
 * Taghandling is optimized, bundling tags with similar
 * retriever interval and time ranges.
 */
public class SourceActionOptimized extends AbstractBusinessAction {

    /**
     * Configuration of the source system
     */
    private I_ConfigService configService;

    /**
     * Adapter to be used for source system
     */
    private I_SourceService service;

    /**
     * Destination for every outgoing DTO message; filled from the dependency container in
     * setupDependencies.
     */
    private Queue queue;

    /**
     * Stopped and closed in cleanupDepedencies but never reset to null, so a later execute relies
     * on setupDependencies replacing it.
     */
    private QueueConnection queueConnection;

    /**
     * Session used to create one sender and one text message per DTO in sendMessage.
     */
    private QueueSession queueSession;
    
    /**
     * If nothing was injected through the setter, setupDependencies builds a
     * SourceActionDependencyContainer from the job context and configuration id, and the instance
     * then keeps it for later calls.
     */
    private I_SourceActionDependencyContainer dependecyContainer;
    
    /**
     * Any value given through the setter is overwritten by the container's request service in
     * setupDependencies.
     */
    private I_RequestGroupingService requestService;

    /**
     * Running counter of DTOs sent, shown in the debug log message
     * for each sent DTO
     */
    private static int dtoCount = 0;

    /**
     * Executes the source action for a job
     */
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        // The job id and configuration id come from the user event, so setUserEvent must be called
        // before execute.
        log.debug("execute in sourceaction called");
        UserEventResponse userEventResponse = new UserEventResponse();
        String jobId = userEvent.getParameter("jobid");
        String configurationId = userEvent.getParameter("configurationid");
        log.debug("jobid: " + jobId + "configurationid: " + configurationId);
        String userName = userEvent.getUserPrincipal().getName();
        try{
                // The context carries the user name and job id and is attached to every DTO sent
                // for this job.
                DataTransferObjectContext contextObject = new DataTransferObjectContext(userName, jobId);
                this.setupDependencies(contextObject, configurationId, conn);
                // The row check comes first, so an adapter that implements both interfaces takes
                // the row path.
                if (service instanceof I_RowService) {
                    this.processRowMessages(contextObject);
                    userEventResponse.setStatusCode(0);
                    userEventResponse.setText("Job " + jobId + " finished successfully");
                } else if (service instanceof I_TagService) {
                    I_TagStatus statusObject = this
                            .processTagMessages(contextObject);

                    // Status 1 means the job completed but the status object recorded at least one
                    // failed tag.
                    if (statusObject.getErrors().size() > 0) {
                        
                        Map<I_Tag, String> errorMap = statusObject.getErrors();
                        // Errors not mapping to a specific tag are logged separately
                        int specialError = 0;
                        // Errors keyed by a tag whose id starts with the special file-error prefix
                        // do not belong to a real tag, so each is written to the error database on
                        // its own.
                        for(I_Tag tag : errorMap.keySet()) { 
                          if(tag.getTagId().startsWith("SPECIAL_TAG_FILE_ERROR")) {
                              specialError++;
                              ErrorObject tmpErrorObject = new ErrorObject();
                              tmpErrorObject.addError(errorMap.get(tag));
                              this.writeErrorObjects(tmpErrorObject);
                          }
                        }
                       
                        // With no special errors, the full error count is reported.
                        if (specialError == 0) {
                            userEventResponse.setStatusCode(1);
                            userEventResponse.setText("Job " + jobId + 
                                    " finished with "
                                    + statusObject.getSuccessfulCount().size()
                                    + " successful tags and "
                                    + statusObject.getErrorCount().size()
                                    + " tags with errors");
                        } else {
                            // Special errors are subtracted from the reported tag error count; for
                            // example, an error count of 3 with 1 special error is reported as 2
                            // tags with errors.
                            userEventResponse.setStatusCode(1);
                            userEventResponse.setText("Job " + jobId + 
                                    " finished with "
                                    + statusObject.getSuccessfulCount().size()
                                    + " successful tags and "
                                    + (statusObject.getErrorCount().size()-specialError)
                                    + " tags with errors\n"+
                                    "In adittion there was one or more errors not mapping to a specific tag. Please see logs for more info. ");
                            
                        }
                    } else {
                        userEventResponse.setStatusCode(0);
                        userEventResponse.setText("Job " + jobId + 
                                " finished successfully");
                    }
                } else {
                    // An adapter of neither type ends the job here, and the catch below turns this
                    // into status 2.
                    throw new SourceException(
                            "Service "
                                    + service.getClass().getName()
                                    + " does not satisfy the expected service types Tag or Row");
                }
            } catch (SourceException e) {
                // Status 2 means the job failed; the exception message is put into the response
                // text.
                userEventResponse.setStatusCode(2);
                if (log.isDebugEnabled()) {
                    log.debug("Job " + jobId + " finished with SCADAException: ", e);
                }
                userEventResponse.setText("Job " + jobId + 
                        " finished with errors: " + e.getMessage());
            } catch (Exception e) {
                // This also catches runtime exceptions such as the EJBException that
                // processTagMessages throws for a SystemException.
                userEventResponse.setStatusCode(2);
                if (log.isDebugEnabled()) {
                    log.debug("Job" + jobId + " finished with Exception: ", e);
                }
                userEventResponse.setText("Job " + jobId + 
                        " finished with errors: " + e.getMessage());
            } finally {
                // Cleanup runs on every path, and a JMS or configuration failure during cleanup
                // overwrites the earlier status with 2 and a generic text.
                try {
                    this.cleanupDepedencies();
                } catch (JMSException e) {
                    userEventResponse.setStatusCode(2);
                    userEventResponse.setText("Job " + jobId + 
                            " finished with errors");
                } catch (ConfigurationException e) {
                    userEventResponse.setStatusCode(2);
                    userEventResponse.setText("Job " + jobId + 
                            " finished with errors");
                }
            }
            return userEventResponse;
    }

    public void setDependecyContainer(I_SourceActionDependencyContainer dependecyContainer) {
		this.dependecyContainer = dependecyContainer;
	}
    

	public void setRequestService(I_RequestGroupingService requestService) {
		this.requestService = requestService;
	}


	/**
	 * Stores the event in the inherited field that execute reads its parameters and user principal
	 * from.
	 */
	public void setUserEvent(UserEvent userEvent) {
        this.userEvent = userEvent;
    }
    

    /**
     * The connection is stopped before the session is closed, and the adapter is finalized last;
     * an exception at any step skips the steps after it.
     */
    private void cleanupDepedencies() throws JMSException, ConfigurationException{
        if (queueConnection != null) {
            queueConnection.stop();
        }
        if (queueSession != null) {
            queueSession.close();
        }
        if (queueConnection != null) {
            queueConnection.close();
        }
        if (service != null) {
            service.finalizeService();
        }
    }

    /**
     * Appends sample DTOs to dtos and fills the last DTO up to 1000 samples. When dtos is empty,
     * the incoming DTOs are added as they are. A sample DTO that already holds exactly 1000
     * samples is inserted before the last DTO, so the partly filled one stays at the end for
     * further filling. Otherwise its samples are copied one at a time: if the last DTO holds 998
     * and 5 samples arrive, 2 fill it to 1000 and the other 3 start a new DTO.
     */
    private void mergeDTOs(List <I_DataTransferObject> dtos, List <I_DataTransferObject> sampleDTOs) throws ConfigurationException {
        if(dtos.size() == 0) {
            // No previous samples to merge with
            dtos.addAll(sampleDTOs);
        }
        else {
            // Get last DTO as the iterator for previous merges
            I_DataTransferObject lastDTO = dtos.get(dtos.size() - 1);
            for(I_DataTransferObject sampleDTO: sampleDTOs) {
                if (sampleDTO.getSampleSize() == 1000) {
                    lastDTO = dtos.remove(dtos.size() - 1);
                    dtos.add(sampleDTO);
                    dtos.add(lastDTO);
                }
                else {
                    Iterator sampleIter = sampleDTO.getSampleIterator();
                    while(sampleIter.hasNext()) {
                        Object[] sample = (Object[])sampleIter.next();
                        if(lastDTO.getSampleSize() == 1000) {
                          lastDTO = new DataTransferObject();
                          // The new DTO takes its sample names and types from the DTO being
                          // merged.
                          lastDTO.setSampleTypes(sampleDTO.getSampleNames(), sampleDTO.getSampleTypes());
                          dtos.add(lastDTO);
                        }
                        lastDTO.addSample(sample);
                    }
                }
            }
        }
    }


    /**
     * Sends every DTO returned by the row adapter, marked with the configuration id and content
     * type I_ROW. Unlike the tag path, no next-read times are updated. Adapter, queue and encoding
     * failures are wrapped in SourceException.
     */
    private void processRowMessages(DataTransferObjectContext context) throws SourceException {
        try {
            I_RowService rowService = (I_RowService) service;
            List<I_DataTransferObject> dtos = rowService.getRows();
            log.info("Sending DTOs based on Row Service");
            for (I_DataTransferObject dto : dtos) {
                dto.setContext(context);
                dto.setMetaAttribute("META_ATTR_CONFIG_ID", configService.getSourceSystemConfigId());
                dto.setMetaAttribute("META_ATTR_CONTENT_TYPE", "I_ROW");
                this.sendMessage(dto);
            }
        } catch (AdapterException e) {
            throw new SourceException( "Message processing failed due to adapter error", e);
        } catch (JMSException e) {
            throw new SourceException(  "Message processing failed due to queue problems", e);
        } catch (IOException e) {
            throw new SourceException("Message processing failed when creating new message", e);
        }
    }

    private I_TagStatus processTagMessages(DataTransferObjectContext context) throws SourceException {

        // The status object is passed to every adapter call and collects per-tag errors and
        // counts; execute reads it to choose the response status.
        I_TagStatus statusObject = new TagStatus();
        // Keyed by tag id, so a tag that succeeds in several periods keeps only its last entry,
        // which carries its latest next-read.
        Map<String, I_SourceTag> successfullReads = new TreeMap<String, I_SourceTag>();
        try {
            
            ErrorObject errorObject = new ErrorObject(); 
            
            I_TagService tagService = (I_TagService) service;
         
            // Tags are grouped from the configured source and target tag lists, and each group is
            // validated before any data is requested.
            List<I_SourceTagGroup> tagGroups = requestService.getSourceTagGroups(configService.getSourceTagList(), configService.getTargetTagList());
            for(I_SourceTagGroup tagGroup : tagGroups) {
                List<I_SourceTag> sourceTags = tagGroup.getSourceTags();
                if (log.isDebugEnabled()) {
                    log.debug("Number of source tags found: " + sourceTags.size());
                }
                // Validates the requested tags
                tagService.validate(sourceTags);
                List<I_RequestPeriod> requestPeriods = requestService.getRequestPeriods(tagGroup);
                for(I_RequestPeriod requestPeriod : requestPeriods) {
                    // A new list per period means each period's DTOs are sent before the next
                    // period is queried.
                    List<I_DataTransferObject> dtos = new LinkedList<I_DataTransferObject>();
                    List<I_SourceIntervalGroup> sourceIntervalGroups = requestPeriod.getSourceIntervalGroups();
                    for(I_SourceIntervalGroup intervalGroup : sourceIntervalGroups) {
                        Map<Integer, Map<String, Integer>> functionMap = intervalGroup.getFunctionMap();
                        Map<String, Date> nextReadMap = intervalGroup.getNextReadMap();
                        // A function code of 0 requests raw samples, and any other code requests
                        // an aggregation with that code.
                        for(Integer sourceFunction : functionMap.keySet()) {
                            Map<String, Integer> requestTags = functionMap.get(sourceFunction);
                            List<I_DataTransferObject> sampleDTOs = null;
                            
                            //Processing latest values for tags
                            Set <String> keySet = requestTags.keySet();
                            Map<String, Integer> lastSampleTags = new TreeMap<String, Integer>();
                            // Only tags whose next-read time exactly equals the period start,
                            // compared in milliseconds, also get their latest value fetched at
                            // that start time.
                            for(String tag : keySet) {
                                if(nextReadMap.containsKey(tag)){
                                    Date nextRead = nextReadMap.get(tag);
                                    if((nextRead.getTime()) == (requestPeriod.getFromDate().getTime())) {
                                        lastSampleTags.put(tag, requestTags.get(tag));
                                    }
                                } else {
                                    // A tag missing from the next-read map aborts the whole job.
                                    // DTOs of earlier periods have already been sent, but no
                                    // next-read times are stored, because changeNextRead is never
                                    // reached.
                                    throw new SourceException("Tag not present in nextReadMap.");
                                }
                            }
                            if (lastSampleTags.size() > 0) {
                                // Latest values are merged before the period's samples, so they
                                // come first in the sent DTOs.
                                List <I_DataTransferObject> lastSampleDTOs = tagService.getLatest(lastSampleTags, requestPeriod.getFromDate(), statusObject);
                                if (lastSampleDTOs != null) {
                                    this.mergeDTOs(dtos, lastSampleDTOs);
                                }
                            }
                            if (sourceFunction.intValue() == 0) {
                                sampleDTOs = tagService.getSamples(requestTags, requestPeriod.getFromDate(), requestPeriod.getToDate(), intervalGroup.getSourceInterval(), statusObject);
                            } else {
                                // Aggregations are requested with the function code and two empty
                                // string arguments.
                                sampleDTOs = tagService.getAggregation(requestTags, requestPeriod.getFromDate(), requestPeriod.getToDate(), intervalGroup.getSourceInterval(), sourceFunction, "", "", statusObject);
                            }
                            // A null result from the adapter adds nothing for this function.
                            if (sampleDTOs != null) {
                                this.mergeDTOs(dtos, sampleDTOs);
                            }
                        }
                    }
                    log.info("Sending DTOs for period "+requestPeriod.getFromDate()+" - "+requestPeriod.getToDate());
                    for (I_DataTransferObject dto : dtos) {
                        dto.setContext(context);
                        dto.setMetaAttribute("META_ATTR_CONFIG_ID", configService.getSourceSystemConfigId());
                        dto.setMetaAttribute("META_ATTR_CONTENT_TYPE", "I_SAMPLE");
                        this.sendMessage(dto);
                    }
                    // For each tag in the period, every matching source tag in the group is moved
                    // forward to the period end, unless the status object holds an error for that
                    // tag id.
                    List <String> tagList = requestService.getTags(requestPeriod);
                    Map<I_Tag, String> errorMap = statusObject.getErrors();
                    for (String tag : tagList) {
                        boolean foundMatch = false;
                        for (I_SourceTag sourceTag : sourceTags) {
                            if (sourceTag.getTagId().equals(tag)) {
                                I_Tag tmpTag = new Tag(tag);
                                // The lookup builds a new Tag from the id, so it depends on Tag's
                                // equality matching the keys the adapter stored. Errors persist in
                                // the map, so a tag that failed in an earlier period is not moved
                                // forward in later ones.
                                if(!errorMap.containsKey(tmpTag)){
                                    if (log.isDebugEnabled()) {
                                        log.debug("Setting next_read for tag: "+tag+ " to: "+requestPeriod.getToDate());
                                    }
                                    sourceTag.setNextRead(requestPeriod.getToDate());
                                    successfullReads.put(sourceTag.getTagId(), sourceTag);
                                }
                                foundMatch = true;
                            }
                        }
                        if(!foundMatch){
                            // A period tag with no match in the group's source tags aborts the job
                            // before any next-read times are stored.
                            throw new SourceException("Did not find any tags in sourceTags mapping tag: "+tag+" given from requestPeriod.");
                        }
                    }
                }
            }
            
            // Next-read times are stored once, after all groups and periods have been processed.
            configService.changeNextRead(successfullReads);
            // Writes any errors to error db
            this.writeErrorObjects(errorObject);
            return statusObject;
        } catch (AdapterException e) {
            throw new SourceException( "Message processing failed due to adapter error", e);
        } catch (ConfigurationException e) {
            throw new SourceException( "Message processing failed due to configuration errors", e);
        } catch (JMSException e) {
            throw new SourceException( "Message processing failed due to queue problems", e);
        } catch (IOException e) {
            throw new SourceException( "Message processing failed when creating new message", e);
        } catch (SystemException e) {
            // A SystemException is not turned into a SourceException; it is rethrown as an
            // EJBException, a runtime exception.
            throw new EJBException("Caught SystemException, should rollback: ", e);
        } 
    }
    
    /**
     * Sets the sequential flag from the configuration, Base64-encodes the DTO into a text message
     * body, and sends it with a sender created just for this message and closed afterwards.
     */
    private void sendMessage(I_DataTransferObject dto) throws JMSException, IOException {
        dto.setDataSequential(configService.isSamplesSequential());
        QueueSender send = this.queueSession.createSender(this.queue);

        TextMessage tm = this.queueSession
                .createTextMessage(new Base64().encode(dto));
        if (log.isDebugEnabled()) {
            // The static counter is shared by all instances and only grows when debug logging is
            // enabled, because the increment sits inside this log call.
            log.debug("Sending message containing dto with "
                    + dto.getSampleSize() + " samples (#DTO Count since startup: " + SourceActionOptimized.dtoCount++ + ")");
        }
        send.send(tm);
        send.close();
    }

    /**
     * Fills the shared fields before any processing. The adapter is created with the caller's JDBC
     * connection, and a tag adapter also gets the container's interval service.
     */
    private void setupDependencies(DataTransferObjectContext context, String configurationId, Connection con)
                                                                                        throws JMSException,
                                                                                        SourceException,
                                                                                        NamingException,
                                                                                        ConfigurationException,
                                                                                        RemoteException, LoginException, CreateException, SystemException {
        if (dependecyContainer == null) {
            dependecyContainer = new SourceActionDependencyContainer(context, configurationId);
        }
        queue = this.dependecyContainer.getQueue();
        queueConnection = this.dependecyContainer.getQueueConnection();
        queueSession = this.dependecyContainer.getQueueSession();
        service = this.dependecyContainer.getSourceService(con);
        configService = this.dependecyContainer.getECISConfig();
        if (service instanceof I_TagService) {
            ((I_TagService) service).setRequestIntervalService(this.dependecyContainer.getIntervalService());
        }
        this.requestService = this.dependecyContainer.getRequestService();
    }

    /**
     * Builds an error service from the error object, the configured system, the source system
     * config id and the origin "SourceAction", then logs it to the database; configService must
     * already be set.
     */
    private void writeErrorObjects(ErrorObject errorObject) throws ConfigurationException, SystemException {
        ErrorService errorService = new ErrorService(errorObject,configService.getEcSystem(),configService.getSourceSystemConfigId(), "SourceAction");
        errorService.logToDatabase();
    }
}
