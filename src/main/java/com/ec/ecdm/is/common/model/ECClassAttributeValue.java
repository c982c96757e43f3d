package com.ec.ecdm.is.common.model;

import com.ec.frmw.is.dc.core.util.DateHelper;

import java.util.Date;

/**
 * The value of one attribute in a class record: a string, a number or a date.
 */
public class ECClassAttributeValue {

	private final String stringValue;
	private final Double numericValue;
	private final Date dateValue;

	public ECClassAttributeValue(String stringValue, Double numericValue, Date dateValue) {
		this.stringValue = stringValue;
		this.numericValue = numericValue;
		this.dateValue = dateValue;
	}

	public String getStringValue() {
		return stringValue;
	}

	public Double getNumericValue() {
		return numericValue;
	}

	public Date getDateValue() {
		return dateValue;
	}

	/** The value as text, a date in ISO form. */
	public String getAsString() {
		if (dateValue != null) {
			return DateHelper.getISODate(dateValue.getTime());
		}
		return numericValue != null ? numericValue.toString() : stringValue;
	}
}
