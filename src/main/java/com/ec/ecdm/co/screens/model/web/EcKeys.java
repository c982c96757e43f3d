package com.ec.ecdm.co.screens.model.web;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/******************************************************************************
 * The readKeys method reads the keys of a given Datasection to know which
 * columns and rows to fill. If the key has a columnPrefix in its keyValue it is
 * a column. If not it is a row.
 * <p>
 * <p>
 *******************************************************************************/

public class EcKeys{

  /**
   * Logger for this class.
   */
  private Logger log = Logger.getLogger(EcKeys.class.getName());
  /**
   * Prefix which identifies if a Key is a Column or a Row
   */
  private String ROWS = "ROWS";
  /**
   * Prefix which identifies if a Key is a Column or a Row
   */
  private String COLUMNS = "COLUMNS";

  /**
   * List of Columns
   */
  private HashMap<String, String> colKeys = null;
  /**
   * List of Rows
   */
  private HashMap <String, String> rowKeys = null;
  /**
   * Type of the Value
   */
  private String keyValueType = null;

  /************************************************************************************************
   * Reads all keys from a certain DataSection. If the KeyValue has a columnPrefix it is a column.
   * Else it is a row.
   * 
   * @param conn
   *          the database connection
   * @param interfaceName
   *          Name of the Interface
   * @param dataSection
   *          Name of the DataSection
   ***********************************************************************************************/
  public void readKeys(Connection conn, String interfaceName, String dataSection) throws SQLException{

    PreparedStatement pstmt = null;
    ResultSet rs = null;
    String sql = null;
    // The maps are rebuilt on each call, so earlier results are dropped; the getters expect
    // readKeys to have run first, since the maps start as null.
    colKeys = new HashMap<String, String>();
    rowKeys = new HashMap<String, String>();
    sql = "SELECT sm.key_1,sm.key_2,sm.key_3,sm.key_4,sm.key_5,sm.key_6,sm.key_7,sm.key_8,sm.key_9," +
        "sm.key_10,value_type " +

        " FROM imp_source_mapping sm " +

        " WHERE sm.interface_code = ? " +
        "   AND sm.code = ? ";

    log.debug("Trying to run sql: " + sql);
    // ------------------------------
    // Run SQL
    // ------------------------------
    try{
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, interfaceName);
      pstmt.setString(2, dataSection);
      rs = pstmt.executeQuery();
      // ------------------------------
      // Iterate over the ResultSet.
      // NOTE: Multiple rows might be present

      while(rs.next()){
        insertKey("KEY_1", rs.getString("KEY_1"), colKeys, rowKeys);
        insertKey("KEY_2", rs.getString("KEY_2"), colKeys, rowKeys);
        insertKey("KEY_3", rs.getString("KEY_3"), colKeys, rowKeys);
        insertKey("KEY_4", rs.getString("KEY_4"), colKeys, rowKeys);
        insertKey("KEY_5", rs.getString("KEY_5"), colKeys, rowKeys);
        insertKey("KEY_6", rs.getString("KEY_6"), colKeys, rowKeys);
        insertKey("KEY_7", rs.getString("KEY_7"), colKeys, rowKeys);
        insertKey("KEY_8", rs.getString("KEY_8"), colKeys, rowKeys);
        insertKey("KEY_9", rs.getString("KEY_9"), colKeys, rowKeys);
        insertKey("KEY_10", rs.getString("KEY_10"), colKeys, rowKeys);
        keyValueType = rs.getString("VALUE_TYPE");
      }
    }catch(SQLException e){
      // The original exception is kept as the cause and its toString becomes the message.
      throw new SQLException(e.toString(), e);
    }finally{
      // The connection is not passed here, so it stays open and remains the caller's to close.
      ConnectionFactory.cleanUp(pstmt, rs);
    }
  }

  /************************************************************************************************
   * Inserts a Key/KeyValue in the corresponding Map (The Key to the row map if it lacks a
   * columnPrefix and to the column map if it has one).
   * 
   * @param key
   *          to store in the Map
   * @param keyValue
   *          to store in the Map
   * @param cols
   *          the Map which is given to fill
   * @param rows
   *          the Map which is given to fill
   ***********************************************************************************************/
  private void insertKey(String key, String keyValue, HashMap<String, String> cols,
      HashMap<String, String> rows){
    // Null columns are skipped, so an unused key never appears in either map.
    if(keyValue == null){
      return;
    }
    // "COLUMNS:" anywhere in the value marks a column; every other value, including "ROWS:" ones
    // and unmarked ones, goes to the row map.
    if(keyValue.indexOf("COLUMNS:") >= 0){
      cols.put(key, keyValue);
    }else{
      rows.put(key, keyValue);
    }
  }

  /************************************************************************************************
   * @param key
   * @return the keyValue or null if Key does not exist
   ***********************************************************************************************/
  public String getRowKeyValue(String key){
    // Drops everything up to and including the first "ROWS:" (5 characters), then the first
    // "COLUMNS:" (8 characters); e.g. "ROWS:ABC" gives "ABC", and an unmarked value comes back
    // unchanged.
    String str = rowKeys.get(key);
    if(str != null && str.contains("ROWS:")){
      str = str.substring(str.indexOf("ROWS:") + 5);
    }
    if(str != null && str.contains("COLUMNS:")){
      str = str.substring(str.indexOf("COLUMNS:") + 8);
    }
    return str;
  }

  /************************************************************************************************
   * @param key
   * @return the keyValue or null if Key does not exist
   ***********************************************************************************************/
  public String getColKeyValue(String key){
    // Same stripping as for rows; e.g. "COLUMNS:X1" gives "X1".
    String str = colKeys.get(key);
    if(str != null && str.contains("ROWS:")){
      str = str.substring(str.indexOf("ROWS:") + 5);
    }
    if(str != null && str.contains("COLUMNS:")){
      str = str.substring(str.indexOf("COLUMNS:") + 8);
    }
    return str;
  }

  /************************************************************************************************
   * Returns the List of Keys that is not null.
   * 
   * @return String of all keys that are used
   ***********************************************************************************************/
  public String getUsedKeys(){
    // Row keys come first, then column keys, each preceded by a comma; e.g. KEY_1 as row and KEY_3
    // as column give ",KEY_1,KEY_3", a key in both maps is listed twice, and no keys give "".
    String keys = "";
    if(rowKeys.get("KEY_1") != null){
      keys = keys + ",KEY_1";
    }
    if(rowKeys.get("KEY_2") != null){
      keys = keys + ",KEY_2";
    }
    if(rowKeys.get("KEY_3") != null){
      keys = keys + ",KEY_3";
    }
    if(rowKeys.get("KEY_4") != null){
      keys = keys + ",KEY_4";
    }
    if(rowKeys.get("KEY_5") != null){
      keys = keys + ",KEY_5";
    }
    if(rowKeys.get("KEY_6") != null){
      keys = keys + ",KEY_6";
    }
    if(rowKeys.get("KEY_7") != null){
      keys = keys + ",KEY_7";
    }
    if(rowKeys.get("KEY_8") != null){
      keys = keys + ",KEY_8";
    }
    if(rowKeys.get("KEY_9") != null){
      keys = keys + ",KEY_9";
    }
    if(rowKeys.get("KEY_10") != null){
      keys = keys + ",KEY_10";
    }
    if(colKeys.get("KEY_1") != null){
      keys = keys + ",KEY_1";
    }
    if(colKeys.get("KEY_2") != null){
      keys = keys + ",KEY_2";
    }
    if(colKeys.get("KEY_3") != null){
      keys = keys + ",KEY_3";
    }
    if(colKeys.get("KEY_4") != null){
      keys = keys + ",KEY_4";
    }
    if(colKeys.get("KEY_5") != null){
      keys = keys + ",KEY_5";
    }
    if(colKeys.get("KEY_6") != null){
      keys = keys + ",KEY_6";
    }
    if(colKeys.get("KEY_7") != null){
      keys = keys + ",KEY_7";
    }
    if(colKeys.get("KEY_8") != null){
      keys = keys + ",KEY_8";
    }
    if(colKeys.get("KEY_9") != null){
      keys = keys + ",KEY_9";
    }
    if(colKeys.get("KEY_10") != null){
      keys = keys + ",KEY_10";
    }
    return keys;
  }

  /************************************************************************************************
   * @return the used Colkeys
   ***********************************************************************************************/
  public HashMap<String, String> getColKeys(){
    // The map itself is returned, so changes by the caller affect this object.
    return colKeys;
  }

  /************************************************************************************************
   * @return the used Rowkeys
   ***********************************************************************************************/
  public HashMap<String, String> getRowKeys(){
    return rowKeys;
  }

  /************************************************************************************************
   * @return the Key Value Type
   ***********************************************************************************************/
  public String getKeyValueType(){
    return keyValueType;
  }

  /************************************************************************************************
   * @param type
   *          COLUMNS or ROWS will switch validation option
   * @param conn
   *          the database connection
   * @param interfaceName
   *          Name of the Interface
   * @return names of the Keys
   ***********************************************************************************************/
  public String getKeyNames(String type, Connection conn, String interfaceName) throws SQLException{

    PreparedStatement pstmt = null;
    ResultSet rs = null;
    String sql = null;
    String codes = "";
    StringBuffer codesBuf = new StringBuffer();
    List<String> codeValues = new ArrayList<String>();
    String names = "";
    String separator = "";

    Collection c = null;

    // The type is matched ignoring case; any other value, null included, selects the column keys.
    if(type != null && type.equalsIgnoreCase(ROWS)){
      c = rowKeys.values();
      Iterator itr = c.iterator();
      while(itr.hasNext()){
        String code = (String)itr.next();
        if(code != null){
          // Only values containing "ROWS:" count, but the cut is at a fixed offset of 5, which
          // expects the marker at the start; e.g. "ROWS:A" and "ROWS:B" bind A and B.
          int i = code.indexOf(ROWS + ":");
          if(i != -1){
            codesBuf.append(separator + "?");
            codeValues.add(code.substring(ROWS.length() + 1, code.length()));
            separator = ",";
          }
        }
      }
      codes = codesBuf.toString();
    }else{
      c = colKeys.values();
      Iterator itr = c.iterator();
      while(itr.hasNext()){
        String code = (String)itr.next();
        if(code != null){
          int i = code.indexOf(COLUMNS + ":");
          if(i != -1){
            // The cut is at COLUMNS.length() + 1 = 8 characters, which expects "COLUMNS:" at the
            // start of the value.
            codesBuf.append(separator + "?");
            codeValues.add(code.substring(COLUMNS.length() + 1, code.length()));
            separator = ",";
          }
        }
      }
      codes = codesBuf.toString();
    }
    separator = "";
    if(codeValues.isEmpty()){
      return names;
    }

    sql = "SELECT name  " +

        " FROM imp_source_mapping sm " +

        " WHERE sm.interface_code = ? " +
        "   AND sm.code in (" + codes + ")";

    log.debug("Running sql: " + sql);
    // ------------------------------
    // Run SQL
    // ------------------------------
    try{
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, interfaceName);
      for(int i = 0; i < codeValues.size(); i++){
        pstmt.setString(i + 2, codeValues.get(i));
      }
      rs = pstmt.executeQuery();
      // ------------------------------
      // Iterate over the ResultSet.
      // NOTE: Multiple rows might be present

      while(rs.next()){
        // Names are joined with commas in result order; no matching row gives "".
        String name = rs.getString("NAME");
        names = names + separator + name;
        separator = ",";
      }
    }catch(SQLException e){
      throw new SQLException(e.toString(), e);
    }finally{
      ConnectionFactory.cleanUp(pstmt, rs);
    }
    return names;
  }
}
