package com.ec.frmw.is.dc.core.data.impl;

import com.ec.frmw.is.dc.core.data.DTOBodyFormat;
import com.ec.frmw.is.dc.core.data.DTOBodyFormatValidator;

import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * The role, responsibility and design intent of this class is to provide implementation of a class capable of
 * validating whether DTOBodyFormat objects are valid/compatible.
 * 
 * The class implements the DTOBodyFormatValidator interface.
 * 
 */
public class DefaultDTOBodyFormatValidator implements DTOBodyFormatValidator {

	private static Logger log = Logger.getLogger(DefaultDTOBodyFormatValidator.class);

	/**
	 * Compatible only when runtime classes, names and versions all match; versions may both be
	 * null. Only the first mismatch found is logged before false is returned.
	 */
	@Override
	public boolean isValid(DTOBodyFormat fromFormat, DTOBodyFormat toFormat) {
		// Set the validation result to be false to start with
		boolean valid = false;

		// Check class
		if (fromFormat.getClass().getName().equals(toFormat.getClass().getName())) {
			// Check name
			if (fromFormat.getName().equals(toFormat.getName())) {
				// Check version
				if (Objects.equals(fromFormat.getVersion(), toFormat.getVersion())) {
					valid = true;
				} else {
					log.error("The formats are not compatible because of version mistmatch");
				}
			} else {
				log.error("The formats are not compatible because of name mistmatch");
			}
		} else {
			log.error("The formats are not compatible because of class mistmatch");
		}

		return valid;
	}
}
