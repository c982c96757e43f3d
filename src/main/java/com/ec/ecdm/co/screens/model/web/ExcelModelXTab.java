/*
 * Pivots a flat list of staged cell objects into a cross-tab dom4j document with one object per
 * sheet row. Each input object carries an id plus row key, column key, value, STAGING_ROW and
 * STAGING_COLUMN properties. convertDocumentToXtab walks them in order, opening a new output
 * object whenever STAGING_ROW changes and adding one property per cell, named after the joined
 * column key values. It also records every column name with its sheet column, and finally emits a
 * class element that describes the code and id columns and one numeric property per column.
 */
package com.ec.ecdm.co.screens.model.web;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Converts a document of staged cell objects into a cross-tab document with one object per row.
 */
public class ExcelModelXTab {

    /**
     * Cells of one row must arrive consecutively, because a row object is opened only when
     * STAGING_ROW differs from the previous cell's. Its code property and joined ids are written
     * only when the next row opens, or after the loop. Every object needs an id child and each row
     * key, column key, value key, STAGING_ROW and STAGING_COLUMN property, since each lookup is
     * dereferenced without a null check; a non-integer row or column number throws
     * NumberFormatException.
     */
    public Document convertDocumentToXtab(Document doc, HashMap<String, String> rowKeys, HashMap<String, String> columnKeys, String keyName, String valueKey,  String className){

        int offset=1;
        int lastRowNumber=0;
        int rowNumber=0;
        int columnNumber = 0;
        String row=null; 
        String lastRow = null;
        String column = null;
        String col = null;
        String value = null;
        Element element = null;

        Document xtabDocument = DocumentHelper.createDocument();
        Element xtabRoot = xtabDocument.addElement("data");
        String objectId = "";
        String objectIdSeparator = "";

        // Maps each column name to its view column as a string, with code in column 1 and id in
        // column 0; a repeated column name keeps the number of its last cell.
        HashMap classProperties = new HashMap();
        classProperties.put("code",  new Integer(offset).toString());
        classProperties.put("id","0");
        Element classElement = xtabRoot.addElement("class").addAttribute("name", className);

        List objects = null;
        Iterator iter = null;
        Iterator itr = null;
        String rowKey;
        String columnKey;
        String separator = "";

        StringBuffer rowBuf = new StringBuffer();

        objects = doc.selectNodes("//data/object");

        iter = objects.iterator();
        while(iter.hasNext()){
            Element object = (Element)iter.next();
            String id = object.selectSingleNode("id").getText();
            // Key parts are joined with ':' in HashMap iteration order, not insertion order, so
            // values 10 and North give a code such as 10:North.
            itr = rowKeys.keySet().iterator();
            row = "";
            rowBuf.setLength(0);
            while(itr.hasNext()){
                rowKey = (String)itr.next();
                element = (Element)object.selectSingleNode("property[@name='" + rowKey + "']");
                rowBuf.append(separator).append(element.attribute("datavalue").getValue());

                separator = ":";
            }
            row=rowBuf.toString();
            // Reset so the column key does not start with the ':' left over from the row loop; the
            // reset after the column loop does the same for the next object's row key.
            separator = "";
            itr = columnKeys.keySet().iterator();
            column = "";
            while(itr.hasNext()){
                columnKey = (String)itr.next();
                element = (Element)object.selectSingleNode("property[@name='" + columnKey + "']");
                column += separator + element.attribute("datavalue").getValue();
                separator = ":";
            }
            separator = "";
            element = (Element)object.selectSingleNode("property[@name='" + valueKey + "']");
            value = element.attribute("datavalue").getValue();

            element = (Element)object.selectSingleNode("property[@name='STAGING_ROW']");
            rowNumber = new Integer(element.attribute("datavalue").getValue()).intValue();
            element = (Element)object.selectSingleNode("property[@name='STAGING_COLUMN']");
            columnNumber = new Integer(element.attribute("datavalue").getValue()).intValue();

            col = column;

            // Sheet columns are shifted by the offset of 1, e.g. a cell with column key Jan and
            // STAGING_COLUMN 2 registers Jan with view column 3.
            classProperties.put(col,  new Integer(columnNumber + offset).toString());

            if(lastRowNumber != rowNumber){
                xtabRoot.addElement("object").addAttribute("name", className).addAttribute("code",row).addAttribute("status","unchanged");
                // While lastRowNumber is still 0 no earlier row exists to close; otherwise the
                // previous row gets its code property and its '$'-joined cell ids, and the id
                // accumulator restarts.
                if (lastRowNumber > 0){
                    ((Element)xtabRoot.selectSingleNode("/data/object[@code=" + ExcelModelUtil.xpathLiteral(lastRow) + "]")).addElement("property").addAttribute("name", "code").addAttribute("datavalue", lastRow).addAttribute("status","unchanged");
                    ((Element)xtabRoot.selectSingleNode("/data/object[@code=" + ExcelModelUtil.xpathLiteral(lastRow) + "]")).addElement("id").addText(objectId);
                    objectIdSeparator = "";
                    objectId = "";
                }

            }
            ((Element)xtabRoot.selectSingleNode("/data/object[@code=" + ExcelModelUtil.xpathLiteral(row) + "]")).addElement("property").addAttribute("name", col).addAttribute("datavalue",value).addAttribute("status","unchanged");
            lastRowNumber = rowNumber;
            lastRow = row;
            // Collects the source ids of the current row's cells, e.g. 11$12$13 for three cells.
            objectId = objectId + objectIdSeparator + id;
            objectIdSeparator="$";

        }
        Element lastNode = (Element)xtabRoot.selectSingleNode("/data/object[@code=" + ExcelModelUtil.xpathLiteral(row) + "]");
        if (lastNode != null){
            lastNode.addElement("id").addText(objectId);
            ((Element)xtabRoot.selectSingleNode("/data/object[@code=" + ExcelModelUtil.xpathLiteral(row) + "]")).addElement("property").addAttribute("name", "code").addAttribute("datavalue", row).addAttribute("status","unchanged");
        }
        if(classProperties.size() > 0){
            String propertyValue =null;
            Iterator setProperties = null;
            classElement = (Element)xtabRoot.selectSingleNode("/data/class");
            setProperties = classProperties.keySet().iterator();
            String propertyName = null;
            while(setProperties.hasNext()){
                propertyName = (String)setProperties.next();
                propertyValue = (String) classProperties.get(propertyName);
                // code is labelled with keyName and id with its own name; every other entry
                // becomes a NUMBER property with thousands grouping and one decimal place.
                if("code".equalsIgnoreCase(propertyName))
                        classElement.addElement("property").addAttribute("name", propertyName).addAttribute("datatype", "STRING").addAttribute("viewlabel", keyName).addAttribute("viewcol", propertyValue);
                else { 
                    if ("id".equalsIgnoreCase(propertyName))
                        classElement.addElement("property").addAttribute("name", propertyName).addAttribute("datatype", "STRING").addAttribute("viewlabel", propertyName).addAttribute("viewcol", propertyValue);
                    else 
                        classElement.addElement("property").addAttribute("name", propertyName).addAttribute("datatype", "NUMBER").addAttribute("viewformatmask", "###,##0.0").addAttribute("viewlabel", propertyName).addAttribute("viewcol", propertyValue);
                }
            }
        }

        return xtabDocument;
    }

}
