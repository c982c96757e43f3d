// Stand-in for the platform's user event: the request parameters and the user who sent them.
package com.ec.eccore.controller.event;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

public class UserEvent {

    private final Map<String, String> parameters;
    private final Principal userPrincipal;

    public UserEvent(Map<String, String> parameters, Principal userPrincipal) {
        this.parameters = new HashMap<String, String>(parameters);
        this.userPrincipal = userPrincipal;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    /** The platform's own spelling. */
    public Map getParmeters() {
        return parameters;
    }

    public Principal getUserPrincipal() {
        return userPrincipal;
    }
}
