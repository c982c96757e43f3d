/*
 * Runs whole integration flows end to end through Host.execute and checks what they leave behind.
 * Each flow is named by a job, a source, three process services and a target, and the tests look
 * at the database, a data file and captured log output. Each test starts from a fresh copy of the
 * server folder and seeded tables, points the server.dir property at that copy, and hooks an
 * in-memory appender onto the console and status loggers. The after-each step undoes the property
 * and the appenders. The tag tests read results back through SQL, while the FAT and aggregate
 * tests read the lines that the console and status targets log.
 */
package com.ec.frmw.is.ext.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ec.eccore.controller.event.UserEventResponse;

import host.Host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.TestDatabase;

class FlowRunnerTest {

    /**
     * Static, so JUnit makes one folder for the whole class, and each test inherits the files that
     * earlier tests wrote there.
     */
    @TempDir
    static Path server;

    /**
     * Filled by the appender below. With JUnit's default lifecycle each test gets a fresh list,
     * but it is not cleared between two runs inside one test.
     */
    final List<String> logged = new ArrayList<String>();

    final AppenderSkeleton capture = new AppenderSkeleton() {
        protected void append(LoggingEvent event) {
            // Records each event as logger name, colon and rendered message; the tests then search
            // this text for DTO_FIELD.TAG_VALUE= and other phrases.
            logged.add(event.getLoggerName() + ": " + event.getRenderedMessage());
        }

        public void close() {
        }

        // False, so log4j accepts the appender without a layout; append builds the text itself.
        public boolean requiresLayout() {
            return false;
        }
    };

