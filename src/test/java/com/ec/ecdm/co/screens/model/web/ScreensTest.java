/*
 * Drives the screens' web endpoints through a running web server: model requests are parsed as XML
 * and read with XPath, preview downloads are opened as workbooks, and stored-file and mapping-tool
 * downloads are compared byte for byte. Each test starts from the database set up in data(), and
 * some tests reset further tables part-way through to change what the next request returns. The
 * static helpers form one chain: call opens a connection, body checks for status 200 and reads the
 * response, and model and preview turn that response into a document or a sheet.
 */
package com.ec.ecdm.co.screens.model.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import testsupport.ImportJob;
import testsupport.TestDatabase;
import testsupport.WebServer;

/**
 * The WebServer extension provides the url() and web() helpers that every request and the
 * mapping-tool test depend on.
 */
@ExtendWith(WebServer.class)
class ScreensTest {

    /**
     * Package prefix put in front of the screen class names in the model and download paths.
     */
    static final String WEB = "com.ec.ecdm.co.screens.model.web.";
    /**
     * Query naming the interface and staged file, shared by the ExcelModel and infobox requests.
     */
    static final String STAGED = "RetrieveArgs.StandardNavigator.INTERFACE_CODE=PROD_CSV&RetrieveArgs.StandardNavigator.FILE_NAME=PROD_CSV_staged.csv";

    @BeforeEach
    void data() throws Exception {
        TestDatabase.reset(ImportJob.TABLES, "import/text-interfaces.sql", "import/excel-interfaces.sql", "import/xml-interfaces.sql",
                "import/staged-rows.sql", "import/stored-file.sql");
    }

