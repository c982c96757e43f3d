// Stand-in for the platform's JMX helper: reads an attribute of a registered MBean from the
// platform MBean server (the host registers jboss.system:type=ServerConfig).
package com.ec.eccore.util;

import java.lang.management.ManagementFactory;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class JmxHelper {

    public static Object getAttribute(String objectName, String attribute) throws MalformedObjectNameException,
            AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException {
        return ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(objectName), attribute);
    }
}
