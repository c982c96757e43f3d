package com.ec.ecdm.is.common.model;

import com.ec.frmw.is.dc.core.data.DTOBodyFormat;

/**
 * DTOBody format for a record of a ECClass.
 */

public class ECClassFormat implements DTOBodyFormat {

	/**
	 * Raw Class to match the interface. Both input and output of the EC class job actions use this
	 * format.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Class getDTOBodyClass() {
		return ECClassDTOBody.class;
	}

	@Override
	public String getName() {
		return "EC Class Format";
	}

	@Override
	public Integer getVersion() {
		return 1;
	}

}
