/*
 * Releases native resources held through JNative handles and pointers. Both cleanUp overloads take
 * any number of arguments and dispose each one in turn. A null entry or a failed dispose is
 * printed rather than thrown, so one bad entry does not stop the remaining ones from being
 * released.
 */
package com.ec.frmw.is.engine.util;

import org.xvolks.jnative.JNative;
import org.xvolks.jnative.exceptions.NativeException;
import org.xvolks.jnative.pointers.Pointer;

public class JNativeHelper {

	public static void cleanUp( JNative... jnatives ){
        for ( JNative jNative : jnatives ) {
            try {
                if ( jNative != null ) {
                    jNative.dispose();
                } else {
                    System.out.println( "Unable to call Dispose on JNative object, object is null." );
                }
            } catch ( NativeException e ) {
                // jNative cannot be null here, since only a non-null entry reaches dispose, so its
                // DLL and function names can go into the message.
                System.out.println( "Unable to call Dispose on JNative object [" + jNative.getDLLName() + " - " + jNative.getFunctionName() + "]: " + e.getMessage() );
            } catch ( IllegalAccessException e ) {
                System.out.println( "Unable to call Dispose on JNative object [" + jNative.getDLLName() + " - " + jNative.getFunctionName() + "]: " + e.getMessage() );
            }
        }
	}

	public static void cleanUp( Pointer... pointers ){
        for ( Pointer p : pointers ) {
            try {
                if ( p != null ) {
                    p.dispose();
                } else {
                    System.out.println( "Unable to call Dispose on Pointer object, object is null." );
                }
            } catch ( NativeException e ) {
                System.out.println( "Unable to call Dispose on Pointer object: " + e.getMessage() );
            }
        }
    }


}
