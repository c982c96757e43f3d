/*
 * Exercises the ECIS business action with a staging clean-up action configured in three ways: from
 * XML, from the database, or by parameters in the request itself. Before each test the staging
 * rows and the action job configuration are reset, and results are read back as the sorted staging
 * values. Further tests convert an XML configuration into the database, check that an unknown job
 * throws a configuration error, that runtime failures return status 2 and leave all rows, and how
 * an action's status maps to the response status.
 */
package com.ec.frmw.is.dc.core.businessaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.frmw.is.dc.core.data.impl.DatabaseJobConfigDAO;
import com.ec.frmw.is.dc.core.data.impl.DefaultConfigConverterService;
import com.ec.frmw.is.dc.core.data.impl.XMLJobConfigDAO;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;
import com.ec.frmw.is.dc.core.exception.ECISException;
import com.ec.frmw.is.dc.core.job.impl.DefaultJobIdentifier;
import com.ec.frmw.is.dc.core.job.impl.JobActionParameterService;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.ImportJob;
import testsupport.TestDatabase;

class ECISActionTest {

    /**
     * Class name as a string so the tests build their parameters without importing the class.
     */
    private static final String CLEANUP = "com.ec.ecdm.is.advancedexcel.staging.jobaction.StagingJobActionTargetCleanUp";

    /** Staging rows (by value) 1 and 2 are old and pending, 3 is new, 4 is old but approved. */
    private static final List<String> AFTER_CLEANUP = Arrays.asList("3", "4");

    @BeforeEach
    void loadStagingRows() throws Exception {
        TestDatabase.reset(new String[] { "imp_staging", "action_job_config" }, "staging-rows.sql");
    }

    static UserEventResponse run(String... pairs) throws Exception {
        // Each argument is a name=value pair; the map starts empty, so jobid and configtype come
        // only from the pairs.
        return ImportJob.execute(ECISAction.class.getName(), new LinkedHashMap<String, String>(), pairs);
    }

    static List<String> stagingRows() throws Exception {
        return TestDatabase.column("SELECT CAST(value_number AS INT) FROM imp_staging ORDER BY value_number");
    }

    static String[] cleanupAction(String... more) {
        // A parameterized job with one clean-up action that keeps at most 100 files, sets no row
        // limit, and removes pending rows (STATUS=P) older than 10 days; extra pairs are appended
        // after it.
        List<String> pairs = new java.util.ArrayList<String>(Arrays.asList("jobid=CL", "configtype=parameterized",
                "action_1_id=cleanup", "action_1_class=" + CLEANUP, "action_1_MAX_NUMBER_OF_FILES=100",
                "action_1_MAX_NUMBER_OF_ROWS=0", "action_1_NUMBER_OF_DAYS=10", "action_1_STATUS=P"));
        pairs.addAll(Arrays.asList(more));
        return pairs.toArray(new String[0]);
    }

    @Test
    void xmlConfiguredCleanUpRemovesOldRows() throws Exception {
        UserEventResponse response = run("jobid=CLEANUP", "configtype=XML");
        assertEquals(0, response.getStatusCode());
        // The clean-up stages nothing of its own, so the summary reports 0 received and 0 grouped.
        assertEquals("1 (OK): cleanup received and staged 0 and grouped them into 0 rows\n", response.getText());
        assertEquals(AFTER_CLEANUP, stagingRows());
    }

    @Test
    void databaseConfiguredCleanUpIsTheDefault() throws Exception {
        TestDatabase.reset(new String[0], "cleanup-job.sql");
        assertEquals(0, run("jobid=CLEANUP").getStatusCode());
        assertEquals(AFTER_CLEANUP, stagingRows());
    }

    @Test
    void parameterizedCleanUpRemovesOldRows() throws Exception {
        assertEquals(0, run(cleanupAction()).getStatusCode());
        assertEquals(AFTER_CLEANUP, stagingRows());
    }

