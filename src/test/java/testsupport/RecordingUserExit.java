package testsupport;

import com.ec.ecdm.is.advancedexcel.exception.UserExitException;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingRow;
import com.ec.ecdm.is.advancedexcel.userexit.UserExit;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/** A user's JAVA user exit, and the body of a PLSQL one: both note the rows they are called with. */
public class RecordingUserExit implements UserExit {

    public static final List<String> calls = new ArrayList<String>();

    public void performUserExit(Connection con) throws UserExitException {
        calls.add("java:interface");
    }

    public void performUserExit(Connection con, StagingRow row) throws UserExitException {
        calls.add("java:" + row.getCode() + ":" + row.getKey1());
    }

    public void performUserExit(Connection con, List<StagingRow> rows) throws UserExitException {
        for (StagingRow row : rows) {
            performUserExit(con, row);
        }
    }

    /** Registered in the database as procedure UE_LOG_ROW. */
    public static void plsql(String interfaceCode, String code, String fileName, String ecKey, String key1, String key2,
            String key3, String key4, String key5, String key6, String key7, String key8, String key9, String key10,
            Double number, java.sql.Timestamp date, String string) {
        calls.add("plsql:" + code + ":" + key1 + ":" + (number != null ? number : string));
    }
}
