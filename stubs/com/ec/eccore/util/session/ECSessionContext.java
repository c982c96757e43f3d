// Stand-in for the platform's session context: one system, named by the system.name setting, and
// the user the host runs the request for.
package com.ec.eccore.util.session;

import host.Settings;

public class ECSessionContext {

    private static String userId;

    /** Set by the host for the request it runs. */
    public static void setUserId(String user) {
        userId = user;
    }

    public static String getUserId() {
        return userId;
    }

    public static String getSystemName() {
        return Settings.get("system.name");
    }

    /** The user of the session, whatever system. */
    public static String getUserId(String system) {
        return userId;
    }

    /** One system here. */
    public static String getSystemName(String user) {
        return getSystemName();
    }

    public static java.security.Principal getCurrentPrincipal() {
        final String user = userId;
        return () -> user;
    }
}
