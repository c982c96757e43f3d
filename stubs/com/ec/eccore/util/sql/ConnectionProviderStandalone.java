// Stand-in for the platform's stand-alone connection provider (outside the application server):
// connections straight from the JDBC URL; sid and description only name the database.
package com.ec.eccore.util.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionProviderStandalone implements ConnectionProvider {

    private final String url;

    public ConnectionProviderStandalone(String url, String sid, String description) {
        this.url = url;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url);
    }
}
