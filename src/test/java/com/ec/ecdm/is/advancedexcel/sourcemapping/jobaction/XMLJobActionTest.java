/*
 * Runs the XML import actions on a temporary drop folder after loading both the text and the XML
 * interface definitions. One test stages a well-formed file, then drops a truncated one and checks
 * that it is marked READ_FAILED and moved to the error folder while the first stays completed. The
 * other builds a file larger than one chunk and checks the chunked action by count and sum.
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

class XMLJobActionTest {

    @TempDir
    Path folder;

    ImportJob job;

    @BeforeEach
    void interfaces() throws Exception {
        TestDatabase.reset(ImportJob.TABLES, "import/text-interfaces.sql", "import/xml-interfaces.sql");
        job = new ImportJob(folder);
    }

    @Test
    void xmlFilesAreStagedAndUnreadableOnesGoToTheErrorFolder() throws Exception {
        job.drop("PROD_XML_202601.xml");
        assertEquals(0, job.run(XMLJobAction.class.getName(), "PROD_XML").getStatusCode());
        assertEquals(Arrays.asList("OIL|W1|2026-01-31T00:00:00|1.1|10.5|TABLE|alice", "OIL|W2|2026-01-31T00:00:00|2.1|20|TABLE|alice"),
                ImportJob.rows("PROD_XML"));
        assertEquals(Arrays.asList("PROD_XML_202601.xml"), job.files("completed"));
        // The element is never closed, so the parser fails and the file gets READ_FAILED instead
        // of being staged.
        job.drop("PROD_XML_broken.xml", "<production day=\"2026-01-31\"><well name=\"W1\"");
        assertEquals(2, job.run(XMLJobAction.class.getName(), "PROD_XML").getStatusCode());
        assertEquals("READ_FAILED", ImportJob.status("PROD_XML_broken.xml"));
        assertEquals(Arrays.asList("PROD_XML_broken.xml"), job.files("error"));
    }

    @Test
    void chunkedActionStagesAFileOfMoreThanOneChunk() throws Exception {
        // Each of the 501 wells carries its own index as oil value, so the file needs more than
        // one chunk and the totals can be checked exactly.
        StringBuilder xml = new StringBuilder("<production day=\"2026-01-31\">");
        for (int i = 1; i <= 501; i++) {
            xml.append("<well name=\"W").append(i).append("\" oil=\"").append(i).append("\"/>");
        }
        job.drop("PROD_XML_big.xml", xml.append("</production>").toString());
        assertEquals(0, job.run(XMLJobActionChunked.class.getName(), "PROD_XML").getStatusCode());
        // 501 distinct wells and a sum of 1 + 2 + ... + 501 = 501 × 502 / 2 = 125751 show that
        // every element was staged exactly once.
        assertEquals(List.of("501|125751"), TestDatabase.column(
                "SELECT count(DISTINCT key_1) || '|' || sum(value_number) FROM imp_staging WHERE code = ?", "OIL"));
    }
}
