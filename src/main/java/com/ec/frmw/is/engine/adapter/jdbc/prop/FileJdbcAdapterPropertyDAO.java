/*
 * Thin DAO over the shared PropFileHolder singleton. Reads, writes and post-retrieval updates all
 * go to that one process-wide properties object, so every instance sees the same values.
 */
package com.ec.frmw.is.engine.adapter.jdbc.prop;

import com.ec.frmw.is.engine.adapter.jdbc.connect.I_ECJdbcAdapterConnector;
import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.model.I_Row;

import java.util.List;

import org.apache.log4j.Logger;

public class FileJdbcAdapterPropertyDAO implements I_JdbcAdapterPropertyDAO {
  private static Logger log = Logger.getLogger(FileJdbcAdapterPropertyDAO.class);

  /**
   * Each construction reloads the properties file into the shared holder, so a new DAO picks up
   * edits made to the file on disk; entries that are missing from the file are kept.
   */
  public FileJdbcAdapterPropertyDAO() {
    PropFileHolder.gI().flushInstance();
  }

  @Override
  public String getProperty(String adapterId, String keyword) {
    return PropFileHolder.gI().getPropertyO(adapterId, keyword);
  }

  private void updatePropertiesAfterRetrieval(String adapterID, List<I_Row> result, long timeMillisPreRun) throws AdapterException {
    PropFileHolder.gI().updatePropertiesAfterRetrieval(adapterID, result, timeMillisPreRun);
  }

  @Override
  public void updatePropertiesAfterRetrieval(String adapterID, List<I_Row> result, long timeMillisPreRun, I_ECJdbcAdapterConnector connector) throws AdapterException {
    updatePropertiesAfterRetrieval(adapterID, result, timeMillisPreRun);
  }

  @Override
  public Object setProperty(String key, String value) {
    return PropFileHolder.gI().setProperty(key, value);
  }
}
