package com.ec.frmw.is.core.util;

/**
 * Used to collect time measurements in multiple classes etc.
 * Measurment can be used when profiling the services.
 * 
 */
public class TimeCollector {

	/**
	 * One counter for the whole class loader. Nothing here resets it or synchronizes updates to
	 * it.
	 */
	public static long aggregatedTime = 0;
	
}
