/*
 * Runs one source job described by a user event and reports the result on a UserEventResponse.
 * execute first pulls the JMS queue objects, source service, configuration, interval service and
 * DTO service from a dependency container into instance fields, and every later step reads those
 * fields. It then overlays the event parameters on the source-system parameters and picks a path
 * by the service's runtime type. The row path fetches row DTOs, and the tag path builds request
 * intervals per tag and fetches data by each tag's function code. On both paths each DTO is
 * stamped with meta attributes, optionally merged through the DTO service, and sent either as
 * Base64 text on JMS or into the DTO table, after which the JMS resources are closed in a finally
 * block.
 */
package com.ec.frmw.is.engine.source.action;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.ErrorObject;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.Base64;
import com.ec.eccore.util.date.DateHelper;
import com.ec.frmw.is.engine.adapter.UserEventTransporter;
import com.ec.frmw.is.engine.config.I_ConfigService;
import com.ec.frmw.is.engine.data.DTOStorageDAO;
import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.MergeException;
import com.ec.frmw.is.engine.exception.SourceException;
import com.ec.frmw.is.engine.exception.SystemException;
import com.ec.frmw.is.engine.model.I_DataTransferObject;
import com.ec.frmw.is.engine.model.I_RequestInterval;
import com.ec.frmw.is.engine.model.I_SourceTag;
import com.ec.frmw.is.engine.model.I_Tag;
import com.ec.frmw.is.engine.model.I_TagStatus;
import com.ec.frmw.is.engine.model.impl.DataTransferObject;
import com.ec.frmw.is.engine.model.impl.DataTransferObjectContext;
import com.ec.frmw.is.engine.model.impl.ErrorService;
import com.ec.frmw.is.engine.model.impl.Tag;
import com.ec.frmw.is.engine.model.impl.TagStatus;
import com.ec.frmw.is.engine.process.service.CSVOutService;
import com.ec.frmw.is.engine.source.I_DataTransferObjectService;
import com.ec.frmw.is.engine.source.I_RequestIntervalService;
import com.ec.frmw.is.engine.source.I_RowService;
import com.ec.frmw.is.engine.source.I_SourceService;
import com.ec.frmw.is.engine.source.I_TagService;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.ejb.CreateException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.naming.NamingException;
import javax.security.auth.login.LoginException;

/**
 * This class represents the logical actions that the SourceSystem adapter is
 * doing in order to implement the interface. Contains code for setting up
 * dependencies and adding appender to the connection and jEventTransporter
 * assosiated with the conection.
 */
public class SourceAction extends AbstractBusinessAction {

    /**
     * Static counter shared by every instance of this class; it only advances inside the debug-log
     * branch of sendMessageJMS, so it counts messages only while debug logging is enabled.
     */
    private static int                        dtoCount                  = 0;

    /**
     * Filled by setupDependencies and read by nearly every later step (parameters, tag list,
     * merging flag, JMS-or-table choice), so it is null until execute has called
     * setupDependencies.
     */
    private I_ConfigService                      config;

    /**
     * May be injected through setDependecyContainer before execute; when still null,
     * setupDependencies builds a SourceActionDependencyContainer from the job context and
     * configuration id.
     */
    private I_SourceActionDependencyContainer dependecyContainer;

    /**
     * Destination for sendMessageJMS; it is only used when the configuration selects JMS delivery.
     */
    private Queue                             queue;

    /**
     * Stopped and closed by cleanupDepedencies at the end of every execute call, whether the job
     * succeeded or failed.
     */
    private QueueConnection                   queueConnection;

    /**
     * Creates one sender and one text message per DTO in sendMessageJMS, and is closed before the
     * connection during cleanup.
     */
    private QueueSession                      queueSession;

    /**
     * Its runtime type decides the path: I_RowService leads to processRowMessages, I_TagService to
     * processTagMessages, and any other type ends the job with status 2.
     */
    private I_SourceService                      sourceService;

    /**
     * Splits a tag's read window into request intervals and aligns start and end times to the
     * tag's read phase; setupDependencies also hands it to tag services.
     */
    private I_RequestIntervalService             intervalService;

    /**
     * Merges DTOs into the aggregate through getDTOs; setupDependencies sets its row limit from
     * the configuration before any DTO is processed.
     */
    private I_DataTransferObjectService       dtoService;

    /**
     * Runs the source job for the configuration given in the user event and
     * reports the outcome on the returned response.
     */
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        // The response collects the outcome: status 0 for success, 1 for finished with errors or
        // warnings, 2 for failure, plus a text and attributes.
        log.debug("execute in sourceaction called");
        UserEventResponse userEventResponse = new UserEventResponse();

        // The job id is stored on the response before processing because both processing methods
        // read it back from the response attribute "jobid" to stamp each DTO.
        String jobId = userEvent.getParameter("jobid");
        userEventResponse.setAttribute("jobid", jobId);
        String configurationId = userEvent.getParameter("configurationid");

        log.debug("jobid: " + jobId + "configurationid: " + configurationId);
        // The caller's principal name and the job id form the context that is set on every DTO
        // sent by this job.
        String userName = userEvent.getUserPrincipal().getName();

