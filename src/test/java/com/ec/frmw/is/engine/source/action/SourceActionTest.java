/*
 * Runs the source engine through the host against a temporary server folder, H2 databases and
 * outside source databases, and checks what reaches the class tables, the error and bad folders
 * and the process log. Setup writes the adapter configuration with the folders and JDBC URLs
 * pointed at the test's own locations, copies the sample file into the tag drop folder, resets the
 * engine tables and loads two outside databases; the server.dir property points the engine at the
 * folder and is put back after each test. collect runs the tag job J1 for a given user and rows
 * runs job R1 for a named configuration; both go through run, which drains the host after every
 * call before the test reads results. Most expected volumes are SM3 averages converted at 6.29 BBL
 * per SM3.
 */
package com.ec.frmw.is.engine.source.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.frmw.is.engine.adapter.I_AdapterInfo;
import com.ec.frmw.is.engine.adapter.I_AdapterManager;
import com.ec.frmw.is.engine.adapter.I_TagAdapter;
import com.ec.frmw.is.engine.ext.businessactions.TransformAndLoad;
import com.ec.frmw.is.engine.scada.action.SCADAAction;
import com.ec.frmw.is.engine.source.I_TagService;
import com.ec.frmw.is.engine.source.factory.SourceObjectFactory;

import host.Host;
import host.JBoss;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.RecordingCallback;
import testsupport.TestDatabase;

class SourceActionTest {

    @TempDir
    Path server;

    /**
     * Ordered by the joined string, so W1 rows sort before W2 rows and each well's rows sort by
     * time.
     */
    static final String WRITTEN = "SELECT object_code || '|' || daytime || '|' || vol FROM dv_tag_value ORDER BY 1";

    @BeforeEach
    void tags() throws Exception {
        Files.createDirectories(server.resolve("conf"));
        // Drop, completed, error and bad folders for tag files, plus the drop folders of the row
        // configurations.
        for (String dir : new String[] { "tags/drop", "tags/completed", "tags/error", "tags/bad", "rows/drop", "rows/pkg", "rows/fixed" }) {
            Files.createDirectories(server.resolve(dir));
        }
        useJms("TRUE");
        Files.copy(Paths.get("src/test/resources/engine-samples.csv"), server.resolve("tags/drop/samples.csv"));
        TestDatabase.reset(new String[] { "is_source_tag", "is_target_tag", "trans_target_time", "trans_source_time",
            "v_daylight_saving_changes", "t_basis_object", "t_basis_access", "t_basis_userrole", "business_function", "bf_component", "trans_template", "trans_mapping", "trans_process_log",
            "trans_dto_storage", "trans_tag_aggregation", TestDatabase.CLASS_ATTRIBUTES, TestDatabase.CLASSES }, "tags.sql", "engine-tags.sql",
            "engine-rows.sql");
        // DB_CLOSE_DELAY=-1 keeps an in-memory H2 database after its last connection closes;
        // without it the data loaded by outside would vanish as soon as outside closes its
        // connection.
        outside("jdbc:h2:mem:srcdb;MODE=Oracle;DB_CLOSE_DELAY=-1", "engine-source.sql");
        // This one uses SQL Server mode, and NON_KEYWORDS lets VALUE and TIME be used as column
        // names.
        outside("jdbc:h2:mem:piarchive;MODE=MSSQLServer;NON_KEYWORDS=VALUE,TIME;DB_CLOSE_DELAY=-1", "engine-piarchive.sql");
        // A JVM-wide property, which restore puts back after each test.
        System.setProperty("server.dir", server.toString());
    }

    static void outside(String url, String script) throws Exception {
        try (Connection c = DriverManager.getConnection(url, "sa", "")) {
            TestDatabase.run(c, script);
        }
    }

    /** The example adapter configuration with the tag folders in the test's server folder. */
    void useJms(String useJms) throws Exception {
        configure("<parameter name=\"EC_USE_JMS\">" + useJms + "</parameter>");
    }

    void configure(String parameters) throws Exception {
        // The srcdb replacement must come before the general run/ replacement, which would
        // otherwise rewrite that URL to the server folder; extra parameters are inserted right
        // after the parameters tag.
        String xml = new String(Files.readAllBytes(Paths.get("src/test/resources/server/conf/ecisadapters.xml")), "UTF-8")
                .replace(":./run/srcdb", ":mem:srcdb").replace("jdbc:h2:./run/piarchive", "jdbc:h2:mem:piarchive").replace("run/", server + "/")
                .replace("<parameters>", "<parameters>" + parameters);
        Files.write(server.resolve("conf/ecisadapters.xml"), xml.getBytes("UTF-8"));
    }

