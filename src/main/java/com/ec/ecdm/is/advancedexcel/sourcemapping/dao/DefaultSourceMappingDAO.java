/*
 * Loads the import source mappings of one interface from the database and turns each row into a
 * SourceMapping with its ordered keys, file paths, XML paths and an optional link to a parent
 * mapping. getSourceMappings opens one connection, reads the joined mapping and interface rows in
 * sort order, and for each row calls the two private path readers on that same connection. The XML
 * path reader leaves any parent mapping code it finds in an instance field, which
 * getSourceMappings reads right after and then clears. getTransactionType runs its own small
 * query. Each caught SQL or naming failure is logged with a recommendation and rethrown as
 * DAOException.
 */
package com.ec.ecdm.is.advancedexcel.sourcemapping.dao;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMapping;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMappingPath;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMappingXMLPath;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;
import com.ec.frmw.is.dc.core.exception.DAOException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Default implementation to load source mappings from database
 *
 */
public class DefaultSourceMappingDAO implements SourceMappingDAO {

    /**
     * Recommendation logged when the failure is a NamingException rather than a SQL error.
     */
    private static final String CHECK_EC_RECOMMENDATION = "Check that the EC application is running correctly.";
    /**
     * Recommendation logged with every SQLException caught in this class.
     */
    private static final String CHECK_DB_RECOMMENDATION = "Check that the database has been installed properly.";

    /**
     * Rows for one mapping number in sort_order, so the returned path list keeps the configured
     * order.
     */
    private static final String SOURCE_MAPPING_PATHS_SQL = "select sort_order, type, path, path_param_1, path_param_2, path_param_3 from imp_source_path where imp_source_mapping_no = ? order by sort_order";
    
    /**
     * NVL takes path and falls back to alt_path only when path is null; the parent mapping code
     * column feeds the parentMappingCode field.
     */
    private static final String SOUCE_MAPPING_XML_PATH_SQL = "select nvl(path,alt_path) path, sort_order, condition, parent_mapping_code from tv_imp_source_xml_path where imp_source_mapping_no = ? order by sort_order";
    
    /**
     * Joins each mapping to its interface, so every row repeats the interface-level settings
     * (validation, user exit types and paths, overwrite) beside the mapping's own columns; rows
     * come in mapping sort order, which the parent lookup depends on.
     */
    private static final String SOURCE_MAPPINGS_SQL = "select si.staging_validation_ind, si.ec_valid_level, si.ec_data_level , si.type interface_type, sm.imp_source_mapping_no, sm.interface_code, sm.code, sm.sort_order, sm.name, sm.path_origin, sm.type, sm.value_type,"
            + " staging_group, ec_key, key_1, key_2, key_3, key_4, key_5, key_6, key_7, key_8, key_9, key_10,"
            + " si.transaction_type, sm.navigation_method, sm.column_size , si.pre_staging_ue_type, si.pre_staging_ue_path, si.post_staging_ue_type, si.post_staging_ue_path, si.pre_target_ue_type, si.pre_target_ue_path, si.post_target_ue_type, si.post_target_ue_path, si.source_type ,"
            + " sm.pre_ue_type, sm.pre_ue_path, sm.post_ue_type, sm.post_ue_path, si.overwrite, si.rev_text_value from imp_source_mapping sm, imp_source_interface si "
            + "where si.interface_code = sm.interface_code and si.interface_code = ? order by sm.sort_order";
    private static final Logger log = Logger.getLogger(DefaultSourceMappingDAO.class);
    // Parent mapping code found while reading the XML paths of the current mapping
    private String parentMappingCode;	

