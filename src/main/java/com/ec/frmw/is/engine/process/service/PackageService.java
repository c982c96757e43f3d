/*
 * Runs database code through JDBC. process calls one stored procedure, named by a DTO meta
 * attribute, once per sample row; it binds the row's values as strings, optionally adds the user
 * name as a final argument, and collects failing rows as ErrorRow objects. callFunction runs a
 * one-argument SQL function through a select from dual and returns its first column, and
 * ECClassService uses it to transform column values. Both check the name before placing it in SQL
 * text. Both reuse a supplied connector when it has connection parameters, and otherwise open
 * their own and reset it when done.
 */
package com.ec.frmw.is.engine.process.service;

import com.ec.eccore.controller.event.ErrorObject;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.session.ECSessionContextException;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.is.engine.adapter.jdbc.connect.ECJdbcAdapterConnector;
import com.ec.frmw.is.engine.adapter.jdbc.connect.I_ECJdbcAdapterConnector;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.model.I_DataTransferObject;
import com.ec.frmw.is.engine.model.I_ErrorRow;
import com.ec.frmw.is.engine.model.I_Row;
import com.ec.frmw.is.engine.model.I_RowValue;
import com.ec.frmw.is.engine.model.impl.ErrorRow;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class PackageService {

  private Logger log;

  public PackageService() {
    super();
    log = Logger.getLogger(getClass());
  }

  public List<I_ErrorRow> process(I_DataTransferObject dto, I_ECJdbcAdapterConnector conn, ErrorObject errorObject) throws ConfigurationException,
      SQLException, NamingException {

    List<I_ErrorRow> errorRows = new LinkedList<I_ErrorRow>();

    String dbPackageName = (String) dto.getMetaAttribute("META_ATTR_DB_PACKAGE_NAME");
    
    // The name is concatenated into the call text, so it is checked first; an invalid one ends the
    // method with a ConfigurationException before any connection is opened.
    if (!TextResourceHelper.isValidSqlFunctionName(dbPackageName))
        throw new ConfigurationException("Invalid META_ATTR_DB_PACKAGE_NAME: "+TextResourceHelper.removeCRLF(dbPackageName)); 
    
    String sendUser = (String)dto.getMetaAttribute("META_ATTR_USER");
    String userName = null;
    // Y, YES or TRUE in any case turns on sending the user; anything else, including null, leaves
    // userName null and adds no extra parameter.
    if ("Y".equalsIgnoreCase(sendUser) || "YES".equalsIgnoreCase(sendUser) || "TRUE".equalsIgnoreCase(sendUser)) {
        userName = dto.getContext().getUserName(); 
        // keep only the part before the '@'
        StringTokenizer st = new StringTokenizer(userName, "@");
        userName = st.nextToken();
        
    }
    
    boolean isNewConn = false;

    log.debug("PackageName: " + dbPackageName);
    // assuming that all rows will have same number of parameters as the first
    // one.. (it's possible to avoid this assumtion, by saving the sql in a map
    // for every different number of parametres !)
    Iterator tmpIter = dto.getSampleIterator();

    // The first row fixes the number of placeholders for all rows, so at least one sample is
    // needed here.
    Object[] tempR = (Object[]) tmpIter.next();
    I_Row tmpRow = (I_Row) tempR[0];
    int numberOfValues = tmpRow.getNumberOfValues();

    String sql = null;
    
    try {
      // If building the text fails, the error is recorded and sql stays null.
      sql = createSQL(dbPackageName, numberOfValues, userName);
    } catch (IOException e) {
      log.error("IOException when trying to close StringWriter: ", e);
      errorObject.addError("IOException when trying to close StringWriter: " + e.getMessage());
    }

    if (log.isDebugEnabled())
      log.debug("SQL-statement for writing to package: " + sql);

    CallableStatement cStmt = null; 
    try {

      // A caller's connector that has parameters is used as is and left open; otherwise this
      // method makes its own, sets isNewConn and resets it in finally.
      if (conn == null || conn.connectParamIsEmpty()) {
          if (conn != null) // not empty
              conn.reset();
          isNewConn = true;
          conn = new ECJdbcAdapterConnector();
          conn.setConnection(ConnectionFactory.getConnection(ECSessionContext.getCurrentPrincipal()));
      }

      cStmt = conn.prepareCall(sql);

      
      for (Iterator sampleIter = dto.getSampleIterator(); sampleIter.hasNext();) {
        Object[] temp = (Object[]) sampleIter.next();
        I_Row row = (I_Row) temp[0];

        Map<Integer, I_RowValue> rowValues = row.getValues();
        Set<Integer> keySet = rowValues.keySet();
        // JDBC parameters start at 1; values are bound in the key order of the row's map, and the
        // user name takes the next slot, so three values put the user at index 4, matching the
        // extra placeholder createSQL added.
        int index = 1;
        
        try {
          for (Integer key : keySet) {
            // trying the setString approach
            I_RowValue rowValue = rowValues.get(key);
            if (log.isDebugEnabled())
              log.debug("Index: " + index + " rowValue: " + rowValue.getStringValue());
           
            cStmt.setString(index, rowValue.getStringValue());
            
            index++;
          }
          
          if(userName != null)
              cStmt.setString(index, userName);

          // run the cStmt ! 
          cStmt.executeUpdate();
        } catch (SQLException e) {
          if(log.isDebugEnabled()) {
              log.error("SQLError when trying to run executeUpdate in PackageService: ", e);
          }
          I_ErrorRow errorRow = new ErrorRow(row,  e.getErrorCode());
          errorRows.add(errorRow);
        }

      }

    } catch (SQLException e) {
      log.error("SqlException thrown in PackageService: ", e);
      errorObject.addError("Error in PackageService: " + e.getMessage());
      return errorRows;      
    } catch (NamingException e) {
        log.error("NamingException thrown in PackageService: ", e);
        errorObject.addError("Error in PackageService: " + e.getMessage());
        return errorRows;      
    }  finally {
        if (cStmt != null) {
            try {
                cStmt.close();
            } catch (SQLException e) {
                log.error("SQLException when closing statement in PackageService: ", e);
            }
        }
        if (isNewConn) 
              conn.reset();
    }

    return errorRows;
  }

    /**
     * For example, F with one value gives "Select F(? ) from dual".
     */
    private String createSelectSQL(String dbPackageName, int numberOfValues) throws IOException {
        StringWriter stWriter = new StringWriter();
        stWriter.append("Select ");
        stWriter.append(dbPackageName);
        stWriter.append("(");

        for (int i = 0; i < numberOfValues; i++) {
            if (i != 0)
                stWriter.append(", ");
            stWriter.append("?");
        }
        stWriter.append(" ) from dual");
        String sql = stWriter.toString();
        stWriter.close();
        return sql;
        
    }
    
  /**
   * For example, P with two values and a user name gives "{CALL P(?, ?, ? )}".
   */
  private String createSQL(String dbPackageName, int numberOfValues, String userName) throws IOException {
    StringWriter stWriter = new StringWriter();
    stWriter.append("{CALL ");
    stWriter.append(dbPackageName);
    stWriter.append("(");

    for (int i = 0; i < numberOfValues; i++) {
      if (i != 0)
        stWriter.append(", ");
      stWriter.append("?");
    }
    
    if(userName != null) 
        stWriter.append(", ?"); 
    
    stWriter.append(" )}");
    String sql = stWriter.toString();
    stWriter.close();
    return sql;
  }

  /**
   * When conn has no parameters, opens a connection for the system tied to username. It binds o
   * with setObject so its Java type reaches the driver, and returns the first column of the first
   * row, which can be null. The statement is always closed, and only a connection opened here is
   * reset.
   */
  public Object callFunction(String procedure, Object o, I_ECJdbcAdapterConnector conn, String username) throws IOException, ECSessionContextException, SQLException, NamingException {
      // the function name is put into the SQL text, so it must be a plain function name
      if (!TextResourceHelper.isValidSqlFunctionName(procedure))
          throw new SQLException("Invalid function name: " + TextResourceHelper.removeCRLF(procedure));
      //select function(?) from dual
      String sql = createSelectSQL(procedure, 1);
      boolean isNewConn = false;
      
      if (conn == null || conn.connectParamIsEmpty()) {
          isNewConn = true;
          conn = new ECJdbcAdapterConnector();
          conn.setConnection(ConnectionFactory.getConnection(ECSessionContext.getSystemName(username)));
      }
      CallableStatement statement = null;
      ResultSet rs = null; 
      try {
          statement = conn.prepareCall(sql);
          statement.setObject(1, o);
          log.debug("calling sql " + sql + " with object " + o + " (" + (o == null ? "null" : o.getClass().getSimpleName()) + ")");
          rs = statement.executeQuery();
          if (rs.next()) {
              return rs.getObject(1);
          } else {
              // no result row: return an empty value
              return "";
          }
      } 
      finally {
          ConnectionFactory.cleanUp(null, rs);
          if (statement != null) {
              try {
                  statement.close();
              } catch (SQLException e) {
                  log.error("SQLException when closing statement in PackageService: ", e);
              }
          }
          if (isNewConn)
              conn.reset();
      }
  }
  
}
