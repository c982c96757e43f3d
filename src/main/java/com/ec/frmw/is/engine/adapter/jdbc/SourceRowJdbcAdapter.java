/*
 * Fetches rows from a database using SQL text that is either given directly or returned by a
 * database function at initialization. getRows splits the text on semicolons and binds each
 * $keyword$ to a user event parameter or a stored property. It runs every statement in one
 * transaction and turns each result row into a Row, placing later statements' columns after
 * earlier ones and padding gaps with empty values. The property DAO is told about the retrieval
 * before the commit. The connector is either its own, reset after every getRows, or one shared by
 * SourceJdbcAdapterCollection, which does the resetting itself.
 */
package com.ec.frmw.is.engine.adapter.jdbc;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.is.engine.adapter.I_RowAdapter;
import com.ec.frmw.is.engine.adapter.jdbc.connect.ECJdbcAdapterConnector;
import com.ec.frmw.is.engine.adapter.jdbc.connect.ECJdbcConnectorFactory;
import com.ec.frmw.is.engine.adapter.jdbc.connect.I_ECJdbcAdapterConnector;
import com.ec.frmw.is.engine.adapter.jdbc.prop.FileJdbcAdapterPropertyDAO;
import com.ec.frmw.is.engine.adapter.jdbc.prop.I_JdbcAdapterPropertyDAO;
import com.ec.frmw.is.engine.adapter.jdbc.prop.JDBCStatusPropertyDAO;
import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.model.I_Row;
import com.ec.frmw.is.engine.model.impl.Row;
import com.ec.frmw.is.engine.model.impl.RowValue;

