// Stand-in for the JNative library (Windows DLL calls), which is neither served nor usable here.
package org.xvolks.jnative.pointers.memory;

public class MemoryBlock {

    private final int size;

    MemoryBlock(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
