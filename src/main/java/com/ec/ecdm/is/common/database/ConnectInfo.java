/*
 * Holds the JDBC driver class name, connection URL, user and password that a database connection
 * is opened with, through paired setters and getters.
 */
package com.ec.ecdm.is.common.database;

public interface ConnectInfo {

   public abstract void setConnectURL(String connectURL);

   public abstract void setUser(String user);

   public abstract void setPassword(String psw);

   public abstract String getConnectUrl();

   public abstract String getPassword();

   public abstract String getUser();

   public abstract void setDriver(String driver);

   public abstract String getDriver();

}