import java.io.IOException;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class SourceRowJdbcAdapter implements I_RowAdapter {

	/**
	 * Parameter names; initializeAdapter takes the statement from the first of SQL, SQLFN, ECSQLFN
	 * and ECSQLCLOBFN that is present.
	 */
	public static final String SQL = "SQL";
	public static final String SQLFN = "SQLFN";
	public static final String ECSQLFN = "ECSQLFN";
	public static final String ECSQLCLOBFN = "ECSQLCLOBFN";
	public static final String UPDATE_SRC_SQL = "UPDATE_SQL";
	public static final String DISABLE_TRANSACTIONS = "DISABLE_TRANSACTIONS";
	
	/**
	 * Selects where getQueryFromSqlFn runs the function: EC_DATABASE uses ConnectionFactory,
	 * EXTERNAL_DATABASE uses this adapter's connector.
	 */
	private static final int EC_DATABASE = 1;
	private static final int EXTERNAL_DATABASE = 2;

	private I_ECJdbcAdapterConnector connector = new ECJdbcAdapterConnector();
	/**
	 * File-based by default; replaced by JDBCStatusPropertyDAO when UPDATE_SQL is configured, or
	 * through the setter.
	 */
	private I_JdbcAdapterPropertyDAO propDao = new FileJdbcAdapterPropertyDAO();

	/**
	 * May hold several statements separated by semicolons.
	 */
	private String sql;

	private Logger l = Logger.getLogger(SourceRowJdbcAdapter.class);

	/**
	 * Keys are stored lower-cased so keyword lookup in bindKeywords ignores case.
	 */
	private Map<String, String> userEventParameters = new HashMap<String, String>();

	/**
	 * False when the connector is shared, leaving the reset to its owner.
	 */
	private boolean resetEverySQLExec = true;

	private String adapterId;

	@Override
	public List<I_Row> getRows() throws AdapterException {
		List<I_Row> retur = new ArrayList<I_Row>();
		long millis = System.currentTimeMillis();
		try {
			List<String> sqls = prepareSql();

			//this is the next avilable column for output if several sql statement are used (functionality for mulitsource jdbc)
			int nextAvailableCol = 0;
				// One transaction covers every statement and the property update, committed
				// together at the end.
				connector.startTransaction();
			for (String sql : sqls) {

				Connection con = connector.getConnection();
				
				List<String> bindValues = new ArrayList<String>();
				// Placeholders are replaced before preparing, and bindValues is filled in the same
				// order as the question marks.
				PreparedStatement pstmt = con.prepareStatement(bindKeywords(sql, bindValues));
				ResultSet rs = null;
				try {
				for (int i = 0; i < bindValues.size(); i++) {
					// Every value is bound as a string, whatever the column type.
					pstmt.setString(i + 1, bindValues.get(i));
				}
				rs = pstmt.executeQuery();

				//for each result set
				if (rs != null) {
					ResultSetMetaData metaData = rs.getMetaData();
					int size = metaData.getColumnCount();
					while (rs.next()) {
						Row r = new Row();
						
						//for each column
						for (int i = 0; i < size; i++) {
							RowValue rv = new RowValue(rs.getObject(i + 1));
							// The offset keeps statements from overwriting each other: with a
							// first statement of 3 columns and a second of 2, the second
							// statement's values land at indexes 3 and 4.
							r.addValue(i + nextAvailableCol, rv, ";");
						}
						// Each result row becomes its own Row; rows from different statements are
						// not merged.
						retur.add(r);
					}

					nextAvailableCol += size;

					rs.close();
				}

				if (pstmt != null) {
					pstmt.close();
				}
				} finally {
					if (rs != null) {
						rs.close();
					}
					pstmt.close();
				}
			}

			// Pads every row to the full width: in the 3 plus 2 example, first-statement rows get
			// empty values at 3 and 4, second-statement rows at 0 to 2.
			for (I_Row r : retur) {
				for (int i = 0; i < nextAvailableCol; i++) {
					if (r.getValue(i) == null) {
						RowValue rowValue = new RowValue("");
						r.addValue(i, rowValue, ";");
					}
				}
			}

			// Runs before the commit, given the rows, the start time captured above and the
			// connector.
			propDao.updatePropertiesAfterRetrieval(adapterId, retur, millis, connector);
			connector.commitTransaction();
		} catch (SQLException e) {
			connector.rollbackTransaction();
			throw new AdapterException("Error parsing resultset:\r\n" + e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			connector.rollbackTransaction();
			throw new AdapterException("Error executing query:\r\n" + e.getMessage(), e);
		} finally {
			// Only an adapter that owns its connector resets it here.
			if (resetEverySQLExec) {
				connector.reset();
			}
		}
		return retur;
	}

	/**
	 * 
	 * Splits the sql into several statements using ; as separator.
	 * 
	 * @return
	 */
	private List<String> prepareSql() {
		List<String> retur = new ArrayList<String>();
		// Every semicolon splits, including one inside a quoted literal, and empty pieces are
		// dropped, so "a;;b;" yields [a, b].
		StringTokenizer t = new StringTokenizer(sql, ";");
		while (t.hasMoreElements()) {
			retur.add(t.nextToken());
		}

		return retur;
	}

	/**
	 * Replaces every $keyword$ (optionally enclosed in single quotes) with a
	 * statement parameter and adds the user event parameter or the stored
	 * property of that name to values, in order.
	 */
	private String bindKeywords(String statement, List<String> values) {
		StringBuilder r = new StringBuilder();
		int pos = 0;
		int startReplace = statement.indexOf('$');
		while (startReplace != -1) {
			int endReplace = statement.indexOf('$', startReplace + 1);
			if (endReplace == -1)
				throw new IllegalArgumentException("'$' must come in pairs error parsing string: " + statement);

			String keyword = statement.substring(startReplace + 1, endReplace);
			// User event parameters win, looked up by the lower-cased keyword; otherwise the
			// property DAO is asked with the keyword as written, scoped by adapterId.
			values.add(userEventParameters.containsKey(keyword.toLowerCase()) ? userEventParameters.get(keyword.toLowerCase()) : propDao.getProperty(adapterId, keyword));

			int from = startReplace;
			int to = endReplace + 1;
			// Quotes are swallowed only when they sit directly on both sides; the opening quote
			// must lie past pos so one already consumed by the previous keyword is not reused.
			if (from > pos && statement.charAt(from - 1) == '\'' && to < statement.length() && statement.charAt(to) == '\'') {
				from--;
				to++;
			}
			// Example: "where d > '$LAST$' and id = $ID$" becomes "where d > ? and id = ?" with
			// the LAST value, then the ID value.
			r.append(statement, pos, from).append('?');
			pos = to;
			// Searching from pos resumes after the closing marker, so markers are always read in
			// pairs.
			startReplace = statement.indexOf('$', pos);
		}
		r.append(statement.substring(pos));

		if (l.isDebugEnabled()) {
			l.debug("Resolved SQL query: " + r + " with values " + values);
		}

		return r.toString();
	}

	void setProperty(String key, String value) {
		propDao.setProperty(key, value);
	}

	@Override
	public void finalizeAdapter() throws ConfigurationException, AdapterException {
		connector.reset();
	}

	@Override
	public void initializeAdapter(Map<String, Object> adapterParameters, Map<String, Object> adapterAttributes)
			throws ConfigurationException, AdapterException {
		try {
			// Passing no connector makes this adapter create and own one.
			initializeAdapter(adapterParameters, adapterAttributes, null);
		} catch (IllegalArgumentException iae) {
			throw new ConfigurationException("Error initing adapter:" + iae.getMessage(), iae);
		}
	}

	/**
	 * 
	 * {@link #initializeAdapter(Map, Map)}, but supplied with the connector.
	 * <p>Used by the subadapter
	 * 
	 * @param adapterParameters
	 * @param adapterAttributes
	 * @param reusableConnector
	 * @throws ConfigurationException
	 * @throws AdapterException
	 */
	public void initializeAdapter(Map<String, Object> adapterParameters, Map<String, Object> adapterAttributes,
			I_ECJdbcAdapterConnector reusableConnector) throws ConfigurationException, AdapterException {

		// Sorting first means malformed Col_ keys fail before any connection is made.
		adapterParameters = sortColumns(adapterParameters);

		try {
			// A supplied connector is used as is; its transaction setting is left to whoever
			// created it.
			if (reusableConnector != null) {
				connector = reusableConnector;
				resetEverySQLExec = false;
			} else {
				connector = ECJdbcConnectorFactory.getValidConnector(adapterParameters, connector);
				connector.setTransactionEnabled(
						!"true".equalsIgnoreCase((String) adapterParameters.get(SourceRowJdbcAdapter.DISABLE_TRANSACTIONS)));
				resetEverySQLExec = true;
			}

			if (adapterParameters.containsKey(SQL)) {
				this.sql = (String) adapterParameters.get(SQL);
			} else if (adapterParameters.containsKey(SQLFN)) {
				// The function runs once here, and its returned text becomes the statement used by
				// every later getRows.
				this.sql = getQueryFromSqlFn((String) adapterParameters.get(SQLFN), EXTERNAL_DATABASE, Types.VARCHAR);
				
			// The property ECSQLFN is used to enable SQL functions belonging to the EC schema
			} else if (adapterParameters.containsKey(ECSQLFN)) {
				this.sql = getQueryFromSqlFn((String) adapterParameters.get(ECSQLFN), EC_DATABASE, Types.VARCHAR);

			// The property ECSQLCLOBFN is used to enable SQL functions (belonging to EC 
			// schema) returning CLOB. A CLOB is a character/string large object.
			} else if(adapterParameters.containsKey(ECSQLCLOBFN)){
				this.sql = getQueryFromSqlFn((String) adapterParameters.get(ECSQLCLOBFN), EC_DATABASE, Types.CLOB);
			
			} else {
				throw new ConfigurationException("Error initing adapter. Parameter " + SQL + ", " + SQLFN + " or " + ECSQLFN
						+ " must be defined");
			}

			if (adapterParameters.containsKey(UPDATE_SRC_SQL)) {
				// The new DAO gets the sorted parameter map; without UPDATE_SQL the current DAO is
				// kept.
				this.propDao = new JDBCStatusPropertyDAO();
				((JDBCStatusPropertyDAO) this.propDao).init(adapterParameters);
			}


		} catch (IllegalArgumentException iae) {
			throw new ConfigurationException("Error initing adapter:" + iae.getMessage(), iae);
		}
	}

	/**
	 * 
	 * This method is used to execute SQL functions.  
	 * 
	 * @param sqlFn
	 * @param db EC_DATABASE runs on EC database, EXTERNAL runs on external database
	 * @param returnType, should be either {@link Types#VARCHAR} or {@link Types#CLOB}.
	 * @return
	 * @throws ConfigurationException
	 */
	private String getQueryFromSqlFn(String sqlFn, int db, int returnType) throws ConfigurationException {
		Connection conn = null;
		CallableStatement stmt = null;
		String result = null;

		// Builds the JDBC escape call, e.g. pkg.get_query(1) gives { ? = call pkg.get_query(1)},
		// with the result as out parameter 1.
		String sql92FunctionCall = "{ ? = call " + sqlFn + "}";
		
		if (l.isDebugEnabled()) {
			l.debug("Get dynamic SQL query from " + (db == EC_DATABASE?"EC":"external") + " database: " + sql92FunctionCall);
		}

		try {
			// EC_DATABASE takes a connection from ConnectionFactory, which may throw
			// NamingException; otherwise the adapter's connector supplies it.
			conn = (db == EC_DATABASE?ConnectionFactory.getConnection():connector.getConnection());
			stmt = conn.prepareCall(sql92FunctionCall);
			stmt.registerOutParameter(1, returnType);
			stmt.execute();

			if(returnType == Types.CLOB) {
				Clob clob = stmt.getClob(1);
				
				// A null CLOB leaves the result null.
				if(clob != null) {
					Reader reader = clob.getCharacterStream();
					try {

					int buflen = 8192;
					char[] buffer = new char[buflen];
					StringBuffer data = new StringBuffer();
					int read = 0;
					// Reads the CLOB in 8192-character chunks until read returns no more
					// characters.
					while ((read = reader.read(buffer, 0, buflen)) > 0) {
						data.append(buffer, 0, read);
					}
					result = data.toString();
					} finally {
						reader.close();
					}
				}
			} else {
				result = stmt.getString(1);
			}

		} catch (SQLException e) {
			throw new ConfigurationException("Failed to execute SQL function using SQL92 escape syntax: " + sql92FunctionCall + ".", e);

		} catch (NamingException e) {
			throw new ConfigurationException("Failed to execute SQL function using SQL92 escape syntax: " + sql92FunctionCall + ".", e);
			
		} catch (IOException e) {
			throw new ConfigurationException("Failed to read CLOB from SQL function using SQL92 escape syntax: " + sql92FunctionCall + ".", e);
			
		} finally {
			if(db == EC_DATABASE) {
				ConnectionFactory.cleanUp(conn, stmt, null);
			} else {
				try {
					if (stmt != null) {
						stmt.close();
					}
					// The connector is reset here even when a collection supplied it.
					connector.reset();
				} catch (SQLException e) {
					throw new ConfigurationException("Failed to close statement and/or connection. ", e);
				}
			}
		}

		if (l.isDebugEnabled()) {
			l.debug("Dynamic SQL query: " + result);
		}

		return result;
	}

	/**
	 * Same ordering as in SourceJdbcAdapterCollection: other keys first in their original order,
	 * then Col_ keys by number, e.g. Col_2 before Col_10.
	 */
	private Map<String, Object> sortColumns(Map<String, Object> adapterParameters) throws ConfigurationException {
		Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
		Map<String, Object> colMap = new LinkedHashMap<String, Object>();
		Set<String> keySet = adapterParameters.keySet();
		for (String key : keySet) {
			if (key.startsWith("Col_")) {
				colMap.put(key, adapterParameters.get(key));
			} else {
				resultMap.put(key, adapterParameters.get(key));
			}
		}
		List<String> colHeaderList = new LinkedList<String>(colMap.keySet());
		try {
			Collections.sort(colHeaderList, new ColumnHeaderComparator());
		} catch (ClassCastException e) {
			throw new ConfigurationException("Column names not properly set: ", e);
		}
		for (String key : colHeaderList) {
			resultMap.put(key, adapterParameters.get(key));
		}
		return resultMap;
	}

	/**
	 * Numeric comparison of the Col_ suffix; a non-numeric suffix becomes ClassCastException,
	 * which sortColumns turns into ConfigurationException.
	 */
	class ColumnHeaderComparator implements Comparator {

		@Override
		public int compare(Object arg0, Object arg1) {
			try {
				String col1 = (String) arg0;
				String col2 = (String) arg1;
				String col1Number = col1.substring("Col_".length());
				String col2Number = col2.substring("Col_".length());
				int res = new Integer(Integer.parseInt(col1Number)).compareTo(new Integer(Integer.parseInt(col2Number)));
				return res;
			} catch (Exception e) {
				throw new ClassCastException("columns does not have correct format: " + arg0 + ", " + arg1);
			}

		}

	}

	@Override
	public String getAdapterId() {
		return adapterId;
	}

	@Override
	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	/**
	 * For testsing the connector can be set manually to override jndi lookups etc.
	 * 
	 * @param mockedConnector
	 */
	void overrideJDBCConnector(I_ECJdbcAdapterConnector mockedConnector) {
		// Swaps the connector without touching resetEverySQLExec, so reset behavior still follows
		// the last initialization.
		this.connector = mockedConnector;
	}

	/**
	 * Replaces the property DAO used for substitutions and updates after retrieval
	 * 
	 * @param jdbcAdapterPropertyDAO
	 */
	public void setJdbcAdapterProperyDAO(I_JdbcAdapterPropertyDAO jdbcAdapterPropertyDAO) {
		// Takes effect for later binds and post-retrieval updates; a later initializeAdapter with
		// UPDATE_SQL replaces it again.
		this.propDao = jdbcAdapterPropertyDAO;
	}

	public void setSQL(String getSamplesSQL) {
		// Replaces the statement text without touching the connector or DAO; semicolons still
		// split it in getRows.
		this.sql = getSamplesSQL;
	}

	public boolean isTestCase() {
		return false;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public void setUserEventParameters(Map<String, String> nameByValue) {
		// The map is rebuilt, so earlier values are dropped; keys are lower-cased, e.g. Plant
		// becomes plant and then matches $PLANT$ or $plant$.
		this.userEventParameters = new HashMap<String, String>();
		for (String name : nameByValue.keySet()) {
			this.userEventParameters.put(name.toLowerCase(), nameByValue.get(name));
		}
	}
}
