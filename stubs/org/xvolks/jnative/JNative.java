// Stand-in for the JNative library (Windows DLL calls): there is no DLL to load on this machine, so
// a function handle keeps its names and parameters, and invoking it fails with a NativeException.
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

    public void setRetVal(Type type) {
    }

    public void setParameter(int index, int value) {
    }

    public void setParameter(int index, org.xvolks.jnative.pointers.Pointer value) {
    }

    public void setParameter(int index, Type type, String value) {
    }

    public void invoke() throws NativeException, IllegalAccessException {
        throw new NativeException(functionName + " of " + dllName + ": no native library can be loaded on this machine");
    }

    public String getRetVal() {
        return null;
    }

    public void dispose() throws NativeException, IllegalAccessException {
    }
}
