// Stand-in for the platform's class metadata service: classes read from the tables class and
// class_attribute of the database stand-in (key attributes in key_no order first; a class whose
// ensure_rev_text_on_update is Y requires a revision text on update).
package com.ec.eccommon.dao.model.ejb.ecdb;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBException;

public class DaoMetaClassEJB {

    private static final DaoMetaClassEJB instance = new DaoMetaClassEJB();

    public static DaoMetaClassEJB getInstance() {
        return instance;
    }

    /** The class, or null when there is no such class. */
    public DAOClass getClassObject(String className) {
        try (Connection con = ConnectionFactory.getConnection()) {
            String type;
            boolean ensureRevText;
            try (PreparedStatement ps = con.prepareStatement("SELECT class_type, ensure_rev_text_on_update FROM class WHERE class_name = ?")) {
                ps.setString(1, className);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        return null;
                    }
                    type = rs.getString(1);
                    ensureRevText = "Y".equals(rs.getString(2));
                }
            }
            List<DAOProperty> properties = new ArrayList<DAOProperty>();
            try (PreparedStatement ps = con.prepareStatement("SELECT attribute_name, data_type, key_no, unit FROM class_attribute"
                    + " WHERE class_name = ? ORDER BY NVL(key_no, 99), attribute_name")) {
                ps.setString(1, className);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        properties.add(new DAOProperty(rs.getString(1).toUpperCase(), rs.getString(2), rs.getString(3) != null,
                                rs.getString(4)));
                    }
                }
            }
            return new DAOClass(className, type, properties, ensureRevText);
        } catch (Exception e) {
            throw new EJBException("Class metadata of " + className + " could not be read", e);
        }
    }
}
