/*
 * Inserts each message of a list as one TRANS_PROCESS_LOG row, tagged with the service name and
 * log level, over a connection opened for the given system id. One prepared statement is reused
 * for every message, and the connection and statement are released in the finally block whether or
 * not an insert fails.
 */
package com.ec.frmw.is.engine.data;

import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.SystemException;
import com.ec.frmw.is.engine.util.UtilityFactory;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Writes error and warning messages to the TRANS_PROCESS_LOG table.
 */
public class LogDAO {
    private static Logger log = Logger.getLogger(LogDAO.class);

    public static void createLogRecord(String systemId,
        List<String> messages, String log_level, String serviceName)
        throws ConfigurationException, SystemException {
        log.debug("Errors or warnings found, logging to database");
        Connection con = null;
        PreparedStatement pstm = null;
        Date date = new Date(new java.util.Date().getTime());

        try {
            con = UtilityFactory.createConnection(systemId);

            String sql = "insert into TRANS_PROCESS_LOG(SERVICE_NAME,LOG_LEVEL,LOG_MSG) values (?,?,?)";
            pstm = con.prepareStatement(sql);

            // An empty list opens and closes the connection without inserting anything; rows
            // inserted before a failing message are not removed by this method.
            for (String message : messages) {
            	
            	if(log.isDebugEnabled()){
            		log.debug("SQL: " + sql);
                	log.debug("Value 1: " + date);
                	log.debug("Value 2: " + serviceName);
                	log.debug("Value 3: " + log_level);
                	log.debug("Value 4: " + message);
            	}
            	
            	pstm.setString(1, serviceName);
                pstm.setString(2, log_level);
                pstm.setString(3, message);

                int numberInserted = pstm.executeUpdate();

                // A zero row count becomes a ConfigurationException, which also skips the
                // remaining messages.
                if (numberInserted < 1) {
                    throw new ConfigurationException("Insert failed!");
                }
            }

        } catch (SQLException e) {
            log.info(
                "Error caught while trying to write log record: " +
                e.getMessage());
            log.log(Level.ERROR, 
                "Error caught while trying to write log record. ", e);
            // SQL errors are logged, then wrapped in ConfigurationException with the original as
            // cause.
            throw new ConfigurationException(
                "SQL failed at insert of error/warning log", e);
        } finally {
            UtilityFactory.cleanUp(con, pstm, null);
        }
    }
}
