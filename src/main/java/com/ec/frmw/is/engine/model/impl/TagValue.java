/*
 * Holds one tag value that can be a date, a double and a string at once, with each form in its own
 * nullable field. A value only becomes a date by being set as one, or when getDate parses the
 * string form. getValue and toString prefer the double, then the string, then the date.
 */
package com.ec.frmw.is.engine.model.impl;

import com.ec.frmw.is.engine.exception.TagValueCastException;
import com.ec.frmw.is.engine.model.I_TagValue;
import com.ec.frmw.is.engine.util.DateHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TagValue implements I_TagValue{

	private static final long	serialVersionUID	= 1L;

	private Date dateValue = null;
	private Double doubleValue = null;
	private I_TagValue iTagValue;
	private String stringValue = null;
	
	
	public TagValue(){
		
	}
	
	public TagValue(Date initValue){
		dateValue = initValue;
	}
	
	public TagValue(double initValue){
		doubleValue = initValue;
	}
	
	/**
	 * Copies each form from another tag value. The date is copied only when the source reports
	 * isDate, so the source never has to parse its string here. A TagValueCastException is
	 * ignored, which leaves the date null.
	 */
	public TagValue(I_TagValue initValue){
		iTagValue = initValue;
		if(initValue != null){
			try {
				dateValue = initValue.isDate() ? initValue.getDate() : null;
			} catch (TagValueCastException e) {
				//Do nothing.
			}
			doubleValue = initValue.getDouble();
			stringValue = initValue.getString();
		}
	}
	
	public TagValue(String initValue){
		stringValue = initValue;
	}
	
	/**
	 * Sets the double only when the value's text parses as one. For example, "3.5" sets the double
	 * to 3.5 and the string to "3.5", while "abc" sets only the string and leaves any earlier
	 * double in place. A Date also gets its toString text stored as the string. A null value
	 * changes nothing.
	 */
	public void setObject(Object value) {
		if(value instanceof Date){
			dateValue = (Date) value;
		}else if(value != null){
			try {
				doubleValue = Double.parseDouble(value.toString());
			} catch (NumberFormatException e) {
				//Do nothing.
			}
		}
		if(value != null){
			stringValue = value.toString();
		}
	}

	/**
	 * Without a stored date, this parses the string with DateHelper's format and then formats the
	 * result back. A string that parses but does not reproduce itself exactly is rejected. The
	 * parsed date is not stored, so isDate stays false afterwards.
	 */
	public Date getDate() throws TagValueCastException {
		
		if(dateValue != null){
			return dateValue;
		}else if(stringValue != null){
			Date convertedDate = null;
			try {
				SimpleDateFormat df = DateHelper.getSimpleDateFormater();
				convertedDate = df.parse(stringValue);
				if (!stringValue.equals(df.format(convertedDate))){
					throw new TagValueCastException("Could not convert string to date");
				}
				return convertedDate;
			} catch (ParseException e) {
				throw new TagValueCastException("Could not convert string to date");
			}
		}else{
			return null;
		}
		
	}

	public Double getDouble() {
		if(doubleValue != null){
			return doubleValue;
		}else{
			return null;
		}
	}
	
	public String getString() {
		if(stringValue != null){
			return stringValue;
		}else{
			return null;
		}
	}

	/**
	 * The double wins even when a date or string is also set, so a value built by setObject("3.5")
	 * returns 3.5, not "3.5".
	 */
	public Object getValue() {
		if(doubleValue != null){
			return doubleValue;
		}else if(stringValue != null){
			return stringValue;
		}else if(dateValue != null){
			return dateValue;
		}else{
			return null;
		}
	}

	public boolean isDate() {
		if(dateValue != null){
			return true;
		}else{
			return false;
		}
	}

	public boolean isDouble() {
		if(doubleValue != null){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isString() {
		if(stringValue != null){
			return true;
		}else{
			return false;
		}
	}


	public void setDate(Date value) {
		dateValue = value;
	}


	public void setDouble(double value) {
		doubleValue = value;
	}

	public void setString(String value) {
		stringValue = value;
	}

	/**
	 * Gives the text "null" when no form is set.
	 */
	public String toString() {
		return "" + getValue();
	}

	/**
	 * The copy gets the same Date object, not a new one, and its iTagValue is left null.
	 */
	public I_TagValue copy() {
		TagValue tv = new TagValue();
		tv.dateValue = dateValue;
		tv.doubleValue = doubleValue;
		tv.stringValue = stringValue;
		
		return tv;
	}
}
