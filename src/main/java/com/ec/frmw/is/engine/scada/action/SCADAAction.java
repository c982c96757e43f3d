/*
 * Deprecated business action that forwards to SourceAction: each execute call builds a fresh
 * SourceAction, hands it this action's user event and returns its response.
 */
package com.ec.frmw.is.engine.scada.action;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.frmw.is.engine.source.action.SourceAction;

import java.sql.Connection;

public class SCADAAction extends AbstractBusinessAction
{
	SourceAction sourceAction = null;
	@Deprecated
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		// The deprecation warning is written only when debug logging is enabled.
		if (log.isDebugEnabled())
			log.warn("The business action SCADAAction is deprecated. Please reconfigure to use com.ec.is.frmw.is.source.action.SourceAction");

		// The field is replaced on every call, so it holds only the latest delegate.
		sourceAction = new SourceAction();
		sourceAction.setUserEvent(this.userEvent);
		// A result that is not a UserEventResponse makes this cast throw ClassCastException.
		return (UserEventResponse)sourceAction.execute(conn);
	}
}
