/*
 * Builds a local COM object that a remote server can call back, exposing one method,
 * shutdownRequest, which takes one string and answers with a single 0. createAndAttachCOClass
 * describes that method, wraps this instance in a local co-class under one interface ID, and
 * registers the same ID as a supported event interface. It then attaches the built object as an
 * event handler on the given server object. A JIException while building or attaching is rethrown
 * as ECOPCException.
 */
package com.ec.frmw.is.engine.adapter.opc.connect.jinterop.callback;

import com.ec.frmw.is.engine.adapter.opc.connect.ECOPCException;

import java.util.ArrayList;
import java.util.List;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JILocalCoClass;
import org.jinterop.dcom.core.JILocalInterfaceDefinition;
import org.jinterop.dcom.core.JILocalMethodDescriptor;
import org.jinterop.dcom.core.JILocalParamsDescriptor;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.impls.JIObjectFactory;

public class OPCDAShutdown {

    public synchronized Object[] shutdownRequest(JIString reason) {
        return new Object[]{0};
    }

    public synchronized JILocalCoClass createAndAttachCOClass(IJIComObject comObject) {
        JILocalParamsDescriptor param = new JILocalParamsDescriptor();
        // Index 0 makes the string the first and only in-parameter, matching the Java signature of
        // shutdownRequest that the descriptor names.
        param.addInParamAsType(JIString.class, 0);
        JILocalMethodDescriptor method = new JILocalMethodDescriptor("shutdownRequest", param);
        JILocalCoClass co = new JILocalCoClass(new JILocalInterfaceDefinition("F31DFDE1-07B6-11D2-B2D8-0060083BA1FB", false), this);
        co.getInterfaceDefinition().addMethodDescriptor(method);
        List<String> interfaces = new java.util.ArrayList<String>();
        interfaces.add("F31DFDE1-07B6-11D2-B2D8-0060083BA1FB");
        co.setSupportedEventInterfaces(interfaces);
        try {
            JIObjectFactory.attachEventHandler(comObject, "F31DFDE1-07B6-11D2-B2D8-0060083BA1FB", JIObjectFactory.buildObject(comObject.getAssociatedSession(), co));
            return co;
        } catch (JIException e) {
            throw new ECOPCException(e);
        }
    }

}
