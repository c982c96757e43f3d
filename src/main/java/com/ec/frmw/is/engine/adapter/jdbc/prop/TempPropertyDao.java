/*
 * In-memory, non-persistent property DAO. Retrieval updates are ignored, and lookups use the bare
 * keyword regardless of adapter id, with an empty default. setProperty is the one inherited from
 * Properties.
 */
package com.ec.frmw.is.engine.adapter.jdbc.prop;

import com.ec.frmw.is.engine.adapter.jdbc.connect.I_ECJdbcAdapterConnector;
import com.ec.frmw.is.engine.model.I_Row;

import java.util.List;
import java.util.Properties;

public class TempPropertyDao extends Properties implements I_JdbcAdapterPropertyDAO {

  @Override
  public void updatePropertiesAfterRetrieval(String adapterId, List<I_Row> result, long timeMillisPreRun, I_ECJdbcAdapterConnector connector) {

  }

  @Override
  public String getProperty(String adapterId, String keyword) {
    return super.getProperty(keyword, "");
  }
}