    @AfterEach
    void restore() {
        System.setProperty("server.dir", "src/test/resources/server");
    }

    static UserEventResponse collect(String action, String user) throws Exception {
        return run(action, Map.of("jobid", "J1", "configurationid", "CSV_TAGS", "user", user));
    }

    static UserEventResponse run(String action, Map<String, String> parameters) throws Exception {
        UserEventResponse response = (UserEventResponse) Host.execute(action, parameters);
        // Called after every execute, so checks that follow see rows written through the queue.
        JBoss.drain();
        return response;
    }

    static UserEventResponse collect(String user) throws Exception {
        return collect(SourceAction.class.getName(), user);
    }

    // 15-minute averages of E1 (11 SM3) and E2 (21 SM3) in BBL; the period from 00:30 stays open
    static final List<String> FIRST_HALF_HOUR = List.of("W1|2026-01-01 00:00:00|69.19", "W1|2026-01-01 00:15:00|69.19",
            "W2|2026-01-01 00:00:00|132.09", "W2|2026-01-01 00:15:00|132.09");

    @Test
    void samplesAreAveragedIntoTheClassTableThroughTheQueueAndTheNextRunGoesOn() throws Exception {
        UserEventResponse response = collect("eve");
        // Both tags of the sample file were collected.
        assertEquals("Job J1 finished with 2 successfull tags", response.getText());
        assertEquals(FIRST_HALF_HOUR, TestDatabase.column(WRITTEN));
        // The next read starts one second after the last closed half hour.
        assertEquals(List.of("2026-01-01 00:30:01"), TestDatabase.column("SELECT DISTINCT next_read FROM trans_source_time"));
        assertEquals(List.of("2026-01-01 00:15:00"),
                TestDatabase.column("SELECT DISTINCT last_transfer FROM trans_target_time WHERE target_tagid LIKE 'ET%'"));
        // The processed sample file is moved to the completed folder.
        assertEquals(1, Files.list(server.resolve("tags/completed")).count());
        assertEquals(0, TestDatabase.column("SELECT * FROM trans_process_log").size());
        // the open period's sample at 00:30 is kept for the next run
        Files.copy(Paths.get("src/test/resources/engine-samples-next.csv"), server.resolve("tags/drop/next.csv"));
        collect("eve");
        // In string order the first two rows are the first W1 periods, so offset 2 picks W1's two
        // new periods from the second run, both again 11 SM3 × 6.29.
        assertEquals(List.of("W1|2026-01-01 00:30:00|69.19", "W1|2026-01-01 00:45:00|69.19"),
                TestDatabase.column(WRITTEN + " OFFSET 2 ROWS FETCH FIRST 2 ROWS ONLY"));
        // Both runs together give 8 rows, four per well.
        assertEquals(8, TestDatabase.column(WRITTEN).size());
        assertEquals(List.of("2026-01-01 01:00:01"), TestDatabase.column("SELECT DISTINCT next_read FROM trans_source_time"));
    }

    @Test
    void aSampleTargetTakesEveryValue() throws Exception {
        TestDatabase.reset(new String[0], "engine-sample-target.sql");
        collect("eve");
        // The sample target writes each sample: W1 has 31 values from 10 SM3 (62.9) to 12 SM3
        // (75.48); W2 has two values of 21 SM3 (132.09).
        assertEquals(List.of("W1|31|62.9|75.48", "W2|2|132.09|132.09", "W3|31|62.9|75.48"), TestDatabase.column(
                "SELECT object_code || '|' || COUNT(*) || '|' || MIN(vol) || '|' || MAX(vol) FROM dv_tag_value GROUP BY object_code ORDER BY 1"));
    }

