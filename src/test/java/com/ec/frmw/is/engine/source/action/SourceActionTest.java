package com.ec.frmw.is.engine.source.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.frmw.is.engine.ext.businessactions.TransformAndLoad;

import host.Host;
import host.JBoss;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.TestDatabase;

class SourceActionTest {

    @TempDir
    Path server;

    static final String WRITTEN = "SELECT object_code || '|' || daytime || '|' || vol FROM dv_tag_value ORDER BY 1";

    @BeforeEach
    void tags() throws Exception {
        Files.createDirectories(server.resolve("conf"));
        for (String dir : new String[] { "drop", "completed", "error", "bad" }) {
            Files.createDirectories(server.resolve("tags").resolve(dir));
        }
        useJms("TRUE");
        Files.copy(Paths.get("src/test/resources/engine-samples.csv"), server.resolve("tags/drop/samples.csv"));
        TestDatabase.reset(new String[] { "is_source_tag", "is_target_tag", "trans_target_time", "trans_source_time",
            "v_daylight_saving_changes", "t_basis_object", "t_basis_access", "t_basis_userrole", "trans_process_log",
            "trans_dto_storage", "trans_tag_aggregation", TestDatabase.CLASS_ATTRIBUTES, TestDatabase.CLASSES }, "tags.sql", "engine-tags.sql");
        System.setProperty("server.dir", server.toString());
    }

    /** The example adapter configuration with the tag folders in the test's server folder. */
    void useJms(String useJms) throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("src/test/resources/server/conf/ecisadapters.xml")), "UTF-8")
                .replace("run/tags", server.resolve("tags").toString())
                .replace("<parameters>", "<parameters><parameter name=\"EC_USE_JMS\">" + useJms + "</parameter>");
        Files.write(server.resolve("conf/ecisadapters.xml"), xml.getBytes("UTF-8"));
    }

    @AfterEach
    void restore() {
        System.setProperty("server.dir", "src/test/resources/server");
    }

    static UserEventResponse collect(String user) throws Exception {
        UserEventResponse response = (UserEventResponse) Host.execute(SourceAction.class.getName(),
                Map.of("jobid", "J1", "configurationid", "CSV_TAGS", "user", user));
        JBoss.drain();
        return response;
    }

    @Test
    void samplesAreAveragedIntoTheClassTableThroughTheQueue() throws Exception {
        UserEventResponse response = collect("eve");
        assertEquals("Job J1 finished with 2 successfull tags", response.getText());
        // 15-minute averages of E1 (11 SM3) and E2 (21 SM3) in BBL
        assertEquals(List.of("W1|2026-01-01 00:00:00|69.19", "W1|2026-01-01 00:15:00|69.19", "W1|2026-01-01 00:30:00|62.9",
                "W2|2026-01-01 00:00:00|132.09", "W2|2026-01-01 00:15:00|132.09", "W2|2026-01-01 00:30:00|125.8"),
                TestDatabase.column(WRITTEN));
        assertEquals(List.of("2026-01-01 00:30:01"), TestDatabase.column("SELECT DISTINCT next_read FROM trans_source_time"));
        assertEquals(List.of("2026-01-01 00:30:00"),
                TestDatabase.column("SELECT DISTINCT last_transfer FROM trans_target_time WHERE target_tagid LIKE 'ET%'"));
        assertEquals(1, Files.list(server.resolve("tags/completed")).count());
        assertEquals(0, TestDatabase.column("SELECT * FROM trans_process_log").size());
    }

    @Test
    void withoutJmsTheDataTransferObjectsWaitForTransformAndLoad() throws Exception {
        useJms("FALSE");
        collect("eve");
        assertEquals(0, TestDatabase.column(WRITTEN).size());
        List<String> stored = TestDatabase.column("SELECT dto_id FROM trans_dto_storage WHERE status = 'NEW' ORDER BY dto_id");
        assertEquals(2, stored.size());
        UserEventResponse loaded = (UserEventResponse) Host.execute(TransformAndLoad.class.getName(),
                Map.of("DTO_ID", stored.get(0), "user", "eve"));
        assertEquals(0, loaded.getStatusCode(), loaded.getText());
        assertEquals(3, TestDatabase.column(WRITTEN).size());
        assertEquals(List.of(stored.get(1)), TestDatabase.column("SELECT dto_id FROM trans_dto_storage"));
    }

    @Test
    void aUserWithoutAccessToTheClassWritesNothingAndTheErrorIsLogged() throws Exception {
        collect("mallory");
        assertEquals(0, TestDatabase.column(WRITTEN).size());
        List<String> log = TestDatabase.column("SELECT log_level || ' ' || log_msg FROM trans_process_log");
        assertTrue(!log.isEmpty() && log.get(0).startsWith("ERROR") && log.get(0).contains("mallory"), log.toString());
    }
}
