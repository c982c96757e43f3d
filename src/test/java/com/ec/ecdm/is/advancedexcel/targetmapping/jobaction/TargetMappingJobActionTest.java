/*
 * Runs a two-step parameterized job, a staging source action followed by TargetMappingJobAction,
 * and checks the rows written to the well-day production class table. Before each test the import
 * tables are reset and staged rows for PROD_CSV are loaded; individual tests then load scripts
 * that change the interface type or the transaction mode, or add a class row or an unknown key.
 * Results are read as object, converted oil volume, comment and source, plus the staging record
 * status and the file status. One test instead starts from a text file and appends the target
 * action as a third action.
 */
package com.ec.ecdm.is.advancedexcel.targetmapping.jobaction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.ecdm.is.advancedexcel.staging.jobaction.StagingJobActionSource;
import com.ec.ecdm.is.advancedexcel.staging.jobaction.StagingJobActionSourceChunked;
import com.ec.ecdm.is.advancedexcel.sourcemapping.jobaction.TextJobAction;
import com.ec.frmw.is.dc.core.businessaction.ECISAction;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.ImportJob;
import testsupport.TestDatabase;

class TargetMappingJobActionTest {

    /**
     * 10 and 20 SM3 converted at 6.29 give 62.9 and 125.8 BBL.
     */
    static final List<String> WRITTEN = Arrays.asList("W1|62.9|a|import", "W2|125.8|b|import");

    @BeforeEach
    void stagedRows() throws Exception {
        TestDatabase.reset(ImportJob.TABLES, "import/text-interfaces.sql", "import/staged-rows.sql");
    }

    /**
     * Builds the job as action 1 (the given staging source for PROD_CSV, all file names) and
     * action 2 (the target mapping); extra name=value pairs in more are handed on to
     * ImportJob.execute.
     */
    static UserEventResponse run(String source, String... more) throws Exception {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("jobid", "TO_CLASSES");
        p.put("configtype", "PARAMETERIZED");
        p.put("user", "carol");
        p.put("action_1_id", "staged");
        p.put("action_1_class", source);
        p.put("action_1_INTERFACE_CODE", "PROD_CSV");
        p.put("action_1_FILE_NAME", "*");
        p.put("action_2_id", "write");
        p.put("action_2_class", TargetMappingJobAction.class.getName());
        return ImportJob.execute(ECISAction.class.getName(), p, more);
    }

    static List<String> written() throws Exception {
        return TestDatabase.column("SELECT object_code || '|' || oil_vol || '|' || comments || '|' || source FROM dv_well_day_prod"
                + " ORDER BY object_code");
    }

    static List<String> stagingStatus() throws Exception {
        return TestDatabase.column("SELECT DISTINCT record_status FROM imp_staging");
    }

    @Test
    void stagedRowsAreWrittenConvertedAndApproved() throws Exception {
        UserEventResponse response = run(StagingJobActionSource.class.getName());
        assertEquals(0, response.getStatusCode(), response.getText());
        assertEquals(WRITTEN, written());
        // After a successful write every staged row carries status A.
        assertEquals(Arrays.asList("A"), stagingStatus());
        assertEquals("WRITTEN_TO_EC", ImportJob.status("PROD_CSV_staged.csv"));
    }

    @Test
    void textFileGoesAllTheWayToTheClassView(@TempDir Path folder) throws Exception {
        // Empty staging so that only rows from the dropped file can reach the class table.
        TestDatabase.reset(new String[] { "imp_staging" });
        ImportJob job = new ImportJob(folder);
        job.drop("PROD_CSV_202601.csv");
        UserEventResponse response = job.run(TextJobAction.class.getName(), "PROD_CSV", "action_3_id=write",
                "action_3_class=" + TargetMappingJobAction.class.getName());
        assertEquals(0, response.getStatusCode(), response.getText());
        // 10.5 SM3 × 6.29 = 66.045 BBL; the comments come from the file's COMMENT rows.
        assertEquals(Arrays.asList("W1|66.045|ok; checked|import", "W2|125.8|normal|import"), written());
    }

    @Test
    void chunkedSourceWritesTheSameRows() throws Exception {
        assertEquals(0, run(StagingJobActionSourceChunked.class.getName()).getStatusCode());
        assertEquals(WRITTEN, written());
    }

    @Test
    void interfaceTypeDecidesInsertOrUpdate() throws Exception {
        // With a class row already present for W1, the default interface type overwrites it, so
        // the result equals a fresh write.
        TestDatabase.reset(new String[0], "import/existing-class-row.sql");
        assertEquals(0, run(StagingJobActionSource.class.getName()).getStatusCode());
        assertEquals(WRITTEN, written());

        // With the interface type set to insert, the existing row makes the run fail with status
        // 2, and only the old row, with its empty source, remains.
        TestDatabase.reset(new String[] { "dv_well_day_prod" }, "import/existing-class-row.sql", "import/interface-type-insert.sql");
        assertEquals(2, run(StagingJobActionSource.class.getName()).getStatusCode());
        assertEquals(Arrays.asList("W1|1|old|"), written());
    }

    @Test
    void jobTransactionFailsTheFileRowTransactionOnlyTheRow() throws Exception {
        // An unknown key under the job transaction mode fails the whole file, so the file status
        // becomes WRITE_TO_EC_FAILED.
        TestDatabase.reset(new String[0], "import/unknown-key-row.sql");
        assertEquals(2, run(StagingJobActionSource.class.getName()).getStatusCode());
        assertEquals("WRITE_TO_EC_FAILED", ImportJob.status("PROD_CSV_staged.csv"));

        // Under the row transaction mode only the bad row fails: the status is 1 and both good
        // rows are still written.
        TestDatabase.reset(new String[] { "dv_well_day_prod" }, "import/transaction-type-row.sql");
        UserEventResponse response = run(StagingJobActionSource.class.getName());
        assertEquals(1, response.getStatusCode(), response.getText());
        assertEquals(WRITTEN, written());
    }
}
