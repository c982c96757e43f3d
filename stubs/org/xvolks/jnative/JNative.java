// Stand-in for the JNative library (Windows DLL calls): there is no DLL to load on this machine, so
// a function handle only keeps its names.
package org.xvolks.jnative;

import org.xvolks.jnative.exceptions.NativeException;

public class JNative {

    private final String dllName;
    private final String functionName;

    public JNative(String dllName, String functionName) {
        this.dllName = dllName;
        this.functionName = functionName;
    }

    public String getDLLName() {
        return dllName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void dispose() throws NativeException, IllegalAccessException {
    }
}
