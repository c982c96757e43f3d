/*
 * Drives the text import actions end to end against a test database and a temporary drop folder,
 * checking staged rows, stored file content, file status and the folder each file ends up in. Each
 * test starts from the setup method, which resets the import tables, loads the text interface
 * definitions, creates a fresh ImportJob on the temporary folder and clears the recorded user-exit
 * calls. Tests then drop files, run an action class for an interface code, sometimes with extra
 * name=value parameters, and compare results through ImportJob and TestDatabase queries. Several
 * tests reset extra tables or load further scripts first, changing rules, exits, stored files or
 * mappings before the run.
 */
package com.ec.ecdm.is.advancedexcel.sourcemapping.jobaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ec.eccore.controller.event.UserEventResponse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.ImportJob;
import testsupport.RecordingUserExit;
import testsupport.TestDatabase;

class TextJobActionTest {

    /**
     * Expected staging rows for the delimited sample, as ImportJob.rows joins them with pipes; the
     * first COMMENT value holds a semicolon and still arrives as one value.
     */
    static final List<String> CSV_ROWS = Arrays.asList("COMMENT|W1|2026-01-31T00:00:00|1.1|ok; checked|TABLE|alice",
            "COMMENT|W2|2026-01-31T00:00:00|2.1|normal|TABLE|alice", "OIL|W1|2026-01-31T00:00:00|1.1|10.5|TABLE|alice",
            "OIL|W2|2026-01-31T00:00:00|2.1|20|TABLE|alice");

    /**
     * The fixed-width sample yields only the two OIL rows, with the same values as the delimited
     * one.
     */
    static final List<String> FIX_ROWS = Arrays.asList("OIL|W1|2026-01-31T00:00:00|1.1|10.5|TABLE|alice",
            "OIL|W2|2026-01-31T00:00:00|2.1|20|TABLE|alice");

    @TempDir
    Path folder;

    ImportJob job;

    @BeforeEach
    void interfaces() throws Exception {
        // RecordingUserExit.calls is static, so it is cleared here; otherwise calls from earlier
        // tests would stay in the list and break the exact-order check in the user-exit test.
        TestDatabase.reset(ImportJob.TABLES, "import/text-interfaces.sql");
        job = new ImportJob(folder);
        RecordingUserExit.calls.clear();
    }

    void drop(String name, String... lines) throws Exception {
        job.drop(name, lines);
    }

    UserEventResponse run(String interfaceCode, String... more) throws Exception {
        return job.run(TextJobAction.class.getName(), interfaceCode, more);
    }

    List<String> files(String sub) {
        return job.files(sub);
    }

    @Test
    void csvFileIsStagedStoredAndCompleted() throws Exception {
        drop("PROD_CSV_202601.csv");
        UserEventResponse response = run("PROD_CSV");
        assertEquals(0, response.getStatusCode(), response.getText());
        assertEquals(CSV_ROWS, ImportJob.rows("PROD_CSV"));
        // The stored content must have the same length as the resource file of that name, which
        // drop with only a name is expected to supply.
        assertEquals(Arrays.asList(String.valueOf(Files.size(new File("src/test/resources/import/PROD_CSV_202601.csv").toPath()))),
                TestDatabase.column("SELECT LENGTH(file_content) FROM imp_source_interface_file"));
        assertEquals("WRITTEN_TO_STAGING", ImportJob.status("PROD_CSV_202601.csv"));
        assertEquals(Arrays.asList("PROD_CSV_202601.csv"), files("completed"));
    }

    @Test
    void fixedWidthFileIsStaged() throws Exception {
        drop("PROD_FIX_202601.txt");
        assertEquals(0, run("PROD_FIX").getStatusCode());
        assertEquals(FIX_ROWS, ImportJob.rows("PROD_FIX"));
        assertEquals(Arrays.asList("PROD_FIX_202601.txt"), files("completed"));
    }