    @Test
    void sourceMappersRunInTheirOrderOnTheSamplesRead() throws Exception {
        TestDatabase.reset(new String[0], "engine-sample-target.sql");
        Files.write(server.resolve("tags/drop/samples.csv"), "E1;2026-01-01T00:00:00;-720897\nE1;2026-01-01T00:01:00;-720896\n".getBytes("UTF-8"));
        // Mapper classes are listed with a semicolon after each.
        String mappers = "com.ec.frmw.is.engine.source.mapper.impl.PiMapperDigitalValues1or0;";
        configure("<parameter name=\"srcmapper\">" + mappers + "</parameter>");
        collect("eve");
        // With only the first mapper, the two samples come out as 1 SM3 and 0.
        assertEquals(List.of("6.29", "0"), TestDatabase.column("SELECT vol FROM dv_tag_value WHERE object_code = 'W1' ORDER BY daytime"));
        configure("<parameter name=\"srcmapper\">" + mappers + "com.ec.frmw.is.engine.source.mapper.impl.TestMapper</parameter>");
        // Written rows and read positions from the first run are cleared so the next sample is
        // read again from the start.
        TestDatabase.reset(new String[] { "dv_tag_value", "trans_source_time" });
        Files.write(server.resolve("tags/drop/samples.csv"), "E1;2026-01-01T00:00:00;-720897\n".getBytes("UTF-8"));
        collect("eve");
        // With the second mapper run after the first, the stored value differs from the
        // single-mapper result.
        assertEquals(List.of("1396.38"), TestDatabase.column("SELECT vol FROM dv_tag_value WHERE object_code = 'W1'"));
    }

    @Test
    void scadaActionRunsTheSourceAction() throws Exception {
        collect(SCADAAction.class.getName(), "eve");
        assertEquals(FIRST_HALF_HOUR, TestDatabase.column(WRITTEN));
    }

    @Test
    void theOptimizedActionReadsUpToNow() throws Exception {
        assertEquals("Job J1 finished successfully", collect(SourceActionOptimized.class.getName(), "eve").getText());
        assertEquals(FIRST_HALF_HOUR, TestDatabase.column(WRITTEN));
        // The next read lies within the last day of the database clock, so the action read up to
        // the present.
        assertEquals(List.of("TRUE"), TestDatabase.column(
                "SELECT DISTINCT next_read > SYSDATE - 1 FROM trans_source_time"));
    }

    @Test
    void withoutJmsTheDataTransferObjectsWaitForTransformAndLoad() throws Exception {
        useJms("FALSE");
        collect("eve");
        assertEquals(0, TestDatabase.column(WRITTEN).size());
        // Without JMS each DTO is kept as NEW in storage; the two sorted IDs are loaded in order.
        List<String> stored = TestDatabase.column("SELECT dto_id FROM trans_dto_storage WHERE status = 'NEW' ORDER BY dto_id");
        assertEquals(2, stored.size());
        UserEventResponse loaded = (UserEventResponse) Host.execute(TransformAndLoad.class.getName(),
                Map.of("DTO_ID", stored.get(0), "user", "eve"));
        assertEquals(0, loaded.getStatusCode(), loaded.getText());
        assertEquals(2, TestDatabase.column(WRITTEN).size());
        // Loading the first DTO writes its two rows and removes only that DTO from storage.
        assertEquals(List.of(stored.get(1)), TestDatabase.column("SELECT dto_id FROM trans_dto_storage"));
    }

    @Test
    void aUserWithoutAccessToTheClassWritesNothingAndTheErrorIsLogged() throws Exception {
        collect("mallory");
        assertEquals(0, TestDatabase.column(WRITTEN).size());
        List<String> log = TestDatabase.column("SELECT log_level || ' ' || log_msg FROM trans_process_log");
        // The first log entry is an error that names the user.
        assertTrue(!log.isEmpty() && log.get(0).startsWith("ERROR") && log.get(0).contains("mallory"), log.toString());
    }

    @Test
    void badRowsGoToTheErrorFolderAndTheLogAndUnreadableFilesToTheBadFolder() throws Exception {
        // The first line's time cannot be parsed; that line alone is expected in the error file.
        Files.write(server.resolve("tags/drop/rows.csv"), "E1;not a time;11.0\nE2;2026-01-01T00:31:00;abc\n".getBytes("UTF-8"));
        // the file filter matches part of the name; a workbook that is none is a bad file
        Files.write(server.resolve("tags/drop/book.csv.xlsx"), "no workbook".getBytes("UTF-8"));
        UserEventResponse response = collect("eve");
        // Row errors lower the status to 1, while the valid samples are still written.
        assertEquals(1, response.getStatusCode());
        assertEquals(List.of("E1;not a time;11.0"), Files.readAllLines(Files.list(server.resolve("tags/error")).findFirst().get()));
        assertTrue(Files.list(server.resolve("tags/bad")).findFirst().get().toString().endsWith("book.csv.xlsx"));
        assertEquals(FIRST_HALF_HOUR, TestDatabase.column(WRITTEN));
        // The log names the file that held the bad line.
        assertTrue(TestDatabase.column("SELECT log_msg FROM trans_process_log").get(0).contains("Errors found in file rows.csv"));
    }

