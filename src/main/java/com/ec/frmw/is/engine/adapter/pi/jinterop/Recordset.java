/*
 * Wraps an ADO recordset's IDispatch and reaches the cursor movement, the EOF test and the field
 * collection by name through automation calls. Rows are read by checking getEOF, then reading
 * getFields, then calling MoveNext to advance. Each getFields call fetches a fresh collection,
 * which is handed the same connection dispatch this recordset holds.
 */
package com.ec.frmw.is.engine.adapter.pi.jinterop;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;

public class Recordset  {
    IJIDispatch dispatch;
    IJIDispatch template;

    public Recordset(IJIDispatch rsDispatch, IJIDispatch template) {
        dispatch = rsDispatch;
        this.template = template;
    }

	public boolean getEOF() throws JIException {
		return dispatch.get("EOF").getObjectAsBoolean();
	}

	public Fields getFields() throws JIException {
    	JIVariant fieldVariant = dispatch.get("Fields");
    	IJIDispatch fields = (IJIDispatch) JIObjectFactory.narrowObject(fieldVariant.getObjectAsComObject());
		return new Fields(fields, template);
	}

	public void Close() throws JIException {
		dispatch.callMethod("Close");
	}

	public void MoveNext() throws JIException  {
		dispatch.callMethod("MoveNext");
	}

	public void MoveFirst() throws JIException  {
		dispatch.callMethod("MoveFirst");
	}
}
