package com.ec.frmw.is.engine.data;

import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.SystemException;
import com.ec.frmw.is.engine.util.DSTInfo;
import com.ec.frmw.is.engine.util.I_DSTInfo;
import com.ec.frmw.is.engine.util.UtilityFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Loads the daylight saving time changes and the default offset of every time zone region into one
 * I_DSTInfo.
 */
public class TimeZoneDAO {

  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");


  /**
   * Reads the daylight saving time changes and the default offset of every time zone region.
   *
   * @param systemId the system to connect to
   * @return the collected daylight saving time info
   * @throws ConfigurationException if the database access fails or a time zone has no default offset
   * @throws SystemException
   */
  public static I_DSTInfo getDSTInfo(String systemId) throws ConfigurationException, SystemException {

    final Logger logger = Logger.getLogger(TimeZoneDAO.class);

    Connection con = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    String timeZone = null;
    I_DSTInfo dstInfo = new DSTInfo();

    logger.debug("Trying to retrieve info about daylight saving time");

    try {
      con = UtilityFactory.createConnection(systemId);

      String timezoneSQL = "select distinct TIME_ZONE_REGION from v_daylight_saving_changes";
      pstmt = con.prepareStatement(timezoneSQL);
      rs = pstmt.executeQuery();
      // Regions are collected first, so the first result set is closed before the statement is
      // reused for the per-region queries.
      List<String> timeZones = new LinkedList<String>();

      while (rs.next()) {
        timeZone = rs.getString(1);
        logger.debug("Adding timezone: " + timeZone);
        timeZones.add(timeZone);
      }

      rs.close();
      pstmt.close();

      String sql = "select FROM_DATE_UTC, OFFSET from v_daylight_saving_changes"
          + " where TIME_ZONE_REGION = ?";
      // One prepared statement serves every region; only the bound region changes between
      // executions.
      pstmt = con.prepareStatement(sql);

      // Add the dst changes for each of the timezones.
      for (String timezone : timeZones) {
        pstmt.setString(1, timezone);
        rs = pstmt.executeQuery();

        // Adding the change times
        while (rs.next()) {
          Date daytime = rs.getTimestamp(1);
          int offset = rs.getInt(2);
          logger.debug("Adding for timezone: " + timezone + " Daytime: " + daytime + " offset: "
              + offset);
          dstInfo.addTime(daytime, offset, timezone);
        }
        rs.close();
        // Set to null so cleanUp in the finally block gets no already closed result set if a later
        // query fails.
        rs = null;
      }
      pstmt.close();

      // Setting default offset for each time zone.
      // The default offset is the offset for the region when the daylight saving time is not in
      // effect.
      String defaultOffsetSQL =
          "select EcDp_Date_Time.getTZoffsetInDays(EcDp_Date_Time.getAltTZDefaultOffset(?))*24 from dual";
      pstmt = con.prepareStatement(defaultOffsetSQL);

      double defaultOffset;
      for (String timezone : timeZones) {
        pstmt.setString(1, timezone);
        rs = pstmt.executeQuery();

        // -100.0 marks "no row returned". The query converts days to hours, so 0.0833 days gives
        // 2.0. If several rows come back, the last one wins.
        defaultOffset = -100.0;
        while (rs.next()) {
          defaultOffset = rs.getDouble(1);
        }
        rs.close();
        rs = null;

        // One region without a default offset aborts the whole load, and no partial result is
        // returned.
        if (defaultOffset != -100.0) {
          logger.debug("setting default offset for timezone: " + timezone + " to: " + defaultOffset);
          dstInfo.setDefaultOffset(defaultOffset, timezone);
        } else {
          throw new ConfigurationException("Found no defaultoffset for timezone " + timezone);
        }
      }
    } catch (SQLException e) {
      throw new ConfigurationException("Failed to retrieve DST information from database", e);
    } catch (ParseException e) {
      throw new ConfigurationException(
          "Failed to retrieve DST information from database due to wrong date formate", e);
    } finally {
      // Closes whatever is still open, on both the normal and the exception paths.
      UtilityFactory.cleanUp(con, pstmt, rs);
    }

    return dstInfo;
  }
}
