/*
 * Holds one row cell either as text plus a type name (String, Date or Double) or as an object from
 * which the text and type are derived. getStringValue returns the text form. getValue returns an
 * object, parsing the text by its type when no object was supplied.
 */
package com.ec.frmw.is.engine.model.impl;

import com.ec.frmw.is.engine.model.I_RowValue;
import com.ec.frmw.is.engine.util.DateHelper;

import java.text.ParseException;
import java.util.Date;

/**
 * Simple implementation of I_RowValue
 */
public class RowValue implements I_RowValue {

    // Fields .....................................................................................
    private static final long serialVersionUID = 1L;
    private String type;
    private String stringRepresentation;
    private Object value;

    // Constructors ...............................................................................
    /**
     * Constructor for String values
     * @param value
     * @param type
     */
    public RowValue(String value, String type) {
        setValueAndType(value, type);
    }

    private void setValueAndType(String value, String type) {
        this.stringRepresentation = value;
        this.type = type;
    }

    /**
     * The original object is kept as the value, so an Integer 42 is typed Double with text "42",
     * but getValue still returns the Integer.
     */
    public RowValue(Object object) {
        this.value = object;

        if (this.value != null) {
            if (object instanceof String) {
                setValueAndType((String) object, "String");
            } else if (object instanceof Date) {
                setValueAndType(DateHelper.getISODate(((Date) object).getTime()), "Date");

            } else if (object instanceof java.sql.Date) {
                setValueAndType(DateHelper.getISODate(((java.sql.Date) object).getTime()), "Date");
            } else {
                try {
                    // The parse is only a test: any toString text that Double.parseDouble accepts
                    // is typed Double, and anything else falls back to String.
                    Double.parseDouble(object.toString());
                    setValueAndType(object.toString(), "Double");
                } catch (NumberFormatException nfe) {
                    // Non parsable so we are going with the assumption that it is a String
                    setValueAndType(object.toString(), "String");
                }
            }
        } else {
            // A null object becomes an empty-string value typed String, and getStringValue then
            // returns "" through value.toString().
            this.value = "";
            this.type = "String";
        }
    }

    // Public methods .............................................................................
    public String getType() {
        return type;
    }

    public String getStringValue() {
        if (stringRepresentation == null && value != null) {
            return value.toString();
        } else {
            return stringRepresentation;
        }
    }

    public Object getValue() {
        // Only the String constructor leaves value null, so its text is parsed again on every
        // call; for example, ("3.5", "Double") yields the Double 3.5.
        if (value == null) {
            return transformStringToObject();
        } else {
            return value;
        }
    }

    private Object transformStringToObject() {

        if (stringRepresentation != null) {
            // Empty text gives an empty string for any type. A Date parse failure becomes
            // IllegalArgumentException, bad Double text throws NumberFormatException, and an
            // unknown type or null text yields null.
            if ("".equals(stringRepresentation)) {
                return "";
            } else if ("String".equals(type)) {
                return stringRepresentation;
            } else if ("Date".equals(type)) {
                try {
                    return DateHelper.parse(stringRepresentation);
                } catch (ParseException e) {
                    throw new IllegalArgumentException(e);
                }
            } else if ("Double".equals(type)) {
                return Double.parseDouble(stringRepresentation);
            }
        }
        return null;
    }
}
