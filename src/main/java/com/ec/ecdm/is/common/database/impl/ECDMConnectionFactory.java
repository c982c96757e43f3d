/*
 * Opens connections in one of two ways. With no ConnectInfo set, it delegates to the core
 * ConnectionFactory, by system name when one is given. Once setConnectInfo has been called, it
 * loads the configured driver and opens a connection straight from DriverManager, and the system
 * name is not used. Cleanup always goes through the core factory, whichever way the connection was
 * opened.
 */
package com.ec.ecdm.is.common.database.impl;

import com.ec.ecdm.is.common.database.ConnectInfo;
import com.ec.ecdm.is.common.database.ConnectionFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;

public class ECDMConnectionFactory implements ConnectionFactory {

	private ConnectInfo connectInfo = null;

	@Override
	public Connection getConnection() throws SQLException, NamingException {
		return getConnection(null);
	}
	@Override
	public Connection getConnection(String systemName) throws SQLException, NamingException {
		Connection con = null;

		if (connectInfo == null) {
			if(systemName != null){
				con = com.ec.eccore.util.sql.ConnectionFactory.getConnection(systemName);
			}
			else{
				con = com.ec.eccore.util.sql.ConnectionFactory.getConnection();
			}
		} else {
			try {
				Class.forName(connectInfo.getDriver());
			con = DriverManager.getConnection(connectInfo.getConnectUrl(),
					connectInfo.getUser(), connectInfo.getPassword());
			} catch (ClassNotFoundException e) {
				// Driver-load and SQL failures on this branch are rethrown unchecked as
				// IllegalStateException, so callers never see the declared SQLException from here.
				throw new IllegalStateException("Connection could not be established", e);
			} catch (SQLException e) {
				throw new IllegalStateException("Connection could not be established", e);
			}
		}

		return con;
	}

	@Override
	public void cleanUp(Connection conn, Statement statement, ResultSet rs) {
		com.ec.eccore.util.sql.ConnectionFactory.cleanUp(conn, statement, rs);
	}

	public void setConnectInfo(ConnectInfo dbInfo) {
		connectInfo = dbInfo;
	}

}
