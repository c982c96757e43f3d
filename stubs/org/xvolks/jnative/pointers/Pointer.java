// Stand-in for the JNative library (Windows DLL calls): a pointer that holds no native memory here.
package org.xvolks.jnative.pointers;

import org.xvolks.jnative.exceptions.NativeException;

public class Pointer {

    public void dispose() throws NativeException {
    }
}
