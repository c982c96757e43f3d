package com.ec.ecdm.is.advancedexcel.sourcemapping.model;

import java.util.LinkedList;
import java.util.List;

/**
 * The keys of a KEY_LIST mapping in file order. A null value stays as a null entry, so callers can
 * tell empty keys.
 */
public class KeyList {

	private final List<Key> keys = new LinkedList<Key>();

	public void addKey(Object value) {
		keys.add(value == null ? null : new Key(value));
	}

	public List<Key> getKeys() {
		return keys;
	}
}