    static UserEventResponse rows(String configuration, String... more) throws Exception {
        // Copied into a HashMap because Map.of gives an immutable map; more holds name and value
        // in turn, so an odd count throws an index error.
        Map<String, String> p = new java.util.HashMap<String, String>(Map.of("jobid", "R1", "configurationid", configuration, "user", "eve"));
        for (int i = 0; i < more.length; i += 2) {
            p.put(more[i], more[i + 1]);
        }
        return run(SourceAction.class.getName(), p);
    }

    static final String ROWS = "SELECT object_code || '|' || daytime || '|' || vol || '|' || created_by FROM dv_tag_value ORDER BY 1";

    @Test
    void rowFilesGoToTheClassTableAndUnreadableRowsToTheErrorFolder() throws Exception {
        Files.write(server.resolve("rows/drop/rows.csv"), "W1;2026-02-01T00:00:00;5.5\nW3;no date;1\n".getBytes("UTF-8"));
        assertEquals("Job R1 finished successfully", rows("ROW_CSV").getText());
        assertEquals(List.of("W1|2026-02-01 00:00:00|5.5|eve"), TestDatabase.column(ROWS));
        // The line without a usable date goes to the error folder; the valid line is written with
        // the running user as creator.
        assertEquals(List.of("W3;no date;1"), Files.readAllLines(Files.list(server.resolve("rows/error")).findFirst().get()));
        // the same key again is an update
        Files.write(server.resolve("rows/drop/again.csv"), "W1;2026-02-01T00:00:00;6.5\n".getBytes("UTF-8"));
        rows("ROW_CSV");
        // The same well and time a second time updates the row's volume instead of adding a row.
        assertEquals(List.of("W1|2026-02-01 00:00:00|6.5|eve"), TestDatabase.column(ROWS));
    }

