package com.ec.frmw.is.ext.factory;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOClass;
import com.ec.eccommon.dao.model.ejb.ecdb.DaoMetaClassEJB;
import com.ec.eccommon.dao.model.ejb.util.DAO;
import com.ec.eccommon.dao.model.ejb.util.DAOUtil;
import com.ec.eccore.util.security.ObjectAccessInfo;
import com.ec.eccore.util.security.ObjectAccessMgr;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * A utility class providing static methods for creating additional objects such
 * as connections
 * 
 */
public class UtilityFactory {
	/**
	 * Cached DAO, filled on the first successful createDAO call. It stays null after a failed
	 * lookup, so the next call retries.
	 */
	private static DAO ecDAO = null;

	private static DaoMetaClassEJB ecDAOMetaClass = null;

	/**
	 * Per-class-name cache of DAOClass objects. Entries are added on first lookup and never
	 * removed.
	 */
	private static Map<String, DAOClass> ecDAOClasses = Collections
			.synchronizedMap(new HashMap<String, DAOClass>());

	private static Logger log = Logger.getLogger(UtilityFactory.class);

	/**
	 * Outside a container a null connection is accepted and ignored.
	 */
	public static void cleanUp(Connection con) throws ExecutionException {
		if (isInContainer()) {
			ConnectionFactory.cleanUp(con);
		} else {
			try {
				if (con != null) {
					con.close();
				}

			} catch (SQLException e) {
				throw new ExecutionException(
						"Could not close database connection");
			}
		}
	}

	/**
	 * Closes in reverse order of creation: result set, statement, then connection. Null arguments
	 * are skipped. The first SQLException aborts, and the remaining resources stay open.
	 */
	public static void cleanUp(Connection con, Statement st, ResultSet rs)
			throws ExecutionException {
		if (isInContainer()) {
			ConnectionFactory.cleanUp(con, st, rs);
		} else {
			try {
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
				throw new ExecutionException(
						"Could not close database connection");
			}
		}
	}

	/**
	 * Outside a container both arguments must be non-null. The result set is closed before the
	 * statement.
	 */
	public static void cleanUp(Statement st, ResultSet rs)
			throws ExecutionException {
		if (isInContainer()) {
			ConnectionFactory.cleanUp(st, rs);
		} else {
			try {
				rs.close();
				st.close();
			} catch (SQLException e) {
				throw new ExecutionException(
						"Could not close database statement or result set");
			}
		}
	}

	/**
	 * Creates a object access info.
	 * 
	 * @return The object access info
	 * @throws ConfigurationException
	 *             Error while retrieving the objct access info
	 */
	public static ObjectAccessInfo createAccessObjectInfo()
			throws ConfigurationException {
		// EJB and naming failures both surface as ConfigurationException, without the original
		// cause.
		ObjectAccessInfo oai = null;
		try {
			oai = ObjectAccessMgr.getObjectAccessInfo();

		} catch (EJBException e) {
			throw new ConfigurationException(
					"Could not retrieve the object access info");
		} catch (NamingException e) {
			throw new ConfigurationException(
					"Could not retrieve the object access info");
		}
		return oai;
	}

	/**
	 * Creates a database connection. If used inside the application server,
	 * the connection is retrieved from the server. In all other environments
	 * null is returned.
	 * 
	 * @return The connection
	 * @throws ExecutionException
	 *             Connection aqcuirement error
	 * @throws ConfigurationException
	 *             Connection configuration error
	 */
	public static Connection createConnection() throws ExecutionException,
			ConfigurationException {
		// Outside a container this returns null, so callers must handle a null connection.
		Connection con = null;
		if (isInContainer()) {
			try {
				con = ConnectionFactory.getConnection();
			} catch (SQLException e) {
				throw new ExecutionException(
						"Could not retrieve connection from application server");
			} catch (NamingException e) {
				throw new ExecutionException(
						"Could not retrieve connection from application server");
			}
		}
		return con;
	}

	/**
	 * Create an instance of a data access object. The instance is cached after
	 * the first retrieval.
	 * 
	 * @return The DAO
	 * @throws ConfigurationException
	 *             Configuration exception
	 * @throws ExecutionException
	 *             Execution exception
	 */
	public static DAO createDAO() throws ConfigurationException,
			ExecutionException {
		try {
			log.info("Retrieving DAO...");

			// The lookup runs only once per process, but "Retrieving DAO..." is logged on every
			// call.
			if (ecDAO == null) {
				ecDAO = DAOUtil.getDAO();
				log.info("DAO successfully retrieved");
			}

		} catch (ClassCastException e) {
			throw new ExecutionException(
					"Could not retrieve the Data Access Object (DAO)");
		} catch (EJBException e) {
			throw new ExecutionException(
					"Could not retrieve the Data Access Object (DAO)");
		} catch (NamingException e) {
			throw new ExecutionException(
					"Could not retrieve the Data Access Object (DAO)");
		}
		return ecDAO;
	}

	/**
	 * Create a class object that contains meta information on an entity
	 * (table).
	 * 
	 * @param className
	 *            The class name of the entity
	 * @return The data access object class
	 * @throws CreateException
	 *             The class name was not valid
	 * @throws FinderException
	 *             Could not retrieve class
	 * @throws ExecutionException
	 *             Could not create class
	 * @throws ConfigurationException
	 *             Invalid configuration
	 */
	public static DAOClass createDAOClassObject(String className)
			throws CreateException, FinderException, ExecutionException,
			ConfigurationException {
		DAOClass daoClass = null;
		// A null result from getClassObject is stored, but get still returns null for it, so that
		// name is looked up again on every call.
		if ((daoClass = ecDAOClasses.get(className)) == null) {
			daoClass = DaoMetaClassEJB.getInstance().getClassObject(className);
			UtilityFactory.ecDAOClasses.put(className, daoClass);
		}
		return daoClass;
	}

	/**
	 * Will return true if this process is running inside an application server
	 * or not.
	 * 
	 * @return True if in container
	 */
	public static boolean isInContainer() {
		// Only the exact, case-sensitive value "N" means outside a container. A missing property
		// or any other value, such as "n" or "no", counts as inside.
		String inContainer = System.getProperty("inContainer");
		if (inContainer != null && inContainer.equals("N")) {
			return false;
		} else {
			return true;
		}
	}
}
