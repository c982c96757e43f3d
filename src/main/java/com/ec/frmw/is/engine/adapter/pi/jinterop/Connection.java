/*
 * Drives an ADO Connection object on a remote host over DCOM automation. The constructor creates
 * the ADODB.Connection instance through the given session and keeps its IDispatch, and every other
 * method reads, sets or invokes a member by name through it. The connection string and timeouts
 * are properties, so they are set before Open. After that, execute returns each result as a
 * Recordset wrapper that is handed this same dispatch.
 */
package com.ec.frmw.is.engine.adapter.pi.jinterop;

import java.net.UnknownHostException;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIComServer;
import org.jinterop.dcom.core.JIProgId;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;

public class Connection  {

    private IJIDispatch dispatch;

    public Connection(JISession session, String host) throws UnknownHostException, JIException {
        JIComServer comServer = new JIComServer(JIProgId.valueOf("ADODB.Connection"), host, session);
        IJIComObject comObject = comServer.createInstance();
        // IDispatch interface
        dispatch = (IJIDispatch) JIObjectFactory.narrowObject(comObject.queryInterface("00020400-0000-0000-c000-000000000046"));
    }

	public void Close() throws JIException {
		dispatch.callMethod("Close");
	}

	public Recordset execute(String sql) throws JIException {
		// The first variant returned by Execute holds the recordset, which is narrowed to
		// IDispatch before wrapping; the Integer -1 goes in as the second positional argument.
		JIVariant v = dispatch.callMethodA("Execute", new Object[] { new JIString(sql), new Integer(-1) })[0];
		IJIDispatch rsDispatch = (IJIDispatch) JIObjectFactory.narrowObject(v.getObjectAsComObject());
		return new Recordset(rsDispatch, dispatch);
	}

	/**
	 * Wraps the dispatch in a variant so the connection can be passed as an argument to other
	 * automation calls.
	 */
	public JIVariant getInterface() {
		return new JIVariant(dispatch);
	}

	public void Open() throws JIException {
		dispatch.callMethod("Open");
	}


	public void setCommandTimeout(int plTimeout) throws JIException {
		dispatch.put("CommandTimeout", new JIVariant(plTimeout));
	}

	public void setConnectTimeout(int plTimeout) throws JIException {
		dispatch.put("ConnectionTimeout", new JIVariant(plTimeout));
	}

	public void setConnectionString(String pbstr) throws JIException {
		dispatch.put("ConnectionString",new JIVariant(new JIString(pbstr)));
	}

}
