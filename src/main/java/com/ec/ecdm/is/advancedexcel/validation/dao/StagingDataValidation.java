/*
 * Checks imported rows in the staging table against the validation rules configured for an
 * interface and file, and reports or acts on the rows that break them. Each public entry point
 * first loads the recognised rule names through getRuleTypes. It then joins rules, source mappings
 * and staged values, and sends each row to a rule method that returns a message or null.
 * validateStagingData gathers the messages, deletes staged rows that break ERROR-level rules and
 * throws if any did. validateStagingDataSection instead tags matching property elements in a dom4j
 * document. Every method writes its query into the shared sql field, and statusInfo and infoSet
 * keep their content across calls on the same instance.
 */
package com.ec.ecdm.is.advancedexcel.validation.dao;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.ecdm.is.advancedexcel.exception.ValidationException;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.jaxen.SimpleVariableContext;

public class StagingDataValidation {
	private static Logger log = Logger.getLogger(StagingDataValidation.class);
	/**
	 * Text built from infoSet by validateStagingData. It is never reset, so a second call on the
	 * same instance appends to the text of the first.
	 */
	String statusInfo = null;
	/**
	 * Messages collected by validateStagingData. Being a set, identical messages from different
	 * rows are stored and reported once.
	 */
	HashSet<String> infoSet = new HashSet<String>();
	/**
	 * Overwritten by every method before it prepares a statement. A nested rule method replacing
	 * it while the outer result set is open does not affect the outer statement, which was already
	 * prepared.
	 */
	private String sql = null;
	private static String LINE_BREAK = "\r\n";
	
	/**
	 * Validates every staged value of the file and returns the joined messages, or null if none
	 * were found. Staged rows that break an ERROR-level rule are deleted, and a
	 * ValidationException is then thrown with the messages instead of a return.
	 */
	protected String validateStagingData(Connection conn, String interfaceCode, String filename) throws ValidationException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String result = null;
		Boolean exceptionLevelError = false;
		// A rule name not listed here matches no branch below, so its rows leave result null and
		// are never reported.
		HashSet<String> ruleTypes = getRuleTypes(conn);
		
