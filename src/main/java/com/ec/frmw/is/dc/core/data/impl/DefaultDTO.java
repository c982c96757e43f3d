package com.ec.frmw.is.dc.core.data.impl;

import com.ec.frmw.is.dc.core.data.DTO;
import com.ec.frmw.is.dc.core.data.DTOBody;
import com.ec.frmw.is.dc.core.data.DTOHeader;

/**
 * The role, responsibility and design intent of this class is to provide implementation of a class capable of holding a
 * simple DTO object, which means it is capable of holding the properties related to the DTO and a body of data objects.
 * 
 * The class implements the DTO interface.
 * 
 */
public class DefaultDTO implements DTO {

	private DTOBody dtoValue;

	private DTOHeader dtoHeader;

	/**
	 * Constructor to easily create a DTO object with construction dependencies.
	 * 
	 * @param dtoHeader
	 * @param dtoValue
	 */
	public DefaultDTO(DTOHeader dtoHeader, DTOBody dtoValue) {
		// Header and body are stored as given, without copying or null checks. Either can be
		// replaced later through the setters.
		this.dtoHeader = dtoHeader;
		this.dtoValue = dtoValue;
	}

	@Override
	public DTOHeader getHeader() {
		return dtoHeader;
	}

	@Override
	public DTOBody getBody() {
		return dtoValue;
	}

	@Override
	public void setHeader(DTOHeader dtoHeader) {
		this.dtoHeader = dtoHeader;
	}

	@Override
	public void setBody(DTOBody dtoValue) {
		this.dtoValue = dtoValue;
	}
}
