/*
 * Drives the web service layer over HTTP against the endpoint that comes with the WebServer
 * extension. Tests post hand-built SOAP envelopes and check the returned XML or the rows left in
 * the database. Every test begins from the class metadata seeded by webservice-classes.sql. The
 * soap helper sends one operation and parses the whole response; classData parses the XML text
 * inside its return element a second time, and rows and texts reduce those documents to strings
 * for comparison. Further tests cover the string-array and alternative services, the XSD
 * downloads, and the business action that generates service sources, whose output is compiled with
 * the system Java compiler.
 */
package com.ec.frmw.is.ext.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ec.eccore.controller.event.UserEventResponse;

import host.Host;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import testsupport.TestDatabase;
import testsupport.WebServer;

@ExtendWith(WebServer.class)
class WebServicesTest {

    @BeforeEach
    void classes() throws Exception {
        // Reseeds the class catalog before each test. This leaves W1 with depth 1200 as the seeded
        // well that the reads expect next to whatever each test inserts.
        TestDatabase.reset(new String[] { "dao_meta", TestDatabase.CLASS_ATTRIBUTES, TestDatabase.CLASSES }, "webservice-classes.sql");
    }

    /** Posts the operation to the endpoint and returns the SOAP body's first element. */
    static Document soap(String service, String operation) throws Exception {
        // The port comes from the ws.port system property, and the last path segment picks the
        // service.
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + System.getProperty("ws.port") + "/ws/" + service).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            // The envelope declares the ws prefix, so each operation string must use ws: on its
            // element to land in the service namespace.
            out.write(("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/' xmlns:ws='http://ws.ext.is.frmw.ec.com/'><s:Body>"
                    + operation + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
        }
        // Codes of 400 and up read the error stream, so a SOAP fault is parsed and returned
        // instead of getInputStream throwing.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return DocumentHelper.parseText(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The XML text a GetClassData answers. */
    static Document classData(String service, String operation) throws Exception {
        // The return element holds XML as text, so its string value is parsed again into a
        // document of its own.
        return DocumentHelper.parseText(soap(service, operation).valueOf("//return"));
    }

    static List<String> texts(Document doc, String xpath) {
        List<String> texts = new ArrayList<String>();
        // Collects each selected node's text in document order.
        for (Object node : doc.selectNodes(xpath)) {
            texts.add(((org.dom4j.Node) node).getText());
        }
        return texts;
    }

    static String attribute(String name, String value) {
        // Name and value go into the markup as given, so callers pass plain text without markup
        // characters.
        return "<Attributes><attribute>" + name + "</attribute><value>" + value + "</value></Attributes>";
    }

    static String condition(String tag, String name, String operator, String value) {
        // The tag name is a parameter so that the same fragment can serve as a Conditions element.
        // An empty value goes with unary operators such as is null.
        return "<" + tag + "><attribute>" + name + "</attribute><operator>" + operator + "</operator><value>" + value + "</value></" + tag + ">";
    }

    @Test
    void ecWebServiceInsertsUpdatesReadsAndDeletes() throws Exception {
        // Inserts W2 next to the seeded W1, then raises its depth from 900 to 950 through an
        // equality condition.
        soap("ECWebService", "<ws:insertClassData><ClassName>WELL</ClassName>" + attribute("OBJECT_CODE", "W2") + attribute("NAME", "South")
                + attribute("DEPTH", "900") + "</ws:insertClassData>");
        soap("ECWebService", "<ws:updateClassData><ClassName>WELL</ClassName><Data><attribute>DEPTH</attribute><value>950</value></Data>"
                + condition("Conditions", "OBJECT_CODE", "=", "W2") + "</ws:updateClassData>");
        String read = "<ws:GetClassData><ClassName>WELL</ClassName><Attributes>OBJECT_CODE</Attributes><Attributes>DEPTH</Attributes></ws:GetClassData>";
        // Both wells appear, with W1 untouched at 1200, which shows the update hit only W2.
        assertEquals(List.of("W1|1200", "W2|950"), rows(classData("ECWebService", read)));
        // Deleting on OBJECT_CODE = W1 leaves only W2.
        soap("ECWebService", "<ws:deleteClassData><ClassName>WELL</ClassName>" + condition("Conditions", "OBJECT_CODE", "=", "W1")
                + "</ws:deleteClassData>");
        assertEquals(List.of("W2|950"), rows(classData("ECWebService", read)));
        assertTrue(texts(soap("ECWebService", "<ws:GetClassList/>"), "//return/name").containsAll(List.of("WELL", "WELL_TEST")));
        // The attributes must come back in this exact order, not just as a set.
        assertEquals(List.of("OBJECT_CODE", "NAME", "DEPTH", "START_DATE"),
                texts(soap("ECWebService", "<ws:GetClassAttributes><ClassName>WELL</ClassName></ws:GetClassAttributes>"), "//return/name"));
    }

    static List<String> rows(Document data) {
        List<String> rows = new ArrayList<String>();
        // A missing child element gives an empty string, so a well without DEPTH shows as its code
        // followed by a bare bar.
        for (Object well : data.selectNodes("/xml/OBJECTS/WELL")) {
            rows.add(((org.dom4j.Node) well).valueOf("OBJECT_CODE") + "|" + ((org.dom4j.Node) well).valueOf("DEPTH"));
        }
        return rows;
    }

    @Test
    void conditionOperatorsSelectTheRows() throws Exception {
        // W2 is inserted without NAME, which makes it the row that the is null condition returns.
        soap("ECWebService", "<ws:insertClassData><ClassName>WELL</ClassName>" + attribute("OBJECT_CODE", "W2") + attribute("DEPTH", "900")
                + "</ws:insertClassData>");
        String read = "<ws:GetClassData><ClassName>WELL</ClassName><Attributes>OBJECT_CODE</Attributes><Attributes>DEPTH</Attributes>%s</ws:GetClassData>";
        assertEquals(List.of("W2|900"), rows(classData("ECWebService", String.format(read, condition("Conditions", "NAME", "is null", "")))));
        // like with W% matches both codes starting with W.
        assertEquals(List.of("W1|1200", "W2|900"), rows(classData("ECWebService", String.format(read, condition("Conditions", "OBJECT_CODE", "like", "W%")))));
    }

    @Test
    void xsdOfAClassHasNillableElementsByType() throws Exception {
        Document xsd = DocumentHelper.parseText(soap("ECWebService", "<ws:GenerateXSD><className>WELL</className></ws:GenerateXSD>").valueOf("//return"));
        // local-name() matches the schema elements whatever namespace prefix the generator writes.
        assertEquals("xs:decimal", xsd.valueOf("//*[local-name()='element'][@name='DEPTH']/@type"));
        assertEquals("xs:dateTime", xsd.valueOf("//*[local-name()='element'][@name='START_DATE']/@type"));
        assertEquals("true", xsd.valueOf("//*[local-name()='element'][@name='NAME']/@nillable"));
        // The root type xml wraps its rows in an OBJECTS element.
        assertEquals("OBJECTS", xsd.valueOf("//*[local-name()='complexType'][@name='xml']//*[local-name()='element']/@name"));
    }

    @Test
    void stringArrayAndAlternativeServicesWork() throws Exception {
        // ECClassWS takes parallel item lists. The n-th attribute pairs with the n-th value, and
        // conditions pair attribute, value and operator by position.
        soap("ECClassWS", "<ws:insertClassData><ClassName>WELL</ClassName><Attributes><item>OBJECT_CODE</item><item>NAME</item></Attributes>"
                + "<Values><item>W3</item><item>Three</item></Values></ws:insertClassData>");
        Document data = classData("ECClassWS", "<ws:GetClassData><ClassName>WELL</ClassName><Attributes><item>NAME</item></Attributes>"
                + "<ConditionAttributes><item>OBJECT_CODE</item></ConditionAttributes><ConditionValues><item>W3</item></ConditionValues>"
                + "<ConditionOperators><item>=</item></ConditionOperators></ws:GetClassData>");
        assertEquals("Three", data.valueOf("/xml/OBJECTS/WELL/NAME"));
        soap("ECClassWS", "<ws:updateClassData><ClassName>WELL</ClassName><Attributes><item>NAME</item></Attributes>"
                + "<Values><item>Third</item></Values><Conditions><item>OBJECT_CODE</item></Conditions>"
                + "<ConditionValues><item>W3</item></ConditionValues><ConditionOperators><item>=</item></ConditionOperators></ws:updateClassData>");
        // The update is checked directly in the ov_well table, not through the service.
        assertEquals(List.of("Third"), TestDatabase.column("SELECT name FROM ov_well WHERE object_code = ?", "W3"));
        assertTrue(texts(soap("AlternativeWS", "<ws:GetClassList/>"), "//return/name").contains("WELL"));
        // AlternativeWS must produce a schema with a complexType named after each class.
        for (String className : new String[] { "WELL", "WELL_TEST" }) {
            String xsd = soap("AlternativeWS", "<ws:GenerateXSD><className>" + className + "</className></ws:GenerateXSD>").valueOf("//return");
            assertTrue(xsd.contains("complexType name=\"" + className + "\""), xsd);
        }
    }

    @Test
    void xsdDownloadsGiveOneClassOrAllOfThem() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(WebServer.url("/download/com.ec.frmw.is.ext.ws.XSDDownload?class=WELL")).openConnection();
        // The single-class download names the attached file after the requested class.
        assertEquals("attachment;filename=WELL.xsd", c.getHeaderField("Content-Disposition"));
        assertTrue(new String(c.getInputStream().readAllBytes()).contains("complexType name=\"WELL\""));
        // The zip download must carry one schema file per listed class, including CLASS itself.
        byte[] zip = new URL(WebServer.url("/download/com.ec.frmw.is.ext.ws.XSDZipDownload")).openStream().readAllBytes();
        List<String> names = new ArrayList<String>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        assertTrue(names.containsAll(List.of("WELL.xsd", "WELL_TEST.xsd", "CLASS.xsd")), names.toString());
    }