    @Test
    void workbookRowsAreReadLikeFileRows() throws Exception {
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
                java.io.OutputStream out = Files.newOutputStream(server.resolve("rows/drop/book.csv.xlsx"))) {
            // One sheet with one row: well, time as text, and volume as a number in that column
            // order.
            org.apache.poi.ss.usermodel.Row row = book.createSheet("rows").createRow(0);
            row.createCell(0).setCellValue("W1");
            row.createCell(1).setCellValue("2026-02-04T00:00:00");
            row.createCell(2).setCellValue(6.5);
            book.write(out);
        }
        rows("ROW_CSV");
        assertEquals(List.of("W1|2026-02-04 00:00:00|6.5|eve"), TestDatabase.column(ROWS));
    }

    @Test
    void fixedWidthColumnsAreCutByPositionAndShortLinesAreErrors() throws Exception {
        // The valid line splits into two characters of well, nineteen of time and the remainder as
        // volume; the second line is too short for the columns.
        Files.write(server.resolve("rows/fixed/rows.txt"), "W12026-02-03T00:00:007.5\nW2short\n".getBytes("UTF-8"));
        rows("ROW_FIXED");
        assertEquals(List.of("W1|2026-02-03 00:00:00|7.5|eve"), TestDatabase.column(ROWS));
        assertEquals(List.of("W2short"), Files.readAllLines(Files.list(server.resolve("rows/error")).findFirst().get()));
    }

    @Test
    void thePackageProcedureTakesEachRowWithTheUserAndItsFailuresGoToTheErrorFile() throws Exception {
        // The second line's volume is not a number, so the procedure fails for that row only.
        Files.write(server.resolve("rows/pkg/rows.csv"), "W1;2026-04-01T00:00:00;1.5\nW2;2026-04-01T00:00:00;x\n".getBytes("UTF-8"));
        rows("ROW_PKG");
        assertEquals(List.of("W1|2026-04-01 00:00:00|1.5|eve"), TestDatabase.column(ROWS));
        assertEquals(List.of("W2;2026-04-01T00:00:00;x"), Files.readAllLines(Files.list(server.resolve("rows/error")).findFirst().get()));
        assertTrue(TestDatabase.column("SELECT log_msg FROM trans_process_log").get(0).startsWith("Some rows produced an error"));
    }

    @Test
    void jdbcRowsTakeTheEventsBindsAndAreMarkedAsRead() throws Exception {
        // The object bind W% selects W1 and W2 from the outside table.
        rows("ROW_JDBC", "object", "W%");
        assertEquals(List.of("W1|2026-03-01 00:00:00|3.5|eve", "W2|2026-03-01 00:00:00|4.5|eve"), TestDatabase.column(ROWS));
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:srcdb", "sa", "");
                java.sql.ResultSet rs = c.createStatement().executeQuery("SELECT LISTAGG(object_code || transferred) FROM src_vol")) {
            rs.next();
            // The two rows read are flagged Y as transferred; X9, outside the bind, keeps no flag.
            assertEquals("W1Y,W2Y,X9", rs.getString(1));
        }
    }

    @Test
    void anEcFunctionGivesTheQueryAndTheCallbackHearsOfEachDto() throws Exception {
        configure("<parameter name=\"CALLBACK_CLASSPATH\">testsupport.RecordingCallback</parameter>");
        RecordingCallback.calls.clear();
        rows("ROW_FN");
        assertEquals(List.of("X9|2026-03-01 00:00:00|9|eve"), TestDatabase.column(ROWS));
        // The callback was called once, for the one DTO of this configuration.
        assertEquals(List.of("ROW_FN ECIS null"), RecordingCallback.calls);
    }

    @Test
    void aCollectionRunsAFetchAfterTheOneItDependsOn() throws Exception {
        // ECIS_DTOS on the response holds one DTO per fetch, two here.
        assertEquals(2, ((List<?>) rows("ROW_MULTI").getAttributes().get("ECIS_DTOS")).size());
        // The dependent fetch produced X9-2 with twice X9's volume.
        assertEquals(List.of("X9-2|2026-03-01 00:00:00|18|eve", "X9|2026-03-01 00:00:00|9|eve"), TestDatabase.column(ROWS));
    }

    @Test
    void tagsFromAnOutsideTableAreAveraged() throws Exception {
        rows("TAG_JDBC");
        assertEquals(List.of("J1W|2026-05-01 00:00:00"), TestDatabase.column("SELECT object_code || '|' || daytime FROM dv_tag_value"));
        // the browser's "Fetch tags"
        I_AdapterManager adapters = SourceObjectFactory.createAdapterManager(server.resolve("conf/ecisadapters.xml").toFile());
        I_AdapterInfo info = adapters.getAdapters().get("TAG_JDBC");
        I_TagService tags = SourceObjectFactory.createTagService((I_TagAdapter) adapters.getAdapter(info));
        tags.setParameters(info.getAdapterParameters());
        // The pattern J% matches only tag J1 in the outside table.
        assertEquals(List.of("J1"), tags.getTagList("J%"));
    }

    @Test
    void anIp21HistoryAnswersItsSqlAndIsAveraged() throws Exception {
        rows("IP21");
        // 21 SM3 × 6.29 = 132.09 BBL.
        assertEquals(List.of("I1W|2026-06-01 00:00:00|132.09|eve"), TestDatabase.column(ROWS));
    }

    @Test
    void aPiArchiveAnswersThePiAdaptersSqlAndIsAveraged() throws Exception {
        rows("PI_JDBC");
        // 31 SM3 × 6.29 = 194.99 BBL for each PI tag read directly.
        assertEquals(List.of("P1W|2026-07-01 00:00:00|194.99|eve", "P3W|2026-07-01 00:00:00|194.99|eve"), TestDatabase.column(ROWS));
        // the same archive through its linked server (OPENQUERY)
        rows("PI_LINKED");
        // Through the linked server P2W is written as well, and the rows from the direct run stay.
        assertEquals(List.of("P1W|2026-07-01 00:00:00|194.99|eve", "P2W|2026-07-01 00:00:00|194.99|eve", "P3W|2026-07-01 00:00:00|194.99|eve"),
                TestDatabase.column(ROWS));
    }
}
