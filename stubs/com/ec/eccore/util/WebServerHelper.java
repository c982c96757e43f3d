// Stand-in for the platform's web server helper: the address of the host's own web server.
package com.ec.eccore.util;

import host.Settings;

public class WebServerHelper {

    public static String getWebServerURL() {
        return "http://127.0.0.1:" + Settings.get("web.port");
    }
}
