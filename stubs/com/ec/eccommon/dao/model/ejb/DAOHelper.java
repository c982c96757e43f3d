// Stand-in for the platform DAO's statement helper: column values collected in statement order and
// bound by their type; a number given in another unit than its property keeps is converted.
package com.ec.eccommon.dao.model.ejb;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOClass;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOColValue;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOProperty;
import com.ec.eccore.util.unitconversion.UnitConversion;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.List;

public class DAOHelper {

    public static void addValue(List<DAOColValue> values, String property, String value, int datatype) {
        addValue(values, property, value, datatype, null);
    }

    public static void addValue(List<DAOColValue> values, String property, String value, int datatype, String viewUnit) {
        values.add(new DAOColValue(property, value, datatype, viewUnit));
    }

    /** Binds the values to the statement's parameters, in order. */
    public static void setValues(PreparedStatement ps, List<DAOColValue> values, DAOClass daoClass) throws SQLException, DAOException {
        int index = 1;
        for (DAOColValue v : values) {
            String value = v.getValue();
            if (value == null || value.isEmpty()) {
                ps.setNull(index++, v.getDatatype());
                continue;
            }
            try {
                switch (v.getDatatype()) {
                case Types.INTEGER:
                case Types.FLOAT:
                case Types.DOUBLE:
                case Types.NUMERIC:
                    BigDecimal number = new BigDecimal(value);
                    DAOProperty p = daoClass == null ? null : daoClass.getProperty(v.getProperty());
                    String dataUnit = p == null ? null : p.getAttributeValue("dataunit");
                    if (dataUnit != null && v.getObjectViewUnit() != null && !v.getObjectViewUnit().isEmpty()
                            && !dataUnit.equals(v.getObjectViewUnit())) {
                        number = new UnitConversion().convert(v.getObjectViewUnit(), dataUnit, number);
                    }
                    ps.setBigDecimal(index++, number);
                    break;
                case Types.DATE:
                case Types.TIMESTAMP:
                    ps.setTimestamp(index++, new Timestamp(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(value.replace(' ', 'T')).getTime()));
                    break;
                default:
                    ps.setString(index++, value);
                }
            } catch (SQLException e) {
                throw e;
            } catch (Exception e) {
                throw new DAOException("Invalid value " + value + " for " + v.getProperty() + ": " + e.getMessage());
            }
        }
    }
}
