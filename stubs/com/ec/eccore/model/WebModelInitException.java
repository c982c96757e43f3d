// Stand-in for the platform's failure to initialise a web model.
package com.ec.eccore.model;

public class WebModelInitException extends Exception {

    private static final long serialVersionUID = 1L;

    public WebModelInitException() {
        super();
    }
}
