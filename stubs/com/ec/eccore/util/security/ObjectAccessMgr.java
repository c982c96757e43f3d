// Stand-in for the platform's access-rights lookup (see ObjectAccessInfo).
package com.ec.eccore.util.security;

import javax.naming.NamingException;

public class ObjectAccessMgr {

    public static ObjectAccessInfo getObjectAccessInfo() throws NamingException {
        return new ObjectAccessInfo();
    }
}
