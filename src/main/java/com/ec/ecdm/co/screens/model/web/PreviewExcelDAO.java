/*
 * Loads an interface's import source mappings and their navigation commands from the joined
 * imp_source_mapping and imp_source_path tables. readMappings fills mappingHash with one Mapping
 * per command row and mappingNoSet with the mapping numbers. getMappings picks one mapping's
 * commands out of that shared state, so it must follow readMappings on the same instance.
 * readCommands stands apart: it queries one mapping by code and returns that mapping's commands
 * keyed by row number.
 */
package com.ec.ecdm.co.screens.model.web;

import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class PreviewExcelDAO {

    //logging
    private Logger log = Logger.getLogger(PreviewExcelDAO.class.getName());

    /**
     * Keyed by the ROWNUM string of the readMappings query, so keys are unique within one call.
     */
    HashMap<String, Mapping> mappingHash = new HashMap<String, Mapping>();

    /**
     * Mapping numbers are kept as strings, as read; callers parse them back to int for
     * getMappings.
     */
    public HashSet<String> mappingNoSet = new HashSet<String>();

    public void readMappings(String interfaceCode, Connection conn) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String sql = null, id = null, interfaceMappingNo = null;
        try {
            // ROWNUM is applied in the outer query, after the inner ORDER BY, so row numbers
            // follow mapping number, then mapping sort order, then path sort order.
            sql =
                " SELECT rownum,a.* FROM (SELECT m.code,m.path_origin,m.type as mapping_type,m.key_1,m.key_2,m.key_3,m.key_4,m.ec_key,p.imp_source_mapping_no,p.imp_source_path_no,p.type,p.path,p.path_param_1,p.path_param_2,p.path_param_3,p.sort_order   " +
                " FROM imp_source_mapping m, imp_source_path p  " + " WHERE m.imp_source_mapping_no = p.imp_source_mapping_no   " +
                "  AND m.interface_code = ? ORDER BY p.imp_source_mapping_no,m.sort_order,p.sort_order) a";

            log.debug("Running sql: " + sql + " With parameter: " + TextResourceHelper.removeCRLF(interfaceCode));
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, interfaceCode);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                Mapping mapping = new Mapping();
                id = rs.getString("ROWNUM");
                interfaceMappingNo = rs.getString("IMP_SOURCE_MAPPING_NO");

                mapping.setCode(rs.getString("CODE"));
                mapping.setMappingType(rs.getString("MAPPING_TYPE"));
                mapping.setPath(rs.getString("PATH"));
                mapping.setPathOrigin(rs.getString("PATH_ORIGIN"));
                mapping.setSourceMappingNo(rs.getString("IMP_SOURCE_MAPPING_NO"));
                mapping.setSourcePathNo(rs.getString("IMP_SOURCE_PATH_NO"));
                mapping.setType(rs.getString("TYPE"));
                mapping.setPathParam1(rs.getString("PATH_PARAM_1"));
                mapping.setPathParam2(rs.getString("PATH_PARAM_2"));
                mapping.setPathParam3(rs.getString("PATH_PARAM_3"));
                mapping.setSortOrder(rs.getString("SORT_ORDER"));

                //keys
                mapping.setKey1(rs.getString("KEY_1"));
                mapping.setKey2(rs.getString("KEY_2"));
                mapping.setKey3(rs.getString("KEY_3"));
                mapping.setKey4(rs.getString("KEY_4"));
                mapping.setEcKey(rs.getString("EC_KEY"));

                mappingHash.put(id, mapping);
                mappingNoSet.add(interfaceMappingNo);
            }
        } catch (SQLException e) {
            // SQL errors are only logged, and the method returns normally with whatever rows were
            // read, possibly none; an empty mappingNoSet makes mergeMapping skip all marking.
            log.error(e.toString());
        } finally {
            if (pstmt != null)
                ConnectionFactory.cleanUp(pstmt, rs);
        }
    }

    public HashMap<String, Mapping> readCommands(String interfaceCode, String code, Connection conn) {
        // A new local map that shadows the mappingHash field, so this query leaves the state built
        // by readMappings untouched.
        HashMap<String, Mapping> mappingHash = new HashMap<String, Mapping>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String sql = null, id = null;
        try {
            // Keys are ROWNUM strings starting at 1 in path sort order, which getCellFromKey
            // relies on when it fetches keys 1 to size.
            sql =
                " SELECT rownum,a.* FROM (SELECT m.path_origin,p.imp_source_path_no,p.type,p.path,p.path_param_1,p.path_param_2,p.path_param_3 " +
                "   FROM imp_source_mapping m, imp_source_path p " + "  WHERE m.imp_source_mapping_no = p.imp_source_mapping_no " +
                "    AND m.interface_code = ? AND m.code = ? ORDER BY p.imp_source_mapping_no,p.sort_order ) a";

            log.debug("Running sql: " + sql + " With parameters: " +
                      TextResourceHelper.removeCRLF(interfaceCode + " " + code));
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, interfaceCode);
            pstmt.setString(2, code);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                Mapping mapping = new Mapping();
                id = rs.getString("ROWNUM");

                mapping.setSourcePathNo(rs.getString("IMP_SOURCE_PATH_NO"));
                mapping.setType(rs.getString("TYPE"));
                mapping.setPath(rs.getString("PATH"));
                mapping.setPathOrigin(rs.getString("PATH_ORIGIN"));
                mapping.setPathParam1(rs.getString("PATH_PARAM_1"));
                mapping.setPathParam2(rs.getString("PATH_PARAM_2"));
                mapping.setPathParam3(rs.getString("PATH_PARAM_3"));

                mappingHash.put(id, mapping);
            }
        } catch (SQLException e) {
            log.error(e.toString());
            // Unlike readMappings, a SQL error here is rethrown unchecked and stops the merge.
            throw new IllegalStateException("Could not read commands for code", e);
        } finally {
            if (pstmt != null)
                ConnectionFactory.cleanUp(pstmt, rs);
        }

        return mappingHash;
    }

    /**
     * Filters every loaded row by mapping number and keys each match by its sort order as an
     * Integer. Two commands with the same sort order collapse into one, and which one survives
     * depends on HashMap iteration order. Rows without a mapping number are skipped, and a
     * non-numeric mapping number or sort order throws NumberFormatException.
     */
    public  SortedHashMap getMappings(int mappingNo) {
        SortedHashMap commandHash = new SortedHashMap();
        log.debug("Trying to find commands for mapping no: " + mappingNo);
        if (mappingHash.size() > 0) {
            for (Iterator<String> i = mappingHash.keySet().iterator(); i.hasNext(); ) {
                String key = i.next();

                Mapping mapping = mappingHash.get(key);

                String sortOrder = mapping.getSortOrder();
                String srcPathNO = mapping.getSourcePathNo();
                String srcMappingNO = mapping.getSourceMappingNo();
                if (srcMappingNO != null &&
                    new Integer(srcMappingNO).intValue() == mappingNo) {
                    log.debug("Adding command no :" + srcPathNO);
                    commandHash.put(new Integer(sortOrder).intValue(), mapping);
                }
            }
        }

        return commandHash;
    }


    /**
     * A HashMap whose iterator walks a sorted snapshot of the keys in natural order, so the keys
     * must be mutually comparable, as the Integer sort orders from getMappings are. The snapshot
     * does not reflect later puts, and its iterator does not support remove.
     */
    class SortedHashMap extends HashMap<Object, Object> {
        private static final long serialVersionUID = 1L;

        @SuppressWarnings("unchecked")
        public Iterator<Object> iterator() {
            Collection<?> collection = keySet();
            Object[] array = collection.toArray();
            Arrays.sort(array);

            return Arrays.asList(array).iterator();
        }
    }
}
