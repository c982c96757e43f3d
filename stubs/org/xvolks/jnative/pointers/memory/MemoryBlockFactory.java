// Stand-in for the JNative library (Windows DLL calls), which is neither served nor usable here.
package org.xvolks.jnative.pointers.memory;

import org.xvolks.jnative.exceptions.NativeException;

public class MemoryBlockFactory {

    public static MemoryBlock createMemoryBlock(int size) throws NativeException {
        return new MemoryBlock(size);
    }
}
