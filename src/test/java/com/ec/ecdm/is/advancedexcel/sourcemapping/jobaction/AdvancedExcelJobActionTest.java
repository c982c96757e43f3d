/*
 * Runs the workbook import jobs end to end on files dropped into a temporary folder and checks the
 * staged rows, the file statuses and the folders the files end up in. The same checks run for the
 * plain and the chunked action, a third test adds the target mapping step and reads the class
 * view, and a fourth drops a corrupt workbook.
 */
package com.ec.ecdm.is.advancedexcel.sourcemapping.jobaction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ec.eccore.controller.event.UserEventResponse;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.ImportJob;
import testsupport.TestDatabase;

class AdvancedExcelJobActionTest {

    /**
     * Each staged row is joined with "|"; both workbook files give these same two rows.
     */
    static final List<String> ROWS = Arrays.asList("OIL|W1|2026-01-31T00:00:00|1.1|10.5|TABLE|alice",
            "OIL|W2|2026-01-31T00:00:00|2.1|20|TABLE|alice");

    @TempDir
    Path folder;

    ImportJob job;

    @BeforeEach
    void interfaces() throws Exception {
        TestDatabase.reset(ImportJob.TABLES, "import/excel-interfaces.sql", "import/text-interfaces.sql");
        job = new ImportJob(folder);
    }

    /**
     * Both files are staged in one run, so the expected list is ROWS twice, and both move to
     * completed.
     */
    void stagesBothWorkbookFormats(String action) throws Exception {
        job.drop("PROD_XLS_202601.xls");
        job.drop("PROD_XLS_202601.xlsx");
        UserEventResponse response = job.run(action, "PROD_XLS");
        assertEquals(0, response.getStatusCode(), response.getText());
        List<String> expected = new java.util.ArrayList<String>(ROWS);
        expected.addAll(ROWS);
        assertEquals(expected, ImportJob.rows("PROD_XLS"));
        assertEquals(Arrays.asList("PROD_XLS_202601.xls", "PROD_XLS_202601.xlsx"), job.files("completed"));
        assertEquals("WRITTEN_TO_STAGING", ImportJob.status("PROD_XLS_202601.xlsx"));
    }

    @Test
    void xlsAndXlsxWorkbooksAreStaged() throws Exception {
        stagesBothWorkbookFormats(AdvancedExcelJobAction.class.getName());
    }

    @Test
    void chunkedActionStagesTheSameRows() throws Exception {
        stagesBothWorkbookFormats(AdvancedExcelJobActionChunked.class.getName());
    }

    @Test
    void workbookGoesAllTheWayToTheClassView() throws Exception {
        job.drop("PROD_XLS_202601.xlsx");
        // action_3 adds the target mapping step after staging, so the rows reach the class view in
        // the same run.
        UserEventResponse response = job.run(AdvancedExcelJobAction.class.getName(), "PROD_XLS", "action_3_id=write",
                "action_3_class=com.ec.ecdm.is.advancedexcel.targetmapping.jobaction.TargetMappingJobAction");
        assertEquals(0, response.getStatusCode(), response.getText());
        // These are 6.29 times the staged 10.5 and 20.
        assertEquals(Arrays.asList("W1|66.045", "W2|125.8"),
                TestDatabase.column("SELECT object_code || '|' || oil_vol FROM dv_well_day_prod ORDER BY object_code"));
    }

    @Test
    void corruptWorkbookFailsItsFile() throws Exception {
        // A file with the workbook's extension but text content makes the run end with status 2,
        // marks the file READ_FAILED and moves it to error.
        job.drop("PROD_XLS_broken.xlsx", "not a workbook");
        assertEquals(2, job.run(AdvancedExcelJobAction.class.getName(), "PROD_XLS").getStatusCode());
        assertEquals("READ_FAILED", ImportJob.status("PROD_XLS_broken.xlsx"));
        assertEquals(Arrays.asList("PROD_XLS_broken.xlsx"), job.files("error"));
    }
}
