/*
 * Holds the JDBC driver class name, connection URL, user and password as a mutable bean; each
 * value is null until its setter is called, and no setter checks or trims what it stores.
 */
package com.ec.ecdm.is.common.database.impl;

import com.ec.ecdm.is.common.database.ConnectInfo;

/**
 * The JDBC driver, URL and credentials for a direct connection.
 */
public class DefaultConnectInfo implements ConnectInfo {

   private String driver;
   private String connectURL;
   private String user;
   private String password;

   public void setConnectURL(String connectURL) {
      this.connectURL = connectURL;
   }

   public void setUser(String user) {
      this.user = user;
   }

   public void setPassword(String psw) {
      this.password = psw;
   }

   /**
    * Named getConnectUrl while the setter is setConnectURL; both use the connectURL field.
    */
   public String getConnectUrl() {
      return connectURL;
   }

   public String getPassword() {
      return password;
   }

   public String getUser() {
      return user;
   }

   public void setDriver(String driver) {
      this.driver = driver;
   }

   public String getDriver() {
      return driver;
   }
}
