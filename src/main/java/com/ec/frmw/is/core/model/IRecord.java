/*
 * An empty class declaring no fields or methods, so its instances carry no data.
 */
package com.ec.frmw.is.core.model;

public class IRecord {
}
