/*
 * Wraps one ADO field's IDispatch and reads its Name and Value properties on each call, so every
 * getter is a remote round trip; the value comes back as a raw variant.
 */
package com.ec.frmw.is.engine.adapter.pi.jinterop;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.automation.IJIDispatch;

public class Field {
    IJIDispatch dispatch;

    public Field(IJIDispatch objectAsComObject) {
        dispatch = objectAsComObject;
    }

	public String getName() throws JIException {
		JIVariant variant = dispatch.get("Name");
		return variant.getObjectAsString2();
	}

	public JIVariant getValue() throws JIException {
		return dispatch.get("Value");
	}
}
