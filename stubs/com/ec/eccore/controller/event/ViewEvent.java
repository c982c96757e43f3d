// Stand-in for the platform's view event: the request parameters a web model is initialised with.
package com.ec.eccore.controller.event;

import java.util.HashMap;
import java.util.Map;

public class ViewEvent {

    private final Map<String, String> parameters;

    public ViewEvent(Map<String, String> parameters) {
        this.parameters = new HashMap<String, String>(parameters);
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }
}
