// Stand-in for the scheduler's sign-in of the user a job runs for: a plain stand-in with no sign-in
// server; the user becomes the session's user.
package com.ec.frmw.scheduler.model;

import com.ec.eccore.util.session.ECSessionContext;

public class LoginHelper {

    public boolean login(String userName) {
        ECSessionContext.setUserId(userName);
        return true;
    }

    public void logout() {
    }
}