    @Override
    public List<SourceMapping> getSourceMappings(String interfaceCode) throws DAOException {
        // Grows in sort order; the parent lookup below searches only the mappings already added
        // here.
        List<SourceMapping> sourceMappings = new LinkedList<SourceMapping>();
        // Connection and statement are closed when the try ends; the same open connection is
        // passed to both path readers for every row.
        try (Connection con = ConnectionFactory.getConnection();
                PreparedStatement st = con.prepareStatement(SOURCE_MAPPINGS_SQL)) {
            st.setString(1, interfaceCode);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    SourceMapping sourceMapping = new SourceMapping();
                    sourceMapping.setStagingValidation(rs.getString("STAGING_VALIDATION_IND"));
					sourceMapping.setECValidationLevel(rs.getString("EC_VALID_LEVEL"));
                    sourceMapping.setECDataLevel(rs.getString("EC_DATA_LEVEL"));
                    sourceMapping.setInterfaceCode(interfaceCode);
                    sourceMapping.setCode(rs.getString("CODE"));
                    sourceMapping.setSortOrder(rs.getInt("SORT_ORDER"));
                    sourceMapping.setEcKey(rs.getString("EC_KEY"));
                    sourceMapping.setName(rs.getString("NAME"));
                    sourceMapping.setNavigationMethod(rs.getString("NAVIGATION_METHOD"));
                    sourceMapping.setSourceType(rs.getString("SOURCE_TYPE"));
                    sourceMapping.setColumnSize(rs.getInt("COLUMN_SIZE"));
                    // Only non-null keys are kept, in column order, so gaps close up: KEY_1 = A,
                    // KEY_2 null, KEY_3 = C gives [A, C].
                    List<String> keys = new LinkedList<String>();
                    if (rs.getString("KEY_1") != null) {
                        keys.add(rs.getString("KEY_1"));
                    }
                    if (rs.getString("KEY_2") != null) {
                        keys.add(rs.getString("KEY_2"));
                    }
                    if (rs.getString("KEY_3") != null) {
                        keys.add(rs.getString("KEY_3"));
                    }
                    if (rs.getString("KEY_4") != null) {
                        keys.add(rs.getString("KEY_4"));
                    }
                    if (rs.getString("KEY_5") != null) {
                        keys.add(rs.getString("KEY_5"));
                    }
                    if (rs.getString("KEY_6") != null) {
                        keys.add(rs.getString("KEY_6"));
                    }
                    if (rs.getString("KEY_7") != null) {
                        keys.add(rs.getString("KEY_7"));
                    }
                    if (rs.getString("KEY_8") != null) {
                        keys.add(rs.getString("KEY_8"));
                    }
                    if (rs.getString("KEY_9") != null) {
                        keys.add(rs.getString("KEY_9"));
                    }
                    if (rs.getString("KEY_10") != null) {
                        keys.add(rs.getString("KEY_10"));
                    }
                    sourceMapping.setTransactionType(rs.getString("TRANSACTION_TYPE"));
                    sourceMapping.setPathOrigin(rs.getString("PATH_ORIGIN"));
                    sourceMapping.setInterfaceType(rs.getString("INTERFACE_TYPE"));
                    sourceMapping.setKeys(keys);
                    sourceMapping.setStagingGroup(rs.getString("STAGING_GROUP"));
                    sourceMapping.setMappingType(rs.getString("TYPE"));
                    sourceMapping.setValueType(rs.getString("VALUE_TYPE"));
                    sourceMapping.setInterfacePreStaging(rs.getString("pre_staging_ue_type"), rs.getString("pre_staging_ue_path"));
                    sourceMapping.setInterfacePostStaging(rs.getString("post_staging_ue_type"), rs.getString("post_staging_ue_path"));
                    sourceMapping.setInterfacePreTarget(rs.getString("pre_target_ue_type"), rs.getString("pre_target_ue_path"));
                    sourceMapping.setInterfacePostTarget(rs.getString("post_target_ue_type"), rs.getString("post_target_ue_path"));
                    sourceMapping.setMappingPreStaging(rs.getString("pre_ue_type"), rs.getString("pre_ue_path"));
                    sourceMapping.setMappingPostStaging(rs.getString("post_ue_type"), rs.getString("post_ue_path"));
                    sourceMapping.setIncrementalWrite(rs.getString("OVERWRITE"));
                    sourceMapping.setRevText(rs.getString("REV_TEXT_VALUE"));
                    // Primary key of the mapping row, used to fetch its file paths and XML paths.
                    int mappingSeq = rs.getInt("IMP_SOURCE_MAPPING_NO");
                    List<SourceMappingPath> paths = getSourceMappingPaths(con, mappingSeq);
                    // Must run before the parent check below, because it sets parentMappingCode as
                    // a side effect.
                    List<SourceMappingXMLPath> xmlPaths = getSourceMappingXMLPaths(con, mappingSeq);
                    
                    // A mapping with file paths is added here; a mapping with neither file nor XML
                    // paths is never added.
                    if (!paths.isEmpty()) {
                        sourceMapping.setSourceMappingPaths(paths);
						sourceMappings.add(sourceMapping);
                    }
	    			if (!xmlPaths.isEmpty()) {
						sourceMapping.setSourceMappingXMLPaths(xmlPaths);
				    	// Adds XML-only mappings, and keeps a mapping with both kinds of paths
				    	// from being added twice.
				    	if (paths.isEmpty()) {
				    		sourceMappings.add(sourceMapping);
				    	}

					    // Set only when some XML path row carried a non-empty parent code. The
					    // search covers only mappings already in the list; each one whose code
					    // matches is flagged as a parent, and the last match becomes the link. The
					    // code string is stored even when no match is found. The field is cleared
					    // afterwards so it does not carry over to the next mapping.
					    if(parentMappingCode != null){
						    sourceMapping.setStrParentSourceMapping(parentMappingCode);
						    for(SourceMapping sm : sourceMappings){
						        if(sm.getCode().equals(parentMappingCode)){
			    					sourceMapping.setParentSourceMapping(sm);
			    					sm.setParent(true);
						        	}
						    }
						    parentMappingCode = null;
						}					    
					}
                    // The warning text is built only when WARN logging is on; the mapping is
                    // dropped either way.
                    if (log.isEnabledFor(Level.WARN) && paths.isEmpty() && xmlPaths.isEmpty()) {
                        String warningMessage = "Found source mapping "+ sourceMapping.getCode() +" containing no paths. This mapping will be ignored.";
                        String recommendation = "Add the correct paths for the source mapping "+ sourceMapping.getCode() +" to extract the expected data." ;
                        SolutionLogger.warn(log, warningMessage, recommendation);
                    }
                }
            }
        } catch (SQLException | NamingException e) {
            String errorMessage = "Failed to retrieve source mappings from database."; 
            // A NamingException gets the EC recommendation, a SQLException the database one.
            String recommendation = (e instanceof SQLException) ? 
                            CHECK_DB_RECOMMENDATION : 
                            CHECK_EC_RECOMMENDATION;
            SolutionLogger.error(log, errorMessage, recommendation, e);
            throw new DAOException(errorMessage, e);
        }
        return sourceMappings;
    }

	/**
	 * Reads the XML paths of one mapping on the caller's connection, which is not closed here. The
	 * mapping number is bound as a string. An empty list means the mapping has no XML paths.
	 */
	private List<SourceMappingXMLPath> getSourceMappingXMLPaths(Connection con, int mappingSeq) throws DAOException {
        List<SourceMappingXMLPath> paths = new LinkedList<>();
        try (PreparedStatement st = con.prepareStatement(SOUCE_MAPPING_XML_PATH_SQL)) {
	        st.setString(1, Integer.toString(mappingSeq));
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
			
					SourceMappingXMLPath path = new SourceMappingXMLPath();
                    path.setPath(rs.getString("PATH"));
					path.setCondition(rs.getString("CONDITION"));
					path.setSortOrder(rs.getInt("SORT_ORDER"));
					path.setParentSourceMapping(rs.getString("PARENT_MAPPING_CODE"));
					
					// Null and empty parent codes are skipped; any other code overwrites the
					// field, so the last such row in sort order wins: codes null, P1, empty, P2
					// leave P2. Rows without one leave the field untouched.
					if((path.getParentSourceMapping())!=null){
						if(! "".equals(path.getParentSourceMapping())){
							parentMappingCode = path.getParentSourceMapping();
						}
					}

                    paths.add(path);
                }
            }
        } catch (SQLException e) {
            String errorMessage = "Failed to retrieve source XML paths from database."; 
            String recommendation = CHECK_DB_RECOMMENDATION;
            SolutionLogger.error(log, errorMessage, recommendation, e);
            throw new DAOException(errorMessage, e);
        }
        return paths;
    }

    @Override
    public String getTransactionType(String interfaceCode) throws DAOException {
        // Returned when no interface row matches. If several rows match, the last one read wins,
        // and a null column value is returned as null.
        String transactionType = "JOB";
        try (Connection con = ConnectionFactory.getConnection();
                PreparedStatement st = con.prepareStatement("select transaction_type from imp_source_interface where interface_code = ?")) {
            st.setString(1, interfaceCode);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    transactionType = rs.getString(1);
                }
            }
        } catch (SQLException | NamingException e) {
            String errorMessage = "Failed to retrieve transaction type from database."; 
            String recommendation = (e instanceof SQLException ) ? 
                            CHECK_DB_RECOMMENDATION : 
                            CHECK_EC_RECOMMENDATION;
            SolutionLogger.error(log, errorMessage, recommendation, e);
            throw new DAOException(errorMessage, e);
        }
        return transactionType;
    }

    /**
     * Reads the ordered file paths of one mapping on the caller's connection, which stays open; an
     * empty list means the mapping has no file paths. A SQL error is logged with the database
     * recommendation and rethrown as DAOException, which getSourceMappings does not catch.
     */
    private List<SourceMappingPath> getSourceMappingPaths(Connection con, int mappingSeq) throws DAOException {
        List<SourceMappingPath> paths = new LinkedList<SourceMappingPath>();
        try (PreparedStatement st = con.prepareStatement(SOURCE_MAPPING_PATHS_SQL)) {
            st.setString(1, Integer.toString(mappingSeq));
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    SourceMappingPath path = new SourceMappingPath();
                    path.setSortOrder(rs.getInt("SORT_ORDER"));
                    path.setType(rs.getString("TYPE"));
                    path.setPath(rs.getString("PATH"));
                    path.setPathParam1(rs.getString("PATH_PARAM_1"));
                    path.setPathParam2(rs.getString("PATH_PARAM_2"));
                    path.setPathParam3(rs.getString("PATH_PARAM_3"));
                    paths.add(path);
                }
            }
        } catch (SQLException e) {
            String errorMessage = "Failed to retrieve source paths from database.";
            SolutionLogger.error(log, errorMessage, CHECK_DB_RECOMMENDATION, e);
            throw new DAOException(errorMessage, e);
        }
        return paths;
    }
}
