/*
 * One mutable static counter shared across the process, starting at zero.
 */
package com.ec.frmw.is.engine.util;

public class TimeCollector {

    public static long aggregatedTime=0L;
}
