// Stand-in for the platform's session-context failure.
package com.ec.eccore.util.session;

public class ECSessionContextException extends Exception {

    private static final long serialVersionUID = 1L;
}
