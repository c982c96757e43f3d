package com.ec.frmw.is.engine.adapter.jdbc.connect;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * A base interface of a wrapper class for the connections to a data store using JDBC.
 */
public interface I_ECJdbcAdapterConnector {

  /**
   * Closes all open result sets and statements and the current connection.
   */
  public void reset();

  /**
   * Commits the current transaction.
   * @throws SQLException
   */
  public void commitTransaction() throws SQLException;

  /**
   * If the parameters for the current connection are missing or not.
   * @return true if the driver or the url is missing, otherwise false.
   */
  public boolean connectParamIsEmpty();

  /**
   * Executes a sql select command.
   * @param sql to execute.
   * @throws SQLException
   * @return the result of the query
   */
  public ResultSet executeQuery(String sql) throws SQLException;

  /**
   * Executes a sql update prepares statement
   * @param updateSQL sql statement to prepare
   * @param parameters parameters to update the sql statement.
   * @throws SQLException
   * @return true if the statement produced a result set, otherwise false.
   */
  public boolean executeUpdate(String updateSQL, List parameters) throws SQLException ;

  /**
   * Initialize the connection.
   * @param driver driver to use, for example com.microsoft.jdbc.sqlserver.SQLServerDriver.
   * @param dbUrl url to use, for example jdbc:microsoft:sqlserver://db.example;databaseName=exampledb.
   * @param user the user to use to initiate the connection.
   * @param password the password to use to initiate the connection.
   * @throws SQLException
   */
  public void init(String driver, String dbUrl, String user, String password) throws SQLException;

  /**
   * Has the same functionality as Connection.prepareCall with the addition that the PreparedStatement is registered in an 
   * internal list. The connection will automatically be opened if needed.
   * @param sql the sql statement to parse.
   * @throws SQLException
   * @return the result of the call.
   */
  public CallableStatement prepareCall(String sql) throws SQLException;

  /**
   * Used to disable transactions to the environment, like when a stored procedure is called that manages its own transactions.
   * @param transactionEnabled false will disable the transactions, true will enable them.
   */
  public void setTransactionEnabled(boolean transactionEnabled);

  /**
   * Rolls back the current transaction if transactions are enabled.
   */
  public void rollbackTransaction();

  /**
   * Changes the connection.
   * @param connection new connection to use.
   */
  public void setConnection(Connection connection);

  /**
   * Starts a new transaction with the current connection.
   */
  public void startTransaction() throws SQLException;
    
  /**
   * Get the current connection, opening it if needed.
   * @throws SQLException if the connection could not be opened.
   * @return the current connection.
   */
  public Connection getConnection() throws SQLException;
  
}
