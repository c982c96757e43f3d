// Stand-in for the platform DAO's checked failure.
package com.ec.eccommon.dao.model.ejb.ecdb;

public class DAOException extends Exception {

    private static final long serialVersionUID = 1L;

    public DAOException(String message) {
        super(message);
    }
}