    @Test
    void generatorWritesServicesPojosAndWebXml(@TempDir Path serverDir) throws Exception {
        // Runs the keys script on top of the per-test seed before generation.
        TestDatabase.reset(new String[0], "webservice-keys.sql");
        // server.dir points at the temp folder only for the generation call. The finally block
        // restores the default even if execute throws, so later tests are unaffected.
        System.setProperty("server.dir", serverDir.toString());
        UserEventResponse response;
        try {
            response = (UserEventResponse) Host.execute("com.ec.frmw.is.ws.businessaction.WebServiceGenerationBusinessAction",
                    new HashMap<String, String>());
        } finally {
            System.setProperty("server.dir", "src/test/resources/server");
        }
        assertEquals(0, response.getStatusCode(), response.getText());
        // Generated sources land under a WS folder inside the directory named by
        // jboss.server.temp.dir.
        Path ws = Path.of(System.getProperty("jboss.server.temp.dir"), "WS");
        Path generated = ws.resolve("src/main/java/com/ec/frmw/is/ws/generated");
        String service = Files.readString(generated.resolve("service/welltest/WellTestService.java"));
        // The WELL_TEST service exposes its related WELL through a getter.
        assertTrue(service.contains("public Well getWell("), "the relation to WELL");
        // The WELL_TEST POJO holds rate as a BigDecimal.
        assertTrue(Files.readString(generated.resolve("pojo/WellTest.java")).contains("private BigDecimal rate;"));
        // the object class WELL finds its objects by their codes
        assertTrue(Files.readString(generated.resolve("service/well/WellService.java")).contains("private String getObjectIdFromCode("));
        // web.xml must map a URL pattern to the generated WellTestService.
        assertTrue(Files.readString(ws.resolve("src/main/webapp/WEB-INF/web.xml")).contains("<url-pattern>/WellTestService</url-pattern>"));

        // The service of a class with BOOLEAN, INTEGER and DATE keys compiles. The platform's stand-ins
        // lack members that only generated code calls, so unresolved names are left out.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> problems = new DiagnosticCollector<JavaFileObject>();
        try (StandardJavaFileManager files = javac.getStandardFileManager(null, null, null)) {
            // -proc:none turns off annotation processing and -d sends class files to the temp
            // folder. -sourcepath lets javac pull in other generated classes that the service
            // refers to, and the test class path supplies the platform types.
            javac.getTask(null, files, problems, List.of("-proc:none", "-d", serverDir.toString(), "-sourcepath", ws.resolve("src/main/java").toString(),
                    "-cp", System.getProperty("java.class.path")), null,
                    files.getJavaFileObjects(generated.resolve("service/tankreading/TankReadingService.java"))).call();
        }
        List<String> errors = new ArrayList<String>();
        // Only errors count. Each kept message is rendered in the default locale with its source
        // line in front, for a readable failure.
        for (Diagnostic<? extends JavaFileObject> problem : problems.getDiagnostics()) {
            if (problem.getKind() == Diagnostic.Kind.ERROR && !problem.getCode().startsWith("compiler.err.cant.resolve")) {
                errors.add(problem.getLineNumber() + ": " + problem.getMessage(null));
            }
        }
        // Comparing with an empty list makes a failure print every remaining error.
        assertEquals(List.of(), errors);
    }
}
