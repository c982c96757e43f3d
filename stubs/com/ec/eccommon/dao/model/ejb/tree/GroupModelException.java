// Stand-in for the platform's failure to build a group model (object navigation tree).
package com.ec.eccommon.dao.model.ejb.tree;

public class GroupModelException extends Exception {

    private static final long serialVersionUID = 1L;

    public GroupModelException(String message) {
        super(message);
    }
}
