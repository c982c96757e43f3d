// Stand-in for the platform's unit conversion: the factors of tv_unit_conversion (the same work as
// the stand-in of EcDp_Unit.convertValue); the date and object of a conversion do not change it here.
package com.ec.eccore.util.unitconversion;

import com.ec.eccore.util.sql.ConnectionFactory;

import host.Plsql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.text.ParseException;

public class UnitConversion {

    public BigDecimal convert(String fromUnit, String toUnit, BigDecimal value) throws UnitConversionException, ParseException {
        if (value == null) {
            return null;
        }
        try (Connection con = ConnectionFactory.getConnection()) {
            return BigDecimal.valueOf(Plsql.convertValue(con, value.doubleValue(), fromUnit, toUnit));
        } catch (Exception e) {
            throw new UnitConversionException("Could not convert from " + fromUnit + " to " + toUnit + ": " + e.getMessage());
        }
    }

    public BigDecimal convert(String fromUnit, String toUnit, BigDecimal value, String date) throws UnitConversionException,
            ParseException {
        return convert(fromUnit, toUnit, value);
    }

    public BigDecimal convert(String fromUnit, String toUnit, BigDecimal value, String date, String objectId)
            throws UnitConversionException, ParseException {
        return convert(fromUnit, toUnit, value);
    }
}
