// Stand-in for the platform's access rights of the signed-in user: a plain stand-in that grants
// every functional object (screen URL) the full level, so the code's own checks let it run.
package com.ec.eccore.util.security;

public class ObjectAccessInfo {

    /** The level granted for every URL. */
    public static final int FULL_ACCESS = 60;

    public int getAccessLevel(String url) {
        return FULL_ACCESS;
    }
}
