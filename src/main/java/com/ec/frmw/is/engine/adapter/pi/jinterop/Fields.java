/*
 * Wraps the Fields collection of a recordset: getCount reads its Count property, and getItem calls
 * Item with the index and wraps the returned dispatch in a new Field.
 */
package com.ec.frmw.is.engine.adapter.pi.jinterop;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;

public class Fields  {

    IJIDispatch dispatch;

    IJIDispatch template;

    public Fields(IJIDispatch fields, IJIDispatch template) {
        dispatch = fields;
        this.template = template;
    }

	public int getCount() throws JIException {
		return dispatch.get("Count").getObjectAsInt();
	}

	public Field getItem(int Index) throws JIException {
    	// Each call makes a remote call and builds a new Field wrapper rather than caching one.
    	JIVariant v = dispatch.callMethodA("Item", new Object[] { Index })[0];
    	IJIDispatch fieldDispatch = (IJIDispatch) JIObjectFactory.narrowObject(v.getObjectAsComObject());
        return new Field(fieldDispatch);
	}
}
