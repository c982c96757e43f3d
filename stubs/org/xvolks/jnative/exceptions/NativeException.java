// Stand-in for the JNative library (Windows DLL calls), which is neither served nor usable here.
package org.xvolks.jnative.exceptions;

public class NativeException extends Exception {

    private static final long serialVersionUID = 1L;

    public NativeException(String message) {
        super(message);
    }
}
