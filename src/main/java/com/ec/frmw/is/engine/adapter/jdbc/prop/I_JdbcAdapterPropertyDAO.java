/*
 * Contract for per-adapter state used by the JDBC adapter: reading a value by adapter id and
 * keyword, recording a finished retrieval with its rows and pre-run time, and setting a raw key.
 */
package com.ec.frmw.is.engine.adapter.jdbc.prop;

import com.ec.frmw.is.engine.adapter.jdbc.connect.I_ECJdbcAdapterConnector;
import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.model.I_Row;

import java.util.List;

public interface I_JdbcAdapterPropertyDAO {
  String getProperty(String adapterId, String keyword);

  void updatePropertiesAfterRetrieval(String adapterId, List<I_Row> result, long timeMillisPreRun, final I_ECJdbcAdapterConnector connector) throws AdapterException;

  Object setProperty(String key, String value);
}
