// Stand-in for the JNative library (Windows DLL calls), which is neither served nor usable here.
package org.xvolks.jnative.pointers;

public class NullPointer extends Pointer {

    public NullPointer() {
        super(null);
    }
}
