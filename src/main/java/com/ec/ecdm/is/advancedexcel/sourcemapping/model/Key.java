package com.ec.ecdm.is.advancedexcel.sourcemapping.model;

import java.util.Date;

/**
 * One key of a key list: the value read from the file, typed by what it is.
 */
public class Key extends KeyValue {

	Key(Object value) {
		if (value instanceof Date) {
			setDate((Date) value);
		} else if (value instanceof Number) {
			setNumber(((Number) value).doubleValue());
		} else {
			setString(value.toString());
		}
	}
}
