/*
 * Runs a configured PL/SQL procedure through JDBC `{CALL ...}` escape syntax, either with no
 * arguments or with one positional argument per value of a staging row. The constructor checks and
 * stores the procedure path, and each call later builds its call text from that path. A call then
 * prepares the statement, binds values if there are any, executes, and hands the statement to
 * `ConnectionFactory.cleanUp` in `finally`. Any `SQLException` is logged through `SolutionLogger`
 * and rethrown wrapped in a `UserExitException`, so callers see one exception type.
 */
package com.ec.ecdm.is.advancedexcel.userexit;

import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.ecdm.is.advancedexcel.exception.UserExitException;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingRow;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class PLSQLUserExit implements UserExit {
	
	private String userExitPath = null;
	private static Logger log =  Logger.getLogger(PLSQLUserExit.class);
	public PLSQLUserExit(String userExitPath) throws UserExitException {
		// The path is pasted straight into the call text, so it is checked before being stored,
		// and a rejected path means no instance is created; CR/LF are stripped before the path is
		// echoed into the exception message.
		if(!TextResourceHelper.isValidSqlFunctionName(userExitPath)){
			throw new UserExitException("Invalid user exit path: "+TextResourceHelper.removeCRLF(userExitPath));
		}
		this.userExitPath = userExitPath;
	}

	
	public void performUserExit(Connection con) throws UserExitException{
		CallableStatement ct = null;
		
		String sql = createCallableSQL();
		
		try {
			if(log.isDebugEnabled()){
				log.debug("Preparing call against database with SQL: "+ sql);
			}
			// Only the statement is given to cleanUp below; the connection passed in is never
			// closed or committed here.
			ct = con.prepareCall(sql);
			ct.execute();
			
		} catch (SQLException e) {
			String errorMessage = "Could not perform user exit because of problems with package call.";
			String recommendation = "Please check that the configured package call exists and that it doesn't require any input parameters.";
			SolutionLogger.error(log, errorMessage , recommendation,e);
			throw new UserExitException(errorMessage,e);
		}
		finally{
			ConnectionFactory.cleanUp(ct, null);
		}
	}
	
	public void performUserExit(Connection con, StagingRow stagingRow) throws UserExitException{
		
		CallableStatement ct = null;
		
		// For a row with three names this yields `{CALL path(?, ?, ? )}`; the placeholder count
		// comes from `getNames()`, while the binding loop below is driven by `getSamples()`.
		String sql = createCallableSQL(stagingRow);
		
		
		try {
			
			if(log.isDebugEnabled()){
				log.debug("Preparing call against database with SQL: "+ sql);
			}
			ct = con.prepareCall(sql);
			
			// add the input parameter to the call object

			Class classes[] = stagingRow.getClasses();
			Object[] sample = stagingRow.getSamples();
			// JDBC parameters are 1-based, hence `i+1`, and each value's declared class, compared
			// by canonical name ignoring case, picks the setter and the SQL type used for nulls.
			for(int i = 0; i < sample.length; i++) {	
				Object value = sample[i];
				if(classes[i].getCanonicalName().equalsIgnoreCase("java.lang.String")){					// String
					if (value!=null){
						ct.setString(i+1, (String) value);
					}else{
						ct.setNull(i+1, Types.VARCHAR);
					}
				}else if(classes[i].getCanonicalName().equalsIgnoreCase("java.lang.Integer")){			// Integer
					if (value!=null){
						ct.setInt(i+1, (Integer) value);
					}else{
						ct.setNull(i+1, Types.INTEGER);
					}
				}else if(classes[i].getCanonicalName().equalsIgnoreCase("java.lang.Double")){			// Double
					if(value!=null){
						ct.setDouble(i+1, (Double)value);
					}else{
						ct.setNull(i+1, Types.DOUBLE);
					}
				}else if(classes[i].getCanonicalName().equalsIgnoreCase("java.util.Date")){				// Date
					if(value!=null){
						// A `java.util.Date` is bound as a Timestamp, so the time of day is kept,
						// while a null date is bound with `Types.DATE`.
						ct.setTimestamp(i+1, new Timestamp(((Date)value).getTime()));
					}else{
						ct.setNull(i+1, Types.DATE);
					}
				}else{
					String errorMessage = "Could not perform user exit because data type for sample value ("+sample[i]+") is not supported.";
					String recommendation = "Please check that the configured package call exists and that the expected input parameters are correct.";
					SolutionLogger.error(log, errorMessage , recommendation);
					// This `UserExitException` is not a `SQLException`, so the catch below does
					// not handle it; it leaves the method directly, with `finally` still releasing
					// the statement.
					throw new UserExitException(errorMessage);
				}
			}


			
			ct.executeUpdate();
			
		} catch (SQLException e) {
			String errorMessage = "Could not perform user exit because of problems with package call.";
			String recommendation = "Please check that the configured package call exists and that the expected input parameters are correct.";
			SolutionLogger.error(log, errorMessage , recommendation, e);
			throw new UserExitException(errorMessage,e);
		}
		finally{
			ConnectionFactory.cleanUp(ct, null);
		}
	}
	
	
	

	/**
	 * Help method to generate the SQL called prepare a database call for the plsql call without input parameters
	 */
	private String createCallableSQL() {
		StringBuffer sb = new StringBuffer();
		sb.append("{CALL ");
		sb.append(this.userExitPath);
		sb.append("()}");
		String sql = sb.toString();
		return sql;
	}

	/**
	 * Help method to generate the SQL called prepare a database call for the plsql call
	 */
	private String createCallableSQL(StagingRow stagingRow) {
		StringBuffer sb = new StringBuffer();
		sb.append("{CALL ");
		sb.append(this.userExitPath);
		sb.append("(");
		String[] names = stagingRow.getNames();
		for(int i = 0; i < names.length; i++){
			if(i != 0){
				sb.append(", ");
			}
			sb.append("?");
		}
		sb.append(" )}");
		String sql = sb.toString();
		return sql;		
	}

	public void performUserExit(Connection con, List<StagingRow> stagingRows) throws UserExitException{
		// Rows run one call each, in list order, on the same connection; the first failure stops
		// the loop, and rows already called are not undone here; an empty list makes no call.
		for (int i = 0; i < stagingRows.size(); i++) {
			StagingRow row = stagingRows.get(i);
			performUserExit(con, row);
		}
	}

}
