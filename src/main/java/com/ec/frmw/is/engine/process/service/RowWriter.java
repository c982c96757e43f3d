/*
 * Declares one operation that takes a DTO of rows and an ErrorObject and returns a list of rows,
 * reporting SQL, naming and configuration failures as checked exceptions.
 */
package com.ec.frmw.is.engine.process.service;

import com.ec.eccore.controller.event.ErrorObject;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.model.I_DataTransferObject;
import com.ec.frmw.is.engine.model.I_Row;

import java.sql.SQLException;
import java.util.List;

import javax.naming.NamingException;

public interface RowWriter {

    /**
     * Process the incoming RowDto
     * 
     * @param dto
     * @param errorObject
     * @return
     */
    public List<I_Row> process(I_DataTransferObject dto, ErrorObject errorObject) throws SQLException, NamingException, ConfigurationException;
}
