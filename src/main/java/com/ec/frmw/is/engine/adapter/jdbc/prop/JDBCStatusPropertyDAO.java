/*
 * Adds an SQL update after each retrieval to the file-backed last-fetch bookkeeping, using the
 * UPDATE_SQL adapter parameter as the template. init must run before
 * updatePropertiesAfterRetrieval, which reads that template. The last-fetch time is written to the
 * file before any SQL runs, so it stays recorded even if the update fails.
 */
package com.ec.frmw.is.engine.adapter.jdbc.prop;

import com.ec.frmw.is.engine.adapter.jdbc.connect.I_ECJdbcAdapterConnector;
import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.model.I_Row;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class JDBCStatusPropertyDAO extends FileJdbcAdapterPropertyDAO implements I_JdbcAdapterPropertyDAO {
  private String sqlTemplate;

  @Override
  public void updatePropertiesAfterRetrieval(String adapterID, List<I_Row> result, long timeMillisPreRun, I_ECJdbcAdapterConnector connector)
          throws AdapterException {
    super.updatePropertiesAfterRetrieval(adapterID, result, timeMillisPreRun, connector);
    // A template without '$' runs once with no parameters, even when result is empty. Otherwise
    // one update runs per row, so an empty result runs none.
    if (sqlTemplate.indexOf('$') == -1) {
      try {
        connector.executeUpdate(sqlTemplate, new ArrayList<Object>());
      } catch (SQLException e) {
        Logger.getLogger(getClass()).error("error executing sql :", e);
        connector.rollbackTransaction();
        throw new AdapterException("Error executin sql: ", e);
      }

    } else {
      for (I_Row r : result) {
        StringBuffer updateSql = new StringBuffer();
        List<Object> parameters = new ArrayList<>();
        char[] charA = sqlTemplate.toCharArray();
        for (int i = 0; i < charA.length; i++) {
          // Each '$N' becomes a '?' bound to column N of the row, counted from 1. For example,
          // 'UPDATE t SET done=1 WHERE id=$2' is sent as '... WHERE id=?' with the row's value at
          // index 1. A '$' must be followed by at least one digit.
          if (charA[i] == '$') {
            i++;// remove '$'
            updateSql.append('?');
            StringBuffer index = new StringBuffer();
            for (; i < charA.length && charA[i] >= '0' && charA[i] <= '9'; i++) {
              index.append(charA[i]);
            }
            int idx = Integer.parseInt(index.toString()) - 1;
            parameters.add(r.getValue(idx).getValue());
            // The digit loop stops on the first non-digit, which is copied here because the outer
            // i++ would otherwise skip it.
            if (i < charA.length) {
              updateSql.append(charA[i]);
            }

          } else {
            updateSql.append(charA[i]);
          }
        }

        try {
          connector.executeUpdate(updateSql.toString(), parameters);
        } catch (SQLException e) {
          Logger.getLogger(getClass()).error("error executing sql :", e);
          connector.rollbackTransaction();
          throw new AdapterException("Error executin sql: ", e);
        }
      }
    }
  }

  public void init(Map<String, Object> adapterParameters) {
    sqlTemplate = (String) adapterParameters.get("UPDATE_SQL");
  }
}
