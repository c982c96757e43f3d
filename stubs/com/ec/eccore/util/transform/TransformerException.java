// Stand-in for the platform's transformation failure.
package com.ec.eccore.util.transform;

public class TransformerException extends Exception {

    private static final long serialVersionUID = 1L;
}
