// Stand-in for the JNative library (Windows DLL calls), which is neither served nor usable here.
package org.xvolks.jnative;

public enum Type {
    INT, VOID, STRING
}
