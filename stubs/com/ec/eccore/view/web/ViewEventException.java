// Stand-in for the platform's failure to render a view.
package com.ec.eccore.view.web;

public class ViewEventException extends Exception {

    private static final long serialVersionUID = 1L;
}