		log.debug(">> In validateStagingData...");
		// LIMIT takes the first non-null of the rule's number, string, ISO-formatted date or
		// boolean. VALUE does the same for the staged number, string or date. The ordering keeps
		// each mapping's rules in their configured sort order.
		sql = 
			" SELECT sm.CODE, s.imp_staging_no, sm.VALUE_TYPE, vr.RULE_NAME, nvl(to_char(vr.VALUE_NUMBER), " +
			"	nvl(vr.VALUE_STRING, nvl(to_char(vr.VALUE_DATE, 'yyyy-MM-dd\"T\"HH24:mi:ss'), " +
			"	vr.VALUE_BOOLEAN))) limit, " +
			"nvl(to_char(s.VALUE_NUMBER), nvl(s.VALUE_STRING, " +
			"	to_char(s.VALUE_DATE, 'yyyy-MM-dd\"T\"HH24:mi:ss'))) value, vr.EXCEPTION_LEVEL " +
			"FROM TV_IMP_VALIDATION_RULE vr, " +
			"	TV_IMP_SOURCE_MAPPING  sm, TV_IMP_STAGING  s  " +
			"WHERE vr.IMP_SOURCE_MAPPING_NO = sm.IMP_SOURCE_MAPPING_NO AND sm.INTERFACE_CODE = s.INTERFACE_CODE " +
			" AND sm.CODE = s.CODE  AND sm.INTERFACE_CODE = ? AND s.FILE_NAME=? ORDER BY vr.IMP_SOURCE_MAPPING_NO, vr.SORT_ORDER";
		log.debug("Trying to run " + sql);
		// A row that fails several ERROR-level rules is added once per failure. The repeated
		// deletes then match nothing.
		List<Integer> errorRows = new LinkedList<Integer>();
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, interfaceCode);
			pstmt.setString(2, filename);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				result = null;
				String code = rs.getString("CODE");
				String valueType = rs.getString("VALUE_TYPE");
				String ruleName = rs.getString("RULE_NAME");
				String valueLimit = rs.getString("LIMIT");
				String value = rs.getString("VALUE");
				String exceptionLevel = rs.getString("EXCEPTION_LEVEL");
				int impStagingNo = rs.getInt("IMP_STAGING_NO");
				
				// A null staged value is reported with a fixed message for every rule row of that
				// value, whatever the rule, and no rule method runs.
				if (value != null)
				{
					if (ruleTypes.contains(ruleName) && "LOWER_LIMIT".equalsIgnoreCase(ruleName))
				    {
						result = validateLowerLimit(code, valueType, valueLimit, value);
					}
					else if (ruleTypes.contains(ruleName) && "UPPER_LIMIT".equalsIgnoreCase(ruleName))
				    {
						result = validateUpperLimit(code, valueType, valueLimit, value);
					}
					else if (ruleTypes.contains(ruleName) && "EMPTY_ALLOWD".equalsIgnoreCase(ruleName))
				    {
						result = validateEmptyAllowd(code, valueType, valueLimit, value);
					}
					else if (ruleTypes.contains(ruleName) && "CHECK_DATATYPE".equalsIgnoreCase(ruleName))
				    {
						result = validateCheckDatatype(code, valueType, valueLimit, value);
					}
					else if (ruleTypes.contains(ruleName) && "CHECK_KEY".equalsIgnoreCase(ruleName))
				    {
						result = validateCheckKey(conn, interfaceCode, filename, code, valueType, valueLimit, value);
					}
					else if (ruleTypes.contains(ruleName) && "VARIANCE_LAST_VALUE".equalsIgnoreCase(ruleName))
				    {
						result = validateVarianceLastValue(conn, interfaceCode, filename, code, valueLimit);
					}
					else if (ruleTypes.contains(ruleName) && "VARIANCE_LAST_RUN".equalsIgnoreCase(ruleName))
				    {
						result = validateVarianceLastRun(conn, interfaceCode, valueLimit);
					}
					
				}
				else
				{
					result = "Validation failed, value is null";
				}
				
				// Only an ERROR exception level marks the row for deletion and makes the method
				// throw. Any other level is only logged as a warning further down.
				if (result != null)
				{
				    infoSet.add(result);
					if ("ERROR".equalsIgnoreCase(exceptionLevel))
					{
						exceptionLevelError = true;
						errorRows.add(new Integer(impStagingNo));
					}
				}
			}
		} catch (SQLException e) {
			// A query failure ends the loop early, but messages and error rows gathered before it
			// are still processed below.
			log.fatal("Not able to read validation confuguration for interface: " + interfaceCode);
		}finally{
			if(pstmt != null) {
				ConnectionFactory.cleanUp(null, pstmt, rs);
			}
		}
		
		//Delete rows in staging that is wrong
		if (errorRows.size() > 0 )
		{
				// Deletes run on the caller's connection and no commit is issued here, so the
				// caller's transaction handling decides whether they persist.
				String deleteSQL = "delete from tv_imp_staging where imp_staging_no = ?";
				try {
					pstmt = conn.prepareStatement(deleteSQL);
					for (Integer stagingRow  : errorRows)
					{
						pstmt.setInt(1, stagingRow);
						pstmt.executeUpdate();
					}
				}
				catch (SQLException e) {
					log.fatal("Not able to read validation confuguration for interface: " + interfaceCode);
				}finally{
					if(pstmt != null) {
						ConnectionFactory.cleanUp(null, pstmt, null);
					}
				}
		}
		
		// Messages are joined with CRLF in HashSet iteration order, which does not follow the row
		// order.
		if (infoSet != null && infoSet.size() > 0)
		{
			Iterator<String> iter = infoSet.iterator();
			while(iter.hasNext())
			{
				if (statusInfo == null)
				{
					statusInfo = "";
				}
				statusInfo = statusInfo + iter.next() + LINE_BREAK;
			}
			String recommendation = "Check import data.";
			
			// The error is logged before the throw, so the caller receives the same text in the
			// exception.
			if (exceptionLevelError)
			{
				SolutionLogger.error(log, statusInfo, recommendation);
				throw new ValidationException(statusInfo);
			}
			else
			{
				SolutionLogger.warn(log, statusInfo, recommendation);
			}
		}
		return statusInfo;
	}
	
	/**
	 * Tags document elements whose value broke a rule instead of collecting messages or deleting
	 * rows. It returns the same document.
	 */
	public Document validateStagingDataSection(Connection conn, String interfaceCode, String filename, String dataSection, Document doc) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String result = null;
		HashSet<String> ruleTypes = getRuleTypes(conn);
		
		log.debug(">> In validateStagingData...");
		// "[TABLE]" becomes the LIKE wildcard "%", which matches every code. Any other non-null
		// section is used as a LIKE pattern on the mapping code, and null adds no code filter.
		if (dataSection != null && dataSection.equals("[TABLE]"))
		{
			dataSection = "%";
		}
		sql = 
			" SELECT sm.CODE, sm.VALUE_TYPE, vr.RULE_NAME, nvl(to_char(vr.VALUE_NUMBER), " +
			"	nvl(vr.VALUE_STRING, nvl(to_char(vr.VALUE_DATE, 'yyyy-MM-dd\"T\"HH24:mi:ss'), " +
			"	vr.VALUE_BOOLEAN))) limit, " +
			"nvl(to_char(s.VALUE_NUMBER), nvl(s.VALUE_STRING, " +
			"	to_char(s.VALUE_DATE, 'yyyy-MM-dd\"T\"HH24:mi:ss'))) value " +
			" FROM TV_IMP_VALIDATION_RULE vr, " +
			"	TV_IMP_SOURCE_MAPPING  sm, TV_IMP_STAGING  s " +
			"	 WHERE vr.IMP_SOURCE_MAPPING_NO = sm.IMP_SOURCE_MAPPING_NO AND sm.INTERFACE_CODE = s.INTERFACE_CODE " +
			"	   AND sm.CODE = s.CODE  AND sm.INTERFACE_CODE = ? AND s.FILE_NAME=?";  
		if (dataSection != null)
		{
			sql = sql + " AND sm.CODE like ?"; 
		}
		sql = sql + " ORDER BY vr.IMP_SOURCE_MAPPING_NO, vr.SORT_ORDER";
		log.debug("Trying to run " + sql);
		
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, interfaceCode);
			pstmt.setString(2, filename);
			// The third parameter exists only when the LIKE clause was appended above, so both
			// checks must stay in step.
			if (dataSection != null)
			{
				pstmt.setString(3, dataSection);
			}
			rs = pstmt.executeQuery();
			while (rs.next()) {
				result = null;
				String code = rs.getString("CODE");
				String valueType = rs.getString("VALUE_TYPE");
				String ruleName = rs.getString("RULE_NAME");
				String valueLimit = rs.getString("LIMIT");
				String value = rs.getString("VALUE");
				
				// Unlike validateStagingData, a null value is passed on to the rule methods, which
				// treat it per rule: for example, EMPTY_ALLOWD reports it, and a date lower limit
				// sees it as -1.
				if (ruleTypes.contains(ruleName) && "LOWER_LIMIT".equalsIgnoreCase(ruleName))
			    {
					result = validateLowerLimit(code, valueType, valueLimit, value);
				}
				else if (ruleTypes.contains(ruleName) && "UPPER_LIMIT".equalsIgnoreCase(ruleName))
			    {
					result = validateUpperLimit(code, valueType, valueLimit, value);
				}
				else if (ruleTypes.contains(ruleName) && "EMPTY_ALLOWD".equalsIgnoreCase(ruleName))
			    {
					result = validateEmptyAllowd(code, valueType, valueLimit, value);
				}
				else if (ruleTypes.contains(ruleName) && "CHECK_DATATYPE".equalsIgnoreCase(ruleName))
			    {
					result = validateCheckDatatype(code, valueType, valueLimit, value);
				}
				else if (ruleTypes.contains(ruleName) && "CHECK_KEY".equalsIgnoreCase(ruleName))
			    {
					result = validateCheckKey(conn, interfaceCode, filename,code, valueType, valueLimit, value);
				}
				else if (ruleTypes.contains(ruleName) && "VARIANCE_LAST_VALUE".equalsIgnoreCase(ruleName))
			    {
					result = validateVarianceLastValue(conn, interfaceCode, filename, code, valueLimit);
				}
				else if (ruleTypes.contains(ruleName) && "VARIANCE_LAST_RUN".equalsIgnoreCase(ruleName))
			    {
					result = validateVarianceLastRun(conn, interfaceCode, valueLimit);
				} 
				if (result != null)
				{
					log.debug("Role violated!");
					// Elements are matched by value only, so every property with the same data
					// value is tagged, whatever its code.
					doc = markRoleViolation(doc, value);
				}
			}
		} catch (SQLException e) {
			log.fatal("Not able to read validation confuguration for interface: " + interfaceCode);
			// On a query failure the document is returned with whatever tags were already added.
			return doc;
		}finally{
			if(pstmt != null) {
				ConnectionFactory.cleanUp(null, pstmt, rs);
			}
		}
		
		return doc;
	}
	
	/**
	 * Adds verificationStatus="showstopper" to each property element under data/object whose
	 * datavalue attribute equals the value. A null value becomes the text "null" through
	 * String.valueOf and matches that literal attribute.
	 */
	private Document markRoleViolation(Document doc, String value)
	{
		log.debug(doc.asXML());
		// The value is bound as an XPath variable so quotes in the data cannot alter the expression
		XPath xpath = doc.createXPath("//data/object/property[@datavalue=$value]");
		SimpleVariableContext variables = new SimpleVariableContext();
		variables.setVariableValue("value", String.valueOf(value));
		xpath.setVariableContext(variables);
		List objects = xpath.selectNodes(doc);
		Iterator iterator = objects.iterator();
		while ( iterator.hasNext() ) {
			Element property = (Element) iterator .next();
			property.addAttribute("verificationStatus", "showstopper");
		}
		return doc;
	}
	
	/**
	 * Returns a message when the value is below the limit, otherwise null. For NUMBER, limit "10"
	 * and value "9.5" give 9.5 < 10, so a violation. DATE values compare as epoch milliseconds.
	 * Other value types are not checked.
	 */
	private String validateLowerLimit(String code, String valueType, String valueLimit, String value) {
		
		String statusInfo = null;
		log.debug(">> In validateLowerLimit...");
		if ("NUMBER".equalsIgnoreCase(valueType) && value != null)
		{
			try {
				double v = new Double(value).doubleValue();
				double l = new Double(valueLimit).doubleValue();
				if (v < l )
				{
					statusInfo = code + "> Rule violated. Lower Limit is set to " + valueLimit + ". Current value is " + value;
				}
			} catch (NumberFormatException e) {
				// A value that does not parse as a number is reported as a datatype violation
				// under this rule.
				statusInfo = code + "> Rule violated. Datatype must be " + valueType + ". " + e.toString();
			}
		}
		else if ("DATE".equalsIgnoreCase(valueType))
		{
			long v = 0;
			long l = 0;
			try {
				// A null value converts to -1, so it falls below any parseable date limit and is
				// reported.
				v = isoDateToLong(value);
				l = isoDateToLong(valueLimit);
				if (v < l )
				{
					statusInfo = code + "> Rule violated. Lower Limit is set to " + valueLimit + ". Current value is " + value;
				}
			} catch (ParseException e) {
				// A parse failure in either the value or the limit yields this message, which does
				// not carry the code.
				statusInfo = "Uknown dateformat " + value + "/" + valueLimit;
			}
		}
		if (statusInfo != null)
		{
			log.debug(statusInfo);
		}
		return statusInfo;
	}
	
	/**
	 * Mirror of validateLowerLimit with the comparison reversed. A null DATE value converts to -1
	 * and so never exceeds a parsed limit.
	 */
	private String validateUpperLimit(String code, String valueType, String valueLimit, String value) {
		
		String statusInfo = null;
		log.debug(">> In validateUpperLimit...");
		if ("NUMBER".equalsIgnoreCase(valueType) && value != null)
		{
			try {
				double v = new Double(value).doubleValue();
				double l = new Double(valueLimit).doubleValue();
				if (v > l )
				{
					statusInfo = code + "> Rule violated. Upper Limit is set to " + valueLimit + ". Current value is " + value;
				}
			} catch (NumberFormatException e) {
				statusInfo = code + "> Rule violated. Datatype must be " + valueType + ". " + e.toString();
			}
		}
		else if ("DATE".equalsIgnoreCase(valueType))
		{
			long v = 0;
			long l = 0;
			try {
				v = isoDateToLong(value);
				l = isoDateToLong(valueLimit);
				if (v > l )
				{
					statusInfo = code + "> Rule violated. Upper Limit is set to " + valueLimit + ". Current value is " + value;
				}
			} catch (ParseException e) {
				statusInfo = "Uknown dateformat " + value + "/" + valueLimit;
			}
		}
		if (statusInfo != null)
		{
			log.debug(statusInfo);
		}
		return statusInfo;
	}
	
	/**
	 * Checks only when the limit is "NO". A null, empty or whitespace-only value is then a
	 * violation. Any other limit always passes.
	 */
	private String validateEmptyAllowd(String code, String valueType, String valueLimit, String value) {
		
		String statusInfo = null;
		log.debug(">> In validateEmptyAllowd...");
		if ("NO".equalsIgnoreCase(valueLimit))
		{
			if (value == null || "".equals(value.trim()))
			{
				statusInfo = code + "> Rule violated. Can not be emty!";
			}
		}
		if (statusInfo != null)
		{
			log.debug(statusInfo);
		}
		return statusInfo;
	}
	
	/**
	 * Runs only when the limit is "YES". NUMBER must parse as a double, DATE must parse through
	 * isoDateToLong, and STRING fails only for a null value, whose copy throws.
	 */
	private String validateCheckDatatype(String code, String valueType, String valueLimit, String value) {
		
		String statusInfo = null;
		log.debug(">> In validateCheckDatatype...");
		if ("YES".equalsIgnoreCase(valueLimit))
		{
			if ("NUMBER".equalsIgnoreCase(valueType))
			{
				try {
					double v = new Double(value).doubleValue();
				}
				catch (Exception e)
				{
					statusInfo = code + "> Rule violated. Datatype must be " + valueType + ". " + e.toString();
				}
			}
			else if ("STRING".equalsIgnoreCase(valueType))
			{
				try {
					String v = new String(value).toString();
				}
				catch (Exception e)
				{
					statusInfo = code + "> Rule violated. Datatype must be " + valueType + ". " + e.toString();
				}
			}
			else if ("DATE".equalsIgnoreCase(valueType))
			{
				try {
					// A null date passes here because isoDateToLong returns -1 for it instead of
					// throwing.
					long v = isoDateToLong(value);
				}
				catch (Exception e)
				{
					statusInfo = code + "> Rule violated. Datatype must be " + valueType + ". " + e.toString();
				}
			}
		}
		if (statusInfo != null)
		{
			log.debug(statusInfo);
		}
		return statusInfo;
	}
	
	/**
	 * When the limit is "YES", asks the database helper EcDp_Adv_Excel_Helper.checkKey about each
	 * staged row of this code. "N" and "O" flags produce messages, and when several rows fail only
	 * the last row's message is returned.
	 */
	private String validateCheckKey(Connection conn, String interfaceCode, String filename, String code, String valueType, String valueLimit, String value) {

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		String statusInfo = null;
		log.debug(">> In validateCheckKey...");
		
		if ("YES".equalsIgnoreCase(valueLimit))
		{
			try {
				// KEYS joins the five key columns with "/" for the message, while the helper
				// function receives only the first four keys.
				sql = 
					" SELECT s.KEY_1 ||'/'|| nvl(s.KEY_2,'')||'/'|| nvl(s.KEY_3,'')||'/'|| nvl(s.KEY_4,'')||'/'|| nvl(s.KEY_5,'') keys, " +
					"EcDp_Adv_Excel_Helper.checkKey(tm.CLASS,s.KEY_1,s.KEY_2,s.KEY_3,s.KEY_4) check_key " +
					"\t  FROM TV_IMP_SOURCE_MAPPING sm, TV_IMP_TARGET_MAPPING tm, TV_IMP_STAGING s " +
					"\t WHERE sm.EC_KEY = tm.EC_KEY " +
					"\t   AND sm.INTERFACE_CODE = s.INTERFACE_CODE AND sm.CODE = s.CODE " +
					"\t   AND s.FILE_NAME= ? AND sm.INTERFACE_CODE = ? AND sm.CODE = ?";
				log.debug("Trying to run sql: " + sql);
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, filename);
				pstmt.setString(2, interfaceCode);
				pstmt.setString(3, code);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					String keys = rs.getString("KEYS");
					String checkKey = rs.getString("CHECK_KEY");
					if ("N".equalsIgnoreCase(checkKey))
					{
						statusInfo = code + "> whether object or data is found (" + keys + ")";
					}
					else if ("O".equalsIgnoreCase(checkKey))
					{
						statusInfo = code + "> object found but no data found (" + keys + ")";
					}
				}
				
			} catch (SQLException e) {
				log.fatal("Not able to read validation confuguration for interface: " + interfaceCode);
			}finally{
				if(pstmt != null) {
					ConnectionFactory.cleanUp(null, pstmt, rs);
				}
			}
		}
		
		if (statusInfo != null)
		{
			log.debug(statusInfo);
		}
		return statusInfo;
	}
	
	/**
	 * Loads this code's staged numbers in staging order, keyed by Oracle rownum as text ("1", "2",
	 * ...), and lets checkVariance compare neighbouring values.
	 */
	private String validateVarianceLastValue(Connection conn, String interfaceCode, String filename, String code, String valueLimit) {
		
		String statusInfo = null;
		if (valueLimit != null)
		{
			HashMap<String, String> hm = new HashMap<String, String>();
			log.debug(">> In validateVarianceLastValue...");
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				sql =
					"SELECT rownum,a.VALUE_NUMBER FROM (SELECT s.VALUE_NUMBER FROM TV_IMP_STAGING s WHERE s.INTERFACE_CODE = ? AND s.code = ? " +
					"AND s.FILE_NAME  = ? ORDER BY s.IMP_STAGING_NO) a";
				log.debug("Trying to run sql: " + sql);
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, interfaceCode);
				pstmt.setString(2, code);
				pstmt.setString(3, filename);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					String rowNum = rs.getString("ROWNUM");
					String value = rs.getString("VALUE_NUMBER");
					hm.put(new String(rowNum), value);
				}
				
				String variance = checkVariance(hm, valueLimit);
				if (variance != null)
				{
					statusInfo = code + "> Rule violated. " + variance;
				}
			} catch (SQLException e) {
				log.fatal("Not able to read validation confuguration for interface: " + interfaceCode);
			} finally {
				if (pstmt != null) {
					ConnectionFactory.cleanUp(null, pstmt, rs);
				}
			}
		}
		if (statusInfo != null)
		{
			log.debug(statusInfo);
		}
		return statusInfo;
	}
	
	/**
	 * Walks keys "1" to size and compares each value with the one before it as a percentage drop,
	 * (previous - next) / previous * 100. For example, 200 then 150 gives 25, so a limit of 20
	 * adds "150.0/200.0 -> 25%, limit is 20.0%". Increases give negative results and never exceed
	 * a non-negative limit.
	 */
	private String checkVariance(HashMap<String, String> hm, String valueLimit)
	{
		String previusKey = null;
		String nextKey = null;
		String statusInfo = null;
		double limit = new Double(valueLimit).doubleValue();
		if (hm != null)
		{
			for (int i = 1; i <= hm.size(); i++)
			{
				nextKey = hm.get(i + "");
				// A null value on either side skips that pair, and because previusKey takes the
				// null, the next pair is skipped too.
				if (i > 1 && nextKey != null && previusKey != null)
				{
					float n = new Float(nextKey).floatValue();
					float p = new Float(previusKey).floatValue();
					float v = (p - n)/p*100;
					if (v > limit)
					{
						if (statusInfo == null)
						{
							statusInfo = "";
						}
						statusInfo = statusInfo + n + "/" + p + " -> " + Math.round(v) + "%, limit is " + limit + "%" + "\n";
					}
				}
				previusKey = nextKey;
			}
		}
		if (statusInfo != null)
		{
			log.debug(statusInfo);
		}
		return statusInfo;
	}
	
	/**
	 * Compares the row counts of the two most recent files staged for the interface. It reports
	 * when the count dropped by more than the limit percent, for example 1000 then 800 gives 20%.
	 */
	private String validateVarianceLastRun(Connection conn, String interfaceCode, String valueLimit) {
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String statusInfo = null;
		
		int previousRun = -1;
		int lastRun = -1;
		
		if (valueLimit != null)
		{
			log.debug(">> In validateVarianceLastRun...");
			try {
				// Files are ranked by their latest update or creation time, newest first, and only
				// the top two are kept. Column 2 of the outer query is the row count no_row.
				sql = 
					" SELECT rownum,a.* FROM ( " +
					"	SELECT COUNT(s.IMP_STAGING_NO) no_row,s.FILE_NAME,max(nvl(s.LAST_UPDATED_DATE,s.CREATED_DATE)) daytime " +
					"	  FROM tv_imp_staging s  " +
					"	 WHERE s.INTERFACE_CODE = ? " +
					"	 GROUP BY s.FILE_NAME,s.INTERFACE_CODE " +
					"	 ORDER BY 3 DESC) a " +
					"\tWHERE rownum<=2";
				log.debug("Trying to run sql: " + sql);
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, interfaceCode);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					int rowNum = rs.getInt(1);
				
					// Rownum 1 is the newest file, so it fills lastRun and rownum 2 fills
					// previousRun.
					if (rowNum > 1)
					{
						previousRun = rs.getInt(2);
					}
					else
					{
						lastRun = rs.getInt(2);
					}
				}
				double limit = -1;
				if (valueLimit != null)
				{
					limit = new Double(valueLimit).doubleValue();
				}
				// With fewer than two staged files one count stays -1 and no comparison is made.
				if (lastRun != -1 && previousRun != -1)
				{
					float previousRunFloat = new Float(previousRun).floatValue();
					float lastRunFloat = new Float(lastRun).floatValue();
					float variance = (previousRunFloat - lastRunFloat)/previousRunFloat*100;
					if (variance > limit)
					{
						statusInfo = interfaceCode + "> Rule violated. last nuymber of records=" + lastRun + ", previous number of records=" + previousRun + ". Variance: " + Math.round(variance) + "%. Limit: " + limit +"%";
					}
				}
				
			} catch (SQLException e) {
				log.fatal("Not able to read validation confuguration for interface: " + interfaceCode);
			} finally {
				if (pstmt != null) {
					ConnectionFactory.cleanUp(null, pstmt, rs);
				}
			}
		}
		if (statusInfo != null)
		{
			log.debug(statusInfo);
		}
		return statusInfo;
	}
	
	/**
	 * Replaces "T" with a space and parses with SimpleDateFormat in the JVM's default time zone. A
	 * null input returns -1, and unparseable text throws ParseException to the caller.
	 */
	private long isoDateToLong(String isoDate) throws ParseException { // isoDate string format (yyyy-MM-ddTHH:mm:ss or yyyy-MM-dd HH:mm:ss)
	    if (isoDate == null) {
	        return -1;
	    }
	    isoDate = isoDate.replace('T', ' ');
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    Date date = null;

	    date = sdf.parse(isoDate);

	    return date.getTime();
	}
	
	/**
	 * Reads the recognised rule names from prosty_codes. On a query failure the set is returned
	 * empty, so every rule is skipped by the callers.
	 */
	private HashSet<String> getRuleTypes(Connection conn){
		HashSet<String> hs = new HashSet<String>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		log.debug(">> In getRuleTypes...");
		sql = 
			" SELECT code FROM prosty_codes WHERE code_type='IMP_MAPPING_VALIDATION_RULE'";  
		log.debug("Trying to run " + sql);
		
		try {
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				String code = rs.getString("CODE");
				hs.add(code);
			}
		} catch (SQLException e) {
			log.fatal("Not able to read mapping types defined in PROSTY_CODE (IMP_MAPPING_VALIDATION_RULE)");
		}finally{
			if(pstmt != null) {
				ConnectionFactory.cleanUp(null, pstmt, rs);
			}
		}
		
		return hs;
	}
}