    @BeforeEach
    void tags() throws Exception {
        // a server folder of its own: the flows write their state into data/ecis
        for (String dir : new String[] { "conf", "data/ecis" }) {
            Files.createDirectories(server.resolve(dir));
            // listFiles gives null for a missing folder, so both resource folders must exist.
            // REPLACE_EXISTING lets the copy overwrite what an earlier test left in the shared
            // folder.
            for (File f : new File("src/test/resources/server/" + dir).listFiles()) {
                Files.copy(f.toPath(), server.resolve(dir).resolve(f.getName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Copying never removes files, so the TAGS job's state file from a previous test is
        // deleted here to make the flow start without it.
        Files.deleteIfExists(server.resolve("data/ecis/Job_TAGS.objects"));
        System.setProperty("server.dir", server.toString());
        TestDatabase.reset(new String[] { "is_source_tag", "is_target_tag", "trans_target_time", TestDatabase.CLASS_ATTRIBUTES, TestDatabase.CLASSES },
                "tags.sql");
        for (String logger : new String[] { "com.ec.frmw.is.ext.console", "com.ec.frmw.is.ext.status" }) {
            // INFO lets the flows' info messages reach the capture appender. The same appender is
            // removed after each test so that events are not recorded twice by stacked appenders.
            Logger.getLogger(logger).setLevel(Level.INFO);
            Logger.getLogger(logger).addAppender(capture);
        }
    }

    @AfterEach
    void restore() {
        // Points server.dir back at the checked-in resource folder so that later tests stop
        // reading the temp copy.
        System.setProperty("server.dir", "src/test/resources/server");
        Logger.getLogger("com.ec.frmw.is.ext.console").removeAppender(capture);
        Logger.getLogger("com.ec.frmw.is.ext.status").removeAppender(capture);
    }

    static UserEventResponse run(String job, String source, String p1, String p2, String p3, String target) throws Exception {
        // An insertion-ordered map, so the parameters reach the runner as job, source, three
        // process steps, then target.
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("JobName", job);
        p.put("Source", source);
        p.put("Process1", p1);
        p.put("Process2", p2);
        p.put("Process3", p3);
        p.put("Target", target);
        return (UserEventResponse) Host.execute(FlowRunner.class.getName(), p);
    }

    static UserEventResponse tagFlow() throws Exception {
        return run("TAGS", "RandomizedService", "TagAggregationService", "TagMappingService", "DateTimeService", "ECClassService");
    }

    static List<String> rows(String sql) throws Exception {
        return TestDatabase.column(sql);
    }

    @Test
    void tagFlowWritesAveragesAndGoesOnFromTheLastTransfer() throws Exception {
        // The first run yields four rows per well and a last transfer of 00:45 on the seeded day.
        assertEquals("Flow completed successfully", tagFlow().getText());
        assertEquals(List.of("W1|4", "W2|4"), rows("SELECT object_code || '|' || COUNT(*) FROM dv_tag_value GROUP BY object_code ORDER BY 1"));
        assertEquals(List.of("2026-01-01 00:45:00"), rows("SELECT DISTINCT last_transfer FROM trans_target_time"));
        // averages of values in [0, 1) SM3, in BBL
        for (String vol : rows("SELECT vol FROM dv_tag_value")) {
            assertTrue(Double.parseDouble(vol) >= 0 && Double.parseDouble(vol) < 6.29, vol);
        }
        // After the next-hour script, a second run adds four more rows per well and moves
        // last_transfer one hour to 01:45, so it continues from the previous transfer instead of
        // starting over.
        TestDatabase.reset(new String[0], "tags-next-hour.sql");
        tagFlow();
        assertEquals(List.of("W1|8", "W2|8"), rows("SELECT object_code || '|' || COUNT(*) FROM dv_tag_value GROUP BY object_code ORDER BY 1"));
        assertEquals(List.of("2026-01-01 01:45:00"), rows("SELECT DISTINCT last_transfer FROM trans_target_time"));
    }

    @Test
    void sampleFunctionPassesEveryValue() throws Exception {
        // With the sample target function every source value is written rather than aggregated,
        // giving 60 rows per well.
        TestDatabase.reset(new String[0], "tags-sample.sql");
        tagFlow();
        assertEquals(List.of("W1|60", "W2|60"), rows("SELECT object_code || '|' || COUNT(*) FROM dv_tag_value GROUP BY object_code ORDER BY 1"));
    }

    @Test
    void fatFlowLogsItsSamplesAndWritesItsFile() throws Exception {
        assertEquals(0, run("FAT", "FATService", "PassThruService", "PassThruService", "PassThruService", "ConsoleService").getStatusCode());
        List<String> lines = Files.readAllLines(server.resolve("data/ecis/FATData.csv"));
        assertTrue(lines.size() > 80 && lines.size() <= 122, "lines " + lines.size());
        assertTrue(lines.get(0).startsWith("T1;2026-01-01T00:00:00;") || lines.get(0).startsWith("T1;2026-01-01T00:01:00;"), lines.get(0));
        // Each CSV line must match one console line carrying a tag value, so the file and the log
        // report the same samples.
        assertEquals(lines.size(), logged.stream().filter(l -> l.contains("DTO_FIELD.TAG_VALUE=")).count());
        // The second run sends the same samples to the status target. logged still holds the first
        // run's lines, so anyMatch scans both runs.
        run("FAT", "FATService", "PassThruService", "PassThruService", "PassThruService", "StatusService");
        assertTrue(logged.stream().anyMatch(l -> l.contains("Retrieved a DTO for data class T2")), logged.toString());
    }

    @Test
    void genericAggregateSumsTheValuesSoFar() throws Exception {
        run("TAGS", "RandomizedService", "GenericAggregateService", "PassThruService", "PassThruService", "ConsoleService");
        List<Double> sums = new ArrayList<Double>();
        for (String line : logged) {
            // Keeps only the number after TAG_VALUE=. A captured line without it would stay whole
            // and make Double.valueOf throw.
            sums.add(Double.valueOf(line.replaceAll(".*DTO_FIELD.TAG_VALUE=([0-9.E-]+).*", "$1")));
        }
        assertEquals(2, sums.size());
        // A running sum must grow from the first output to the second.
        assertTrue(sums.get(1) > sums.get(0) && sums.get(1) < 122, sums.toString());
    }
}