    @Test
    void cleanUpByNumberOfFilesKeepsTheNewestFiles() throws Exception {
        // Without a STATUS pair and with days at 0, only the newest file is kept: rows 1, 2 and 4
        // go, including the approved row 4.
        assertEquals(0, run("jobid=CL", "configtype=parameterized", "action_1_id=cleanup",
                "action_1_class=" + CLEANUP, "action_1_MAX_NUMBER_OF_FILES=1", "action_1_MAX_NUMBER_OF_ROWS=0",
                "action_1_NUMBER_OF_DAYS=0").getStatusCode());
        assertEquals(Arrays.asList("3"), stagingRows());
    }

    @Test
    void convertedXmlConfigurationRunsFromTheDatabase() throws Exception {
        new DefaultConfigConverterService().convertConfiguration(new XMLJobConfigDAO(), new DatabaseJobConfigDAO(),
                new DefaultJobIdentifier("CLEANUP"));
        // The converted configuration carries all four parameters of the XML job, listed here
        // sorted by name.
        assertEquals(Arrays.asList("MAX_NUMBER_OF_FILES", "MAX_NUMBER_OF_ROWS", "NUMBER_OF_DAYS", "STATUS"),
                TestDatabase.column("SELECT param_name FROM action_job_config WHERE job_id = 'CLEANUP' ORDER BY param_name"));
        assertEquals(0, run("jobid=CLEANUP", "configtype=DB").getStatusCode());
        assertEquals(AFTER_CLEANUP, stagingRows());
    }

    @Test
    void unknownJobIsAConfigurationError() {
        for (String configType : new String[] { "XML", "DB" }) {
            BusinessActionExecuteException e = assertThrows(BusinessActionExecuteException.class,
                    () -> run("jobid=NO_SUCH_JOB", "configtype=" + configType));
            // For both XML and DB the thrown exception wraps a ConfigurationException.
            assertInstanceOf(ConfigurationException.class, e.getCause());
        }
    }

    @Test
    void runtimeFailuresGiveStatusTwoAndLeaveTheRows() throws Exception {
        // FILE is not a known config type; this is reported as status 2, not thrown.
        UserEventResponse unknownType = run("jobid=CLEANUP", "configtype=FILE");
        assertEquals(2, unknownType.getStatusCode());
        assertTrue(unknownType.getText().contains("config type was not valid"), unknownType.getText());
        // a second source where only a target may follow
        assertEquals(2, run(cleanupAction("action_2_id=again", "action_2_class=" + CLEANUP,
                "action_2_MAX_NUMBER_OF_FILES=0", "action_2_MAX_NUMBER_OF_ROWS=0", "action_2_NUMBER_OF_DAYS=0")).getStatusCode());
        // a target whose input format is not the source's output format
        UserEventResponse mismatch = run(cleanupAction("action_2_id=target",
                "action_2_class=testsupport.StatusTarget", "action_2_STATUS_CODE=1", "action_2_FORMAT=other"));
        assertEquals(2, mismatch.getStatusCode());
        // None of the three failed runs removed any row.
        assertEquals(Arrays.asList("1", "2", "3", "4"), stagingRows());
    }

    @Test
    void statusCodeFollowsTheWorstAction() throws Exception {
        // Each pair is the status the test target reports and the expected response status: 1
        // gives 0, 2 gives 1, and 4 also gives 1.
        String[][] cases = { { "1", "0" }, { "2", "1" }, { "4", "1" } };
        for (String[] c : cases) {
            UserEventResponse response = run(cleanupAction("action_2_id=target",
                    "action_2_class=testsupport.StatusTarget", "action_2_STATUS_CODE=" + c[0]));
            assertEquals(Integer.parseInt(c[1]), response.getStatusCode(), "action status " + c[0]);
        }
    }

    @Test
    void cleanUpActionProvidesNoParameterList() {
        // Asking the clean-up class for its parameter list throws ECISException.
        assertThrows(ECISException.class, () -> JobActionParameterService.getJobActionParameters(CLEANUP));
    }
}