        try {
            DataTransferObjectContext contextObject = new DataTransferObjectContext(userName, jobId);

            // Must run before setUserEventParameters and the processing calls, because config,
            // sourceService and the other fields are assigned here.
            setupDependencies(contextObject, configurationId, conn);
            // Event parameters are copied over the configured source-system parameters, so later
            // lookups such as CALLBACK_CLASSPATH see the event's values.
            setUserEventParameters(config, userEvent);

            // I_RowService is tested first, so a service implementing both interfaces takes the
            // row path.
            if (sourceService instanceof I_RowService) {
                // The transporter registration is made only on the row path, while the matching
                // jobTerminated call in the finally block runs on every path.
                addLog4jAppender(configurationId, jobId, userEventResponse);
                processRowMessages(contextObject, userEventResponse, conn);
                // A status of 1 (for example after a CSV write failure inside processRowMessages)
                // or 2 is kept; any other status code is replaced with 0 and a success text.
                if ((userEventResponse.getStatusCode() != 2)
                        && (userEventResponse.getStatusCode() != 1)) {
                    userEventResponse.setStatusCode(0);
                    userEventResponse.setText("Job " + jobId + " finished successfully");
                }
            } else if (sourceService instanceof I_TagService) {
                // Returns the status merged over all tags; any processing failure arrives here as
                // a SourceException instead, handled by the catch below.
                I_TagStatus statusObject = processTagMessages(contextObject, userEventResponse, conn);
                // At least one tag error: special errors and special warnings are written to the
                // database one by one, and their counts are subtracted from the totals in the
                // text.
                if (statusObject.getErrors().size() > 0) {
                    Map<I_Tag, String> errorMap = statusObject.getErrors();
                    int specialError = 0;
                    int specialWarning = 0;
                    // Keys starting with SPECIAL_TAG_FILE_ERROR do not stand for a real tag; each
                    // such entry gets its own ErrorObject and database write, and is counted so
                    // the text can exclude it.
                    for (I_Tag tag : errorMap.keySet()) {
                        if (tag.getTagId().startsWith("SPECIAL_TAG_FILE_ERROR")) {
                            specialError++;
                            ErrorObject tmpErrorObject = new ErrorObject();
                            tmpErrorObject.addError(errorMap.get(tag));
                            writeErrorObjects(tmpErrorObject);
                        }
                    }
                    // Special warnings are also handled in the error branch, so the text reports
                    // them apart from per-tag warnings.
                    Map<I_Tag, String> warningMap = statusObject.getWarnings();
                    for (I_Tag tag : warningMap.keySet()) {
                        if (tag.getTagId().startsWith("SPECIAL_TAG_WARNING")) {
                            specialWarning++;
                            ErrorObject tmpErrorObject = new ErrorObject();
                            tmpErrorObject.addWarning(warningMap.get(tag));
                            writeErrorObjects(tmpErrorObject);
                        }
                    }
                    // Both branches set status 1 and differ only in the text. Example: error count
                    // map of 3 tags with 1 special entry gives "2 tags with errors" plus the note
                    // about errors not mapped to a tag.
                    if ((specialError == 0) && (specialWarning == 0)) {
                        userEventResponse.setStatusCode(1);
                        userEventResponse.setText("Job " + jobId + " finished with "
                                + statusObject.getSuccessfulCount().size() + " successful tags, "
                                + statusObject.getWarningCount().size() + " tags with warnings and "
                                + statusObject.getErrorCount().size() + " tags with errors");
                    } else {
                        userEventResponse.setStatusCode(1);
                        userEventResponse.setText("Job " + jobId + " finished with "
                                + statusObject.getSuccessfulCount().size() + " successful tags, "
                                + (statusObject.getWarningCount().size() - specialWarning) + " tags with warnings and "
                                + (statusObject.getErrorCount().size() - specialError) + " tags with errors\n"
                                + "In adittion there was one or more errors not mapping to a specific tag. Please see logs for more info. ");
                    }

                } else {
                    // No errors but some warnings: special warnings are written to the database
                    // and the status is 1 either way.
                    if (statusObject.getWarnings().size() > 0) {
                        Map<I_Tag, String> warningMap = statusObject.getWarnings();
                        int specialWarning = 0;
                        for (I_Tag tag : warningMap.keySet()) {
                            if (tag.getTagId().startsWith("SPECIAL_TAG_WARNING")) {
                                specialWarning++;
                                ErrorObject tmpErrorObject = new ErrorObject();
                                tmpErrorObject.addWarning(warningMap.get(tag));
                                writeErrorObjects(tmpErrorObject);
                            }
                        }
                        // No special warning among the warnings, so the full warning count is
                        // reported.
                        if (specialWarning == 0) {
                            userEventResponse.setStatusCode(1);
                            userEventResponse.setText("Job " + jobId + " finished with "
                                    + statusObject.getSuccessfulCount().size() + " successful tags and "
                                    + statusObject.getWarningCount().size() + " tags with warnings.");
                        } else {
                            // The special warnings are subtracted from the warning count before it
                            // is put into the text. Example: 4 warning tags, 1 special, gives 3.
                            userEventResponse.setStatusCode(1);
                            userEventResponse.setText("Job " + jobId + " finished with "
                                    + statusObject.getSuccessfulCount().size() + " successful tags and "
                                    + (statusObject.getWarningCount().size() - specialWarning) + " tags with errors\n"
                                    + "In adittion there was one or more warnings not mapping to a specific tag. Please see logs for more info. ");
                        }

                    } else if (statusObject.getSuccessfulCount().size() > 0) {
                        // No errors and no warnings, with at least one tag counted as successful.
                        userEventResponse.setStatusCode(0);
                        userEventResponse.setText("Job " + jobId + " finished with "
                                + statusObject.getSuccessfulCount().size() + " successfull tags");
                    } else {
                        // No errors, warnings or successes recorded, for example with an empty
                        // source tag list; still status 0.
                        userEventResponse.setStatusCode(0);
                        userEventResponse.setText("Job " + jobId + " finished successfully.");
                    }
                }
                if (statusObject != null) {
                    // The whole status object is attached under ECIS_STATUS so the caller can read
                    // per-tag results beyond the summary text.
                    String name = "ECIS_STATUS";
                    userEventResponse.setAttribute(name, statusObject);
                }
            } else {
                // Any other service type is a configuration problem; this exception is caught just
                // below and turns into status 2.
                throw new SourceException("Service " + sourceService.getClass().getName()
                        + " does not satisfy the expected service types Tag or Row");
            }

        } catch (SourceException e) {
            // Both catch blocks set status 2 and put the exception message in the text; only the
            // log line differs.
            userEventResponse.setStatusCode(2);
            log.error("Job " + jobId + " finished with SCADAException: ", e);
            userEventResponse.setText("Job " + jobId + " finished with errors: " + e.getMessage());
        } catch (Exception e) {
            userEventResponse.setStatusCode(2);
            log.error("Job" + jobId + " finished with Exception: ", e);
            userEventResponse.setText("Job " + jobId + " finished with errors: " + e.getMessage());
        } finally {
            try {
                // Runs in finally so queue resources are released after success and after failure;
                // a JMS or configuration failure here overrides any earlier status with 2 and a
                // generic error text.
                cleanupDepedencies();
            } catch (JMSException e) {
                userEventResponse.setStatusCode(2);
                userEventResponse.setText("Job " + jobId + " finished with errors");
            } catch (ConfigurationException e) {
                userEventResponse.setStatusCode(2);
                userEventResponse.setText("Job " + jobId + " finished with errors");
            }
            // Called on every path, including the tag path where no appender was registered.
            removeLog4jAppender(configurationId, jobId);
        }
        return userEventResponse;
    }

    /**
     * Event values win on duplicate keys because putAll runs after the configured map is read.
     * Example: config has A=1, event has A=2, result A=2.
     */
    private void setUserEventParameters(I_ConfigService config, UserEvent userEvent) {
        // The map returned by the configuration is changed in place and then set back through
        // setSourceSystemParameters.
        Map parameters = config.getSourceSystemParameters();
        // This call is spelled getParmeters on UserEvent and must stay that way.
        Map ueParams = userEvent.getParmeters();
        parameters.putAll(ueParams);
        config.setSourceSystemParameters(parameters);
    }

    /**
     * Ends the transporter registration made under the same configuration id and job id pair.
     */
    private void removeLog4jAppender(String configurationId, String jobId) {
        UserEventTransporter.instance.jobTerminated(configurationId, jobId);
    }

    /**
     * Registers the response with the singleton transporter under this configuration id and job
     * id; removeLog4jAppender undoes it with the same pair.
     */
    private void addLog4jAppender(String configId, String jobId, UserEventResponse userEventResponse) {
        UserEventTransporter.instance.setAppender(configId, jobId, userEventResponse);
    }

    /**
     * A container set here before execute is used as is, and setupDependencies does not build its
     * own.
     */
    public void setDependecyContainer(I_SourceActionDependencyContainer dependecyContainer) {
        this.dependecyContainer = dependecyContainer;
    }

    /**
     * The event read by execute for job id, configuration id and principal, and by
     * setupDependencies for row-service parameters.
     */
    public void setUserEvent(UserEvent userEvent) {
        this.userEvent = userEvent;
    }

    /**
     * The nested finally blocks make sure the session close and the connection close are each
     * attempted even when stop or the session close throws; the first exception still propagates.
     * finalizeService runs only if none of the JMS steps threw.
     */
    private void cleanupDepedencies() throws JMSException, ConfigurationException {
        try {
            // Null checks cover a setupDependencies call that failed before the JMS fields were
            // assigned.
            if (queueConnection != null) {
                queueConnection.stop();
            }
        } finally {
            try {
                if (queueSession != null) {
                    queueSession.close();
                }
            } finally {
                if (queueConnection != null) {
                    queueConnection.close();
                }
            }
        }
        if (sourceService != null) {
            sourceService.finalizeService();
        }
    }

    /**
     * Method representing the whole process of polling rows from the row
     * service and finally sending these rows as messages, either on a JMS
     * destination or into the DTO table.
     * 
     * @throws SourceException
     */
    protected void processRowMessages(DataTransferObjectContext context, UserEventResponse userEventResponse,
            Connection conn) throws SourceException {
        // Holds the merged DTO across all rows of the job; it is created from the first DTO merged
        // and sent once after the loop.
        I_DataTransferObject aggregatedDTO = null;
        try {
            // With merging on, each row DTO goes through the DTO service; with it off, each row
            // DTO is sent as its own message.
            boolean dtoMergingEnabled = config.isDTOMergingEnabled();
            I_RowService rowService = (I_RowService) sourceService;
            // All rows are fetched in one call before any is stamped or sent.
            List<I_DataTransferObject> dtos = rowService.getRows();
            log.info("Sending DTOs based on Row Service");
            CSVOutService csvOutService = null;
            // Numbers each message sent in this job; together with srcAndDate it forms the DTO id.
            // Example: config SRC, counter 3 gives SRC_<sysdate>_3.
            int dtoStatusCount = 0;
            // Stays an empty string when CALLBACK_CLASSPATH is absent; sendMessage stamps it on
            // every DTO either way.
            String callbackClasspath = "";
            if (config.getSourceSystemParameters().containsKey("CALLBACK_CLASSPATH")) {
                callbackClasspath = (String) config.getSourceSystemParameters().get("CALLBACK_CLASSPATH");
            }
            // Built once, so every DTO id in this job shares the same date prefix and differs only
            // by the counter.
            String srcAndDate = config.getSourceSystemConfigId() + "_" + DateHelper.getCurrentSysdate();
            String jobId = (String) userEventResponse.getAttribute("jobid");
            List<String> dtoIds = new ArrayList<String>();
            for (I_DataTransferObject dto : dtos) {
                // Context and the two meta attributes are set before CSV output and merging, so
                // copies and aggregates made from this DTO can read them.
                dto.setContext(context);
                dto.setMetaAttribute("META_ATTR_CONFIG_ID", config.getSourceSystemConfigId());
                dto.setMetaAttribute("META_ATTR_CONTENT_TYPE", "I_ROW");
                // Only DTOs carrying CSV_OUTFILE are written to file; the CSV service is created
                // once on the first such DTO and reused for the rest.
                if (dto.getMetaAttribute("CSV_OUTFILE") != null) {
                    try {
                        if (csvOutService == null) {
                            csvOutService = new CSVOutService();
                        }
                        csvOutService.process(dto, new ErrorObject());
                    } catch (ConfigurationException e) {
                        log.error("error writing rows to file", e);
                        userEventResponse.setStatusCode(1);
                        userEventResponse.setText("Error writing to file due to " + e.getMessage());
                    }
                }
                if (dtoMergingEnabled) {
                    String id;
                    try {
                        // The aggregate takes its sample names, sample classes and context from
                        // the first DTO merged into it.
                        if (aggregatedDTO == null) {
                            aggregatedDTO = new DataTransferObject();
                            Class[] dtoClasses = dto.getSampleClasses();
                            String[] dtoStrings = dto.getSampleNames();
                            try {
                                aggregatedDTO.setSampleTypes(dtoStrings, dtoClasses);
                                aggregatedDTO.setContext(dto.getContext());
                            } catch (ConfigurationException e) {
                                // Turned into MergeException so the catch below sends the current
                                // DTO unmerged instead of failing the job.
                                throw new MergeException("Could not merge DTO into aggregated DTO ", e);
                            }

                        }
                        // Whatever DTOs the service returns are sent now, each with the next
                        // counter value; the aggregate itself is only sent after the loop.
                        List<I_DataTransferObject> transferableDTOs = getDTOs(aggregatedDTO, dto);
                        if (transferableDTOs.size() > 0) {
                            for (I_DataTransferObject tempDTO : transferableDTOs) {
                                dtoStatusCount++;
                                id = srcAndDate + "_" + dtoStatusCount;
                                this.sendMessage(tempDTO, callbackClasspath, id, jobId, dtoIds, config.getUseJMS(), conn);
                            }
                        }
                    } catch (MergeException e) {
                        // A DTO that cannot be merged is still delivered, with its own id from the
                        // same counter.
                        log.warn("DTO could not be merged into a common DTO. Sending it separatly");
                        dtoStatusCount++;
                        id = srcAndDate + "_" + dtoStatusCount;
                        sendMessage(dto, callbackClasspath, id, jobId, dtoIds, config.getUseJMS(), conn);
                    }
                } else {
                    dtoStatusCount++;
                    String id = srcAndDate + "_" + dtoStatusCount;
                    sendMessage(dto, callbackClasspath, id, jobId, dtoIds, config.getUseJMS(), conn);
                }
            }
            // The aggregate is sent last and only if at least one DTO reached the merging branch.
            // Example: 3 rows, service returns nothing each time, so a single message with id
            // srcAndDate_1.
            if (dtoMergingEnabled) {
                if (aggregatedDTO != null) {
                    dtoStatusCount++;
                    String id = srcAndDate + "_" + dtoStatusCount;
                    sendMessage(aggregatedDTO, callbackClasspath, id, jobId, dtoIds, config.getUseJMS(), conn);
                } else {
                    log.debug("aggregatedDTO is null, not sending any DTO");
                }
            }
            // The count equals the number of sendMessage calls and matches the size of dtoIds.
            userEventResponse.setAttribute("ECIS_STATUS_DTOCOUNT", dtoStatusCount);
            userEventResponse.setAttribute("ECIS_DTOS", dtoIds);
        } catch (AdapterException e) {
            // Only adapter failures ask the configuration to degrade; queue, IO and configuration
            // failures are just wrapped.
            log.error("Failed to process rows in adapter. Requesting degrade of adapter. Exception: ", e);
            config.degradeConfiguration();
            throw new SourceException("Message processing failed", e);
        } catch (JMSException e) {
            throw new SourceException("Message processing failed due to queue problems", e);
        } catch (IOException e) {
            throw new SourceException("Message processing failed when creating new message", e);
        } catch (ConfigurationException e) {
            throw new SourceException("ConfigurationException caught: ", e);
        } 
    }

    private List<I_DataTransferObject> getDTOs(I_DataTransferObject aggregatedDTO, I_DataTransferObject dto)
            throws MergeException {
        // Thin wrapper so both processing paths merge through the same DTO service call; the
        // returned list may be empty.
        List<I_DataTransferObject> transferableDTOs = dtoService.createTransferableDTO(aggregatedDTO, dto);
        return transferableDTOs;
    }

    /**
     * Method representing the whole process of polling data for the source
     * tags, validation of these tags and finally sending the data as messages,
     * either on a JMS destination or into the DTO table.
     * 
     * @throws SourceException
     */
    private I_TagStatus processTagMessages(DataTransferObjectContext context, UserEventResponse userEventResponse,
            Connection conn) throws SourceException {
        // Overall status, filled one tag at a time by mergeStatusObjects and returned to execute.
        I_TagStatus statusObject = new TagStatus();
        // Tags read without a from time, keyed by tag id; passed to changeNextRead and cleared
        // after each tag, so each call carries only the current tag.
        Map<String, I_SourceTag> successfullReads = new LinkedHashMap<String, I_SourceTag>();
        // Tags read with an explicit from time; it is never cleared, so every clearFromAndToTime
        // call receives all such tags seen so far in the job.
        Map<String, I_SourceTag> successfullReadsFromTo = new LinkedHashMap<String, I_SourceTag>();
        I_DataTransferObject aggregatedDTO = null;
        // Keyed by the formatted tag start time; each value maps tag id to a map of sample count,
        // end read, warnings and errors, and is returned as ECIS_RESULTS.
        Map<String, Map> sourceRunResultMap = new HashMap<String, Map>();
        try {
            // Collects error texts from every tag and is written to the database once, after all
            // tags have been processed.
            ErrorObject errorObject = new ErrorObject();
            I_TagService tagService = (I_TagService) sourceService;
            List<I_SourceTag> sourceTags = config.getSourceTagList();
            boolean dtoMergingEnabled = config.isDTOMergingEnabled();
            if (log.isDebugEnabled()) {
                log.debug("Number of source tags found: " + sourceTags.size());
            }
            // All tags are validated up front, before any data is requested.
            tagService.validate(sourceTags);
            String callbackClasspath = "";
            if (config.getSourceSystemParameters().containsKey("CALLBACK_CLASSPATH")) {
                callbackClasspath = (String) config.getSourceSystemParameters().get("CALLBACK_CLASSPATH");
            }
            // Runs across all intervals and all tags, so the numeric suffix of every DTO id is
            // distinct within the job.
            long dtoStatusCount = 0;
            List<String> dtoIds = new ArrayList<String>();
            String jobId = (String) userEventResponse.getAttribute("jobid");
            // Summed over all intervals of one tag and reset to zero after the tag's result entry
            // is written.
            int samplesRetrievedForTag = 0;
            Date tagStartTime = null;
            Date tagEndTime = null;
            for (I_SourceTag sourceTag : sourceTags) {
                // Reset per tag since it might be changed below.
                tagStartTime = sourceTag.getNextRead();
                // Without a from time both ends start at next read, and the interval loop later
                // widens them to the intervals actually requested, for the result map.
                tagEndTime = sourceTag.getNextRead();
                if (log.isDebugEnabled()) {
                    log.debug("sourceTag.getFromTime(): " + sourceTag.getFromTime());
                    log.debug("sourceTag.getToTime(): " + sourceTag.getToTime());
                }

                // A from time marks a historical read: the window starts there instead of at next
                // read.
                if (sourceTag.getFromTime() != null) {
                    tagStartTime = sourceTag.getFromTime();
                    // Align start with the next read phase, but only when
                    // not a sampled value
                    if (sourceTag.getFunction() != 0) {
                        // Aligned to the phase given by next read and the source interval, so
                        // aggregated periods line up with regular reads.
                        tagStartTime = intervalService.alignTimeAccordingToNextRead(tagStartTime,
                                sourceTag.getNextRead(), sourceTag.getSourceInterval());
                    }
                    // A to time is only used together with a from time; otherwise the end comes
                    // from the tag's end read further down.
                    if (sourceTag.getToTime() != null) {
                        tagEndTime = sourceTag.getToTime();
                        // Align end with the next read phase
                        tagEndTime = intervalService.adjustEndTimeAlignNextRead(tagEndTime, sourceTag.getNextRead(),
                                sourceTag.getSourceInterval());
                    }
                }
                log.debug("tagStartTime: " + tagStartTime + " tagEndTime: " + tagEndTime);
                // Per-tag status handed to every service call for this tag and merged into the
                // overall status after its intervals.
                I_TagStatus activeTagTagStatus = new TagStatus();
                String tagId = sourceTag.getTagId();
                Tag thisTag = new Tag();
                thisTag.setTagId(tagId);
                Integer dataType = sourceTag.getDataType();
                if (log.isDebugEnabled()) {
                    log.debug("Datatype for tag: '" + tagId + "' is: " + dataType);
                }
                // Holds a single entry, tag id to data type, because the tag service methods take
                // a map of tags.
                Map<String, Integer> tags = new TreeMap<String, Integer>();
                tags.put(tagId, dataType);
                log.debug("Tags before getLatest: " + tags);
                List<I_DataTransferObject> lastSamples = null;

                // For raw samples with target function AVG (case ignored), the latest sample at
                // next read is fetched once so it can be put in front of the first returned data.
                if (sourceTag.getFunction() == 0) {
                    // Function == 0, getSamples
                    // preload last sample before start read / FROM..
                    if ("AVG".equalsIgnoreCase(sourceTag.getTargetFunction())) {
                        lastSamples = tagService.getLatest(tags, sourceTag.getNextRead(), activeTagTagStatus);
                        if (lastSamples != null) {
                            if (lastSamples.size() > 0 && log.isDebugEnabled()) {
                                log.debug("Last sample found for tag " + tagId);
                            }
                        } else if (log.isDebugEnabled()) {
                            log.debug("No last sample found for tag " + tagId);
                        }
                    }
                }
                // A value of -1 selects the overloads without a maximum request length; any other
                // value is passed on to limit each interval.
                int maxRequestInterval = config.getMaxRequestInterval();
                List<I_RequestInterval> intervals = null;
                if (sourceTag.getFromTime() != null) {
                    // check that the end date is not in the future
                    int sourceD = sourceTag.getSourceDelay();

                    // Latest allowed end is end read minus the source delay, with milliseconds
                    // dropped. Example: end read 12:00:00.500 and delay 60 give 11:59:00.
                    Calendar tmpCalendar = com.ec.frmw.is.engine.util.DateHelper.toCalendar(sourceTag
                            .getEndRead());
                    // Removes milliseconds to avoid rounding problems
                    tmpCalendar.set(Calendar.MILLISECOND, 0);
                    tmpCalendar.add(Calendar.SECOND, -sourceD);
                    int compareValue = tagEndTime.compareTo(tmpCalendar.getTime());
                    // A requested end past that limit is clamped to end read and the delay is kept
                    // so the interval service applies it; otherwise the delay is set to 0 because
                    // the requested end already lies far enough in the past.
                    if (compareValue > 0) {
                        log
                                .warn("Not possible to read future values. Reading as far as allowed. (TO_DATE > (NOW minus SOURCE_DELAY))");
                        tagEndTime = sourceTag.getEndRead();
                    } else {
                        sourceD = 0;
                    }

                    // Aggregating functions get intervals that take the DST region and target time
                    // correction; raw samples (function 0) use the sample interval methods.
                    if (sourceTag.getFunction() != 0) {
                        if (maxRequestInterval != -1) {
                            intervals = intervalService.getRequestIntervals(tagStartTime, sourceTag.getSourceInterval(),
                                    sourceD, tagEndTime, maxRequestInterval, sourceTag.getDSTRegion(), sourceTag
                                            .getTargetTimeCorrection());
                        } else {
                            intervals = intervalService.getRequestIntervals(tagStartTime, sourceTag.getSourceInterval(),
                                    sourceD, tagEndTime, sourceTag.getDSTRegion(), sourceTag.getTargetTimeCorrection());
                        }
                    } else {
                        if (maxRequestInterval != -1) {
                            intervals = intervalService.getRequestIntervalsSample(tagStartTime, sourceTag
                                    .getSourceInterval(), sourceD, tagEndTime, maxRequestInterval);
                        } else {
                            intervals = intervalService.getRequestIntervalsSample(tagStartTime, sourceD, tagEndTime);
                        }
                    }
                } else if (sourceTag.getFunction() != 0) {
                    if (maxRequestInterval != -1) {
                        intervals = intervalService.getRequestIntervals(tagStartTime, sourceTag.getSourceInterval(),
                                sourceTag.getSourceDelay(), sourceTag.getEndRead(), maxRequestInterval, sourceTag
                                        .getDSTRegion(), sourceTag.getTargetTimeCorrection());
                    } else {
                        intervals = intervalService.getRequestIntervals(tagStartTime, sourceTag.getSourceInterval(),
                                sourceTag.getSourceDelay(), sourceTag.getEndRead(), sourceTag.getDSTRegion(), sourceTag
                                        .getTargetTimeCorrection());
                    }
                } else {
                    if (maxRequestInterval != -1) {
                        intervals = intervalService.getRequestIntervalsSample(tagStartTime, sourceTag
                                .getSourceInterval(), sourceTag.getSourceDelay(), sourceTag.getEndRead(),
                                maxRequestInterval);
                    } else {
                        intervals = intervalService.getRequestIntervalsSample(tagStartTime, sourceTag.getSourceDelay(),
                                sourceTag.getEndRead());
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug("Periods to be requested inside the interval...");
                    for (I_RequestInterval interval : intervals) {
                        log.debug(interval.getStartTime() + " - " + interval.getEndTime());
                    }
                }
                // Set once any DTO of this tag reports META_ATTR_HALT_ENCOUNTERED as "true"; every
                // later interval of the tag is then skipped. It starts false for each tag.
                boolean haltOnMissingDataEncountered = false;
                // Ensures the preloaded last sample is prepended at most once per tag, to the
                // first interval that returns data.
                boolean lastSampleAlreadySent = false;
                for (I_RequestInterval interval : intervals) {
                    // The window is widened before the halt check, so skipped intervals still
                    // count toward the start and end reported in the result map.
                    tagStartTime = checkIfEarlierStartDate(tagStartTime, interval);
                    tagEndTime = checkIfLaterEndDate(tagEndTime, interval);
                    if (haltOnMissingDataEncountered) {
                        log
                                .info("Halt on missing data is enabled and a datagap encountered, discarding all later intervals");
                        log.info("Discarding interval: " + interval.getStartTime() + " until "
                                + interval.getEndTime());
                        continue;
                    }
                    List<I_DataTransferObject> dtos = null;
                    // Function codes pick the call: 0 raw samples, 6 latest value at interval end,
                    // 8 value at period start, 7 value at period end, 10 average at period end;
                    // any other code goes to getAggregation with the code passed through.
                    if (sourceTag.getFunction() == 0) {
                        // SIR or "RAW" request
                        if (log.isDebugEnabled()) {
                            log.debug("Trying to retrieve samples for tag " + tagId);
                        }

                        dtos = tagService.getSamples(tags, interval.getStartTime(), interval.getEndTime(), sourceTag
                                .getSourceInterval(), activeTagTagStatus);
                    } else if (sourceTag.getFunction() == 6) {
                        // Latest value request
                        if (log.isDebugEnabled()) {
                            log.debug("Trying to retrieve latest sample for tag " + tagId);
                        }
                        dtos = tagService.getLatest(tags, interval.getEndTime(), activeTagTagStatus);
                    } else if (sourceTag.getFunction() == 8) {
                        // Value at start of period request
                        if (log.isDebugEnabled()) {
                            log.debug("Trying to retrieve value at start of period  for tag " + tagId);
                        }
                        dtos = tagService.getValuesAtStartOfPeriod(tags, interval.getStartTime(), interval.getEndTime(),
                                sourceTag.getSourceInterval(), activeTagTagStatus);
                    } else if (sourceTag.getFunction() == 7) {
                        // Value at end of period request
                        if (log.isDebugEnabled()) {
                            log.debug("Trying to retrieve value at end of period for tag " + tagId);
                        }
                        dtos = tagService.getValuesAtEndOfPeriod(tags, interval.getStartTime(), interval.getEndTime(),
                                sourceTag.getSourceInterval(), activeTagTagStatus);
                    } else if (sourceTag.getFunction() == 10) {
                        // Average at end of period request
                        if (log.isDebugEnabled()) {
                            log.debug("Trying to retrieve average at end of period for tag " + tagId);
                        }
                        dtos = tagService.getAverageAtEndOfPeriod(tags, interval.getStartTime(), interval.getEndTime(),
                                sourceTag.getSourceInterval(), activeTagTagStatus);
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Trying to retrieve aggregated samples for tag " + tagId);
                        }
                        dtos = tagService.getAggregation(tags, interval.getStartTime(), interval.getEndTime(),
                                sourceTag.getSourceInterval(), sourceTag.getFunction(), sourceTag
                                        .getShiftTimeToPeriodStart(), sourceTag.getDSTRegion(), activeTagTagStatus);
                    }
                    // Requires both lists to be non-empty and the first DTO of each to hold
                    // samples. Each preloaded sample is inserted at index 0, so several last
                    // samples end up in reverse order ahead of the fetched ones.
                    if ((lastSampleAlreadySent == false) && (lastSamples != null) && (dtos != null)
                            && (lastSamples.size() > 0) && (dtos.size() > 0) && (lastSamples.get(0).getSamples().length > 0)
                            && (dtos.get(0).getSamples().length > 0)) {
                        I_DataTransferObject tmpSamplesDTO = dtos.get(0);
                        I_DataTransferObject tmpLastSamplesDTO = lastSamples.get(0);
                        lastSampleAlreadySent = true;
                        for (int i = 0; i < tmpLastSamplesDTO.getSampleSize(); i++) {
                            Object[] lastSample = tmpLastSamplesDTO.getSample(i);
                            tmpSamplesDTO.addSample(lastSample, 0);
                        }
                    }

                    log.info("Sending DTOs for period " + interval.getStartTime() + " - " + interval.getEndTime());
                    // All DTOs of an interval share this prefix, built from the config id and the
                    // two interval dates; each message appends an underscore and the running
                    // counter.
                    String id = config.getSourceSystemConfigId() + "_" + interval.getStartTime() + "_"
                            + interval.getEndTime();
                    @SuppressWarnings("unused")
                    boolean stopUpdate = false;
                    // Resets for every interval and tracks the highest next read seen among that
                    // interval's DTOs.
                    long highNextRead = 0L;
                    for (I_DataTransferObject dto : dtos) {
                        samplesRetrievedForTag += dto.getSampleSize();
                        dto.setContext(context);
                        dto.setMetaAttribute("META_ATTR_CONFIG_ID", config.getSourceSystemConfigId());
                        dto.setMetaAttribute("META_ATTR_CONTENT_TYPE", "I_SAMPLE");
                        // Historical reads get a list holding only this tag id; merging may later
                        // extend it through updateHistoryMetaAttribute.
                        if (sourceTag.getFromTime() != null) {
                            // Set history attribute
                            List<String> historicalList = new LinkedList<String>();
                            historicalList.add(tagId);
                            dto.setMetaAttribute("META_ATTR_EC_HISTORICAL_TAGS", historicalList);
                        }
                        // A negative recapture range means the attribute is left off.
                        if (config.getRecaptureRange() >= 0) {
                            dto.setMetaAttribute("META_ATTR_RECAPTURE_RANGE", new Integer(config
                                    .getRecaptureRange()));
                        }
                        // Every DTO from the tag service must carry META_ATTR_NEXT_READ, because
                        // getTime is called on it below without a null check.
                        Date nextRead = (Date) dto.getMetaAttribute("META_ATTR_NEXT_READ");
                        String haltOnMissingDataEncounteredString = (String) dto
                                .getMetaAttribute("META_ATTR_HALT_ENCOUNTERED");
                        if ("true".equals(haltOnMissingDataEncounteredString)) {
                            haltOnMissingDataEncountered = true;
                        }

                        int srcIntervalInMillis = sourceTag.getSourceInterval() * 1000;
                        // Find highest nextRead from the intervals
                        if (nextRead.getTime() > highNextRead) {
                            // Cap next read at the end of the requested interval
                            if (nextRead.getTime() > interval.getEndTime().getTime()) {
                                nextRead = interval.getEndTime();
                            }
                            sourceTag.setNextRead(nextRead);
                            highNextRead = nextRead.getTime();
                        }

                        // Same merge-or-send logic as the row path, except that history tag lists
                        // are combined before merging.
                        if (dtoMergingEnabled) {
                            try {
                                if (aggregatedDTO == null) {
                                    aggregatedDTO = new DataTransferObject();
                                    Class[] dtoClasses = dto.getSampleClasses();
                                    String[] dtoStrings = dto.getSampleNames();
                                    try {
                                        aggregatedDTO.setSampleTypes(dtoStrings, dtoClasses);
                                        aggregatedDTO.setContext(dto.getContext());
                                    } catch (ConfigurationException e) {
                                        throw new MergeException("Could not merge DTO into aggregated DTO ", e);
                                    }

                                }
                                // Must run before getDTOs so any DTO produced from this merge
                                // carries the combined history list.
                                updateHistoryMetaAttribute(aggregatedDTO, dto);
                                List<I_DataTransferObject> transferableDTOs = getDTOs(aggregatedDTO, dto);
                                if (transferableDTOs.size() > 0) {
                                    for (I_DataTransferObject tempDTO : transferableDTOs) {
                                        dtoStatusCount++;
                                        this.sendMessage(tempDTO, callbackClasspath, id + "_" + dtoStatusCount, jobId,
                                                dtoIds, config.getUseJMS(), conn);
                                    }
                                }
                            } catch (MergeException e) {
                                log.warn("DTO could not be merged into a common DTO. Sending it separatly");
                                dtoStatusCount++;
                                sendMessage(dto, callbackClasspath, id + "_" + dtoStatusCount, jobId, dtoIds, config
                                        .getUseJMS(), conn);
                            }
                        } else {
                            dtoStatusCount++;
                            sendMessage(dto, callbackClasspath, id + "_" + dtoStatusCount, jobId, dtoIds, config
                                    .getUseJMS(), conn);
                        }
                    }
                    // Recorded once per interval; regular reads keep the entry with the later next
                    // read, while historical reads keep the first entry stored for the tag id.
                    if (sourceTag.getFromTime() == null) {
                        // Keep the latest next read per tag
                        if (successfullReads.containsKey(sourceTag.getTagId())) {
                            I_SourceTag tmpSourceTag = successfullReads.get(sourceTag.getTagId());
                            if (sourceTag.getNextRead().compareTo(tmpSourceTag.getNextRead()) > 0) {
                                successfullReads.put(sourceTag.getTagId(), sourceTag);
                            }
                        } else {
                            successfullReads.put(sourceTag.getTagId(), sourceTag);
                        }
                    } else {
                        if (!successfullReadsFromTo.containsKey(sourceTag.getTagId())) {
                            successfullReadsFromTo.put(sourceTag.getTagId(), sourceTag);
                        }
                    }
                }
                // Merge the status of this tag into the overall status
                mergeStatusObjects(statusObject, activeTagTagStatus, tags);

                // Collect errors and warnings so that they will be logged
                Map<I_Tag, String> errorMap = activeTagTagStatus.getErrors();
                // Errors go both into errorObject, with the tag appended, for the database, and as
                // plain text into the result map; warnings only reach the result map.
                List<String> errorList = new LinkedList<String>();
                Set<I_Tag> errorSet = errorMap.keySet();
                for (I_Tag tmpTag : errorSet) {
                    String tmpError = errorMap.get(tmpTag);
                    errorObject.addError(tmpError + " (TAG: " + tmpTag + ")");
                    errorList.add(tmpError);
                }
                Map<I_Tag, String> warningMap = activeTagTagStatus.getWarnings();
                List<String> warningList = new LinkedList<String>();
                Set<I_Tag> warningSet = warningMap.keySet();
                for (I_Tag tmpTag : warningSet) {
                    String tmpWarning = warningMap.get(tmpTag);
                    warningList.add(tmpWarning);
                }
                // Tags whose widened start formats to the same string share one inner map, keyed
                // by tag id.
                String tagStartTimeString = com.ec.frmw.is.engine.util.DateHelper.getSimpleDateFormater()
                        .format(tagStartTime);
                Map<String, Map> tagResultMap = null;
                if (sourceRunResultMap.containsKey(tagStartTimeString)) {
                    tagResultMap = sourceRunResultMap.get(tagStartTimeString);
                } else {
                    tagResultMap = new HashMap<String, Map>();
                }
                Map<String, Object> tagParameterMap = new HashMap<String, Object>();
                // Total samples over every DTO of every interval for this tag.
                tagParameterMap.put("numberofsamples", new Integer(samplesRetrievedForTag));
                // The widened end time, after clamping and interval widening, in the same format
                // as the start key.
                tagParameterMap.put("endRead",
                        com.ec.frmw.is.engine.util.DateHelper.getSimpleDateFormater().format(tagEndTime));
                tagParameterMap.put("warnings", warningList);
                tagParameterMap.put("errors", errorList);
                tagResultMap.put(sourceTag.getTagId(), tagParameterMap);
                samplesRetrievedForTag = 0;
                sourceRunResultMap.put(tagStartTimeString, tagResultMap);
                // Next reads and from-to resets are pushed to the configuration after each tag
                // rather than once at the end.
                config.changeNextRead(successfullReads);
                config.clearFromAndToTime(successfullReadsFromTo);
                successfullReads.clear();
            }
            // After all tags, each tag's current next read is copied to the response as
            // ECIS_STATUS_NEXT_READ_ followed by the tag id.
            setNextReadOnResponse(sourceTags, userEventResponse);
            if (dtoMergingEnabled) {
                if (aggregatedDTO != null) {
                    dtoStatusCount++;
                    // Unlike the row path, the counter is appended right after the sysdate with no
                    // underscore. Example: config SRC and counter 5 give SRC_<sysdate>5.
                    sendMessage(aggregatedDTO, callbackClasspath, config.getSourceSystemConfigId() + "_"
                            + DateHelper.getCurrentSysdate() + dtoStatusCount, jobId, dtoIds, config.getUseJMS(), conn);
                } else {
                    log.debug("aggregatedDTO is null, not sending any DTO");
                }
            }
            userEventResponse.setAttribute("ECIS_STATUS_DTOCOUNT", dtoStatusCount);
            userEventResponse.setAttribute("ECIS_DTOS", dtoIds);
            userEventResponse.setAttribute("ECIS_RESULTS", sourceRunResultMap);
            // Collected errors are written only when the whole loop finishes; an exception skips
            // this write.
            writeErrorObjects(errorObject);
            return statusObject;
        } catch (JMSException e) {
            // Queue and IO failures are wrapped without degrading the configuration.
            log.error("Failed to send message. Exception: ", e);
            throw new SourceException("Message processing failed", e);
        } catch (IOException e) {
            log.error("Failed to send message. Exception: ", e);
            throw new SourceException("Message processing failed", e);
        } catch (Exception e) {
            // Any other exception, including configuration errors and service failures, degrades
            // the configuration before it is rethrown as SourceException.
            log.error("Could not process tags. Requesting degrade of adapter. Exception: ", e);
            config.degradeConfiguration();
            throw new SourceException("Message processing failed", e);
        }
    }

    /**
     * The combined list is always written to the incoming DTO, never to the aggregate. Example:
     * aggregate [T1] and dto [T2] turn the aggregate's own list into [T1, T2], and the dto then
     * refers to that same list.
     */
    private void updateHistoryMetaAttribute(I_DataTransferObject aggregatedDTO, I_DataTransferObject dto) {
        List<String> aggList = (List<String>) aggregatedDTO.getMetaAttribute("META_ATTR_EC_HISTORICAL_TAGS");
        List<String> dtoList = (List<String>) dto.getMetaAttribute("META_ATTR_EC_HISTORICAL_TAGS");
        // Nothing is written when neither DTO has history, so non-historical reads stay without
        // the attribute.
        if (aggList == null && dtoList == null) {
            return;
        } else if (aggList != null && dtoList == null) {
            dto.setMetaAttribute("META_ATTR_EC_HISTORICAL_TAGS", aggList);
        } else if (aggList == null && dtoList != null) {
            dto.setMetaAttribute("META_ATTR_EC_HISTORICAL_TAGS", dtoList);
        } else {
            aggList.addAll(dtoList);
            dto.setMetaAttribute("META_ATTR_EC_HISTORICAL_TAGS", aggList);
        }
    }

    /**
     * Each tag in the map lands in exactly one bucket: error first, else warning, else success.
     */
    private void mergeStatusObjects(I_TagStatus statusObject, I_TagStatus activeTagTagStatus, Map<String, Integer> tags) {
        Map<I_Tag, String> adapterErrors = activeTagTagStatus.getErrors();
        Map<I_Tag, String> adapterWarnings = activeTagTagStatus.getWarnings();

        Set<String> keySet = tags.keySet();

        for (String tag : keySet) {
            I_Tag tmpTag = new Tag(tag);
            if (adapterErrors.containsKey(tmpTag)) {
                statusObject.addError(tmpTag, adapterErrors.get(tmpTag));
            } else if (adapterWarnings.containsKey(tmpTag)) {
                statusObject.addWarning(tmpTag, adapterWarnings.get(tmpTag));
            } else {
                // If the overall status already counts this tag, addSuccessful is called that many
                // more times. Example: a stored count of 2 leads to 2 more calls; otherwise it is
                // called once.
                Map<I_Tag, Long> successfullCountMap = statusObject.getSuccessfulCount();
                if (successfullCountMap != null) {
                    if (successfullCountMap.containsKey(tmpTag)) {
                        Long tagCount = successfullCountMap.get(tmpTag);
                        for (long i = 0; i < tagCount; i++) {
                            statusObject.addSuccessful(tmpTag);
                        }
                    } else {
                        statusObject.addSuccessful(tmpTag);
                    }
                } else {
                    statusObject.addSuccessful(tmpTag);
                }
            }
        }
        // Add "special tags" for error on file and warnings only for tags
        // starting with SPECIAL_TAG_ handle errors not with SPECIAL_TAG_
        // the same way as for any other normal tag..
        for (I_Tag tag : adapterErrors.keySet()) {
            if (tag.getTagId().startsWith("SPECIAL_TAG_FILE_ERROR")) {
                statusObject.addError(tag, adapterErrors.get(tag));
            }
        }
        for (I_Tag tag : adapterWarnings.keySet()) {
            if (tag.getTagId().startsWith("SPECIAL_TAG_WARNING")) {
                statusObject.addWarning(tag, adapterWarnings.get(tag));
            }
        }

    }

    /**
     * Compares this TagEndTime with endTime on Intervallobject and change
     * tagEndTime to point at the later occurence
     * 
     * @param tagEndTime
     * @param interval
     */
    private Date checkIfLaterEndDate(Date tagEndTime, I_RequestInterval interval) {
        // Returns the later of the current end and the interval end; a null current end takes the
        // interval end.
        if (tagEndTime == null) {
            tagEndTime = interval.getEndTime();
        } else {
            if (interval.getEndTime().after(tagEndTime)) {
                tagEndTime = interval.getEndTime();
            }
        }
        return tagEndTime;
    }

    /**
     * Compares this tagStarttime with Intervaldata and returns the earliest
     * occurence
     * 
     * @param tagStartTime
     * @param interval
     */
    private Date checkIfEarlierStartDate(Date tagStartTime, I_RequestInterval interval) {
        // Returns the earlier of the current start and the interval start; a null current start
        // takes the interval start.
        if (tagStartTime == null) {
            tagStartTime = interval.getStartTime();
        } else {
            if (interval.getStartTime().before(tagStartTime)) {
                tagStartTime = interval.getStartTime();
            }
        }
        return tagStartTime;
    }

    private void sendMessage(I_DataTransferObject dto, String callbackClasspath, String dtoId, String jobId,
            List<String> dtoIds, boolean useJMS, Connection conn) throws JMSException, IOException, ConfigurationException {
        // Every sent DTO gets the callback classpath, its id, the job id and the sequential flag,
        // whichever channel is used.
        dto.setMetaAttribute("CALLBACK_CLASSPATH", callbackClasspath);
        dto.setMetaAttribute("META_ATTR_DTO_ID", dtoId);
        dto.setMetaAttribute("jobid", jobId);
        dto.setDataSequential(config.isSamplesSequential());
        // The id is listed before the send is attempted, so the list follows the order of send
        // attempts.
        dtoIds.add(dtoId);
        // Configuration decides the channel for the whole job: a JMS text message or a row in the
        // DTO table.
        if (useJMS) {
            sendMessageJMS(dto);
        } else {
            sendMessageTable(dto, dtoId, conn);
        }
    }

    /**
     * Method to store a DTO in the DTO table
     * 
     * @param dto
     *            The dto to be stored
     * @param dtoId
     *            the id of the dto
     * @param conn
     *            the conection object
     * @throws ConfigurationException
     */
    private void sendMessageTable(I_DataTransferObject dto, String dtoId, Connection conn)
            throws ConfigurationException {
        // Stores the DTO under its id through the caller's database connection.
        DTOStorageDAO.insertDTO(dto, conn, dtoId);
    }

    /**
     * Method to send a DTO as message as a String on JMS
     * 
     * @param dto
     *            The dto to be sent
     * @throws JMSException
     *             , IOException
     */
    private void sendMessageJMS(I_DataTransferObject dto) throws JMSException, IOException {
        // A new sender is created for each DTO and closed in finally, even when creating the
        // message or sending it fails.
        QueueSender send = null;
        try {
            send = queueSession.createSender(queue);
            // The DTO travels as text produced by the Base64 utility's encode.
            TextMessage tm = queueSession.createTextMessage(new Base64().encode(dto));
            if (log.isDebugEnabled()) {
                // The counter is post-incremented inside the log text, so it changes only when
                // debug logging is on.
                log.debug("Sending message containing dto with " + dto.getSampleSize() + " samples (#DTO Count since startup: " + dtoCount++ + ")");
            }
            send.send(tm);
        } finally {
            if (send != null) {
                send.close();
            }
        }
    }

    private void setupDependencies(DataTransferObjectContext context, String configurationId, Connection con)
            throws JMSException, SourceException, NamingException, ConfigurationException, RemoteException,
            LoginException, CreateException, SystemException {
        // A container is built only when none was injected; the fields are then refreshed from it
        // on every call.
        if (dependecyContainer == null) {
            dependecyContainer = new SourceActionDependencyContainer(context, configurationId);
        }
        // Fields are assigned in this order, so a failure part way leaves later fields at their
        // earlier values; cleanupDepedencies checks for null before using them.
        queue = dependecyContainer.getQueue();
        queueConnection = dependecyContainer.getQueueConnection();
        queueSession = dependecyContainer.getQueueSession();
        sourceService = dependecyContainer.getSourceService(con);
        config = dependecyContainer.getECISConfig();
        intervalService = dependecyContainer.getIntervalService();
        dtoService = dependecyContainer.getDTOService();
        // config must already be fetched here, since it supplies the row limit for the DTO
        // service.
        dtoService.setMaxRowsInDTO(config.getMaxRowsInDTO());
        // Tag services get the same interval service used by processTagMessages.
        if (sourceService instanceof I_TagService) {
            ((I_TagService) sourceService).setRequestIntervalService(intervalService);
        }
        // Row services receive the raw event parameters, not the merged source-system map.
        if (sourceService instanceof I_RowService) {
            ((I_RowService) sourceService).setUserEventParameters(userEvent.getParmeters());
        }
    }

    /**
     * Writes ErrorObjects down the DB
     * 
     * @param errorObject
     * @throws ConfigurationException
     * @throws SystemException
     */
    private void writeErrorObjects(ErrorObject errorObject) throws ConfigurationException, SystemException {
        // A new ErrorService is made for each call, labelled with the EC system, the source config
        // id and "SourceAction" as origin, and writes its entries to the database.
        ErrorService errorService = new ErrorService(errorObject, config.getEcSystem(), config
                .getSourceSystemConfigId(), "SourceAction");
        errorService.logToDatabase();
    }

    /**
     * Sets the next read attribute per tag on the response object
     * 
     * @param sourceTags
     * @param userEventResponse
     */
    private void setNextReadOnResponse(List<I_SourceTag> sourceTags, UserEventResponse userEventResponse) {
        // Each tag's next read is formatted with the same formatter used for the result map, one
        // attribute per tag id.
        for (I_SourceTag sourceTag : sourceTags) {
            log.debug("Setting next read for tag " + sourceTag.getTagId() + " to "
                    + com.ec.frmw.is.engine.util.DateHelper.getSimpleDateFormater().format(sourceTag.getNextRead()));
            userEventResponse.setAttribute("ECIS_STATUS_NEXT_READ_" + sourceTag.getTagId(),
                    com.ec.frmw.is.engine.util.DateHelper.getSimpleDateFormater().format(sourceTag.getNextRead()));
        }
    }

}
