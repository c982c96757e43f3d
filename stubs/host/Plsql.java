// Part of the database stand-in: the stored PL/SQL the code calls, as H2 functions backed by these
// methods (package names become schemas).
package host;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOClass;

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
            for (String schema : new String[] { "ECDP_SYSTEM_KEY", "ECDP_IMPORT", "ECDP_DATE_TIME", "ECDP_ADV_EXCEL_HELPER",
                    "ECDP_UNIT", "DBMS_LOB" }) {
                st.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
            }
            alias(st, "EMPTY_BLOB", "emptyBlob");
            alias(st, "EMPTY_CLOB", "emptyClob");
            alias(st, "DBMS_LOB.GETLENGTH", "getLength");
            alias(st, "ECDP_SYSTEM_KEY.ASSIGNNEXTNUMBER", "assignNextNumber");
            alias(st, "ECDP_IMPORT.UPDATEFILESTATUSFORCED", "updateFileStatusForced");
            alias(st, "ECDP_DATE_TIME.GETCURRENTSYSDATE", "getCurrentSysdate");
            alias(st, "ECDP_ADV_EXCEL_HELPER.GETKEY", "getKey");
            alias(st, "ECDP_ADV_EXCEL_HELPER.GETKEYTYPE", "getKeyType");
            alias(st, "ECDP_ADV_EXCEL_HELPER.CHECKKEY", "checkKey");
            alias(st, "ECDP_UNIT.CONVERTVALUE", "convertValue");
            alias(st, "ECDP_DATE_TIME.GETALTTZDEFAULTOFFSET", "getAltTZDefaultOffset");
            alias(st, "ECDP_DATE_TIME.GETTZOFFSETINDAYS", "getTZoffsetInDays");
        }
    }

    private static void alias(Statement st, String name, String method) throws SQLException {
        st.execute("CREATE ALIAS IF NOT EXISTS " + name + " FOR \"" + Plsql.class.getName() + "." + method + "\"");
    }

    /** empty_blob(): a BLOB of no bytes. */
    public static byte[] emptyBlob() {
        return new byte[0];
    }

    /** empty_clob(): a CLOB of no characters. */
    public static String emptyClob() {
        return "";
    }

    /** dbms_lob.getlength(lob): the length of a BLOB in bytes. */
    public static Long getLength(byte[] lob) {
        return lob == null ? null : Long.valueOf(lob.length);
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

    /** EcDp_Adv_Excel_Helper.getKey(class, n): the name of the class's n-th key attribute. */
    public static String getKey(Connection connection, String className, int n) throws SQLException {
        return keyAttribute(connection, className, n, "attribute_name");
    }

    /** EcDp_Adv_Excel_Helper.getKeyType(class, n): the data type of the class's n-th key attribute. */
    public static String getKeyType(Connection connection, String className, int n) throws SQLException {
        return keyAttribute(connection, className, n, "data_type");
    }

    private static String keyAttribute(Connection connection, String className, int n, String column) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT " + column + " FROM class_attribute WHERE class_name = ? AND key_no = ?")) {
            ps.setString(1, className);
            ps.setInt(2, n);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * EcDp_Adv_Excel_Helper.checkKey(class, k1 .. k4): Y when the class's view holds a row with
     * these key values, O when only its first key (the object) is found, N otherwise.
     */
    public static String checkKey(Connection connection, String className, String k1, String k2, String k3, String k4)
            throws SQLException {
        String view = null;
        try (PreparedStatement ps = connection.prepareStatement("SELECT class_type FROM class WHERE class_name = ?")) {
            ps.setString(1, className);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    view = DAOClass.sourceName(className, rs.getString(1));
                }
            }
        }
        String[] values = { k1, k2, k3, k4 };
        StringBuilder all = new StringBuilder();
        String first = null;
        int keys = 0;
        for (int n = 1; n <= values.length; n++) {
            String key = getKey(connection, className, n);
            if (view == null || key == null || values[n - 1] == null) {
                break;
            }
            String condition = key + " = ?";
            all.append(n == 1 ? " WHERE " : " AND ").append(condition);
            first = first == null ? " WHERE " + condition : first;
            keys = n;
        }
        if (first == null) {
            return "N";
        }
        return exists(connection, view, all.toString(), values, keys) ? "Y" : exists(connection, view, first, values, 1) ? "O" : "N";
    }

    /** Whether the view has a row where the first count key values match. */
    private static boolean exists(Connection connection, String view, String where, String[] values, int count) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM " + view + where)) {
            for (int i = 0; i < count; i++) {
                ps.setString(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** EcDp_Unit.convertValue(value, from, to): the value in the other unit, by tv_unit_conversion. */
    public static Double convertValue(Connection connection, Double value, String fromUnit, String toUnit) throws SQLException {
        if (value == null || fromUnit.equals(toUnit)) {
            return value;
        }
        try (PreparedStatement ps = connection.prepareStatement("SELECT factor, 1 FROM tv_unit_conversion WHERE from_unit = ? AND to_unit = ?"
                + " UNION ALL SELECT factor, -1 FROM tv_unit_conversion WHERE from_unit = ? AND to_unit = ?")) {
            ps.setString(1, fromUnit);
            ps.setString(2, toUnit);
            ps.setString(3, toUnit);
            ps.setString(4, fromUnit);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("No unit conversion from " + fromUnit + " to " + toUnit);
                }
                return rs.getInt(2) > 0 ? value * rs.getDouble(1) : value / rs.getDouble(1);
            }
        }
    }

    /** EcDp_Date_Time.getAltTZDefaultOffset(region): the region's standard offset, as +HH:MM. */
    public static String getAltTZDefaultOffset(String region) {
        int minutes = java.util.TimeZone.getTimeZone(region).getRawOffset() / 60000;
        return String.format("%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    /** EcDp_Date_Time.getTZoffsetInDays(+HH:MM): the offset in days. */
    public static double getTZoffsetInDays(String offset) {
        int sign = offset.startsWith("-") ? -1 : 1;
        String[] parts = offset.replaceAll("^[+-]", "").split(":");
        return sign * (Integer.parseInt(parts[0]) + Integer.parseInt(parts[1]) / 60.0) / 24;
    }
}
