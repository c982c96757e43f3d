/*
 * Opens database connections, either by default or for a named system, and releases a connection
 * together with its statement and result set once a caller is done with them.
 */
package com.ec.ecdm.is.common.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;

public interface ConnectionFactory {

	public abstract Connection getConnection() throws SQLException, NamingException;
	public abstract Connection getConnection(String systemName) throws SQLException, NamingException;

	public abstract void cleanUp(Connection conn, Statement statement, ResultSet rs);

}
