package com.ec.ecdm.is.advancedexcel.sourcemapping.model;

import com.ec.frmw.is.dc.core.util.DateHelper;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A single value read from a file: a string, a number or a date.
 */
public class KeyValue {

	private String string;
	private Double number;
	private Date date;

	public String getString() {
		return string;
	}

	public void setString(String string) {
		this.string = string;
	}

	public Double getNumber() {
		return number;
	}

	public void setNumber(Double number) {
		this.number = number;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/** True when no value of any type is set. */
	public boolean isEmpty() {
		return string == null && number == null && date == null;
	}

	/**
	 * The value as key text: a date in ISO form (yyyy-MM-dd'T'HH:mm:ss), a number without trailing
	 * zeros, a string as it is; null when empty.
	 */
	public String getValueAsString() {
		if (date != null) {
			return DateHelper.getISODate(date.getTime());
		}
		if (number != null) {
			return BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
		}
		return string;
	}

	@Override
	public String toString() {
		return getValueAsString();
	}
}
