// Stand-in for the platform's business-action response: a status code, a text and attributes.
package com.ec.eccore.controller.event;

import java.util.LinkedHashMap;
import java.util.Map;

public class UserEventResponse {

    private int statusCode;
    private String text;
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
