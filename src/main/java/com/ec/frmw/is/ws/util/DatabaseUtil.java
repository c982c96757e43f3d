package com.ec.frmw.is.ws.util;

import com.ec.frmw.is.ws.generator.WSCodeGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class load the meta data from the Interface Studio DB and convert it into a HashMap.<BR>
 * It can be used by other DB oriented classes to access the interface studio DB.
 *
 */
public class DatabaseUtil
{
    /**
     * In LIKE the underscore is escaped, so only property names ending in _POPUP are left out.
     */
    private static final String GET_ATTRIBUTE_SQL = "SELECT PROPERTY_NAME, DATA_TYPE, IS_KEY, SOURCE_NAME, DATE_HANDELING, REL_CLASS_NAME, ROLE_NAME FROM DAO_META WHERE CLASS_NAME = ? AND PROPERTY_NAME NOT LIKE '%!_POPUP' ESCAPE '!'";
    private static final String GET_CODE_CLASS_SQL = "SELECT OWNER_CLASS_NAME FROM CLASS WHERE CLASS_NAME = ?";
    

    /**
     * This method retrieve all attributes for the class in the parameter.
     * 
     * @param className the name of the classes which attributes should be read.
     * @param conn the database connection for the queries.
     * 
     * @return attributeMap in this map you find all properties an meta attributes we needs to generate the code.
     * Example code for direct access: </br>
     * <PRE>
     *   while (itt.hasNext())
     *   {
     *       Map<String, String> inMap = (Map<String, String>) attributeMap.get(itt.next());
     *       System.out.println("Property_Name : " +  inMap.get("PROPERTY_NAME"));
     *       System.out.println("Property_Name : " +  inMap.get("DATA_TYPE"));
     *   }
     * </PRE>
     */
    public static Map<String, Map<String, String>> getAttributeMap(String className, Connection conn)
    {
    	Logger log = Logger.getLogger(WSCodeGenerator.class.getName());
        // LinkedHashMap keeps rows in the order the query returns them; the SQL has no ORDER BY,
        // so the database decides that order.
        Map<String, Map<String, String>> attributeMap = new LinkedHashMap<String, Map<String, String>>();
        try (PreparedStatement pstmt = conn.prepareStatement(GET_ATTRIBUTE_SQL))
        {
            pstmt.setString(1, className);
            try (ResultSet rs = pstmt.executeQuery())
            {
                while (rs.next())
                {
                    String attribute = rs.getString("PROPERTY_NAME");
                    String dataType = rs.getString("DATA_TYPE");
                    String isKey = rs.getString("IS_KEY");
                    String sourceName = rs.getString("SOURCE_NAME");
                    String dateHandeling = rs.getString("DATE_HANDELING");
                    String relClassName = rs.getString("REL_CLASS_NAME");
                    String roleName = rs.getString("ROLE_NAME");
                    
                    log.debug("Retrieved attributes for class: " + className);
                    log.debug("PROPERTY_NAME: \t" + attribute);
                    log.debug("DATA_TYPE: \t\t" + dataType);
                    log.debug("IS_KEY: \t\t\t" + isKey);
                    log.debug("SOURCE_NAME: \t" + sourceName);                    
                    log.debug("DATE_HANDELING:\t" + dateHandeling);
                    log.debug("REL_CLASS_NAME: \t" + relClassName);
                    log.debug("ROLE_NAME: \t\t" + roleName);

                    // now put this retrieved content into the store object map
                    Map<String, String> subMap = new LinkedHashMap<String, String>();
                    // The sub-map keys are the column names; PROPERTY_NAME keeps the raw database
                    // value, while the outer key is its Java form.
                    subMap.put("DATA_TYPE", dataType);
                    subMap.put("IS_KEY", isKey);
                    subMap.put("SOURCE_NAME", sourceName);
                    subMap.put("PROPERTY_NAME", attribute);
                    subMap.put("DATE_HANDELING",dateHandeling);
                    subMap.put("REL_CLASS_NAME",relClassName);
                    subMap.put("ROLE_NAME",roleName);
                    
                    // Names that convert to the same Java variable collide: USER_ID and user_id
                    // both give userId, and the later row replaces the earlier one. A null
                    // PROPERTY_NAME throws NullPointerException here, and the catch below does not
                    // handle it.
                    attribute = StringManipulator.toJavaVariable(attribute);
                    // The Java variable name of the attribute is the key for the outer map.
                    attributeMap.put(attribute, subMap);
                } // end of while
            }
        }
        catch (SQLException e)
        {
            log.error("Reading attributes failed for class: " + className, e);
            throw new IllegalStateException("Reading attributes failed for class: " + className, e);
        }
        // An SQLException is passed on to the caller, so an empty map means a class without attributes.
        return attributeMap;
    }
    
    /**
     * This method retrieve the corresponding code class for the class in the parameter.
     * 
     * @param className the name of the classes.
     * @param conn the database connection for the queries.
     * 
     * @return codeClass the owner class name stored for the given class name,
     * or null if none is found.
     */
    public static String getCodeClass(String className, Connection conn)
    {
    	Logger log = Logger.getLogger(WSCodeGenerator.class.getName());
        String codeClass = null;
        try (PreparedStatement stmt = conn.prepareStatement(GET_CODE_CLASS_SQL))
        {
            stmt.setString(1, className);
            try (ResultSet rs = stmt.executeQuery())
            {
                while (rs.next())
                {
                	// If several rows match, the last one wins; no row leaves
                	// null.
                	codeClass = rs.getString("OWNER_CLASS_NAME");
                } // end of while
            }
        }
        catch (SQLException e)
        {
            log.error("Reading code class failed for class: " + className, e);
            throw new IllegalStateException("Reading code class failed for class: " + className, e);
        }
        log.debug("codeClass: \t\t" + codeClass);
        return codeClass;
    }
    


}
