// Stand-in for the platform's failed unit conversion.
package com.ec.eccore.util.unitconversion;

public class UnitConversionException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnitConversionException(String message) {
        super(message);
    }
}
