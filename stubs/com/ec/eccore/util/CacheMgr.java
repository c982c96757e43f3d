// Stand-in for the platform's cache manager: there is no cluster-wide cache here, so the object is
// kept as it is under its name and handed back.
package com.ec.eccore.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheMgr {

    private static final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

    public static <T> T registerCacheableObject(T object, String name) {
        cache.put(name, object);
        return object;
    }
}
