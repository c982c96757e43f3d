package com.ec.ecdm.is.common.model;

import java.util.Objects;

/**
 * An attribute of a class: its name, its value type (0 string, 1 number, 2 date) and whether it
 * is part of the key. Two attributes with the same name are the same attribute.
 */
public class ECClassAttribute {

	private final String name;
	private final Integer type;
	private final boolean key;

	public ECClassAttribute(String name, Integer type, boolean key) {
		this.name = name;
		this.type = type;
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public Integer getType() {
		return type;
	}

	public boolean isKey() {
		return key;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ECClassAttribute && Objects.equals(name, ((ECClassAttribute) o).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}
}