    @Test
    void chunkedActionStagesDelimitedAndFixedWidthFilesOfMoreThanOneChunk() throws Exception {
        TestDatabase.reset(new String[0], "import/many-wells.sql");
        // The first two lines are headers, a day line and a column line, and are followed by 600
        // data lines, so the chunked action has to read the file in more than one chunk.
        List<String> csv = new ArrayList<>(List.of("Day;2026-01-31T00:00:00", "Well;Oil;Comment"));
        List<String> fix = new ArrayList<>(List.of("DAY       2026-01-31T00:00:00", "WELL      OIL"));
        for (int i = 1; i <= 600; i++) {
            csv.add("W" + i + ";" + i + ";c");
            // Pads the well and the oil number to ten characters each, so that for example well 7
            // becomes "W7" plus eight spaces, then "7" plus nine spaces.
            fix.add(String.format("%-10s%-10d", "W" + i, i));
        }
        drop("PROD_CSV_big.csv", csv.toArray(new String[0]));
        drop("PROD_FIX_big.txt", fix.toArray(new String[0]));
        for (String interfaceCode : new String[] { "PROD_CSV", "PROD_FIX" }) {
            assertEquals(0, job.run(TextJobActionChunked.class.getName(), interfaceCode).getStatusCode());
        }
        // Counts OIL rows whose key equals "W" followed by their own value; 600 per interface
        // means every line was staged once with its own number and none was lost between chunks.
        assertEquals(List.of("PROD_CSV|600", "PROD_FIX|600"), TestDatabase.column("SELECT interface_code || '|' || count(*) FROM imp_staging"
                + " WHERE code = ? AND key_1 = 'W' || TO_CHAR(value_number) GROUP BY interface_code ORDER BY 1", "OIL"));
        assertEquals(Arrays.asList("PROD_CSV_big.csv", "PROD_FIX_big.txt"), files("completed"));
    }

    @Test
    void brokenValidationRuleFailsTheFile() throws Exception {
        // The extra script adds a lower-limit validation rule, which makes validation fail, so no
        // row of the file is kept.
        TestDatabase.reset(new String[0], "import/lower-limit-rule.sql");
        drop("PROD_CSV_202601.csv");
        UserEventResponse response = run("PROD_CSV");
        assertEquals(2, response.getStatusCode());
        assertTrue(response.getText().contains("Error during validation of data"), response.getText());
        assertEquals(Arrays.asList(), TestDatabase.column("SELECT key_1 FROM imp_staging WHERE code = 'OIL' AND key_1 = 'W1'"));
        assertEquals("WRITE_TO_STAGING_FAILED", ImportJob.status("PROD_CSV_202601.csv"));
        assertEquals(Arrays.asList("PROD_CSV_202601.csv"), files("error"));
    }

    @Test
    void unreadableFileGoesToTheErrorFolder() throws Exception {
        // The day header cannot be parsed as a date, so the whole file fails at read time, before
        // anything is staged.
        drop("PROD_CSV_bad.csv", "Day;not a date", "Well;Oil;Comment", "W1;1;x");
        assertEquals(2, run("PROD_CSV").getStatusCode());
        assertEquals("READ_FAILED", ImportJob.status("PROD_CSV_bad.csv"));
        assertEquals(Arrays.asList("PROD_CSV_bad.csv"), files("error"));
        assertEquals(Arrays.asList(), ImportJob.rows("PROD_CSV"));
    }

    @Test
    void databaseDropServiceReadsStoredFiles() throws Exception {
        TestDatabase.reset(new String[0], "import/stored-file.sql");
        // With the drop service set to DB the action reads a file already stored in the database,
        // chosen by the name filter, and does not look in the drop folder.
        UserEventResponse response = run("PROD_CSV", "action_1_FILE_DROP_SERVICE=DB", "action_1_FILE_FILTER=PROD_CSV*");
        assertEquals(0, response.getStatusCode(), response.getText());
        assertEquals(4, ImportJob.rows("PROD_CSV").size());
        assertEquals("WRITTEN_TO_STAGING", ImportJob.status("PROD_CSV_stored.csv"));
    }

    @Test
    void userExitsRunBeforeAndAfterStaging() throws Exception {
        TestDatabase.reset(new String[0], "import/user-exits.sql");
        drop("PROD_CSV_202601.csv");
        assertEquals(0, run("PROD_CSV").getStatusCode());
        // Both Java exits run before either PL/SQL exit; the Java calls see only code and key,
        // while the PL/SQL calls also see the staged number, which prints as 20.0 for the value
        // written as 20.
        assertEquals(Arrays.asList("java:OIL:W1", "java:OIL:W2", "plsql:OIL:W1:10.5", "plsql:OIL:W2:20.0"), RecordingUserExit.calls);
    }

    @Test
    void brokenConfigurationIsRejected() throws Exception {
        // Resetting only the target mapping table leaves OIL_VOL unmapped, so configuration
        // validation rejects the run with status 2.
        TestDatabase.reset(new String[] { "imp_target_mapping" });
        drop("PROD_CSV_202601.csv");
        UserEventResponse response = run("PROD_CSV");
        assertEquals(2, response.getStatusCode());
        assertTrue(response.getText().contains("OIL_VOL does not exist in target mapping view"), response.getText());
        drop("PROD_CSV_again.csv", new String(Files.readAllBytes(new File("src/test/resources/import/PROD_CSV_202601.csv").toPath())));
        // The same content is dropped again under a new name; with CONFIG_VALIDATION=N the
        // configuration check is skipped and the run succeeds.
        response = run("PROD_CSV", "action_1_CONFIG_VALIDATION=N");
        assertEquals(0, response.getStatusCode(), response.getText());
    }
}
