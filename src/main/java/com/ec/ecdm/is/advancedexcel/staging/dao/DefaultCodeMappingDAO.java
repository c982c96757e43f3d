/*
 * Loads the external-to-local code mappings for one external system from the mapping_code table
 * into a CodeMappingSet. Each set is cached per interface code for the life of this instance.
 * After the first successful load for a code, later calls return the same object without querying
 * again. A failed load caches nothing, so the next call retries.
 */
package com.ec.ecdm.is.advancedexcel.staging.dao;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.ecdm.is.advancedexcel.staging.model.CodeMappingSet;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;
import com.ec.frmw.is.dc.core.exception.DAOException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class DefaultCodeMappingDAO implements CodeMappingDAO {

	private Map<String, CodeMappingSet> codeMappingSets = new HashMap<String, CodeMappingSet>();
	private static Logger log = Logger.getLogger(DefaultCodeMappingDAO.class);

	@Override
	public CodeMappingSet getMappingCodes(String interfaceCode) throws DAOException {
		Connection con = null;
		PreparedStatement st = null;
		ResultSet rs = null;

		// A cache hit returns at once; the database is only read on a miss.
		CodeMappingSet codeMappingSet = codeMappingSets.get(interfaceCode);

		if (codeMappingSet == null) {
			try {
				con = ConnectionFactory.getConnection();

				String sql = "select local_code, external_code from mapping_code where external_system = ?";

				st = con.prepareStatement(sql);
				st.setString(1, interfaceCode);

				rs = st.executeQuery();

				codeMappingSet = new CodeMappingSet();

				while (rs.next()) {
					String toCode = rs.getString("local_code");
					String fromCode = rs.getString("external_code");

					// The arguments go in external-then-local order, so the set maps external_code
					// to local_code.
					codeMappingSet.addMapping(fromCode, toCode);
				}

				// Cached only after every row has been read. A code with no rows still caches an
				// empty set, so it is not queried again.
				codeMappingSets.put(interfaceCode, codeMappingSet);
			} catch (SQLException e) {
				String errorMessage = "Failed to retrieve code mappings from database." ;
				String recommendation = "Check that the EC application / database is installed correctly.";
				
				SolutionLogger.error(log, errorMessage, recommendation, e);
				
				throw new DAOException(errorMessage, e);
			} catch (NamingException e) {
				String errorMessage = "Failed to retrieve code mappings from database.";
				String recommendation = "Check that the EC application / database is installed correctly.";
				
				SolutionLogger.error(log, errorMessage, recommendation, e);
				
				throw new DAOException(errorMessage, e);
			} finally {
				// Runs only on a cache miss and releases the connection, statement and result set
				// whether or not the query failed.
				ConnectionFactory.cleanUp(con, st, rs);
			}
		}

		return codeMappingSet;
	}
}
