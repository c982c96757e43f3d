/*
 * Collects job action status loggers and summarises them either as numbered text or as a single
 * code. Loggers are kept in the order added, with no duplicate check, so a logger added twice is
 * reported twice. Both summaries read each logger's current values at call time.
 */
package com.ec.frmw.is.dc.core.monitor.impl;

import com.ec.frmw.is.dc.core.monitor.JobActionStatusLogger;
import com.ec.frmw.is.dc.core.monitor.JobExecutionStatus;

import java.util.LinkedList;
import java.util.List;

/**
 * Default implementation of a job status
 *
 * 
 */
public class DefaultJobExecutionStatus implements JobExecutionStatus {

    List<JobActionStatusLogger> loggers = new LinkedList<JobActionStatusLogger>();

    @Override
    public void addStatusLogger(JobActionStatusLogger logger) {
        loggers.add(logger);
    }

    @Override
    public String getStatusAsString() {
        StringBuilder sb = new StringBuilder();
        int counter = 1;
        for (JobActionStatusLogger logger : loggers) {
            int jobActionStatusCode = logger.getJobActionStatusCode();
            String jobActionStatusCodeString = getStatusCodeString(jobActionStatusCode);
            // Example: loggers with codes 1 then 4 give two lines, "1 (OK): " and "2 (ERROR): "
            // each followed by that logger's information and a newline; no loggers give an empty
            // string.
            sb.append(counter + " (" + jobActionStatusCodeString + "): " + logger.getStatusInformation() + "\n");
            counter++;
        }
        return sb.toString();
    }

    /**
     * Only the three known codes get labels; any other value, such as 3, yields UNKNOWN STATUS.
     */
    private static String getStatusCodeString(int jobActionStatusCode) {
        if (jobActionStatusCode == JobActionStatusLogger.STATUS_OK) {
            return "OK";
        } else if (jobActionStatusCode == JobActionStatusLogger.STATUS_WARNING) {
            return "WARNING";
        } else if (jobActionStatusCode == JobActionStatusLogger.STATUS_ERROR) {
            return "ERROR";
        }

        return "UNKNOWN STATUS";
    }

    /**
     * Returns the status information of each logger, numbered from 1
     */
    public List<String> getStatusByLoggers() {
        List<String> statuses = new LinkedList<String>();
        int counter = 1;
        for (JobActionStatusLogger logger : loggers) {
            statuses.add(counter + ":" + logger.getStatusInformation());
            counter++;
        }
        return statuses;
    }

    @Override
    public int getStatusCode() {
        // Starting at OK means an empty list reports OK. The codes are 1, 2 and 4, so keeping the
        // largest picks ERROR over WARNING over OK, and any code above 4 outranks ERROR.
        int currentStatus = JobActionStatusLogger.STATUS_OK;
        for (JobActionStatusLogger logger : loggers) {
            int jobActionStatusCode = logger.getJobActionStatusCode();
            if (jobActionStatusCode > currentStatus) {
                currentStatus = jobActionStatusCode;
            }
        }
        return currentStatus;
    }

}
