package com.ec.ecdm.is.advancedexcel.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ec.eccore.controller.event.UserEventResponse;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.ImportJob;
import testsupport.TestDatabase;

class PullMailBusinessActionTest {

    /**
     * The tests choose the protocol by port: 3143 imap, 3993 imaps, 3110 pop3 and 3995 pops.
     */
    static final ServerSetup[] SERVERS = { new ServerSetup(3143, "127.0.0.1", "imap"), new ServerSetup(3993, "127.0.0.1", "imaps"),
            new ServerSetup(3110, "127.0.0.1", "pop3"), new ServerSetup(3995, "127.0.0.1", "pop3s") };

    GreenMail mail;
    GreenMailUser bob;

    @TempDir
    Path folder;

    /** The mail server has a certificate for 127.0.0.1, which this JVM trusts. */
    @BeforeAll
    static void trustMailServer() throws Exception {
        // The temporary file is deleted at once so keytool creates a new store there rather than
        // trying to read an empty file.
        File store = File.createTempFile("greenmail", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "greenmail",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
        // A failed keytool run stops the class here rather than surfacing as TLS errors in each
        // test.
        assertEquals(0, keytool.waitFor());
        System.setProperty("greenmail.tls.keystore.file", store.getPath());
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        // The trust store is the same file as the server's key store, so the self-signed
        // certificate is trusted.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @BeforeEach
    void mailbox() throws Exception {
        // Only these three tables are reset, the ones the DATABASE and MHM targets write to.
        TestDatabase.reset(new String[] { "imp_source_interface_file", "mhm_msg", "mhm_msg_att" });
        mail = new GreenMail(SERVERS);
        mail.start();
        bob = mail.setUser("bob@localhost", "bob", "secret");
        // The subject starts with Production, so this is the message matched by default; the CSV
        // body is 24 bytes long.
        bob.deliver(message("Production 2026-01", "PROD_CSV_202601.csv", "Day;2026-01-31T00:00:00\n".getBytes(), true));
        // Does not match the default search and serves as the message that must be left alone.
        bob.deliver(message("Invoice", "invoice.csv", "x".getBytes(), false));
    }

    @AfterEach
    void stop() {
        mail.stop();
    }

    /** A message with a text body, a CSV attachment and, if asked, a zip holding another file. */
    static MimeMessage message(String subject, String name, byte[] content, boolean zip) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setSubject(subject);
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        body.setText("see attached");
        multipart.addBodyPart(body);
        multipart.addBodyPart(attachment(name, content, "text/csv"));
        // The zip holds its entry under a folder, and the unzipped file is expected in the drop
        // folder without that folder.
        if (zip) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(bytes)) {
                out.putNextEntry(new ZipEntry("inner/PROD_FIX_202601.txt"));
                out.write("DAY 2026-01-31".getBytes());
            }
            multipart.addBodyPart(attachment("more.zip", bytes.toByteArray(), "application/zip"));
        }
        message.setContent(multipart);
        return message;
    }

    static MimeBodyPart attachment(String name, byte[] content, String type) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(content, type)));
        part.setFileName(name);
        return part;
    }

    /**
     * Extra key=value strings go along with the map; the tests use them to set ssl_required or
     * unzip_delete and to change search and compare_operator.
     */
    UserEventResponse pull(String protocol, int port, String target, String... more) throws Exception {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("protocol", protocol);
        p.put("server", "127.0.0.1");
        p.put("port", String.valueOf(port));
        p.put("user_id", "bob");
        p.put("password", "secret");
        p.put("folder", "INBOX");
        // The separator is appended so the drop folder ends with a trailing path separator.
        p.put("drop_folder", folder.toString() + File.separator);
        p.put("compare_operator", "STARTS_WITH");
        p.put("search", "Production");
        p.put("target", target);
        p.put("interface_code", "PROD_CSV");
        p.put("unzip", "y");
        return ImportJob.execute(PullMailBusinessAction.class.getName(), p, more);
    }

    /**
     * Sorted so comparisons do not depend on the order the file system lists names in.
     */
    List<String> dropped() {
        List<String> names = Arrays.asList(folder.toFile().list());
        names.sort(null);
        return names;
    }

    /**
     * Reports the SEEN flag of the first message with that subject; an unknown subject throws so a
     * typo cannot pass as false.
     */
    boolean seen(String subject) throws Exception {
        for (MimeMessage m : mail.getReceivedMessages()) {
            if (m.getSubject().equals(subject)) {
                return m.isSet(Flags.Flag.SEEN);
            }
        }
        throw new IllegalArgumentException(subject);
    }

    @Test
    void dropFolderTargetSavesAndUnzipsAttachments() throws Exception {
        // With unzip_delete=y the zip is removed after extracting; the invoice is not matched, so
        // it is neither saved nor marked seen.
        UserEventResponse response = pull("imap", 3143, "DROP_FOLDER", "unzip_delete=y");
        assertEquals("OK", response.getText());
        assertTrue(dropped().containsAll(Arrays.asList("PROD_CSV_202601.csv", "PROD_FIX_202601.txt")), dropped().toString());
        assertFalse(dropped().contains("more.zip"), dropped().toString());
        assertFalse(dropped().contains("invoice.csv"));
        assertTrue(seen("Production 2026-01"));
        assertFalse(seen("Invoice"));
    }

    @Test
    void databaseTargetStoresAttachmentsOverSsl() throws Exception {
        // DECODE blanks the length for more.zip, so only the CSV shows one: 24 bytes, from 4 for
        // "Day;", 19 for the timestamp and 1 for the newline.
        assertEquals("OK", pull("pop3", 3995, "DATABASE", "ssl_required=y").getText());
        assertEquals(Arrays.asList("PROD_CSV_202601.csv|24|N", "more.zip|N"),
                TestDatabase.column("SELECT file_name || '|' || DECODE(file_name, 'more.zip', '', LENGTH(file_content) || '|')"
                        + " || uploaded_into_ec_ind FROM imp_source_interface_file WHERE interface_code = 'PROD_CSV' ORDER BY file_name"));
    }

    @Test
    void messageHubTargetStoresTheMessageAndLoadsItsAttachments() throws Exception {
        // The message is stored once with status ACCEPTED, its two attachments are kept as they
        // arrived, and they are also saved and unzipped into the drop folder.
        assertEquals("OK", pull("imap", 3993, "MHM", "ssl_required=y").getText());
        assertEquals(Arrays.asList("Production 2026-01|ACCEPTED"), TestDatabase.column("SELECT subject || '|' || status FROM mhm_msg"));
        assertEquals(Arrays.asList("PROD_CSV_202601.csv", "more.zip"), TestDatabase.column("SELECT attachment_name FROM mhm_msg_att ORDER BY attachment_name"));
        assertTrue(dropped().containsAll(Arrays.asList("PROD_CSV_202601.csv", "PROD_FIX_202601.txt")), dropped().toString());
        assertTrue(seen("Production 2026-01"));
    }

    @Test
    void twoAttachmentsOfOneNameAreEachStored() throws Exception {
        // A second attachment of the same name is added, with 1 and 2 bytes, so the stored lengths
        // tell them apart.
        MimeMessage twice = message("Production 2026-02", "PROD_CSV_202602.csv", "a".getBytes(), false);
        ((MimeMultipart) twice.getContent()).addBodyPart(attachment("PROD_CSV_202602.csv", "bb".getBytes(), "text/csv"));
        bob.deliver(twice);
        // The narrower search matches only this message, so exactly its two attachments are
        // stored.
        assertEquals("OK", pull("imap", 3143, "MHM", "search=Production 2026-02").getText());
        assertEquals(Arrays.asList("1", "2"), TestDatabase.column("SELECT LENGTH(attachment) FROM mhm_msg_att ORDER BY 1"));
    }

    @Test
    void subjectOperators() throws Exception {
        // Each pair misses: "Production" is not the whole subject, "invoice" differs in case from
        // "Invoice", and neither subject ends with "2026".
        String[][] nonMatching = { { "EQUALS", "Production" }, { "CONTAINS", "invoice" }, { "ENDS_WITH", "2026" } };
        for (String[] operator : nonMatching) {
            pull("imap", 3143, "DROP_FOLDER", "compare_operator=" + operator[0], "search=" + operator[1]);
        }
        assertEquals(Arrays.asList(), dropped());
        // The lower-case operator name still works; "-01" ends the subject "Production 2026-01".
        pull("imap", 3143, "DROP_FOLDER", "compare_operator=ends_with", "search=-01");
        assertTrue(dropped().contains("PROD_CSV_202601.csv"), dropped().toString());
        // "voic" lies inside "Invoice", so this time the invoice attachment is dropped.
        pull("imap", 3143, "DROP_FOLDER", "compare_operator=CONTAINS", "search=voic");
        assertTrue(dropped().contains("invoice.csv"), dropped().toString());
    }
}
