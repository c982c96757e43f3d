/*
 * Contract for the owner of the COM server session: OpcHdaStateHolder fetches interfaces through
 * getComInterface and, when that fails, calls initServerObject and retries once.
 */
package com.ec.frmw.is.engine.adapter.opc.connect;

import java.util.Map;

import org.jinterop.dcom.core.IJIComObject;

public interface I_OPCHDACallableHolder {

	Object initLazySessionImpl(Map<String, Object> sessionParams);

	boolean isValid();

	IJIComObject getInitializedServerObject() throws ECOPCException;

	IJIComObject getComInterface(String opcIterface) throws ECOPCException;

	void initServerObject() throws ECOPCException;
}
