// Stand-in for the platform's data access object: reads and writes the objects of a class in the
// class's view on the database stand-in, by the DAO XML of the platform.
// Request: data/class[@name]/property[@name] (the attributes wanted, all when none),
//          data/object/property[@name, @datavalue | @datanull='true', @operator] (the conditions).
// Reply:   data/class[@name]/property[@name, @datatype, @dataunit, @datarequired] and
//          data/object[@name, @datalastupdateddate]/{id, property[@name, @datavalue]}, the id being the
//          row's id, the date its LAST_UPDATED_DATE (empty when the view has none).
// Change:  data/object[@status create|modify|remove]/{id, property[@name, @datavalue, @status,
//          @viewunit, @dataunit]}; a number given in another unit than the class keeps is converted.
package com.ec.eccommon.dao.model.ejb.util;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOClass;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOProperty;
import com.ec.eccommon.dao.model.ejb.ecdb.DaoMetaClassEJB;
import com.ec.eccommon.dao.model.ejb.tree.GroupModelException;
import com.ec.eccore.util.sql.ConnectionFactory;

import host.Plsql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DAO {

    private static final List<String> OPERATORS = Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=", "like", "is null",
            "is not null");

    private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss";

    public Document getObjects(Document request, Connection connection) throws DAOException, SQLException, NamingException {
        DAOClass daoClass = daoClass(request);
        List<DAOProperty> wanted = new ArrayList<DAOProperty>();
        for (Object name : request.selectNodes("/data/class/property/@name")) {
            wanted.add(property(daoClass, ((org.dom4j.Node) name).getText()));
        }
        if (wanted.isEmpty()) {
            wanted.addAll(daoClass.getAllProperties());
        }
        StringBuilder sql = new StringBuilder("SELECT _ROWID_");
        for (DAOProperty p : wanted) {
            sql.append(", ").append(p.getPropertyName());
        }
        // the whole row after the wanted columns, for its last-updated date
        sql.append(", ").append(daoClass.getSourceName()).append(".* FROM ").append(daoClass.getSourceName());
        List<Object> values = new ArrayList<Object>();
        String and = " WHERE ";
        for (Object node : request.selectNodes("/data/object/property")) {
            Element condition = (Element) node;
            DAOProperty p = property(daoClass, condition.attributeValue("name"));
            String operator = condition.attributeValue("operator") == null ? "=" : condition.attributeValue("operator").toLowerCase();
            if ("true".equals(condition.attributeValue("datanull"))) {
                operator = "is null";
            }
            if (!OPERATORS.contains(operator)) {
                throw new DAOException("Unknown operator " + operator);
            }
            sql.append(and).append(p.getPropertyName()).append(' ').append(operator);
            if (!operator.startsWith("is ")) {
                sql.append(" ?");
                values.add(value(p, condition.attributeValue("datavalue")));
            }
            and = " AND ";
        }
        sql.append(" ORDER BY _ROWID_");
        Document reply = metaData(daoClass, wanted);
        boolean own = connection == null;
        Connection con = own ? ConnectionFactory.getConnection() : connection;
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                int lastUpdated = 0;
                for (int i = wanted.size() + 2; i <= rs.getMetaData().getColumnCount(); i++) {
                    if ("LAST_UPDATED_DATE".equalsIgnoreCase(rs.getMetaData().getColumnLabel(i))) {
                        lastUpdated = i;
                    }
                }
                while (rs.next()) {
                    Element object = reply.getRootElement().addElement("object").addAttribute("name", daoClass.getClassName())
                            .addAttribute("datalastupdateddate", lastUpdated == 0 ? "" : text(rs.getObject(lastUpdated)));
                    object.addElement("id").setText(rs.getString(1));
                    for (int i = 0; i < wanted.size(); i++) {
                        object.addElement("property").addAttribute("name", wanted.get(i).getPropertyName())
                                .addAttribute("datavalue", text(rs.getObject(i + 2)));
                    }
                }
            }
        } finally {
            if (own) {
                ConnectionFactory.cleanUp(con);
            }
        }
        return reply;
    }

    public String getObjects(String request) throws DAOException, SQLException, NamingException, DocumentException {
        return getObjects(DocumentHelper.parseText(request), null).asXML();
    }

    public void changeObjects(Document request, Connection connection) throws DAOException, SQLException, NamingException {
        DAOClass daoClass = daoClass(request);
        boolean own = connection == null;
        Connection con = own ? ConnectionFactory.getConnection() : connection;
        try {
            for (Object node : request.selectNodes("/data/object")) {
                Element object = (Element) node;
                String status = object.attributeValue("status");
                List<String> names = new ArrayList<String>();
                List<Object> values = new ArrayList<Object>();
                for (Object p : object.selectNodes("property")) {
                    Element property = (Element) p;
                    if ("unchanged".equals(property.attributeValue("status")) && !"create".equals(status)) {
                        continue;
                    }
                    DAOProperty meta = property(daoClass, property.attributeValue("name"));
                    names.add(meta.getPropertyName());
                    values.add(converted(con, meta, property));
                }
                String sql;
                if ("create".equals(status)) {
                    sql = "INSERT INTO " + daoClass.getSourceName() + " (" + String.join(", ", names) + ") VALUES ("
                            + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")";
                } else if ("modify".equals(status)) {
                    if (names.isEmpty()) {
                        continue;
                    }
                    sql = "UPDATE " + daoClass.getSourceName() + " SET " + String.join(" = ?, ", names) + " = ? WHERE _ROWID_ = ?";
                    values.add(Long.valueOf(object.elementText("id")));
                } else if ("remove".equals(status)) {
                    sql = "DELETE FROM " + daoClass.getSourceName() + " WHERE _ROWID_ = ?";
                    values = new ArrayList<Object>(Arrays.asList(Long.valueOf(object.elementText("id"))));
                } else {
                    continue;
                }
                try (PreparedStatement ps = con.prepareStatement(sql)) {
                    for (int i = 0; i < values.size(); i++) {
                        ps.setObject(i + 1, values.get(i));
                    }
                    ps.executeUpdate();
                }
            }
        } finally {
            if (own) {
                ConnectionFactory.cleanUp(con);
            }
        }
    }

    public void changeObjects(String request) throws DAOException, SQLException, NamingException, DocumentException {
        changeObjects(DocumentHelper.parseText(request), null);
    }

    public Document getMetaData(Document request) throws DAOException {
        DAOClass daoClass = daoClass(request);
        return metaData(daoClass, daoClass.getAllProperties());
    }

    public String getMetaData(String request) throws DAOException, DocumentException {
        return getMetaData(DocumentHelper.parseText(request)).asXML();
    }

    /** The class's properties and one object to create with every property empty. */
    public Document getEmptyRow(Document request) throws DAOException {
        DAOClass daoClass = daoClass(request);
        Document reply = metaData(daoClass, daoClass.getAllProperties());
        Element object = reply.getRootElement().addElement("object").addAttribute("name", daoClass.getClassName())
                .addAttribute("status", "create");
        for (DAOProperty p : daoClass.getAllProperties()) {
            object.addElement("property").addAttribute("name", p.getPropertyName()).addAttribute("datavalue", "");
        }
        return reply;
    }

    public String getEmptyRow(String request) throws DAOException, DocumentException {
        return getEmptyRow(DocumentHelper.parseText(request)).asXML();
    }

    /** No object groups are kept by this stand-in. */
    public Document getGroupModel(String v1, String v2, String v3, String v4, String v5, String v6, String v7, String v8,
            String v9, String v10) throws GroupModelException {
        throw new GroupModelException("The database stand-in keeps no group model");
    }

    /** No revisions are kept by this stand-in. */
    public Document getRevisionInfo(String v1, String v2, String v3) throws DAOException {
        throw new DAOException("The database stand-in keeps no revision information");
    }

    private static Document metaData(DAOClass daoClass, List<DAOProperty> properties) {
        Document reply = DocumentHelper.createDocument();
        Element classElement = reply.addElement("data").addElement("class").addAttribute("name", daoClass.getClassName());
        for (DAOProperty p : properties) {
            classElement.addElement("property").addAttribute("name", p.getPropertyName()).addAttribute("datatype", p.getDataType())
                    .addAttribute("dataunit", p.getUnit()).addAttribute("datarequired", p.isKey() ? "Y" : "N");
        }
        return reply;
    }

    private static DAOClass daoClass(Document request) throws DAOException {
        String name = request.valueOf("/data/class/@name");
        if (name.isEmpty()) {
            name = request.valueOf("/data/object/@name");
        }
        DAOClass daoClass = DaoMetaClassEJB.getInstance().getClassObject(name);
        if (daoClass == null) {
            throw new DAOException("Unknown class " + name);
        }
        return daoClass;
    }

    private static DAOProperty property(DAOClass daoClass, String name) throws DAOException {
        DAOProperty p = daoClass.getProperty(name);
        if (p == null) {
            throw new DAOException("Class " + daoClass.getClassName() + " has no attribute " + name);
        }
        return p;
    }

    /** A property's value in the class's own unit. */
    private static Object converted(Connection con, DAOProperty meta, Element property) throws DAOException, SQLException {
        Object value = value(meta, property.attributeValue("datavalue"));
        String viewUnit = property.attributeValue("viewunit");
        if (value instanceof BigDecimal && viewUnit != null && meta.getUnit() != null && !viewUnit.equals(meta.getUnit())) {
            value = BigDecimal.valueOf(Plsql.convertValue(con, ((BigDecimal) value).doubleValue(), viewUnit, meta.getUnit()));
        }
        return value;
    }

    /** The text of a value as the property's type. */
    private static Object value(DAOProperty p, String text) throws DAOException {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            if ("NUMBER".equals(p.getDataType()) || "INTEGER".equals(p.getDataType())) {
                return new BigDecimal(text);
            }
            if ("DATE".equals(p.getDataType())) {
                return new Timestamp(new SimpleDateFormat(ISO).parse(text.replace(' ', 'T')).getTime());
            }
        } catch (NumberFormatException | ParseException e) {
            throw new DAOException("Not a " + p.getDataType() + " for " + p.getPropertyName() + ": " + text);
        }
        return text;
    }

    private static String text(Object value) {
        if (value instanceof java.util.Date) {
            return new SimpleDateFormat(ISO).format((java.util.Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : value.toString();
    }
}
