package testsupport;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.RunScript;

/** Points the host at an in-memory database and the example server folder, and reads it back. */
public class TestDatabase {

    /** The example classes, without the metadata classes the schema itself describes. */
    public static final String CLASS_ATTRIBUTES = "class_attribute WHERE class_name NOT IN ('CLASS', 'CLASS_ATTRIBUTE')";
    public static final String CLASSES = "class WHERE class_name NOT IN ('CLASS', 'CLASS_ATTRIBUTE')";

    static {
        System.setProperty("db.url", "jdbc:h2:mem:ecistest;MODE=Oracle;DB_CLOSE_DELAY=-1");
        System.setProperty("server.dir", "src/test/resources/server");
    }

    /** Empties the given tables, then runs the given scripts of src/test/resources. */
    public static void reset(String[] tables, String... scripts) throws Exception {
        try (Connection c = ConnectionFactory.getConnection(); Statement st = c.createStatement()) {
            for (String table : tables) {
                st.execute("DELETE FROM " + table);
            }
            for (String script : scripts) {
                run(c, script);
            }
        }
    }

    /** Runs a script of src/test/resources on the given connection. */
    public static void run(Connection c, String script) throws Exception {
        try (Reader r = new FileReader("src/test/resources/" + script)) {
            RunScript.execute(c, r);
        }
    }

    /** The first column of the query's rows, its parameters bound to the given values. */
    public static List<String> column(String sql, Object... parameters) throws Exception {
        List<String> values = new ArrayList<String>();
        try (Connection c = ConnectionFactory.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                ps.setObject(i + 1, parameters[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    values.add(rs.getString(1));
                }
            }
        }
        return values;
    }
}
