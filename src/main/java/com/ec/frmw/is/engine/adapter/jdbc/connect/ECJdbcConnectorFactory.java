/*
 * Builds a JDBC connector from an adapter parameter map, falling back to other connection settings
 * when the first ones fail. Top-level DRIVER, DB_URL, DB_USER, DB_PWD and ACTIVE_SQL give the
 * first attempt. Any entry whose key contains "connection", in any case, is read as a nested map
 * with the same keys. An attempt succeeds once init returns and, if ACTIVE_SQL is set, that query
 * yields at least one row. If every attempt fails, the last recorded error is thrown.
 */
package com.ec.frmw.is.engine.adapter.jdbc.connect;

import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.exception.ConfigurationException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class ECJdbcConnectorFactory {

  /** The driver used to establish connections */
  public static final String DRIVER = "DRIVER";

  /** The url used to establish a connection */
  public static final String DB_URL = "DB_URL";

  /** User to connect with */
  public static final String DB_USER = "DB_USER";

  /** Password to establish connection with */
  public static final String DB_PWD = "DB_PWD";

  /** The SQL used to actively check for a valid connection to the data store if relevant */
  public static final String ACTIVE_SQL = "ACTIVE_SQL";
  
  private static Logger l = Logger.getLogger(ECJdbcConnectorFactory.class);
  
  /**
   * Returns a connector initialized with the first working connection described by the given parameters.
   * @throws ConfigurationException 
   * @throws AdapterException 
   * 
   */
  public static I_ECJdbcAdapterConnector getValidConnector(Map<String, Object> adapterParameters, I_ECJdbcAdapterConnector connector) throws AdapterException, ConfigurationException {
    // A connector passed in by the caller is reused and re-initialized by each attempt.
    if (connector == null) {
      connector = new ECJdbcAdapterConnector();
    }
    
    // TreeMap tries alternatives in natural String key order, which is case-sensitive:
    // "Connection2" is tried before "connection1".
    Map<String, Map<String, String>> connectionProps = new TreeMap<String, Map<String, String>>();
    
    String driver = (String) adapterParameters.get(DRIVER);
    String dbUrl = (String) adapterParameters.get(DB_URL);
    String dbUser = (String) adapterParameters.get(DB_USER);
    String dbPwd = (String) adapterParameters.get(DB_PWD);
    String activeSQLCheck = (String) adapterParameters.get(ACTIVE_SQL);

    boolean haveAlternativeConnectionProperties = false; 
    
    for (String key: adapterParameters.keySet()) {
    	// The value of a matching key must be a Map<String,String>, or the cast fails with
    	// ClassCastException.
    	if (key.toLowerCase().indexOf("connection") != -1) {
    		Map<String,String> altParameters = (Map<String, String>) adapterParameters.get(key);
    		connectionProps.put(key, altParameters);
    		haveAlternativeConnectionProperties = true;

    		// Alternatives supply the first attempt only when top-level driver or URL is missing,
    		// and they replace all five values, so a top-level user or password is dropped. A
    		// later matching key can overwrite them again if the chosen map also lacks driver or
    		// URL.
    		if (driver == null || dbUrl == null) {
              driver = altParameters.get(DRIVER);
              dbUrl = altParameters.get(DB_URL);
              dbUser = altParameters.get(DB_USER);
              dbPwd = altParameters.get(DB_PWD);
              activeSQLCheck = altParameters.get(ACTIVE_SQL);
    		}
    	}
    }
    
    boolean connected = false;
    Exception toThrow = null;
    
    try {
      // Only SQLException is caught, so an IllegalArgumentException that
      // ECJdbcAdapterConnector.init raises for a missing driver, missing URL or unknown driver
      // class ends the method.
      connector.init(driver, dbUrl, dbUser, dbPwd);
      
      if (activeSQLCheck != null && !"".equals(activeSQLCheck)) {
        // The check's result set is not closed here; ECJdbcAdapterConnector keeps it registered
        // until its next reset.
        ResultSet rs = connector.executeQuery(activeSQLCheck);
        connected = rs.next();
        if (!connected) {
          toThrow = new AdapterException("The following sql" + activeSQLCheck + " did not return any rows"); 
        }
      } else {
        
        connected = true;
      }
    } catch (SQLException e) {
      String msg = "Error creating connection:" + e.getMessage();
      toThrow = new ConfigurationException(msg, e);
    }

    // Walks every alternative in key order, including one already used for the first attempt, and
    // stops after the first success.
    if (!connected && haveAlternativeConnectionProperties) {
        Iterator<String> i = connectionProps.keySet().iterator(); 
        while (i.hasNext()) {
           if (connected) {break;}
           // Logs the error of the previous attempt before each new one.
           l.warn("has more alternative connections but this failed due to:", toThrow);
           Map<String,String> altParameters = connectionProps.get(i.next());
           driver = altParameters.get(DRIVER);
           dbUrl = altParameters.get(DB_URL);
           dbUser = altParameters.get(DB_USER);
           dbPwd = altParameters.get(DB_PWD);
           activeSQLCheck = altParameters.get(ACTIVE_SQL);
           try {
               connector.init(driver, dbUrl, dbUser, dbPwd);
               
               if (activeSQLCheck != null && !"".equals(activeSQLCheck)) {
                 ResultSet rs = connector.executeQuery(activeSQLCheck);
                 connected = rs.next();
                 if (!connected) {
                   toThrow = new AdapterException("The following sql" + activeSQLCheck + " did not return any rows"); 
                 }
               } else {
                 
                 connected = true;
               }
             } catch (SQLException e) {
               String msg = "Error creating connection:" + e.getMessage();
               // Failures among alternatives become AdapterException, while a first-attempt
               // failure becomes ConfigurationException.
               toThrow = new AdapterException(msg, e);
             }
        }
    } 
     
    // On failure toThrow holds the most recent error, because every path that leaves connected
    // false also sets it.
    if (!connected) {
      // If we could not connect we throw the last error
      if (toThrow instanceof AdapterException) {
        throw (AdapterException) toThrow;
      } else if (toThrow instanceof ConfigurationException) {
        throw (ConfigurationException) toThrow;
      }
    }
    return connector;
  }
  
}
