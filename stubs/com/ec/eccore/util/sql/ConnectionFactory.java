// Stand-in for the platform's connection factory: hands out JDBC connections to the database
// stand-in (host.Database, H2 in Oracle mode) unless another provider was set.
package com.ec.eccore.util.sql;

import host.Database;
import host.Settings;

import java.security.Principal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;

public class ConnectionFactory {

    private static ConnectionProvider implementation = null;

    public static void setImplementation(ConnectionProvider provider) {
        implementation = provider;
    }

    public static Connection getConnection() throws SQLException, NamingException {
        return implementation != null ? implementation.getConnection() : Database.getConnection();
    }

    /** One database here, whatever the system. */
    public static Connection getConnection(String systemName) throws SQLException, NamingException {
        return getConnection();
    }

    /** One database here, whoever the caller. */
    public static Connection getConnection(Principal principal) throws SQLException, NamingException {
        return getConnection();
    }

    public static String getDefaultSystemName() {
        return Settings.get("system.name");
    }

    /** The message broker's tables are in the same database here. */
    public static Connection getMessageBrokerConnection() throws SQLException, NamingException {
        return getConnection();
    }

    public static void cleanUp(Connection connection) {
        cleanUp(connection, null, null);
    }

    public static void cleanUp(Statement statement, ResultSet resultSet) {
        cleanUp(null, statement, resultSet);
    }

    public static void cleanUp(Connection connection, Statement statement, ResultSet resultSet) {
        for (AutoCloseable c : new AutoCloseable[] { resultSet, statement, connection }) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                // nothing to do: the resource is given up either way
            }
        }
    }
}
