/*
 * Runs the text import job against an in-memory FTP server that holds one CSV copied from the test
 * resources. Each test sets up the server in server() and stops it in stop(); run() passes the
 * connection and drop-folder settings as action_1 parameters and appends any extra ones. The tests
 * check that the file is downloaded, staged into four rows, and then either renamed with a
 * completed suffix or removed, and that a run finding no file ends with status 2.
 */
package com.ec.ecdm.is.advancedexcel.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.ecdm.is.advancedexcel.sourcemapping.jobaction.TextJobAction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import testsupport.ImportJob;
import testsupport.TestDatabase;

class FtpFileDropServiceTest {

    /**
     * Started fresh before each test and stopped after it, so no file state carries over between
     * tests.
     */
    FakeFtpServer ftp;
    /**
     * Kept in a field so the tests can list /incoming after a run.
     */
    UnixFakeFileSystem files;

    @TempDir
    Path folder;

    @BeforeEach
    void server() throws Exception {
        TestDatabase.reset(ImportJob.TABLES, "import/text-interfaces.sql");
        files = new UnixFakeFileSystem();
        files.add(new FileEntry("/incoming/PROD_CSV_ftp.csv",
                new String(Files.readAllBytes(Paths.get("src/test/resources/import/PROD_CSV_202601.csv")))));
        ftp = new FakeFtpServer();
        // Port 0 lets the server pick a free port, which run() reads back with
        // getServerControlPort.
        ftp.setServerControlPort(0);
        // The account's home is /incoming, the same folder given as DROP_FOLDER.
        ftp.addUserAccount(new UserAccount("ecis", "secret", "/incoming"));
        ftp.setFileSystem(files);
        ftp.start();
    }

    @AfterEach
    void stop() {
        ftp.stop();
    }

    UserEventResponse run(String... more) throws Exception {
        String[] pairs = { "action_1_FILE_DROP_SERVICE=FTP", "action_1_FTP_SERVER_NAME=127.0.0.1",
                "action_1_FTP_PORT=" + ftp.getServerControlPort(), "action_1_FTP_USER_NAME=ecis", "action_1_FTP_PASSWORD=secret",
                "action_1_DROP_FOLDER=/incoming", "action_1_FILE_FILTER=PROD_CSV_ftp.csv" };
        // The fixed pairs come first and the extra ones follow, so the caller only adds settings
        // such as FTP_REMOVE_FILE.
        String[] all = new String[pairs.length + more.length];
        System.arraycopy(pairs, 0, all, 0, pairs.length);
        System.arraycopy(more, 0, all, pairs.length, more.length);
        return new ImportJob(folder).run(TextJobAction.class.getName(), "PROD_CSV", all);
    }

    @Test
    void ftpFileIsDownloadedStoredAndStaged() throws Exception {
        // FTP_REMOVE_FILE=N keeps the file on the server, renamed rather than deleted.
        UserEventResponse response = run("action_1_FTP_REMOVE_FILE=N");
        assertEquals(0, response.getStatusCode(), response.getText());
        assertEquals(4, ImportJob.rows("PROD_CSV").size());
        assertEquals("WRITTEN_TO_STAGING", ImportJob.status("PROD_CSV_ftp.csv"));
        List<String> names = files.listNames("/incoming");
        assertEquals(1, names.size());
        // The renamed file keeps its original name followed by ".completed." and a suffix, which
        // no longer matches FILE_FILTER.
        assertTrue(names.get(0).startsWith("PROD_CSV_ftp.csv.completed."), names.toString());
        // the kept file is not picked up again
        assertEquals(2, run("action_1_FTP_REMOVE_FILE=N").getStatusCode());
        assertEquals(names, files.listNames("/incoming"));
    }

    @Test
    void ftpFileIsRemovedUnlessKeptAndMissingFilesFailTheJob() throws Exception {
        // With FTP_REMOVE_FILE left out the file is deleted, so the second run finds nothing and
        // returns 2.
        assertEquals(0, run().getStatusCode());
        assertTrue(files.listNames("/incoming").isEmpty());
        assertEquals(2, run().getStatusCode());
    }
}
