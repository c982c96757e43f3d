package com.ec.frmw.is.engine.adapter.jdbc.connect;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * A wrapper class for the connections to a data store using JDBC.
 * 
 */
public class ECJdbcAdapterConnector implements I_ECJdbcAdapterConnector, Serializable {
  /** Logger */
  private transient Logger log = null;

  /** Active connection to data store - *note* possible null value has to be checked */
  private transient Connection con;

  /** List of all statements associated with the connection */
  private transient List<Statement> statementList = null;

  /** List of all result sets associated with the connection */
  private transient List<ResultSet> resultSetList = null;

  /** JDBC URL for the connection */
  private String dbUrl;

  /** Username used for the connection */
  private String user;

  /** Password used for the connection */
  private String password;

  /** Name of the driver for the connection */
  private String driver;

  /** Activate or deactivate use of transactions to the data base store */
  private boolean transactionEnabled = true;

  /**
   * Shared by all instances of this class. They feed only the debug messages that report how often
   * connections were opened, closed and set.
   */
  private static int openCount = 0, closeCount = 0, setConnCount = 0;

  /**
   * Since this instance is serializable the transient variables must be initialized if this object was de-serialized
   * 
   */
  private void initTransient() {
    // Every public method calls this first. Transient fields are null after deserialization, and
    // con stays null, so the next use reopens a connection from the serialized URL, driver and
    // credentials.
    if (log == null) {
      log = Logger.getLogger(getClass());
    }
    if (statementList == null) {
      statementList = new LinkedList<Statement>();
    }
    if (resultSetList == null) {
      resultSetList = new LinkedList<ResultSet>();
    }
  }

  public void commitTransaction() {
    initTransient();
    if (transactionEnabled) {
      try {
        // A connection must already exist here, because commit does not open one. A SQLException
        // is logged and passed on as an IllegalStateException, so callers see a failed commit.
        if (con.isClosed()) {
          throw new IllegalStateException("Trying to commit closed connection");
        }
        con.commit();
      } catch (SQLException e) {
        log.error("Got an exception: " + e.getMessage(), e);
        throw new IllegalStateException("Commit failed: " + e.getMessage(), e);
      }
    }
  }

  public boolean connectParamIsEmpty() {
    initTransient();
    // Only the URL and driver are checked. An empty user or password still counts as configured.
    return dbUrl == null || "".equals(dbUrl) || driver == null || "".equals(driver);
  }

  public ResultSet executeQuery(String sql) throws SQLException {
    initTransient();
    if (con == null || con.isClosed()) {
      openConnection();
    }
    // The statement and its result set are registered so reset() can close them. They stay open
    // until reset() is called.
    PreparedStatement stmt = con.prepareStatement(sql);
    statementList.add(stmt);
    ResultSet rs = stmt.executeQuery();
    resultSetList.add(rs);
    return rs;
  }

  public boolean executeUpdate(String updateSQL, List parameters) throws SQLException {
    initTransient();
    if (con == null || con.isClosed()) {
      openConnection();
    }
    PreparedStatement pre = con.prepareStatement(updateSQL);
    statementList.add(pre);
    for (int i = 0; i < parameters.size(); i++) {
      // JDBC parameters are 1-based, so list element 0 binds to placeholder 1.
      pre.setObject(i + 1, parameters.get(i));
    }
    boolean execute = pre.execute();
    pre.close();
    return execute;
  }

  /**
   * Verifies that the connection A) has been properly reset B) does not leak resources
   */
  @Override
  public void finalize() {
    initTransient();
    // A non-null con here means the owner never called reset(). This is logged as an error and
    // then cleaned up.
    if (con != null) {
      log.error("Connection was reset in finalize.");
      this.reset();
    }
  }

  public void init(String driver, String dbUrl, String user, String password) throws SQLException {
    initTransient();
    String msg = "Not configured correctly:";
    boolean missing = false;
    if (driver == null || "".equals(driver)) {
      msg += "\r\n -missing driver parameter";
      missing = true;
    }
    if (dbUrl == null || "".equals(dbUrl)) {
      msg += "\r\n -missing dbUrl parameter";
      missing = true;
    }
    if (missing) {
      throw new IllegalArgumentException(msg);
    }
    this.dbUrl = dbUrl;
    this.password = password;
    this.user = user;
    this.driver = driver;

    try {
      Class.forName(driver);
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(e);
    }

    // Opening and then resetting checks that the settings work, because a SQLException propagates
    // to the caller. It also leaves con null, so the first real use opens a fresh connection.
    openConnection();
    reset();
  }

