// Stand-in for the platform's cache manager: there is no cluster-wide cache here, so the object is
// handed back as it is.
package com.ec.eccore.util;

public class CacheMgr {

    public static <T> T registerCacheableObject(T object, String name) {
        return object;
    }
}
