/*
 * Byte sizes of Win32 C data types; a long is 4 bytes there, the same as an int.
 */
package com.ec.frmw.is.engine.util;

public class Win32DataTypesDefinitions {

	public static final int WIN32_BYTE_SIZE=1;
	public static final int WIN32_CHAR_SIZE=1;
	public static final int WIN32_UNSIGNED_CHAR_SIZE=1;
	public static final int WIN32_INT_SIZE=4;
	public static final int WIN32_LONG_SIZE=4;
	
	public static final int WIN32_FLOAT_SIZE=4;
	public static final int WIN32_DOUBLE_SIZE=8;
	
	

}
