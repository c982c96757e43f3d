// Stand-in for the platform's session context: one system, named by the system.name setting.
package com.ec.eccore.util.session;

import host.Settings;

public class ECSessionContext {

    public static String getSystemName() {
        return Settings.get("system.name");
    }
}
