package com.ec.frmw.is.engine.data;

import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.SystemException;
import com.ec.frmw.is.engine.util.UtilityFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Encapsulates JDBC access to the tv_* tables to retrieve metadata about class attributes.
 * 
 */
public class ClassInfoDAO {
	private static Logger log = Logger.getLogger(ClassInfoDAO.class);
	
	/**
	 * Function responsible for finding the datatype of a class/attribute. It will retrieve a record of the tv_class_attribute table where the
	 * DATA_TYPE for a corresponding CLASS and ATTRIUBTE is equal to.
	 *  Valid datatypes are:
	 * 		1 (number)
	 * 		2 (date)
	 * 		3 (string)
	 *
	 * 
	 *  @param dataClass : The dataClass we wish to retrieve the data attribute from. Can be null, but attributeName must be set.
	 *  @param dataAttribute : The attribute whose datatype we wish to identify.
	 *  		Can be null, but dataClass must be set. At least one of (dataClass, dataAttribute) has to be set.
	 *  @param systemId : The configured EC system id we are acting against. 
	 *  @exception ConfigurationException Exception thrown if problems existed with the configuration data.
	 *  @exception SystemException Exception thrown when connection to database was for some reason lost.
	 *  @return An integer datatype code; string (3) if no matching record was found.
	 */
	public static int getDataType(String dataClass,String dataAttribute,String systemId) throws ConfigurationException, SystemException{
		Connection con = null;
		PreparedStatement pstm = null;
		String result = null;
		int returnValue = 0;
		ResultSet rs = null;
		try {
			con = UtilityFactory.createConnection(systemId);
			String sql = "select * from tv_class_attribute ";
			
			// At least one of dataClass or dataAttribute must be non-null, because a statement is
			// prepared only in one of these three branches.
			if(dataClass != null && dataAttribute != null){
				sql += " where class_name = ? and attribute_name = ? ";
				pstm = con.prepareStatement(sql);
				pstm.setString(1,dataClass);
				pstm.setString(2,dataAttribute);
			} else if(dataClass != null && dataAttribute == null){
				sql += " where class_name = ? ";
				pstm = con.prepareStatement(sql);
				pstm.setString(1,dataClass);
			} else if(dataClass == null && dataAttribute != null){
				sql += " where attribute_name = ? ";
				pstm = con.prepareStatement(sql);
				pstm.setString(1,dataAttribute);
			}
			
			rs = pstm.executeQuery();
			
			// If several rows match, for example when only a class name is given, the DATA_TYPE of
			// the last row read wins. The query sets no order.
			while(rs.next()){
				result = rs.getString("DATA_TYPE");
			}
			
			// Mapping is case-insensitive: NUMBER gives 1, DATE gives 2, STRING gives 3. Any other
			// value, including null when no row matched, also gives 3.
			if("STRING".equalsIgnoreCase(result)){
				returnValue = 3;
			}else if ("NUMBER".equalsIgnoreCase(result)){
				returnValue = 1;
			}else if ("DATE".equalsIgnoreCase(result)){
				returnValue = 2;
			}else{
				log.error("Did not find any record in tv_class_attribute where class_name: " + dataClass + " and attribute_name: " + dataAttribute +" returning string instead");
				returnValue = 3;
			}
			
		} catch (SQLException e) {
			// SQL errors are logged and answered with 3 rather than thrown, so a caller cannot
			// tell a failure from a string attribute.
			log.error("Could not perform database operation",e);
			log.error("Did not find any record in tv_class_attribute where class_name: " + dataClass + " and attribute_name: " + dataAttribute +" returning string instead");
			returnValue = 3;
		} finally {
			// The connection is opened per call above and always closed here, together with the
			// statement and the result set.
			UtilityFactory.cleanUp(con, pstm, rs);

		}

		return returnValue;
	}
	
}
