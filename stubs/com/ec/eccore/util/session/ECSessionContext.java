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

    /** The id of the user of that name: here a user's name is its id. */
    public static String getUserId(String userName) {
        return userName;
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