  /** Establishes a connection using the configured driver, URL and credentials */
  private void openConnection() throws SQLException {
    initTransient();
    // Reopening over a live connection first closes it together with all registered statements and
    // result sets.
    if (con != null) {
      log.warn("openConnection is called with an active connection in use.");
      reset();
    }
    try {
      // For a container data source, dbUrl holds the JNDI name without the "java:" prefix.
      // Auto-commit is switched off on such connections. DriverManager connections keep the driver
      // default until startTransaction().
      if ("JBOSS_DATASOURCE".equalsIgnoreCase(driver)) {
        InitialContext ic = new InitialContext();
        DataSource ds = (DataSource) ic.lookup("java:" + dbUrl);
        con = ds.getConnection();
        if (con.getAutoCommit()) {
          con.setAutoCommit(false);
        }
      } else {
        con = DriverManager.getConnection(dbUrl, user, password);
      }

    } catch (SQLException e1) {
      log.error("Could not open connection - Driver: " + driver + ", URL: " + dbUrl, e1);
      throw e1;
    } catch (NamingException e) {
      log.error("Could not open connection - Driver: " + driver + ", URL: " + dbUrl, e);
      throw new SQLException("Could not open connection - Driver: " + driver + ", URL: " + dbUrl, e);
    }
    openCount++;

    if (log.isDebugEnabled()) {
      log.debug("openConnection: openConnection has been invoked " + openCount + " times.");
      log.debug("openConnection: reset has been invoked " + closeCount + " times.");
      log.debug("openConnection: setConnection has been invoked " + setConnCount + " times.");
    }
  }

  /**
   * Has the same functionality as Connection.prepareCall with the addition that the PreparedStatement is registered in
   * an internal list. The connection will automatically be opened if needed.
   * 
   * @throws SQLException
   */
  public CallableStatement prepareCall(String sql) throws SQLException {
    initTransient();
    if (con == null || con.isClosed()) {
      openConnection();
    }

    CallableStatement pstmt = con.prepareCall(sql);
    statementList.add(pstmt);
    return pstmt;
  }

  /**
   * Closes and resets all internal resources
   * 
   */
  public void reset() {

    initTransient();
    log.debug("Resetting " + this.getClass().getName());

    // Result sets are closed before statements, and statements before the connection. The lists
    // are then replaced, so nothing closed stays registered.
    Iterator<ResultSet> resIt = this.resultSetList.iterator();
    while (resIt.hasNext()) {
      ResultSet resultSet = resIt.next();
      log.debug("Closing an open result set");
      ConnectionFactory.cleanUp(null, resultSet);
    }
    resultSetList = new LinkedList<ResultSet>();

    Iterator<Statement> statementIt = statementList.iterator();
    while (statementIt.hasNext()) {
      log.debug("Closing an open statement");
      Statement statement = statementIt.next();
      ConnectionFactory.cleanUp(statement, null);
    }
    statementList = new LinkedList<Statement>();
    try {
      // closeCount counts only connections that were actually open. Errors while closing are
      // ignored, and con is cleared either way so the next use reopens.
      if (con != null && !con.isClosed()) {
        ConnectionFactory.cleanUp(con, null, null);
        closeCount++;
      }
    } catch (SQLException e) {
      // The connection could not be closed
    }
    con = null;
    if (log.isDebugEnabled()) {
      log.debug("reset: openConnection has been invoked " + openCount + " times.");
      log.debug("reset: reset has been invoked " + closeCount + " times.");
      log.debug("reset: setConnection has been invoked " + setConnCount + " times.");
    }

  }

  public void rollbackTransaction() {
    initTransient();
    try {
      // A closed connection only produces a warning, and the rollback is still attempted. A null
      // con is not handled, so a connection must exist.
      if (con.isClosed()) {
        log.warn("trying to rollback closed connection");
      }
      if (transactionEnabled) {
        con.rollback();
      }
    } catch (SQLException e) {
      log.warn("Exception on rollback", e);
    }
  }

  /**
   * Sets the underlying connection to the supplied value. <b>Note that</b> any currently connected connection will be
   * closed by this method.
   * 
   */
  public void setConnection(Connection connection) {
    initTransient();
    if (con != null) {
      log.warn("SetConnection is called with an active connection in use.");
      reset();
    }
    // The supplied connection is owned from here on: reset() and a later openConnection() will
    // close it.
    con = connection;
    setConnCount++;

    if (log.isDebugEnabled()) {
      log.debug("setConnection: openConnection has been invoked " + openCount + " times.");
      log.debug("setConnection: reset has been invoked " + closeCount + " times.");
      log.debug("setConnection: setConnection has been invoked " + setConnCount + " times.");
    }
  }

  /**
   * Method called to start a transaction. The connection is opened if needed.
   * 
   */
  public void startTransaction() throws SQLException {
    initTransient();

    if (con == null || con.isClosed()) {
      openConnection();
    }

    try {
      if (transactionEnabled) {
        // Any failure here turns transactions off for this instance, so commit and rollback become
        // no-ops until setTransactionEnabled(true).
        con.setAutoCommit(false);
      }
      if (transactionEnabled) {
        con.setSavepoint();
      }
    } catch (SQLException se) {
      // setting up the transaction failed, so transactions are disabled
      this.transactionEnabled = false;
    }

  }

  /**
   * Sets the property defining if transactions are enabled.
   */
  public void setTransactionEnabled(boolean transactionEnabled) {
    initTransient();
    this.transactionEnabled = transactionEnabled;
  }

  /**
   * Returns the underlying connection associated with this {@link I_ECJdbcAdapterConnector}.
   */
  public Connection getConnection() throws SQLException {
    initTransient();

    // If a caller closes the returned connection, the next call opens a new one.
    if (con == null || con.isClosed()) {
      openConnection();
    }
    return this.con;
  }

}
