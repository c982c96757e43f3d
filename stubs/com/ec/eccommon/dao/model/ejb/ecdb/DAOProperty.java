// Stand-in for the platform's class metadata: one attribute of a class (row of class_attribute).
package com.ec.eccommon.dao.model.ejb.ecdb;

public class DAOProperty {

    private final String propertyName;
    private final String dataType;
    private final boolean key;
    private final String unit;

    DAOProperty(String propertyName, String dataType, boolean key, String unit) {
        this.propertyName = propertyName;
        this.dataType = dataType;
        this.key = key;
        this.unit = unit;
    }

    public String getPropertyName() {
        return propertyName;
    }

    /** STRING, NUMBER or DATE. */
    public String getDataType() {
        return dataType;
    }

    public boolean isKey() {
        return key;
    }

    /** The unit values are kept in, or null. */
    public String getUnit() {
        return unit;
    }

    /** The java.sql.Types of the data type: DOUBLE for numbers, TIMESTAMP for dates, else VARCHAR. */
    public int getSqlDataType() {
        if ("NUMBER".equals(dataType) || "INTEGER".equals(dataType)) {
            return java.sql.Types.DOUBLE;
        }
        return "DATE".equals(dataType) ? java.sql.Types.TIMESTAMP : java.sql.Types.VARCHAR;
    }

    /** The metadata attribute of that name; dataunit is the unit. */
    public String getAttributeValue(String name) {
        return "dataunit".equals(name) ? unit : null;
    }
}
