/*
 * JUnit 5 extension that starts the host's web server once before a test class runs and stops it
 * after all of its tests. Ports and a temporary static-file folder are handed to the host through
 * system properties, which must be set before WebHost.start reads them.
 */
package testsupport;

import host.WebHost;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/** The host's serve mode on free ports of 127.0.0.1 for the tests of a class (@ExtendWith), its static files in web(). */
public class WebServer implements BeforeAllCallback, AfterAllCallback {

    private Server server;

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        // With no tables and no scripts this deletes nothing. It does load TestDatabase, whose
        // static block sets db.url and server.dir.
        TestDatabase.reset(new String[0]);
        System.setProperty("web.port", "0");
        // The try-with-resources closes the probe socket, freeing the port again for the host to
        // bind.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("ws.port", String.valueOf(free.getLocalPort()));
        }
        System.setProperty("web.dir", Files.createTempDirectory("web").toString());
        server = WebHost.start();
    }

    @Override
    public void afterAll(ExtensionContext context) throws Exception {
        server.stop();
    }

    public static Path web() {
        return Path.of(System.getProperty("web.dir"));
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + System.getProperty("web.port") + path;
    }
}
