// Stand-in for the platform's result-set converter: rows as the data XML of the screens,
// <data><class name><property name/>...</class><object name status><id>key</id>
// <property name datavalue status/>...</object>...</data>, column names upper case, the id from the
// primary-key columns.
package com.ec.eccore.util.sql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ResultSetToXMLConverter {

    private Set<String> primaryKey = new HashSet<String>();
    private ResultSet resultSet;
    private String className;

    public void setPrimaryKey(Set<String> primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setResultSet(ResultSet resultSet, String className) {
        this.resultSet = resultSet;
        this.className = className;
    }

    /** Reads the rows from the first one on. */
    public Document toXML(int firstRow) throws SQLException {
        Document document = DocumentHelper.createDocument();
        Element data = document.addElement("data");
        Element classElement = data.addElement("class").addAttribute("name", className);
        ResultSetMetaData meta = resultSet.getMetaData();
        for (int c = 1; c <= meta.getColumnCount(); c++) {
            classElement.addElement("property").addAttribute("name", meta.getColumnLabel(c).toUpperCase());
        }
        for (int row = 1; resultSet.next(); row++) {
            if (row < firstRow) {
                continue;
            }
            Element object = data.addElement("object").addAttribute("name", className).addAttribute("status", "unchanged");
            Element idElement = object.addElement("id");
            StringBuilder id = new StringBuilder();
            for (int c = 1; c <= meta.getColumnCount(); c++) {
                String name = meta.getColumnLabel(c).toUpperCase();
                String value = resultSet.getString(c);
                if (primaryKey.contains(name) || primaryKey.contains(meta.getColumnLabel(c))) {
                    id.append(id.length() > 0 ? "|" : "").append(value);
                }
                Element property = object.addElement("property").addAttribute("name", name).addAttribute("status", "unchanged");
                if (value != null) {
                    property.addAttribute("datavalue", value);
                }
            }
            idElement.setText(id.toString());
        }
        return document;
    }
}
