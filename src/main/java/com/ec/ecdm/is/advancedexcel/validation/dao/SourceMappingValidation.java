/*
 * Validates the import source mapping set up for one interface code, as stored in the
 * imp_source_mapping, imp_source_path and imp_source_interface tables. Each protected method runs
 * one JDBC query on the caller's Connection, checks each returned row, and returns null when it
 * found nothing wrong or a readable message describing a failure. Rows are checked through private
 * helpers. Path origins are checked by navigation type: <column>.<line> integers for CSV and
 * fixed-width text, and <sheet>.<cell> with an alphanumeric cell for Excel and XML. ROWS:<CODE>
 * and COLUMNS:<CODE> keys are looked up against the codes of the same interface. The sql field is
 * rewritten by every query, and the statusInfo field holds results for some methods, so calls on
 * one instance share that state.
 */
package com.ec.ecdm.is.advancedexcel.validation.dao;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class SourceMappingValidation {

  /**
   * Every query method logs its SQL text at debug level and any SQL failure at fatal level through
   * this logger.
   */
  private static Logger  log                = Logger.getLogger(SourceMappingValidation.class);

  /**
   * Holds the text of the query about to run. Each query method, and validateThisKey for every key
   * it looks up, overwrites it before preparing, so after a call it holds the last query that ran.
   */
  private String         sql                = null;
  /**
   * Result slot written by validateKeyList, validatePathOrigin, validateSourceTypes and
   * validateOriginForXML, which declare no local of this name. Every other method uses a local
   * variable or parameter that shadows it.
   */
  private String         statusInfo         = null;

  /*
   * Method to validate the path origin for Text csv source
   */
  private String validateOriginForCSV(String pathOrigin, String interfaceCode, String statusInfo) {


    // Returns the statusInfo passed in unchanged when every check passes, and a message otherwise.
    // A missing dot fails at once, before any split is tried.
    int index = pathOrigin.indexOf(".");

    if (index == -1) {
      statusInfo = "Interface:" + interfaceCode + ", Path Origin: " + pathOrigin + " > Validation failed. Path Origin must be in this format: <column number>.<line number>";
    } else {

      // Splitting on a literal dot drops trailing empty parts. So "3." gives one part and "3.4.5"
      // gives three, and both fail the length check, while ".4" gives ["", "4"] and goes on to the
      // parse step.
      String[] split = pathOrigin.split("\\.");
      if (split.length != 2) {
        statusInfo = "Interface:" + interfaceCode + ", Path Origin: " + pathOrigin
            + " > Validation failed. Path Origin must be in this format: <column number>.<line number>";
      } else {
        // Only whether both parts parse as int matters; the values are discarded. Signs are
        // accepted, so "-1.2" passes. An empty part as in ".4", a letter as in "A.4", or a number
        // beyond int range throws and gives the integer message.
        try {
          Integer.parseInt(split[0]);
          Integer.parseInt(split[1]);
        } catch (NumberFormatException nfe) {
          statusInfo = "Interface:" + interfaceCode + ", Path Origin: " + pathOrigin
              + " > Validation failed. Path Origin must be in this format: <column number>.<line number> where each of the numbers are given as integers";

        }

      }
    }
    return statusInfo;
  }


  /*
   * Method to validate the path origin for Excel source
   */
  private String validateOriginForExcel(String pathOrigin, String interfaceCode, String statusInfo) {

    // The part before the first dot, the sheet name, is not checked at all, so ".A1" passes. The
    // part after it must be non-empty, contain no further dot and hold only ASCII digits and
    // letters. The statusInfo passed in comes back unchanged when all of this holds.
    String right = null;
    int index = pathOrigin.indexOf(".");

    if (index == -1) {
      statusInfo = "Interface:" + interfaceCode + ", Path Origin: " + pathOrigin + " > Validation failed. Path Origin must be in this format: <sheet name>.<cell name>";
    } else {

      // Everything after the first dot is the cell name. For example, "Sheet1.A1" gives "A1", and
      // "Sheet1." gives the empty string that is rejected below.
      right = pathOrigin.substring(index + 1);
      if ("".equals(right)) {
        statusInfo = "Interface:"
            + interfaceCode
            + ", Path Origin: "
            + pathOrigin
            + " > Validation failed. Path Origin must be in this format: <sheet name>.<cell name>. \"Cell name\" can not be empty";
      } else {

        // A second dot fails the format, so the sheet name itself cannot contain a dot:
        // "My.Sheet.A1" leaves "Sheet.A1" as the cell name and fails.
        index = right.indexOf(".");
        if (index == -1) {
          int c;
          // Stops at the first character outside 48..57, 65..90 and 97..122. For example, "A$1"
          // fails on '$' (36 < 48), and "Bé" fails through the above-122 branch, while "A1" and
          // "b12" pass.
          for (int i = 0; i < right.length(); i++) {

            // c stores the ASCII char code of the character at index i
            c = ((int) right.charAt(i));

            // Next, we check for invalid characters checking if the char
            // is different than numbers, uppercase and lowercase letters
            if (c < 48) {
              statusInfo = "Interface:" + interfaceCode + ", Path Origin: " + pathOrigin + " > Validation failed. \"Cell name\" contains invalid character";
              break;
            } else if (c > 57 && c < 65) {
              statusInfo = "Interface:" + interfaceCode + ", Path Origin: " + pathOrigin + " > Validation failed. \"Cell name\" contains invalid character";
              break;
            } else if (c > 90 && c < 97) {
              statusInfo = "Interface:" + interfaceCode + ", Path Origin: " + pathOrigin + " > Validation failed. \"Cell name\" contains invalid character";
              break;
            } else if (c > 122) {
              statusInfo = "Interface:" + interfaceCode + ", Path Origin: " + pathOrigin + " > Validation failed. \"Cell name\" contains invalid character";
              break;
            }

          }

        } else {
          statusInfo = "Interface:" + interfaceCode + ", Path Origin: " + pathOrigin + " > Validation failed. Path Origin must be in this format: <sheet name>.<cell name>";
        }

      }
    }
    return statusInfo;
  }

  /*
   * Method to validate the path origin for fixed width text source
   */
  private String validateOriginForFixedWidth(String pathOrigin, String interfaceCode, String statusInfo) {


    // Applies the same <column number>.<line number> rules and messages as the CSV check, so
    // "12.3" passes while "12", "12." and "12.x" fail.
    int index = pathOrigin.indexOf(".");

    if (index == -1) {
      statusInfo = "Interface:" + interfaceCode + ", Path Origin: " + pathOrigin + " > Validation failed. Path Origin must be in this format: <column number>.<line number>";
    } else {

      String[] split = pathOrigin.split("\\.");
      if (split.length != 2) {
        statusInfo = "Interface:" + interfaceCode + ", Path Origin: " + pathOrigin
            + " > Validation failed. Path Origin must be in this format: <column number>.<line number>";
      } else {
        try {
          Integer.parseInt(split[0]);
          Integer.parseInt(split[1]);
        } catch (NumberFormatException nfe) {
          statusInfo = "Interface:" + interfaceCode + ", Path Origin: " + pathOrigin
              + " > Validation failed. Path Origin must be in this format: <column number>.<line number> where each of the numbers are given as integers";

        }

      }
    }
    return statusInfo;
  }

  /*
   * Method for validating the path origin for xml source
   */
  private String validateOriginForXML(String pathOrigin, String interfaceCode, String statusInfo2) {

    // Checks with the same sheet.cell rules and messages as the Excel check. A failure message is
    // stored in the statusInfo field, and that field is what the method returns.
    String right = null;
    int index = pathOrigin.indexOf(".");

    if (index == -1) {
      statusInfo = "Interface:" + interfaceCode + ", Path Origin: " + pathOrigin + " > Validation failed. Path Origin must be in this format: <sheet name>.<cell name>";
    } else {

      right = pathOrigin.substring(index + 1);
      if ("".equals(right)) {
        statusInfo = "Interface:"
            + interfaceCode
            + ", Path Origin: "
            + pathOrigin
            + " > Validation failed. Path Origin must be in this format: <sheet name>.<cell name>. \"Cell name\" can not be empty";
      } else {

        index = right.indexOf(".");
        if (index == -1) {
          int c;
          for (int i = 0; i < right.length(); i++) {

            // c stores the ASCII char code of the character at index i
            c = ((int) right.charAt(i));

            // Next, we check for invalid characters checking if the char
            // is different than numbers, uppercase and lowercase letters
            if (c < 48) {
              statusInfo = "Interface:" + interfaceCode + ", Path Origin: " + pathOrigin + " > Validation failed. \"Cell name\" contains invalid character";
              break;
            } else if (c > 57 && c < 65) {
              statusInfo = "Interface:" + interfaceCode + ", Path Origin: " + pathOrigin + " > Validation failed. \"Cell name\" contains invalid character";
              break;
            } else if (c > 90 && c < 97) {
              statusInfo = "Interface:" + interfaceCode + ", Path Origin: " + pathOrigin + " > Validation failed. \"Cell name\" contains invalid character";
              break;
            } else if (c > 122) {
              statusInfo = "Interface:" + interfaceCode + ", Path Origin: " + pathOrigin + " > Validation failed. \"Cell name\" contains invalid character";
              break;
            }

          }

        } else {
          statusInfo = "Interface:" + interfaceCode + ", Path Origin: " + pathOrigin + " > Validation failed. Path Origin must be in this format: <sheet name>.<cell name>";
        }

      }
    }
    return statusInfo;

  }

  /*
   * Method for validating the key
   */
  private String validateThisKey(Connection conn, String key, String interfaceCode) {
    // Returns null for a null key, for a key wrapped in double quotes and for a key with no colon.
    // Only colon references are checked, so "\"Total\"" and "Total" both pass untouched.
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    String statusInfo = null;
    String thisCode = null;

    if (key != null) {
      int index = key.indexOf(":");
      boolean isStringConstant = key.startsWith("\"") && key.endsWith("\"");

      // The quote test guards the colon test, so a constant such as "\"a:b\"" is not read as a
      // reference despite its colon.
      if (index != -1 && !isStringConstant) {

        // Only the first colon splits the key, and the prefix match is case-sensitive. So "rows:X"
        // fails, and "ROWS:A:B" looks up the code "A:B".
        String left = key.substring(0, index);
        if ("".equals(left)) {
          statusInfo = "Interface:" + interfaceCode + ", Key: " + key + " > Validation failed. Key format should be ROWS:<CODE> or COLUMNS:<CODE>";
        } else {
          if (!"ROWS".equals(left) && !"COLUMNS".equals(left)) {
            statusInfo = "Interface:" + interfaceCode + ", Key: " + key + " > Validation failed. Key format should be ROWS:<CODE> or COLUMNS:<CODE>";
          }
        }

        // Runs only once the prefix has passed, so an empty or unknown prefix never reaches the
        // code check or the database lookup.
        if (statusInfo == null) {
          String right = key.substring(index + 1);
          if ("".equals(right)) {
            statusInfo = "Interface:" + interfaceCode + ", Key: " + key + " > Validation failed. Key format should be ROWS:<CODE> or COLUMNS:<CODE>";
          } else {
            thisCode = right;
          }

        }

        if (statusInfo == null) {
          // An ungrouped count always yields one row, so the loop body runs once. A count of 0 for
          // this interface and code means the referenced code has no mapping.
          sql =
              "SELECT count(m.code) num_rows FROM imp_source_mapping m WHERE m.interface_code = ? AND m.code = ?";
          log.debug("Trying to run " + sql);
          try {
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, interfaceCode);
            pstmt.setString(2, thisCode);
            rs = pstmt.executeQuery();

            while (rs.next()) {
              int numRows = rs.getInt("NUM_ROWS");
              if (numRows == 0) {
                statusInfo =
                    "Interface:" + interfaceCode + ", Key: " + key + " > Validation failed. " + thisCode + " does not exist";
                break;
              }
            }
          } catch (SQLException e) {
            // A failed lookup is reported as a validation message rather than thrown, so
            // validateKeyList receives it as an ordinary failure and stops there.
            log.fatal("Not able to find " + thisCode + " for interface: " + interfaceCode);
            statusInfo = "Interface:" + interfaceCode + ", Key: " + key + " > Validation failed. Not able to look up " + thisCode;
          } finally {
            // Cleanup runs only once a statement was prepared, and is given null in place of the
            // connection, which validateKeyList goes on using for later keys.
            if (pstmt != null) {
              ConnectionFactory.cleanUp(null, pstmt, rs);
            }
          }
        }

      }
    }

    return statusInfo;
  }

  /*
   * Method to validate a path origin
   */
  private String validateThisPathOrigin(String pathOrigin, String interfaceCode, String sourceType, String navigationMethod) {

    // Joins source type and navigation method with an underscore. For example, TEXT and CSV give
    // TEXT_CSV, while EXCEL with a null method stays EXCEL.
    String statusInfo = null;
    String navType = navigationMethod == null ? sourceType : sourceType + "_" + navigationMethod;

    // First we check the value is not null
    if (pathOrigin == null) {
      statusInfo = "Interface:" + interfaceCode + ", Path Origin: " + pathOrigin + " > Validation failed. Path Origin can not be empty";
    }

    // Dispatch compares case-insensitively, so "text_csv" selects the CSV check. A type matching
    // none of the four branches, such as TEXT with no method or EXCEL_CSV, gets no origin check
    // and returns null. validateSourceTypes rejects those same combinations.
    if (statusInfo == null) {
      if ("EXCEL".equalsIgnoreCase(navType)) {
        statusInfo = validateOriginForExcel(pathOrigin, interfaceCode, statusInfo);
      } else if ("TEXT_CSV".equalsIgnoreCase(navType)) {
        statusInfo = validateOriginForCSV(pathOrigin, interfaceCode, statusInfo);
      } else if ("TEXT_FIXED_WIDTH".equalsIgnoreCase(navType)) {
        statusInfo = validateOriginForFixedWidth(pathOrigin, interfaceCode, statusInfo);
      } else if ("XML".equalsIgnoreCase(navType)) {
        statusInfo = validateOriginForXML(pathOrigin, interfaceCode, statusInfo);
      }
    }

    return statusInfo;
  }


  /*
   * Method to validate a source type
   */
  private String validateThisSourceType(String interfaceCode, String sourceType, String navigationMethod) {

    // Accepts exactly EXCEL, TEXT_CSV, TEXT_FIXED_WIDTH and XML, compared case-insensitively. Any
    // other combination fails, including EXCEL or XML with a navigation method (for example
    // EXCEL_CSV) and TEXT without one.
    String statusInfo = null;
    String navType = sourceType;

    if (navigationMethod != null) {
      navType = navType + "_" + navigationMethod;
    }

    boolean ok = false;

    if ("EXCEL".equalsIgnoreCase(navType)) {
      ok = true;
    } else if ("TEXT_CSV".equalsIgnoreCase(navType)) {
      ok = true;
    } else if ("TEXT_FIXED_WIDTH".equalsIgnoreCase(navType)) {
      ok = true;
    } else if ("XML".equalsIgnoreCase(navType)) {
      ok = true;
    } else {
      // When source type and navigation method are both null, the navigation type is null, matches
      // nothing and lands here. The message then reads "Source Type: null - Nav Method null".
      statusInfo = "Interface: " + interfaceCode + ", Source Type: " + sourceType + " - Nav Method " + navigationMethod
          + " > Validation failed. Source type must be TEXT, XML or EXCEL. When using TEXT navigation method could be CSV or FIXED_WIDTH.";
    }

    return statusInfo;
  }

  /**
   * Validation for commands
   * 
   * @param conn
   * @param interfaceCode
   * @return
   */
  protected String validateCommands(Connection conn, String interfaceCode) {
    log.debug(">> In validateCommands...");

    // Checks every navigation command row of the interface's mappings; the command name in path
    // chooses the rule and path_param_1/2 are its arguments. A missing parameter 1, a null Move
    // parameter, Step or an unknown command stops the scan. A bad parameter 2 or a non-integer
    // Move parameter sets a message but lets later rows run, and a later failure can replace it.
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    String statusInfo = null;

    // Each path row is tied to its mapping through imp_source_mapping_no, and to the interface row
    // that supplies source_type.
    sql =
        "SELECT sp.path, sp.path_param_1, sp.path_param_2, sp.path_param_3, si.source_type, sm.navigation_method "
            + "FROM imp_source_mapping sm, imp_source_path sp, imp_source_interface si "
            + "WHERE si.interface_code = sm.interface_code AND sm.interface_code = ? AND "
            + "sm.imp_source_mapping_no = sp.imp_source_mapping_no";

    log.debug("Trying to run " + sql);
    try {
      String path = null;
      String param1 = null;
      String param2 = null;

      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, interfaceCode);

      rs = pstmt.executeQuery();
      while (rs.next()) {
        path = rs.getString("path");
        param1 = rs.getString("path_param_1");
        param2 = rs.getString("path_param_2");

        String sourceType = rs.getString("source_type");
        String navigationMethod = rs.getString("navigation_method");
        // Built the same way as in validateThisPathOrigin so that fixed-width text can be told
        // apart: TEXT plus FIXED_WIDTH gives TEXT_FIXED_WIDTH.
        String navType = sourceType;
        if ((navigationMethod != null)) {
          navType = navType + "_" + navigationMethod;
        }

        // Command names compare case-insensitively, so "findhorizontal" and "MOVE" are accepted
        // too.
        if (path.equalsIgnoreCase("FindHorizontal")) {
          // An empty string fails the same way as null.
          if (param1 == null || param1.length() < 1) {
            statusInfo = "Parameter 1 for command " + path + " should always be set";
            break;
          }

          // For every type except fixed-width text, parameter 2 must be null, CELL_BEFORE or
          // CELL_INCLUSIVE, in any letter case. So "cell_before" passes and "AFTER" fails, while
          // fixed-width text accepts any parameter 2.
          if (!"TEXT_FIXED_WIDTH".equalsIgnoreCase(navType) && param2 != null
              && !param2.equalsIgnoreCase("CELL_BEFORE")
              && !param2.equalsIgnoreCase("CELL_INCLUSIVE")) {

            statusInfo =
                "Parameter 2 for command " + path + " should be blank or " + "CELL_BEFORE" + "/" + "CELL_INCLUSIVE";

          }
        } else if (path.equalsIgnoreCase("FindVertical")) {
          if (param1 == null || param1.length() < 1) {
            statusInfo = "Parameter 1 for command " + path + " should always be set";
            break;
          }

          if (!"TEXT_FIXED_WIDTH".equalsIgnoreCase(navType) && param2 != null
              && !param2.equalsIgnoreCase("CELL_BEFORE")
              && !param2.equalsIgnoreCase("CELL_INCLUSIVE")) {

            statusInfo =
                "Parameter 2 for command " + path + " should be blank or " + "CELL_BEFORE" + "/" + "CELL_INCLUSIVE";

          }
        } else if (path.equalsIgnoreCase("Move")) {
          // Except for fixed width text, both parameters of the Move command
          // must be not null.
          // Parameters should be integers.

          if ("TEXT_FIXED_WIDTH".equalsIgnoreCase(navType)) {
          } else {
            // Fixed-width text skips all Move checks, nulls included. Otherwise, parameters "2"
            // and "-1" pass, "2" and null stops the scan, and "2" and "x" sets the integer message
            // without stopping.
            if (param1 == null || param2 == null) {
              statusInfo = "Move command is missing horizontal or vertical parameter. Both parameters must be set";
              break;
            } else {
              try {
                Integer.parseInt(param1);
                Integer.parseInt(param2);
              } catch (NumberFormatException nfe) {
                statusInfo = "Parameters for Move command should be set as integers";
              }
            }
          }
        } else if (path.equalsIgnoreCase("Step")) {
          // Doesn't support for Step command
          statusInfo = "Step command is not supported";
          // Step, and any command name not handled above, ends the scan at the first such row.
          break;
        } else {
          statusInfo = "The source mapping command '" + path + "' is not supported";
          break;
        }

      }

    } catch (SQLException e) {
      // A query failure is only logged, so the method returns whatever message was set before it,
      // or null.
      log.fatal("Could not read source mapping information for interface: " + interfaceCode);

    } finally {
      if (pstmt != null) {
        ConnectionFactory.cleanUp(null, pstmt, rs);
      }
    }

    return statusInfo;
  }

  /*
   * Check that each EC key is implicitly or explicitly linked to only one output group: either one code or one staging group or for a combination of both.
   */
  protected String validateEcKeysPrStagingGroup(Connection conn, String interfaceCode) {
    log.debug(">> In validatePathOrigin...");

    PreparedStatement pstmt = null;
    ResultSet rs = null;
    String statusInfo = null;

    // Counts, per EC key, the distinct values of staging_group, or of code where NVL falls back to
    // it when staging_group is null. Rows with both null are not counted, and HAVING
    // drops the group for a null EC key. Example: key K on one row with staging group G1 and
    // another with code C2 gives n_groups 2 and fails.
    sql =
        "select ec_key, count(distinct nvl(staging_group, code)) n_groups from imp_source_mapping where interface_code = ? group by ec_key having ec_key is not null";

    log.debug("Trying to run " + sql);
    try {
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, interfaceCode);

      rs = pstmt.executeQuery();
      String ecKey;
      Integer nGroups;
      // Stops at the first EC key with more than one group. A key whose mappings all share one
      // staging group, or all share one code where no staging group is set, counts 1 and passes.
      while (rs.next()) {
        ecKey = rs.getString("EC_KEY");
        nGroups = rs.getInt("N_GROUPS");
        if (nGroups > 1) {
          statusInfo =
              "Interface " + interfaceCode + " has more than one code or staging group defined for the EC key "
                  + ecKey + ". This is not supported. Please use different EC keys for each data set.";
          break;
        }
      }

    } catch (SQLException e) {
      // Query failures are only logged. A message is set only just before the loop is left, so the
      // method returns null here.
      log.fatal("Not able to read Path Origin for interface: " + interfaceCode);

    } finally {
      if (pstmt != null) {
        ConnectionFactory.cleanUp(null, pstmt, rs);
      }
    }

    return statusInfo;
  }

  /*
   * Method to validate key list. Checks that each of key_1 to key_10 refers to ROWS or COLUMNS and that the
   * referenced code exists in the source mapping of the interface.
   */
  protected String validateKeyList(Connection conn, String interfaceCode) {

    log.debug(">> In validateKeyList...");

    PreparedStatement pstmt = null;
    ResultSet rs = null;


    // DISTINCT on the ten key columns means each different key combination is checked once,
    // however many mappings share it.
    sql =
        "SELECT DISTINCT m.key_1,m.key_2,m.key_3,m.key_4,m.key_5,m.key_6,m.key_7,m.key_8,m.key_9,m.key_10 "
            + "FROM imp_source_mapping m " + "WHERE m.interface_code = ?";


    log.debug("Trying to run " + sql);
    try {
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, interfaceCode);

      // Each key check can run its own lookup on the same connection while this result set is
      // still open.
      rs = pstmt.executeQuery();
      while (rs.next()) {
        String key1 = rs.getString("KEY_1");
        String key2 = rs.getString("KEY_2");
        String key3 = rs.getString("KEY_3");
        String key4 = rs.getString("KEY_4");
        String key5 = rs.getString("KEY_5");
        String key6 = rs.getString("KEY_6");
        String key7 = rs.getString("KEY_7");
        String key8 = rs.getString("KEY_8");
        String key9 = rs.getString("KEY_9");
        String key10 = rs.getString("KEY_10");

        // Validate key_1
        statusInfo = validateThisKey(conn, key1, interfaceCode);
        if (statusInfo != null) {
          break;
        }

        // Validate key_2
        statusInfo = validateThisKey(conn, key2, interfaceCode);
        if (statusInfo != null) {
          break;
        }

        // Validate key_3
        statusInfo = validateThisKey(conn, key3, interfaceCode);
        if (statusInfo != null) {
          break;
        }

        // Validate key_4
        statusInfo = validateThisKey(conn, key4, interfaceCode);
        if (statusInfo != null) {
          break;
        }

        // Validate key_5
        statusInfo = validateThisKey(conn, key5, interfaceCode);
        if (statusInfo != null) {
          break;
        }

        // Validate key_6
        statusInfo = validateThisKey(conn, key6, interfaceCode);
        if (statusInfo != null) {
          break;
        }

        // Validate key_7
        statusInfo = validateThisKey(conn, key7, interfaceCode);
        if (statusInfo != null) {
          break;
        }

        // Validate key_8
        statusInfo = validateThisKey(conn, key8, interfaceCode);
        if (statusInfo != null) {
          break;
        }

        // Validate key_9
        statusInfo = validateThisKey(conn, key9, interfaceCode);
        if (statusInfo != null) {
          break;
        }

        // Validate key_10
        statusInfo = validateThisKey(conn, key10, interfaceCode);
        if (statusInfo != null) {
          break;
        }



      }

    } catch (SQLException e) {
      log.fatal("Not able to read Path Origin for interface: " + interfaceCode);
      // Unlike the other protected methods, a failure to read the rows is returned as a message
      // here, held in the statusInfo field.
      statusInfo = "Interface: " + interfaceCode + " > Validation failed. Not able to read key list";

    } finally {
      if (pstmt != null) {
        ConnectionFactory.cleanUp(null, pstmt, rs);
      }
    }

    return statusInfo;
  }

  /**
   * Method to check that an EC key is set whenever any of the dimension keys, key_1 to key_10, is specified.
   * 
   * @param interfaceCode
   * @return
   */
  protected String validateKeySpecifiedECKeyExpected(Connection conn, String interfaceCode) {

    log.debug(">> In validateKeySpecifiedECKeyExpected...");

    PreparedStatement pstmt = null;
    ResultSet rs = null;

    String statusInfo = null;

    sql =
        "SELECT DISTINCT m.key_1,m.key_2,m.key_3,m.key_4,m.key_5,m.key_6,m.key_7,m.key_8,m.key_9,m.key_10,m.ec_key "
            + "FROM imp_source_mapping m " + "WHERE m.interface_code = ?";
    log.debug("Trying to run " + sql);
    try {
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, interfaceCode);

      rs = pstmt.executeQuery();
      while (rs.next()) {
        String key1 = rs.getString("KEY_1");
        String key2 = rs.getString("KEY_2");
        String key3 = rs.getString("KEY_3");
        String key4 = rs.getString("KEY_4");
        String key5 = rs.getString("KEY_5");
        String key6 = rs.getString("KEY_6");
        String key7 = rs.getString("KEY_7");
        String key8 = rs.getString("KEY_8");
        String key9 = rs.getString("KEY_9");
        String key10 = rs.getString("KEY_10");
        String ecKey = rs.getString("EC_KEY");

        // For example, a row with key_4 = "ROWS:X" and no ec_key fails. A row with all ten keys
        // null passes whatever its ec_key.
        if (key1 != null || key2 != null || key3 != null || key4 != null || key5 != null
            || key6 != null || key7 != null || key8 != null || key9 != null || key10 != null) {
          if (ecKey == null) {
            statusInfo = "Interface:" + interfaceCode + " > ECKey is required";
            break;
          }
        }

      }

    } catch (SQLException e) {
      // Only logged, so a query failure leads to a null result.
      log.fatal("Not able to find mapping type for interface: " + interfaceCode);

    } finally {
      if (pstmt != null) {
        ConnectionFactory.cleanUp(null, pstmt, rs);
      }
    }
    return statusInfo;
  }

  /**
   * Validation mapping type
   * 
   * @param conn
   * @param interfaceCode
   * @return
   */
  protected String validateMappingType(Connection conn, String interfaceCode) {
    log.debug(">> In validateMappingType...");

    PreparedStatement pstmt = null;
    ResultSet rs = null;
    int mappingTypeCount = 0;

    String statusInfo = null;

    sql = "SELECT m.type FROM imp_source_mapping m WHERE m.interface_code = ?";

    log.debug("Trying to run " + sql);
    try {
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, interfaceCode);

      rs = pstmt.executeQuery();
      while (rs.next()) {
        // Counted before any check, so the no-rows case below can be told apart from a row whose
        // type is null.
        mappingTypeCount = mappingTypeCount + 1;
        String valueType = rs.getString("TYPE");

        // A null type ends the scan at once, replacing any invalid-type message set for an earlier
        // row.
        if (valueType == null) {
          statusInfo =
              "Interface: " + interfaceCode + " > Validation failed. No mapping type (KEY_LIST, KEY_VALUE or DATA) has been defined";
          break;
        }

        // Once a message is set, later rows skip this check. The first invalid type is therefore
        // the one reported, unless a later row has a null type.
        if (statusInfo == null) {

          // The comparison is case-sensitive, so "data" or "Key_List" is rejected.
          if (!"KEY_LIST".equals(valueType) && !"KEY_VALUE".equals(valueType)
              && !"DATA".equals(valueType)) {

            statusInfo = "Interface: " + interfaceCode + ", " + valueType
                + " > Validation failed. Valid types: KEY_LIST, KEY_VALUE or DATA";
          }
        }

      }

      // Having no mapping rows at all for the interface is a failure here. validateValueType, by
      // contrast, returns null in that case.
      if (mappingTypeCount == 0) {
        statusInfo =
            "Interface: " + interfaceCode + " > Validation failed. No value type (KEY_LIST, KEY_VALUE or DATA) has been defined";
      }


    } catch (SQLException e) {
      // On a query failure the zero-row check above is skipped, and only a message set before the
      // failure is returned.
      log.fatal("Not able to read Path Origin for interface: " + interfaceCode);

    } finally {
      if (pstmt != null) {
        ConnectionFactory.cleanUp(null, pstmt, rs);
      }
    }

    return statusInfo;
  }

  /**
   * Method to valiadate mapping type DATA. In this case, ECKey is required.
   * 
   * @param interfaceCode
   * @return
   */
  protected String validateMappingTypeDataECKeyExpected(Connection conn, String interfaceCode) {


    log.debug(">> In validateMappingTypeDataECKeyExpected...");

    PreparedStatement pstmt = null;
    ResultSet rs = null;

    String statusInfo = null;

    sql =
        "SELECT m.type,m.ec_key " + "FROM imp_source_mapping m " + "WHERE m.interface_code = ?";
    log.debug("Trying to run " + sql);
    try {
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, interfaceCode);

      rs = pstmt.executeQuery();
      while (rs.next()) {
        String type = rs.getString("TYPE");
        String ecKey = rs.getString("EC_KEY");

        // A null type fails first. Only DATA rows need an EC key, so KEY_LIST or KEY_VALUE rows
        // with no ec_key pass.
        if (type == null) {
          statusInfo = "Interface:" + interfaceCode + ", mapping type can not be empty";
          break;
        }

        if (statusInfo == null) {
          if ("DATA".equals(type)) {
            if (ecKey == null) {
              statusInfo = "Interface:" + interfaceCode + ", " + type + " > ECKey is required";
              break;
            }
          }
        }
      }

    } catch (SQLException e) {
      // Only logged; every message is followed by a break, so a query failure returns null.
      log.fatal("Not able to find mapping type for interface: " + interfaceCode);

    } finally {
      if (pstmt != null) {
        ConnectionFactory.cleanUp(null, pstmt, rs);
      }
    }

    return statusInfo;
  }

  /**
   * Validate path origins
   * 
   * @param conn
   * @param interfaceCode
   * @return
   */
  protected String validatePathOrigin(Connection conn, String interfaceCode) {

    log.debug(">> In validatePathOrigin...");

    PreparedStatement pstmt = null;
    ResultSet rs = null;


    // DISTINCT means each combination of origin, source type and method is validated once. The
    // inner join supplies the source type, so a mapping with no matching interface row is not
    // checked.
    sql =
        "SELECT DISTINCT m.path_origin, i.source_type, m.navigation_method "
            + "FROM imp_source_mapping m, imp_source_interface i "
            + "WHERE i.interface_code = m.interface_code AND m.interface_code = ?";

    log.debug("Trying to run " + sql);
    try {
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, interfaceCode);

      rs = pstmt.executeQuery();
      // Results go into the statusInfo field, and the scan stops at the first origin that fails. A
      // row with a null path_origin fails through the null check in validateThisPathOrigin.
      while (rs.next()) {
        String pathOrigin = rs.getString("PATH_ORIGIN");
        String sourceType = rs.getString("SOURCE_TYPE");
        String navigationMethod = rs.getString("NAVIGATION_METHOD");

        // Validate path origin
        statusInfo = validateThisPathOrigin(pathOrigin, interfaceCode, sourceType, navigationMethod);
        if (statusInfo != null) {
          break;
        }

      }

    } catch (SQLException e) {
      log.fatal("Not able to read Path Origin for interface: " + interfaceCode);

    } finally {
      if (pstmt != null) {
        ConnectionFactory.cleanUp(null, pstmt, rs);
      }
    }

    return statusInfo;
  }

  /**
   * Validate source type
   * 
   * @param conn
   * @param interfaceCode
   * @return
   */
  protected String validateSourceTypes(Connection conn, String interfaceCode) {

    log.debug(">> In validatePathOrigin...");

    PreparedStatement pstmt = null;
    ResultSet rs = null;

    // Checks each distinct pair of the interface's source type and a mapping's navigation method,
    // so a TEXT interface whose mappings mix CSV and FIXED_WIDTH has each pair judged.
    sql =
        "SELECT DISTINCT i.source_type, m.navigation_method FROM imp_source_mapping m, imp_source_interface i "
            + "WHERE i.interface_code = m.interface_code AND m.interface_code = ?";

    log.debug("Trying to run " + sql);
    try {
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, interfaceCode);

      rs = pstmt.executeQuery();
      // The first rejected pair ends the scan, and its message is held in the statusInfo field and
      // returned.
      while (rs.next()) {
        String sourceType = rs.getString("SOURCE_TYPE");
        String navigationMethod = rs.getString("NAVIGATION_METHOD");

        // Validate source type
        statusInfo = validateThisSourceType(interfaceCode, sourceType, navigationMethod);
        if (statusInfo != null) {
          break;
        }

      }

    } catch (SQLException e) {
      log.fatal("Not able to read Path Origin for interface: " + interfaceCode);

    } finally {
      if (pstmt != null) {
        ConnectionFactory.cleanUp(null, pstmt, rs);
      }
    }

    return statusInfo;
  }

  /**
   * Validate value type
   * 
   * @param conn
   * @param interfaceCode
   * @return
   */
  protected String validateValueType(Connection conn, String interfaceCode) {
    log.debug(">> In validateValueType...");

    PreparedStatement pstmt = null;
    ResultSet rs = null;

    String statusInfo = null;

    sql = "SELECT m.value_type FROM imp_source_mapping m WHERE m.interface_code = ?";

    log.debug("Trying to run " + sql);
    try {
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, interfaceCode);

      rs = pstmt.executeQuery();
      while (rs.next()) {
        String valueType = rs.getString("VALUE_TYPE");

        // A null value type ends the scan. An invalid one sets a message but lets the loop
        // continue, and the statusInfo guard below keeps that first message unless a later row is
        // null.
        if (valueType == null) {
          statusInfo =
              "Interface: " + interfaceCode + " > Validation failed. No value type (DATE, NUMBER or STRING) has been defined";
          break;
        }

        if (statusInfo == null) {

          // The comparison is case-sensitive, so "Number" or "string" is rejected.
          if (!"DATE".equals(valueType) && !"NUMBER".equals(valueType)
              && !"STRING".equals(valueType)) {

            statusInfo = "Interface: " + interfaceCode + ", " + valueType
                + " > Validation failed. Valid types: DATE, NUMBER or STRING";
          }
        }

      }

    } catch (SQLException e) {
      // Only logged, so the result is whatever message was set before the failure, or null.
      log.fatal("Not able to read Path Origin for interface: " + interfaceCode);

    } finally {
      if (pstmt != null) {
        ConnectionFactory.cleanUp(null, pstmt, rs);
      }
    }

    return statusInfo;
  }

}
