package com.ec.frmw.is.engine.adapter;

import com.ec.eccore.controller.event.UserEventResponse;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Carries what an adapter logs while a job runs into the job's response: the job registers its
 * response under its configuration id, an adapter of that id adds the appender to its logger, and
 * every message logged meanwhile is added to the response's attribute ECIS_LOG.
 */
public class UserEventTransporter {

    public static final UserEventTransporter instance = new UserEventTransporter();

    /** The attribute of the response holding the messages (a list of text). */
    public static final String LOG_ATTRIBUTE = "ECIS_LOG";

    private final Map<String, ResponseAppender> appenders = new ConcurrentHashMap<String, ResponseAppender>();

    private static class ResponseAppender extends AppenderSkeleton {

        private final String jobId;
        private final List<String> messages = new LinkedList<String>();

        ResponseAppender(String jobId, UserEventResponse response) {
            this.jobId = jobId;
            response.setAttribute(LOG_ATTRIBUTE, messages);
        }

        protected synchronized void append(LoggingEvent event) {
            messages.add(event.getLevel() + " " + event.getRenderedMessage());
        }

        public void close() {
        }

        public boolean requiresLayout() {
            return false;
        }
    }

    public void setAppender(String configId, String jobId, UserEventResponse response) {
        appenders.put(configId, new ResponseAppender(jobId, response));
    }

    /** Ends the job's registration (only that job's). */
    public void jobTerminated(String configId, String jobId) {
        ResponseAppender appender = appenders.get(configId);
        if (appender != null && String.valueOf(appender.jobId).equals(String.valueOf(jobId))) {
            appenders.remove(configId);
        }
    }

    public void addAppenderToLogger(String adapterId, Logger logger) {
        ResponseAppender appender = appenders.get(adapterId);
        if (appender != null) {
            logger.addAppender(appender);
        }
    }

    public void removeAppender(String adapterId, Logger logger) {
        ResponseAppender appender = appenders.get(adapterId);
        if (appender != null) {
            logger.removeAppender(appender);
        }
    }
}
