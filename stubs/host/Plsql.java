// Part of the database stand-in: the stored PL/SQL the code calls, as H2 functions backed by these
// methods (package names become schemas).
package host;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class Plsql {

    /** Creates the functions in the database, where they are not yet. */
    static void register(Connection connection) throws SQLException {
        try (Statement st = connection.createStatement()) {
            for (String schema : new String[] { "ECDP_SYSTEM_KEY", "ECDP_IMPORT", "ECDP_DATE_TIME" }) {
                st.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
            }
            alias(st, "EMPTY_BLOB", "emptyBlob");
            alias(st, "ECDP_SYSTEM_KEY.ASSIGNNEXTNUMBER", "assignNextNumber");
            alias(st, "ECDP_IMPORT.UPDATEFILESTATUSFORCED", "updateFileStatusForced");
            alias(st, "ECDP_DATE_TIME.GETCURRENTSYSDATE", "getCurrentSysdate");
        }
    }

    private static void alias(Statement st, String name, String method) throws SQLException {
        st.execute("CREATE ALIAS IF NOT EXISTS " + name + " FOR \"" + Plsql.class.getName() + "." + method + "\"");
    }

    /** empty_blob(): a BLOB of no bytes. */
    public static byte[] emptyBlob() {
        return new byte[0];
    }

    /** EcDp_System_Key.assignNextNumber(key): the next number of the key's own sequence. */
    public static long assignNextNumber(Connection connection, String key) throws SQLException {
        String sequence = "ECDP_SYSTEM_KEY.\"" + key.replace("\"", "") + "\"";
        try (Statement st = connection.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS " + sequence);
            try (ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR " + sequence)) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /** EcDp_Import.UpdateFileStatusForced(interface, file, status): sets the file's status. */
    public static void updateFileStatusForced(Connection connection, String interfaceCode, String fileName, String status)
            throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("MERGE INTO imp_source_file_status"
                + " (interface_code, file_name, file_status, last_updated_date) KEY (interface_code, file_name)"
                + " VALUES (?, ?, ?, SYSDATE)")) {
            ps.setString(1, interfaceCode);
            ps.setString(2, fileName);
            ps.setString(3, status);
            ps.executeUpdate();
        }
    }

    /** ecdp_date_time.getCurrentSysdate: the database's current time. */
    public static Timestamp getCurrentSysdate() {
        return new Timestamp(System.currentTimeMillis());
    }
}
