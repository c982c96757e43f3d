// Stand-in for the JNative library (Windows DLL calls), which is neither served nor usable here.
// A pointer is a block of plain memory here.
package org.xvolks.jnative.pointers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.xvolks.jnative.exceptions.NativeException;
import org.xvolks.jnative.pointers.memory.MemoryBlock;

/**
 * Backs a pointer with a zero-filled little-endian heap buffer sized from the memory block, or
 * empty for null, so every read and write stays in that buffer and dispose releases nothing.
 */
public class Pointer {

    private final ByteBuffer memory;

    public Pointer(MemoryBlock block) {
        memory = ByteBuffer.allocate(block == null ? 0 : block.getSize()).order(ByteOrder.LITTLE_ENDIAN);
    }

    public int getSize() {
        return memory.capacity();
    }

    public int getAsInt(int offset) throws NativeException {
        return memory.getInt(offset);
    }

    public long getAsLong(int offset) throws NativeException {
        return memory.getLong(offset);
    }

    public byte getAsByte(int offset) throws NativeException {
        return memory.get(offset);
    }

    public String getAsString() throws NativeException {
        String text = new String(memory.array(), StandardCharsets.US_ASCII);
        int end = text.indexOf('\0');
        return end < 0 ? text : text.substring(0, end);
    }

    public void setIntAt(int offset, int value) throws NativeException {
        memory.putInt(offset, value);
    }

    public void setLongAt(int offset, long value) throws NativeException {
        memory.putLong(offset, value);
    }

    public void setStringAt(int offset, String value) throws NativeException {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bytes.length && offset + i < memory.capacity(); i++) {
            memory.put(offset + i, bytes[i]);
        }
    }

    public void dispose() throws NativeException {
    }
}