    /**
     * Nothing is sent until the response code or stream is read; when upload bytes are given they
     * are written as the request body, which HttpURLConnection sends as a POST.
     */
    static HttpURLConnection call(String path, byte[] upload) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(WebServer.url(path)).openConnection();
        if (upload != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = c.getOutputStream()) {
                out.write(upload);
            }
        }
        return c;
    }

    static byte[] body(String path, byte[] upload) throws Exception {
        HttpURLConnection c = call(path, upload);
        // Reading the response code also sends the request; the path is the failure message, so a
        // failing call names its URL.
        assertEquals(200, c.getResponseCode(), path);
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * The response is decoded as UTF-8 before parsing, so a body in another encoding would fail
     * here.
     */
    static Document model(String model, String query) throws Exception {
        return DocumentHelper.parseText(new String(body("/model/" + WEB + model + "?" + query, null), "UTF-8"));
    }

    static List<String> values(Document doc, String property) {
        List<String> values = new ArrayList<String>();
        // Collects the datavalue of the named property of every object, in document order; the
        // name is pasted into the XPath unescaped, so it must not contain an apostrophe.
        for (Object node : doc.selectNodes("/data/object/property[@name='" + property + "']/@datavalue")) {
            values.add(((org.dom4j.Node) node).getText());
        }
        return values;
    }

    @Test
    void excelModelShowsADataSectionWithItsLayout() throws Exception {
        // The OIL section of the staged CSV gives two objects, so rownumber counts 1 and 2 and the
        // keys and values come back in the same order.
        Document oil = model("ExcelModel", STAGED + "&RetrieveArgs.imp_staging_code_table.CODE=OIL");
        assertEquals(List.of("10", "20"), values(oil, "VALUE_NUMBER"));
        assertEquals(List.of("W1", "W2"), values(oil, "KEY_1"));
        assertEquals(List.of("1", "2"), values(oil, "rownumber"));
        // visible columns numbered in order with the key lists' names as labels; technical ones hidden
        assertEquals("WELLS", oil.valueOf("/data/class/property[@name='KEY_1']/@viewlabel"));
        assertEquals("1", oil.valueOf("/data/class/property[@name='KEY_1']/@viewcol"));
        assertEquals("3", oil.valueOf("/data/class/property[@name='VALUE_NUMBER']/@viewcol"));
        assertEquals("true", oil.valueOf("/data/class/property[@name='IMP_STAGING_NO']/@viewhidden"));

        // %5BTABLE%5D is the URL-encoded form of [TABLE], since square brackets cannot appear raw
        // in a query string.
        Document all = model("ExcelModel", STAGED + "&RetrieveArgs.imp_staging_code_table.CODE=%5BTABLE%5D");
        assertTrue(all.selectNodes("//property[@verificationText='Heading']/@datavalue").toString().contains("COMMENT"));
        // The whole XML is the failure message, so a missing "b" value shows the full answer.
        assertTrue(all.asXML().contains("datavalue=\"b\""), all.asXML());
    }

    @Test
    void excelModelShowsACrossTableSection() throws Exception {
        // Loads the cross-table rows; the section comes back as one object per key with a column
        // per day, D1 and D2.
        TestDatabase.reset(new String[0], "import/crosstable-rows.sql");
        Document oil = model("ExcelModel", "RetrieveArgs.StandardNavigator.INTERFACE_CODE=PROD_XTAB"
                + "&RetrieveArgs.StandardNavigator.FILE_NAME=xtab.csv&RetrieveArgs.imp_staging_code_table.CODE=OIL");
        assertEquals("Well/Day", oil.valueOf("/data/class/property[@name='code']/@viewlabel"));
        assertEquals(List.of("W1", "W2"), values(oil, "code"));
        assertEquals(List.of("11", "21"), values(oil, "D1"));
        assertEquals(List.of("12", "22"), values(oil, "D2"));
    }

    @Test
    void infoboxReportsTheValidation() throws Exception {
        assertTrue(values(model("ExcelModelInfobox", STAGED), "infobox").get(0).contains("Configuration is OK"));
        // Resets only imp_target_mapping, so the same validation now reports a key that is missing
        // from the target mapping view.
        TestDatabase.reset(new String[] { "imp_target_mapping" });
        assertTrue(values(model("ExcelModelInfobox", STAGED), "infobox").get(0).contains("does not exist in target mapping view"));
    }

    /**
     * Posts a source file from the test resources together with the interface and source type; the
     * answer is a workbook that shows the file and marks its mappings.
     */
    static Sheet preview(String interfaceCode, String sourceType, String file) throws Exception {
        byte[] xls = body("/download/" + WEB + "PreviewInterfaceManager?INTERFACE_CODE=" + interfaceCode + "&SOURCE_TYPE=" + sourceType,
                Files.readAllBytes(Paths.get("src/test/resources/import/" + file)));
        Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(xls));
        // The marked preview is taken as the last sheet, so any sheets before it are not checked.
        return wb.getSheetAt(wb.getNumberOfSheets() - 1);
    }

    /**
     * Joins the text of every cell comment, one per line; the map gives no fixed order, so callers
     * only use contains.
     */
    static String comments(Sheet sheet) {
        StringBuilder text = new StringBuilder();
        for (Comment c : sheet.getCellComments().values()) {
            text.append(c.getString().getString()).append('\n');
        }
        return text.toString();
    }

    @Test
    void previewMarksTheMappingsOfEachSourceType() throws Exception {
        assertTrue(comments(preview("PROD_XLS", "EXCEL", "PROD_XLS_202601.xlsx")).contains("PROD_XLS.OIL"));
        // The TEXT preview puts the characters of each line in separate cells, which is why single
        // cells are checked for colour below.
        Sheet text = preview("PROD_CSV", "TEXT", "PROD_CSV_preview.csv");
        assertTrue(comments(text).contains("PROD_CSV.WELLS"));
        // the day key value (one field of the first line) is coloured over its characters, the label before it is not
        assertEquals(FillPatternType.NO_FILL, text.getRow(1).getCell(0).getCellStyle().getFillPattern());
        assertEquals(FillPatternType.SOLID_FOREGROUND, text.getRow(1).getCell(4).getCellStyle().getFillPattern());
        assertEquals(FillPatternType.SOLID_FOREGROUND, text.getRow(1).getCell(19).getCellStyle().getFillPattern());
        assertTrue(comments(preview("PROD_XML", "XML", "PROD_XML_202601.xml")).contains("ecKey:'OIL_VOL'"));
        // each level of an XML outline is one column further right
        Sheet nested = preview("PROD_XML", "XML", "PROD_XML_nested.xml");
        assertEquals(column(nested, "<well") + 1, column(nested, "<zone"));
        assertEquals(column(nested, "<zone") + 1, column(nested, "<layer"));
    }

    /**
     * Scans rows from the top and cells from the left and returns the column of the first cell
     * whose trimmed text starts with the prefix.
     */
    static int column(Sheet sheet, String start) {
        for (Row row : sheet) {
            for (Cell cell : row) {
                if (cell.toString().trim().startsWith(start)) {
                    return cell.getColumnIndex();
                }
            }
        }
        // Returns -1 when nothing matches, so an absent tag makes the comparisons at the test
        // above fail instead of throwing.
        return -1;
    }

    @Test
    void storedFilesComeBackAsDownloads() throws Exception {
        // The stored file must come back exactly as the original CSV resource.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/test/resources/import/PROD_CSV_202601.csv")),
                body("/download/" + WEB + "PreviewOriginalFile?INTERFACE_CODE=PROD_CSV&FILE_NAME=PROD_CSV_stored.csv", null));
        // An unknown file name still answers 200, with a text message as the body.
        assertEquals("No file has been downloaded into EC yet.",
                new String(body("/download/" + WEB + "PreviewOriginalFile?INTERFACE_CODE=PROD_CSV&FILE_NAME=none.csv", null)));
        // FILE_NO 900 comes from additional-file.sql and returns the file's content; FILE_NO 1 has
        // no file and returns the message.
        TestDatabase.reset(new String[] { "imp_source_interface_atcm" }, "import/additional-file.sql");
        assertEquals("checked", new String(body("/download/" + WEB + "PreviewAdditionalFile?FILE_NO=900&FILE_NAME=notes.txt", null)));
        assertEquals("No file has been uploaded to EC yet.",
                new String(body("/download/" + WEB + "PreviewAdditionalFile?FILE_NO=1&FILE_NAME=notes.txt", null)));
    }

    @Test
    void mappingToolIsStreamedAndPathsOutsideAreRefused() throws Exception {
        // Writes a three-byte file into the server's web folder under the screens folder, where
        // the mapping tool is served from.
        Path tool = WebServer.web().resolve("com.ec.ecdm.co.screens/MappingTool.xlsx");
        Files.createDirectories(tool.getParent());
        Files.write(tool, new byte[] { 1, 2, 3 });
        HttpURLConnection c = call("/mappingtool?FILENAME=MappingTool.xlsx", null);
        // The header is compared exactly, including the space and semicolon after the name.
        assertEquals("attachment; filename=MappingTool.xlsx ;", c.getHeaderField("Content-Disposition"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, c.getInputStream().readAllBytes());
        // ..%2F decodes to ../ and %2Fetc%2Fpasswd to /etc/passwd; both names resolve outside the
        // screens folder and get status 500.
        assertEquals(500, call("/mappingtool?FILENAME=..%2Fsecret.xls", null).getResponseCode());
        assertEquals(500, call("/mappingtool?FILENAME=%2Fetc%2Fpasswd", null).getResponseCode());
    }
}
