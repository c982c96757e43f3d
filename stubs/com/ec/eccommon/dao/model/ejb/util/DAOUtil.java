// Stand-in for the platform's DAO lookup.
package com.ec.eccommon.dao.model.ejb.util;

import javax.naming.NamingException;

public class DAOUtil {

    public static DAO getDAO() throws NamingException {
        return new DAO();
    }
}
