// Stand-in for the platform DAO's column value: a property, its java.sql.Types, its value as text
// and the unit the value is given in.
package com.ec.eccommon.dao.model.ejb.ecdb;

public class DAOColValue {

    private final String property;
    private final int datatype;
    private final String value;
    private final String objectViewUnit;

    public DAOColValue(String property, String value, int datatype, String objectViewUnit) {
        this.property = property;
        this.value = value;
        this.datatype = datatype;
        this.objectViewUnit = objectViewUnit;
    }

    public String getProperty() {
        return property;
    }

    public int getDatatype() {
        return datatype;
    }

    public String getValue() {
        return value;
    }

    public String getObjectViewUnit() {
        return objectViewUnit;
    }
}
