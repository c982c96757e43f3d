// Stand-in for the platform's connection provider type: where ConnectionFactory gets its connections.
package com.ec.eccore.util.sql;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionProvider {

    Connection getConnection() throws SQLException;
}
