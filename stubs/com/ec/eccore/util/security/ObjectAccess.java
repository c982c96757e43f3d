// Stand-in for the platform's access-rights bean, bound by the host at java:app/frmw-core/ObjectAccess.
package com.ec.eccore.util.security;

public class ObjectAccess {

    public ObjectAccessInfo getObjectAccess() {
        return new ObjectAccessInfo();
    }
}
