/*
 * Loads the JDBC driver and fills the connection properties once, when the object is built, then
 * opens a single connection the first time getConnection is called and hands that same connection
 * back on every later call.
 */
package com.ec.ecdm.co.screens.model.web;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class ConnectionUtil{

  protected Properties dbProperties;
  /** The database connection. */
  private Connection conn;

  ConnectionUtil(){
    // The Properties object has to exist before init runs, because init writes every setting into
    // it.
    dbProperties = new Properties();
    conn = null;
    init();
  }

  /***********************************************************************************************
   * Sets the connection properties and registers the JDBC driver.
   *********************************************************************************************/
  private void init(){
    String s = null;
    dbProperties.setProperty("driver_class_name", "oracle.jdbc.driver.OracleDriver");
    dbProperties.setProperty("url", "jdbc:oracle:thin:@db01.example:1521:ec015");
    s = "db_user";
    dbProperties.setProperty("user", s);
    dbProperties.setProperty("password", "<DB_PASSWORD>");
    try{
      Class c;
      c = Class.forName("oracle.jdbc.driver.OracleDriver");
      // Any failure to load or instantiate the driver becomes a RuntimeException, so the
      // constructor itself fails and no half-initialised object is returned.
      DriverManager.registerDriver((Driver)(c.newInstance()));
    }catch(Exception e){
      throw new RuntimeException("Exception trying to load and register JDBC driver: " + e);
    }
  }

  /***********************************************************************************************
   * @return Connection The database connection.
   *********************************************************************************************/
  public Connection getConnection() throws SQLException{
    if(conn == null){
      String url = dbProperties.getProperty("url");
      // The whole Properties object goes to the driver, so user and password travel with it
      // alongside the other keys.
      setConnection(DriverManager.getConnection(url, dbProperties));
    }
    return conn;
  }

  /***********************************************************************************************
   * @param connection The database connection.
   *********************************************************************************************/
  private void setConnection(java.sql.Connection connection){
    conn = connection;
  }
}
