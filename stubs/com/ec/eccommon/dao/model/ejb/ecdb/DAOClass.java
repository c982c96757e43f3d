// Stand-in for the platform's class metadata: a class (row of class) with its attributes, kept in
// the view its type names (DV_ for DATA, TV_ for TABLE, OV_ for OBJECT, else the class name).
package com.ec.eccommon.dao.model.ejb.ecdb;

import java.util.ArrayList;
import java.util.List;

public class DAOClass {

    private final String className;
    private final String sourceName;
    private final List<DAOProperty> properties;
    private final boolean ensureRevTextOnUpdate;

    DAOClass(String className, String classType, List<DAOProperty> properties, boolean ensureRevTextOnUpdate) {
        this.className = className;
        this.sourceName = sourceName(className, classType);
        this.properties = properties;
        this.ensureRevTextOnUpdate = ensureRevTextOnUpdate;
    }

    /** The view a class of that type is kept in. */
    public static String sourceName(String className, String classType) {
        return ("DATA".equals(classType) ? "DV_" : "TABLE".equals(classType) ? "TV_"
                : "OBJECT".equals(classType) ? "OV_" : "") + className;
    }

    public String getClassName() {
        return className;
    }

    public String getSourceName() {
        return sourceName;
    }

    public List<DAOProperty> getAllProperties() {
        return properties;
    }

    public List<DAOProperty> getKeyProperties() {
        List<DAOProperty> keys = new ArrayList<DAOProperty>();
        for (DAOProperty p : properties) {
            if (p.isKey()) {
                keys.add(p);
            }
        }
        return keys;
    }

    /** The attribute of that name, or null. */
    public DAOProperty getProperty(String name) {
        for (DAOProperty p : properties) {
            if (p.getPropertyName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean isEnsureRevTextOnUpdate() {
        return ensureRevTextOnUpdate;
    }
}
