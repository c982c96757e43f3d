// Stand-in for the platform's Oracle database: H2 in Oracle mode at the URL of the db.url setting.
// A database without the tables gets the schema script that ships with the main code, and every
// database the PL/SQL stand-ins (Plsql); connections go through the Oracle wrapper (OracleJdbc).
package host;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.RunScript;

public class Database {

    private static final String SCHEMA = "/ecis-schema.sql";

    private static String preparedUrl = null;

    public static synchronized Connection getConnection() throws SQLException {
        String url = Settings.get("db.url");
        Connection connection = DriverManager.getConnection(url);
        try (Statement st = connection.createStatement()) {
            // words Oracle lets the code use as names
            st.execute("SET NON_KEYWORDS VALUE, LIMIT, OFFSET");
        }
        if (!url.equals(preparedUrl)) {
            try (ResultSet rs = connection.getMetaData().getTables(null, null, "ACTION_JOB_CONFIG", null)) {
                if (!rs.next()) {
                    try (Reader script = new InputStreamReader(Database.class.getResourceAsStream(SCHEMA),
                            StandardCharsets.UTF_8)) {
                        RunScript.execute(connection, script);
                    } catch (java.io.IOException e) {
                        throw new SQLException("Could not read " + SCHEMA, e);
                    }
                }
            }
            Plsql.register(connection);
            preparedUrl = url;
        }
        return OracleJdbc.wrap(connection);
    }
}
