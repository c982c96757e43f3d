/*
 * An empty class declaring no fields or methods, so it holds no configuration state.
 */
package com.ec.frmw.is.core.process;

public class ProcessConfiguration {
}
