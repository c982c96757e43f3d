package com.ec.frmw.is.core.util;

import org.apache.log4j.Logger;
import org.xvolks.jnative.JNative;
import org.xvolks.jnative.exceptions.NativeException;
import org.xvolks.jnative.pointers.Pointer;

/**
 * JNative is a jar library that enables the use of
 * native(dll)  methods in Java. This class provides 
 * helper functions to be used by classes that uses JNative.
 * 
 * We have a problem with invocation of native calls
 * across different platforms. Because of this we 
 * adapt our approach to always call the dispose functions
 * of the JNative and Pointer classes when done, so that
 * the memory allocated by the invocation call to native calls 
 * is released.
 * 
 */
public class JNativeHelper {

	// Logger
	static Logger log = Logger.getLogger(JNativeHelper.class); 
	
	/**
	 * Use this method when calling a Dispose call on JNative objects.
	 * 
	 * @param jNatives zero or more JNative objects.
	 */
	public static void cleanUp(JNative... jNatives) {
		// Each object is disposed on its own. A failure is logged and the loop goes on, so the
		// remaining objects are still released.
		for (JNative jNative : jNatives) {
			try {
				if (jNative != null) {
					jNative.dispose();
				}					
				else {
					// Null entries are only logged and skipped, so callers can pass objects that
					// were never created.
					log.warn("Unable to call Dispose on JNative object, object is null.");
				}
			}
			catch (NativeException e) {
				// jNative cannot be null here, because dispose is only reached for non-null
				// entries.
				log.warn("Unable to call Dispose on JNative object [" + jNative.getDLLName() + " - " + jNative.getFunctionName() + "]: " + e.getMessage());
			}
			catch (IllegalAccessException e) {
				log.warn("Unable to call Dispose on JNative object [" + jNative.getDLLName() + " - " + jNative.getFunctionName() + "]: " + e.getMessage());
			}			
		}	
	}
	
	/**
	 * Use this method when calling a Dispose call on Pointer objects.
	 *  
	 * @param pointers zero or more Pointer objects.
	 */
	public static void cleanUp(Pointer... pointers) {
		// Only NativeException is caught. Any other exception ends the loop and leaves the later
		// pointers undisposed.
		for (Pointer p : pointers) {
			try {
				if (p != null) {
					p.dispose();
				}
				else {
					log.warn("Unable to call Dispose on Pointer object, object is null.");
				}
			}
			catch (NativeException e) {
				log.warn("Unable to call Dispose on Pointer object: " + e.getMessage());
			}
		}
	}
}
