package com.ec.frmw.is.engine.adapter;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOClass;
import com.ec.eccore.controller.event.ErrorObject;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.SystemException;

import java.util.Map;

/**
 * An adapter writing the rows of a class (names and values of its attributes) to its table.
 */
public interface I_ClassAdapter extends I_Adapter {

    ErrorObject changeClassData(String className, String[] attributeList, Object[] attributeValues, DAOClass daoClass,
            Map<String, String> nonDAOColumns) throws ConfigurationException, SystemException;
}
