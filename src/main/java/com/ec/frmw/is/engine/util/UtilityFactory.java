/*
 * Static access to container services: a JNDI lookup of the aggregation service EJB and, in the
 * deprecated methods, pass-throughs to ConnectionFactory for opening and closing JDBC resources.
 * The two public static fields are mutable global state that any caller can set.
 */
package com.ec.frmw.is.engine.util;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.SystemException;
import com.ec.frmw.is.engine.process.ejb.AggServiceEJB;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Utility factory for all which "service" related utility methods resides.
 *
 */

public class UtilityFactory {


    public static boolean isInContainer = false;
    public static I_DSTInfo dstInfo = null;

    public static AggServiceEJB getAggServiceEJB() throws SystemException {
        try {
            // Looks up AggServiceEJB.JNDI_APP_NAME through JNDI on each call; a NamingException is
            // wrapped in SystemException with the cause kept.
            return (AggServiceEJB) InitialContext.doLookup(AggServiceEJB.JNDI_APP_NAME);
        }catch(NamingException ne){
            throw new SystemException("NamingException while trying to get agg service: ", ne);
        }
    }

    /**
     * @deprecated
     */
    @Deprecated
    public static void cleanUp(Connection con, Statement st, ResultSet rs) throws ConfigurationException{
        ConnectionFactory.cleanUp(con, st, rs);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public static Connection createConnection(String strSystemId)
        throws SystemException {

        Connection conn = null;
        try {
            // SQL and naming failures from the factory are both wrapped in SystemException, which
            // keeps the original exception as its cause.
            conn = ConnectionFactory.getConnection();
        } catch (SQLException | NamingException ex) {
            throw new SystemException("create connection", ex);
        }

        return conn;
    }

}
