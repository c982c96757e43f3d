// Stand-in for the platform's business-action base class: the scheduler sets the user event and
// calls execute; here the host (host.Host) does that.
package com.ec.eccore.controller.event;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;

import java.sql.Connection;

import org.apache.log4j.Logger;

public abstract class AbstractBusinessAction {

    protected UserEvent userEvent;

    protected Logger log = Logger.getLogger(getClass());

    /** How the scheduler hands the request to the action. */
    public void setUserEvent(UserEvent userEvent) {
        this.userEvent = userEvent;
    }

    public abstract Object execute(Connection connection) throws BusinessActionExecuteException;
}
