package com.ec.frmw.is.dc.core.data.impl;

import com.ec.frmw.is.dc.core.data.DTOBodyFormat;

/**
 * The role, responsibility and design intent of this class is to provide implementation of a class capable of holding a
 * DTOBodyFormat object, which means that it is capable of holding information related to DTOBodyFormat or DTOBody.
 * 
 * The class implements the DTOBodyFormat interface.
 * 
 */
public class DefaultDTOBodyFormat implements DTOBodyFormat {

	private String name;
	private Integer version;
	private Class DTOBody;

	/**
	 * Default format: name "DefaultDTOBody", version 1, body class DefaultDTOBody.
	 */
	public DefaultDTOBodyFormat() {
		this.name = "DefaultDTOBody";
		this.version = 1;
		this.DTOBody = DefaultDTOBody.class;
	}

	public DefaultDTOBodyFormat(String name, Integer version, Class DTOBody) {
		this.name = name;
		this.version = version;
		this.DTOBody = DTOBody;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Integer getVersion() {
		return version;
	}

	@Override
	public Class getDTOBodyClass() {
		return DTOBody;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is decided by name, version and body class, the same fields hashCode uses, so equals and hashCode must change together.
		if (obj instanceof DefaultDTOBodyFormat) {
			// Compare the fields that hashCode combines
			DefaultDTOBodyFormat other = (DefaultDTOBodyFormat) obj;
			return same(this.name, other.name) && same(this.version, other.version) && same(this.DTOBody, other.DTOBody);
		}
		return false;
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// Combines name, version and body class; a null field counts as 0.
		int hash = 7;
		hash = 97 * hash + (this.name != null ? this.name.hashCode() : 0);
		hash = 97 * hash + (this.version != null ? this.version.hashCode() : 0);
		hash = 97 * hash + (this.DTOBody != null ? this.DTOBody.hashCode() : 0);
		return hash;
	}

}
