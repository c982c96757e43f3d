/*
 * Resolves a Java class name to the one URL with the highest access level. The first lookup runs
 * one SQL join and caches every URL for each class name. Later lookups read only that cache and
 * rate each URL through the injected ObjectAccessInfo, so setObjectAccessInfo must be called
 * first.
 */
package com.ec.frmw.is.ext.ec.security;

import com.ec.eccore.util.security.ObjectAccessInfo;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.ext.factory.UtilityFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class is used to check access rights to individual
 * Java classes. It builds up a Map where classnames as keys are
 * mapped to all known corresponding URL's and picks the URL
 * with the highest access level.
 */
public class ACLChecker implements IACLChecker {
  private ObjectAccessInfo accessInfo;
  /**
   * Null until the first lookup, then never reloaded.
   */
  private Map<String, List> classUrls = null;

  private static Logger log = Logger.getLogger(ACLChecker.class);


  /**
   * Returns the url with the highest access level for the given class.
   */
  public String getClassMaxAccessURL(String className) throws ExecutionException, ConfigurationException {
    // Only levels above 0 can win. A known class whose URLs all score 0 or less yields null, while
    // an unknown class yields an empty string. On equal levels the earlier URL in the list wins
    // because the test is strict.
    int maxLevel = 0;
    String maxUrl = null;

    if (classUrls == null)
      createClassUrls();
    List<String> urls = classUrls.get(className);
    if (urls != null) {
      for (String url : urls) {
        int accessLevel = accessInfo.getAccessLevel(url);
        if (accessLevel > maxLevel) {
          maxLevel = accessLevel; maxUrl = url;
        }
      }
    } else {
      maxUrl = "";
    }
    return maxUrl;
  }

  private void createClassUrls() throws ExecutionException, ConfigurationException {
    // Each row concatenates the business function, component and action URL parts into one URL,
    // and distinct drops repeated class and URL pairs.
    String sql = "select distinct c.class_name, b.URL||c.url||d.url ";
    sql = sql + "from business_function b, bf_component c, bf_component_action d ";
    sql = sql + "where b.bf_code = c.bf_code and c.class_name is not null and ";
    sql = sql + "d.bf_component_no = c.bf_component_no";

    Statement st = null; ResultSet rs = null;
    Map<String, List> loadedUrls = new HashMap<String, List>();
    Connection con = null;

    try {
      con = UtilityFactory.createConnection();
      st = con.createStatement();
      rs = st.executeQuery(sql);

      while (rs.next()) {
        String className = rs.getString(1);
        String url = rs.getString(2);
        List<String> urls = null;

        if (loadedUrls.containsKey(className))
          urls = loadedUrls.get(className);
        else {
          urls = new LinkedList<String>();
          loadedUrls.put(className, urls);
        }
        urls.add(url);
      }
      // Assigned only after every row is read, so a failed load leaves the cache null and the next
      // lookup tries again.
      classUrls = loadedUrls;
    } catch (SQLException e) {
      throw new ExecutionException(e.getMessage());
    } finally {
      UtilityFactory.cleanUp(con, st, rs);
    }
  }

  public void setObjectAccessInfo(ObjectAccessInfo accessInfo) {
    this.accessInfo = accessInfo;
  }
}
