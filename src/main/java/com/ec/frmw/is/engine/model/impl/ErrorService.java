/*
 * Writes the errors and warnings gathered in an ErrorObject either to the database through LogDAO
 * or to a text file. Construction makes sure a server data subdirectory exists. The log methods
 * read whatever ErrorObject is current, which setErrorObject can replace. File problems are
 * reported by adding an error to that same ErrorObject rather than by throwing.
 */
package com.ec.frmw.is.engine.model.impl;

import com.ec.eccore.controller.event.ErrorObject;
import com.ec.eccore.util.JmxHelper;
import com.ec.frmw.is.engine.data.LogDAO;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.SystemException;
import com.ec.frmw.is.engine.model.I_ErrorService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;

import javax.management.JMException;

import org.apache.log4j.Logger;

/**
 * Simple I_ErrorService implementation.
 */
public class ErrorService implements I_ErrorService {

    //
    //  Static Variables
    //

    private static Logger log = Logger.getLogger(ErrorService.class);

    //
    //  Instance Variables
    //


    private final String serviceName;

    private ErrorObject errorObject;

    private String systemId;

    //
    //  Constructors
    //

    public ErrorService(ErrorObject errorObject, String systemId, String context, String serviceName) {
        this.errorObject = errorObject;
        // Runs before serviceName and systemId are assigned and does not read them.
        createFileLocation();
        this.serviceName = serviceName;
        this.systemId = systemId;

    }

    //
    //  Business Methods
    //


    public ErrorObject getErrorObject() {
        return this.errorObject;
    }

    public void logToDatabase()
            throws ConfigurationException, SystemException {

        if (log.isDebugEnabled()) {
            log.debug("Logging to database");
        }

        List<String> errors = errorObject.getErrors();
        List<String> warnings = errorObject.getWarnings();

        // Errors and warnings each go in a single call with their level string. A null list is
        // skipped, but an empty list is still passed on.
        if (errors != null) {
            log.info("Found " + errors.size() + " errors in errorObject");
            LogDAO.createLogRecord(systemId, errors, "ERROR", serviceName);
        }

        if (warnings != null) {
            log.info("Found " + warnings.size() + " warnings in errorObject");
            LogDAO.createLogRecord(systemId, warnings, "WARNING", serviceName);
        }
    }

    public void logToFile(String file) {

        List<String> errors = errorObject.getErrors();

        File errorLogFile = null;

        errorLogFile = new File(file);

        if (log.isDebugEnabled()) {
            log.debug("Logging to file");
        }

        // When the path is a directory or cannot be opened, nothing is written; the reason is
        // added to the ErrorObject and the method returns normally.
        if (errorLogFile.isDirectory()) {
            errorObject.addError("errorFile is a directory, need to point to an errorFile. errorFile: " + errorLogFile.getAbsolutePath());
            return;
        }

        PrintWriter errorWriter = null;
        try {
            // Opened in append mode, so earlier content of the file is kept and each error is
            // added as one new line.
            errorWriter = new PrintWriter(new FileOutputStream(errorLogFile, true));
        } catch (FileNotFoundException e) {
            errorObject.addError("Cannot open PrintWriter on file: " + errorLogFile.getAbsolutePath() + " errors are not written to file. ");
            return;
        }

        // print errorobject errors to errorfile

        for (String error : errors) {
            errorWriter.println(error);
        }
        errorWriter.close();
    }

    public void setErrorObject(ErrorObject errorObject) {
        this.errorObject = errorObject;

    }

    //
    //  Private Methods
    //


    private void createFileLocation() {

        File serverDataDir = null;
        try {
            // The data directory comes from the ServerDataDir attribute of the server
            // configuration MBean, with ecis appended. If the JMX lookup fails or is denied, a
            // fixed local path is used instead.
            serverDataDir = (File) JmxHelper.getAttribute("jboss.system:type=ServerConfig", "ServerDataDir");
            serverDataDir = new File(serverDataDir.getPath() + "/ecis");
        } catch (JMException e) {
            serverDataDir = new File("C:/temp/ecis");
        } catch (SecurityException e) {
            serverDataDir = new File("C:/temp/ecis");
        }
        // mkdir creates only the last directory level, and its boolean result is ignored.
        if (!serverDataDir.exists()) {
            serverDataDir.mkdir();
        }

        serverDataDir.getPath();
    }

}
