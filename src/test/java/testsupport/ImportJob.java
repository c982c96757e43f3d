/*
 * Sets up a folder with drop, completed and error subfolders, puts input files into drop, and runs
 * a two-step parameterized import job through the host: a source action that reads the drop
 * folder, then the staging target. Tests check the outcome by listing the file names in a
 * subfolder, or by querying the staging and file-status tables through TestDatabase. The
 * constructor has to run before drop and run, because it creates the subfolders they write into.
 * execute also works on its own for any other business action.
 */
package testsupport;

import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.frmw.is.dc.core.businessaction.ECISAction;

import host.Host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An import job over drop, completed and error folders below one folder, run as the host runs it. */
public class ImportJob {

    /**
     * Handed to TestDatabase.reset, each entry is appended to "DELETE FROM ". The two TestDatabase
     * entries therefore carry a WHERE clause, so only rows outside the CLASS and CLASS_ATTRIBUTE
     * metadata are deleted.
     */
    public static final String[] TABLES = { "imp_staging", "imp_source_interface_file", "imp_source_file_status",
            "imp_validation_rule", "imp_source_path", "imp_source_mapping", "imp_source_interface", "imp_target_mapping",
            TestDatabase.CLASS_ATTRIBUTES, TestDatabase.CLASSES, "mapping_code" };

    public static final String STAGING_TARGET = "com.ec.ecdm.is.advancedexcel.staging.jobaction.StagingJobActionTarget";

    private final Path folder;

    /**
     * createDirectories does nothing for subfolders that already exist, so a second job on the
     * same folder reuses them.
     */
    public ImportJob(Path folder) throws Exception {
        this.folder = folder;
        for (String sub : new String[] { "drop", "completed", "error" }) {
            Files.createDirectories(folder.resolve(sub));
        }
    }

    /** Drops the example file of that name, or a file of the given lines. */
    public void drop(String name, String... lines) throws Exception {
        Path file = folder.resolve("drop").resolve(name);
        if (lines.length == 0) {
            // The example is read from src/test/resources/import relative to the working
            // directory. Files.copy throws if a file of that name is already in drop, while the
            // write below replaces it.
            Files.copy(new File("src/test/resources/import/" + name).toPath(), file);
        } else {
            Files.write(file, Arrays.asList(lines));
        }
    }

    /** Runs the source action, then the staging target, with the given action_n_… pairs added. */
    public UserEventResponse run(String sourceAction, String interfaceCode, String... more) throws Exception {
        // put replaces an existing key, so an extra name=value pair in more overrides any default
        // below, for example "action_1_FILE_FILTER=x".
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("jobid", "IMPORT");
        p.put("configtype", "PARAMETERIZED");
        p.put("user", "alice");
        p.put("action_1_id", "read");
        p.put("action_1_class", sourceAction);
        p.put("action_1_INTERFACE_CODE", interfaceCode);
        p.put("action_1_DROP_FOLDER", folder.resolve("drop").toString());
        p.put("action_1_COMPLETED_FOLDER", folder.resolve("completed").toString());
        p.put("action_1_ERROR_FOLDER", folder.resolve("error").toString());
        // The interface code also serves as the file filter, so only drop files matching it are
        // read.
        p.put("action_1_FILE_FILTER", interfaceCode);
        p.put("action_2_id", "stage");
        p.put("action_2_class", STAGING_TARGET);
        return execute(ECISAction.class.getName(), p, more);
    }

    /** Runs the business action as the host does, with the given parameters and name=value pairs. */
    public static UserEventResponse execute(String action, Map<String, String> p, String... more) throws Exception {
        // Each pair is split at its first '=', so "action_1_X=a=b" gives key action_1_X and value
        // "a=b". A pair with no '=' makes substring(0, -1) throw. The caller's map is changed in
        // place.
        for (String pair : more) {
            p.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return (UserEventResponse) Host.execute(action, p);
    }

    public List<String> files(String sub) {
        // list() gives null for a missing subfolder, and asList then throws. The fixed-size list
        // still sorts in place, and a null comparator means name order.
        List<String> names = Arrays.asList(folder.resolve(sub).toFile().list());
        names.sort(null);
        return names;
    }

    /** Staging rows as code|key_1|key_2|row.column|value|type|created_by. */
    public static List<String> rows(String interfaceCode) throws Exception {
        // NVL shows value_number when it is set and value_string otherwise. Rows are ordered by
        // file, then code, then staging row.
        return TestDatabase.column("SELECT code || '|' || key_1 || '|' || key_2 || '|' || staging_row || '.' || staging_column"
                + " || '|' || NVL(TO_CHAR(value_number), value_string) || '|' || staging_type || '|' || created_by"
                + " FROM imp_staging WHERE interface_code = ? ORDER BY file_name, code, staging_row", interfaceCode);
    }

    public static String status(String file) throws Exception {
        // get(0) throws when the file has no status row. If there are several, the first one the
        // query returns is used.
        return TestDatabase.column("SELECT file_status FROM imp_source_file_status WHERE file_name = ?", file).get(0);
    }
}
