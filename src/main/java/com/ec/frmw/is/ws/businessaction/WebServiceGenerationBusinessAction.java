/*
 * Runs a generation job that reads the classes flagged for web service inclusion and has the
 * generator build a web service for each one. It then builds POJOs for those classes and for the
 * classes their DAO_META rows relate to, plus CLASS itself, an exception class and web.xml from
 * the collected names. The outcome is reported through the status code and text of a
 * UserEventResponse instead of being thrown. One Statement serves both queries, so the first
 * ResultSet is closed before the second query runs.
 */
package com.ec.frmw.is.ws.businessaction;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.is.ws.generator.WSCodeGenerator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This Businessaziton class is used for generate the webservice code in Interface Studio.
 */
public class WebServiceGenerationBusinessAction extends AbstractBusinessAction
{
    private Logger log = Logger.getLogger(WebServiceGenerationBusinessAction.class.getName());
    /**
     * Passed only as the third argument when the POJO for CLASS is generated.
     */
    private final static String metaDataClass = "ClassMetaData";
    
	/**
     * We execute the webservice business action.
     * 
     * @param conn  is the open DB connection.
     * 
     * @return userEventResponse is the object which is used in the frontend.
     */    
	public Object execute(Connection conn) throws BusinessActionExecuteException
    {
        log.debug("execute in sourceaction called");
        UserEventResponse userEventResponse = new UserEventResponse();
        WSCodeGenerator ws = new WSCodeGenerator();
        Statement stmt = null;
        ResultSet rs = null;
        try 
        {
        	// Keeps the flagged class names in query order for the web.xml step.
        	List<String> webServiceList = new LinkedList<String>();
            stmt = conn.createStatement();
            rs = stmt.executeQuery("SELECT CLASS_NAME FROM CLASS where INCLUDE_WEBSERVICE = 'Y'");
            while (rs.next())
            {
                String className = rs.getString("CLASS_NAME");
                ws.generateWebService(className, conn);
                webServiceList.add(className);
            }
            //generate all classes related to the webservice classes!
            rs.close();
            // The union returns each flagged class once, plus every class its attributes relate
            // to. For example, a flagged ORDER with a relation to CUSTOMER yields both ORDER and
            // CUSTOMER.
            rs = stmt.executeQuery("select distinct rel_class_name class_name from dao_meta d, class c where d.rel_class_name is not null and c.class_name = d.class_name and c.include_webservice = 'Y' union( select class_name from class where include_webservice = 'Y')");
            while (rs.next())
            {
                String className = rs.getString("CLASS_NAME");
                // CLASS is skipped here because it is always generated below with the metadata
                // argument, even when it is not flagged.
                if (!"CLASS".equalsIgnoreCase(className))
                    ws.generatePojo(className, conn);
            }
            //generate CLASS, but it may be not included in webservice classes
            ws.generatePojo("CLASS", conn, metaDataClass);
            ws.generateExceptionClass("ECWebServiceException");
            ws.generateWebXML(webServiceList, conn);
            // Status 0 means success and 2 means failure in both catch blocks.
            userEventResponse.setStatusCode(0);
            userEventResponse.setText("Job finished successfully.");
        }
        catch (SQLException e) 
        {
            userEventResponse.setStatusCode(2);
            log.error("Job finished with SQLException: ", e);
            userEventResponse.setText("Job finished with SQLException: " + e.getMessage());
            return userEventResponse;
        }
        catch (IOException e) 
        {
            userEventResponse.setStatusCode(2);
            log.error("Job finished with IOException: ", e);
            userEventResponse.setText("Job finished with IOException: " + e.getMessage());
            return userEventResponse;
        }
        finally
        {
            // Passes null for the connection, so only the statement and result set are cleaned up.
            // The connection came from the caller.
            ConnectionFactory.cleanUp(null, stmt, rs);
        }        
          
        return userEventResponse;
    }
}
