package testsupport;

import host.WebHost;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;

/** The host's serve mode on free ports of 127.0.0.1. */
public class WebServer {

    public static Server start(Path webDir) throws Exception {
        TestDatabase.reset(new String[0]);
        System.setProperty("web.port", "0");
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("ws.port", String.valueOf(free.getLocalPort()));
        }
        System.setProperty("web.dir", webDir.toString());
        return WebHost.start();
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + System.getProperty("web.port") + path;
    }
}
