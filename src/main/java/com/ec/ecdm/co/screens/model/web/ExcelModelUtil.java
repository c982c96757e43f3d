/*
 * Builds dom4j XML documents for an Excel-style view from rows of the imp_staging table, shaped by
 * the mappings in imp_source_mapping. getAllDocuments finds the sections staged for one interface
 * and file, builds each one through getSingleDocument, and merges the results. getSingleDocument
 * reads the section's staging type and loads its keys into the shared EcKeys. It then produces a
 * cross table, a plain table or a multi-dimensional table, and pads any property an object lacks.
 * Instance fields carry state between these steps, so calls on one instance depend on their order.
 */
package com.ec.ecdm.co.screens.model.web;

import com.ec.eccore.util.security.validation.TextValidator;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.sql.ResultSetToXMLConverter;
import com.ec.eccore.view.web.ViewEventException;
import com.ec.ecdm.is.advancedexcel.validation.dao.DefaultValidationServiceDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class ExcelModelUtil {
	
	private static final Logger log = Logger.getLogger(ExcelModelUtil.class.getName());

	/**
	 * Name of the single value column for the section, e.g. VALUE_NUMBER when the key value type
	 * is NUMBER; the cross-table conversion uses it as the value property.
	 */
	private String valueKey = null;
	/**
	 * Document loaded by getData and then decorated in place; getAllDocuments also stores each
	 * section's document here before merging it.
	 */
	private Document doc = null;
	/**
	 * Last SQL text built by getData or getAllDocuments; each of those calls overwrites it.
	 */
	private String sql = null;
	private Document xtabDocument = null;
	/**
	 * Primary-key column names handed to the XML converter; getData adds the first result column
	 * on every call and nothing clears the set, so it keeps names from earlier loads on this
	 * instance.
	 */
	private Set<String> pk = new HashSet<String>();
	/**
	 * Chooses the query shape in getData; only getTableDocument sets it, so elsewhere it keeps its
	 * previous value, which is false on a fresh instance.
	 */
	private boolean multiDimensionalTable = false;
	/**
	 * Key definitions for the current section; getSingleDocument creates this lazily and re-reads
	 * it, and that must happen before any method here that reads it.
	 */
	private EcKeys ecKeys = null;

	/**
	 * Looks up the staging type of one section. A dataSection of [TABLE] is first preset to TABLE,
	 * but the query still runs and any matching row replaces that value; with several rows the
	 * last one read wins, and with none a non-[TABLE] section yields null. A driver failure is
	 * rethrown wrapped in a new SQLException.
	 */
	public String getDataType(Connection conn, String interfaceName, String filename, String dataSection) throws SQLException { 
		String dataType = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		// Check if dataSection is TABLE before running query
		if ("[TABLE]".equalsIgnoreCase(dataSection)) {					
			dataType = "TABLE";
		}
	
		String sql = "SELECT s.staging_type "+
						"FROM imp_staging s " +
						" WHERE s.interface_code = ? "+
						" AND s.file_name = ? "+
						"AND s.Code = ?";
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, interfaceName);
			pstmt.setString(2, filename);
			pstmt.setString(3, dataSection);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				dataType = rs.getString("STAGING_TYPE");				
			}
		} catch (SQLException e) {
			throw new SQLException("SQL execption ",e);
		} finally {
            ConnectionFactory.cleanUp(pstmt, rs);
        } 			
		return dataType;
	} 
	
	/**
	 * Runs the staging query for the section and converts the result set into the field doc. It
	 * needs ecKeys already read for the section. In the plain form it filters by section code and
	 * selects the used key columns. In the multi-dimensional form it joins the mappings and takes
	 * every TABLE row of the file, with all ten keys and the mapped value type.
	 */
	private void getData(Connection conn, String interfaceName, String filename, String dataSection, String fromDate, String toDate, boolean loadHistoric) throws SQLException {
		ResultSet rs = null;
		PreparedStatement pstmt = null;		
		String usedKeys = ecKeys.getUsedKeys();
		String valueType = ecKeys.getKeyValueType();
		log.debug("Value Type: "+valueType);  
		// Only used in the query when valueType is set; with a null type the plain query selects
		// all three value columns instead.
		valueKey = "VALUE_"+valueType;
		try {			
			if (!multiDimensionalTable) {
				// usedKeys is appended straight after staging_column with no separator added here,
				// so its text has to supply its own commas.
				sql = "SELECT imp_staging_no,staging_row,staging_column"+usedKeys+","+(valueType == null ? "s.value_number,s.value_date,s.value_string" : valueKey)+
						" FROM imp_staging s "+ 
						" WHERE s.interface_code = ? "+
						"  AND s.file_name = ? "+
						"  AND s.code = ?";
				// A date is spliced into the SQL text only after TextValidator accepts it. A blank
				// date adds no filter, and a rejected one is logged and skipped, so the query
				// still runs without that bound.
				if (fromDate != null && !"".equals(fromDate.trim())) {
					if (TextValidator.isValidDayTime(fromDate)) {
						// The quoted T in the mask matches the separator between date and time in
						// the incoming value, and trunc drops the time of created_date before the
						// comparison.
						sql += " AND trunc(s.created_date)>=to_date('"+fromDate+"','yyyy-MM-dd\"T\"HH24:MI:SS') ";	
					} else {
						log.error("fromDate invalid: "+fromDate);
					}
				}
				if (toDate != null && !"".equals(toDate.trim())) {
					if (TextValidator.isValidDayTime(toDate)) {
						sql += " AND trunc(s.created_date)<=to_date('"+toDate+"','yyyy-MM-dd\"T\"HH24:MI:SS') ";
					} else {
						log.error("toDate invalid: "+toDate);
					}
				}
				// With loadHistoric, only rows whose record_status is A are kept.
				if (loadHistoric) {
					sql += " AND s.record_status = 'A' ";
				}
				sql += " ORDER BY staging_row,staging_column";
			} else {
				// This form has only two bind markers, matching the binds below that leave out the
				// section code.
				sql = " SELECT i.imp_staging_no,i.code,i.key_1,i.key_2,i.key_3,i.key_4,i.key_5,i.key_6,i.key_7,i.key_8,i.key_9,i.key_10,i.staging_row,m.value_type,i.value_number,i.value_date,i.value_string "+ 
						  "  FROM imp_staging i, imp_source_mapping m "+ 
						  "  WHERE i.interface_code = m.interface_code "+ 
						  "   AND i.code = m.code "+ 
						  "   AND i.interface_code = ? "+ 
						  "   AND i.staging_type='TABLE' "+ 
						  "   AND i.file_name = ? ";
				if (fromDate != null && !"".equals(fromDate.trim())) {
					if (TextValidator.isValidDayTime(fromDate)) {
						sql += " AND trunc(i.created_date)>=to_date('"+fromDate+"','yyyy-MM-dd\"T\"HH24:MI:SS') ";	
					} else {
						log.error("fromDate invalid: "+fromDate);
					}
				}
				if (toDate != null && !"".equals(toDate.trim())) {
					if (TextValidator.isValidDayTime(toDate)) {
						sql += " AND trunc(i.created_date)<=to_date('"+toDate+"','yyyy-MM-dd\"T\"HH24:MI:SS') ";
					} else {
						log.error("toDate invalid: "+toDate);
					}
				}
				if (loadHistoric) {
					sql += " AND i.record_status = 'A' ";
				}
				sql += " ORDER BY staging_row,staging_column";
			}
			log.debug("Running SQL: "+sql);
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, interfaceName);
			pstmt.setString(2, filename);
			// Only the plain query has a third marker, for the section code.
			if (!multiDimensionalTable) {
				pstmt.setString(3, dataSection);
			}
			rs = pstmt.executeQuery();
			log.debug("Trying to set primary key");
			ResultSetToXMLConverter converter = new ResultSetToXMLConverter();
			ResultSetMetaData metadata = null;
			metadata = rs.getMetaData();
			// imp_staging_no is the first column in both query forms, so that is the name added to
			// the shared key set given to the converter.
			pk.add(metadata.getColumnName(1));
			converter.setPrimaryKey(pk);
			log.debug("Trying to convert ResultSet to XML");
			// toXML has to run before the finally block closes the statement and the result set.
			converter.setResultSet(rs, dataSection);
			doc = converter.toXML(1);
			log.debug("Input xml:\n"+doc.asXML());
		} catch (SQLException e) {
			throw new SQLException(e.toString(),e);
		} finally {
            ConnectionFactory.cleanUp(pstmt, rs);
        } 	
	}
	
	/**
	 * Converts the loaded document into a multi dimensional table document.
	 * 
	 * @param doc
	 * @return
	 */
	private Document getMultiDimentionalTable(Document doc, String interfaceName, String dataSection) {				
		log.debug("This is a multi dimentional table!");		
		ExcelModelMultiDimTable m = new ExcelModelMultiDimTable();
		// Hands the reshaping to ExcelModelMultiDimTable with CODE and All as fixed arguments; the
		// interface name is the only caller value passed on besides the document.
		return m.convertDocument(doc, "CODE", interfaceName, "All");
		
	}
	
	/**
	 * Adds the view attributes (data type, label, visibility, column order)
	 * to the class properties of the loaded document.
	 * 
	 * @return
	 */
	private Document getNormalTable(Connection conn, String interfaceName, String dataSection) throws SQLException {
		// Kept across loop iterations: a property that reaches the last branch gets the format of
		// the most recent KEY_ property, or null if none came before it.
		String propertyFormat = null;
		String rowKeyName = ecKeys.getRowKeyValue("KEY_1");
		log.debug("rowKeyName: "+rowKeyName);
		String colKeyName = ecKeys.getRowKeyValue("KEY_2");
		log.debug("colKeyName: "+colKeyName);
		// Properties are handled in document order, and colNumber numbers the visible ones from 1.
		// For example, IMP_STAGING_NO, KEY_1 with a label, KEY_2 without one and VALUE_NUMBER
		// give: IMP_STAGING_NO hidden, KEY_1 at viewcol 1, KEY_2 hidden and VALUE_NUMBER at
		// viewcol 2.
		Iterator iter = doc.selectNodes("/data/class/property").iterator();
		int colNumber = 1;
		while (iter.hasNext()) {
			Element e = (Element)iter.next();
			String propertyName = e.attributeValue("name");
			log.debug("propertyName:"+propertyName);
			// Each value column is labelled with the section code, is read-only and 90 wide, and
			// takes the next column number.
			if ("VALUE_NUMBER".equalsIgnoreCase(propertyName)) {
				e.addAttribute("datatype", "NUMBER").addAttribute("viewformatmask", "###,##0.0").addAttribute("viewlabel", dataSection).addAttribute("viewhidden", "false");
				e.addAttribute("viewwidth", "90").addAttribute("vieweditable", "false").addAttribute("viewcol", Integer.valueOf(colNumber++).toString());
			} else if ("VALUE_DATE".equalsIgnoreCase(propertyName)) {
				e.addAttribute("datatype", "DATE").addAttribute("viewformatmask", "yyyy-MM-dd HH:mm:ss").addAttribute("viewlabel", dataSection).addAttribute("viewhidden", "false");
				e.addAttribute("viewwidth", "90").addAttribute("vieweditable", "false").addAttribute("viewcol", new Integer(colNumber++).toString());
			} else if ("VALUE_STRING".equalsIgnoreCase(propertyName)) {
				e.addAttribute("datatype", "STRING").addAttribute("viewlabel", dataSection).addAttribute("viewhidden", "false");
				e.addAttribute("viewwidth", "90").addAttribute("vieweditable", "false").addAttribute("viewcol", new Integer(colNumber++).toString());
			} else if (propertyName.contains("KEY_")) {
				// The row-key value itself serves as the mapping code. When it is null, the
				// equality in the query cannot match, so the format falls back to STRING.
				propertyFormat = getPropertyFormat(conn, interfaceName, ecKeys.getRowKeyValue(propertyName));
				if (ecKeys.getRowKeyValue(propertyName) == null) {
					e.addAttribute("datatype", propertyFormat).addAttribute("viewhidden", "true");
				} else {
					e.addAttribute("datatype", propertyFormat).addAttribute("viewlabel", ecKeys.getRowKeyValue(propertyName)).addAttribute("viewhidden", "false");
					e.addAttribute("viewwidth", "90").addAttribute("vieweditable", "false").addAttribute("viewcol", new Integer(colNumber++).toString());
				} 
			} else {
				e.addAttribute("viewhidden", "true").addAttribute("datatype", propertyFormat);	
			} 
		}		
		return doc;
	}

	/**
	 * 
	 * A multi dimentional table is if there are multiple 
	 * TABLE sections (distinct codes with STAGING_TYPE 'TABLE')
	 * for the same [TABLE]
	 * 
	 * @throws SQLException
	 */
	private boolean isMultiDimensionalTable(Connection conn, String interfaceName, String fileName, String dataSection) throws SQLException {		
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		String sql = null;
		int count = 0;
		boolean result = false;
		try {			
			// Counts the distinct TABLE codes staged for the file; a count query always returns
			// one row. The result is true only when the count exceeds one, the type of the KEY_2
			// column key is not KEY_LIST, and the requested section is [TABLE]. For example, three
			// codes, a null type and [TABLE] give true, while the same with any other section
			// gives false.
			sql = "SELECT count(*) FROM (SELECT DISTINCT code "+
						  "  FROM imp_staging i WHERE i.interface_code = ? AND i.file_name = ?  AND i.staging_type='TABLE')";			
			log.debug("Running SQL: "+sql);
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, interfaceName);
			pstmt.setString(2, fileName);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				count = rs.getInt(1);
				// getKey reads the TYPE column of the mapping whose code is the KEY_2 column-key
				// value; with no matching row it returns null, which counts as not KEY_LIST.
				String type = getKey(conn, interfaceName, "TYPE", ecKeys.getColKeyValue("KEY_2"));
				log.debug("Key type: "+ecKeys.getColKeyValue("KEY_2")+"="+type);
				if ((count > 1 && !"KEY_LIST".equalsIgnoreCase(type)) && "[TABLE]".equalsIgnoreCase(dataSection)) {
					result = true;
				} else {
					result = false;
				}
			}
		} catch(SQLException e){
			throw new SQLException(e.toString(),e);
		} finally {
            ConnectionFactory.cleanUp(pstmt, rs);
        }
		return result;
	}
	
	/**
	 * Loads the section with getData and pivots it with ExcelModelXTab, using the row and column
	 * keys from ecKeys. The corner is labelled with both key names joined by a slash, e.g.
	 * Well/Month. getData here follows whatever multiDimensionalTable value the instance already
	 * holds. The layout helper then merges in the default layout, and the result is also kept in
	 * xtabDocument.
	 */
	public Document getCrossTableDocument(Connection conn, String interfaceName, String filename, String dataSection, String fromDate, String toDate, boolean loadHistoric) throws SQLException {
		getData(conn,interfaceName,filename,dataSection,fromDate,toDate, loadHistoric);
		String rowKeyName = ecKeys.getKeyNames("ROWS", conn, interfaceName);
		log.debug("rowKeyName: "+rowKeyName);
		String colKeyName = ecKeys.getKeyNames("COLUMNS", conn, interfaceName);
		log.debug("colKeyName: "+colKeyName);
		ExcelModelXTab xtab = new ExcelModelXTab();
		// Get the full crosstab document					
	 		xtabDocument = xtab.convertDocumentToXtab(doc, ecKeys.getRowKeys(),ecKeys.getColKeys(), rowKeyName+"/"+colKeyName, valueKey, dataSection);
	    ExcelModelLayoutHelper layout = new ExcelModelLayoutHelper();
	    xtabDocument = layout.mergeDefault(xtabDocument); // Merge document
	    log.debug("Merged layout: "+xtabDocument.asXML());
		return xtabDocument;
	}
	
	/**
	 * The flag is computed before getData because getData picks its query from it, and it is
	 * tested against the caller's section, so [TABLE] is checked before being replaced. It is
	 * computed again after loading, and that second value chooses between the multi-dimensional
	 * and the plain shaping.
	 */
	public Document getTableDocument(Connection conn, String interfaceName, String filename, String dataSection, String fromDate, String toDate, boolean loadHistoric) throws SQLException {
		String originalDataSection = dataSection;
		multiDimensionalTable = isMultiDimensionalTable(conn, interfaceName, filename, originalDataSection);
		log.debug("Multi Dimentional Table: "+multiDimensionalTable);
		if ("[TABLE]".equalsIgnoreCase(originalDataSection)) { // if [TABLE], replace it with the actual section code
			// getDataSection returns a TABLE code of the file, or null if there is none, in which
			// case the plain query matches no rows.
			dataSection = getDataSection(conn, interfaceName, filename); 
			log.debug("New Interface Section: "+dataSection);
		}		
		getData(conn,interfaceName,filename,dataSection,fromDate,toDate, loadHistoric);
		multiDimensionalTable = isMultiDimensionalTable(conn, interfaceName, filename, originalDataSection);
		log.debug("Multi Dimentional Table: "+multiDimensionalTable);
		if (multiDimensionalTable) { 
			doc = getMultiDimentionalTable(doc, interfaceName, dataSection);
		} else {
			doc = getNormalTable(conn, interfaceName, dataSection);
		}
		return doc;
	} 
	
	/**
	 * Returns a TABLE section code of the file; when several distinct codes exist the last row
	 * read wins, and with none the result is null.
	 */
	private String getDataSection(Connection conn, String interfaceName, String fileName) throws SQLException { 
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		String dataType = null;
		String sql = null;
		try {
			// Get the code of the TABLE section
			sql = "SELECT DISTINCT code "+
						" FROM imp_staging WHERE interface_code = ? "+ 
						" AND file_name = ? AND staging_type = 'TABLE' ";	
			log.debug("Running SQL: "+sql);
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, interfaceName);
			pstmt.setString(2, fileName);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				dataType = rs.getString(1);
			}
		} catch (SQLException e) {
			throw new SQLException(e.toString(),e);
		} finally {
            ConnectionFactory.cleanUp(pstmt, rs);
        } 	
		return dataType;
	} 
	
	/**
	 * Returns the value type of the mapping for the given code,
	 * or STRING if none is found.
	 * 
	 * @throws SQLException
	 */
	private String getPropertyFormat(Connection conn, String interfaceName, String dataSection) throws SQLException {
		ResultSet rs = null;
		PreparedStatement pstmt = null; 
		String dataType = null;
		String sql = null;
		try {				
			sql = "SELECT value_type FROM imp_source_mapping "+ 
				  " WHERE interface_code = ? AND code = ? ";			
			log.debug("Running SQL: "+sql);
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, interfaceName);
			pstmt.setString(2, dataSection);
			rs = pstmt.executeQuery();
			// If several mapping rows match, the last value read is kept.
			while (rs.next()) {
				dataType = rs.getString(1);
			}
		} catch (SQLException e) {
			throw new SQLException(e.toString(),e);
		} finally {
            ConnectionFactory.cleanUp(pstmt, rs);
        } 
		if (dataType == null) {
			dataType = "STRING";
		}
		return dataType;
	}
	
	/**
	 * 
	 * Method returns the specified key name in the interface mapping table
	 * for the given code
	 * 
	 * @throws SQLException
	 */
	private String getKey(Connection conn, String interfaceName, String key, String code) throws SQLException { 
		PreparedStatement pstmt = null; 
		ResultSet rs = null;
		String sql = null;	
		String keyName = null;
		// key is spliced in as a column name, because a bind marker can only stand for a value.
		// The same text is then used as the column label when reading, so it has to be a plain
		// column name such as TYPE.
		sql = "SELECT sm." + key + " FROM imp_source_mapping sm WHERE sm.interface_code = ? "+ 
			  " AND sm.code = ? ";	
		log.debug("Running sql: "+sql);
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, interfaceName);
			pstmt.setString(2, code);
			rs = pstmt.executeQuery();
			// With no matching mapping row the name stays null; with several, the last one wins.
			while (rs.next()) {
				keyName = rs.getString(key);
			} 
		} catch (SQLException e) {
			throw new SQLException(e.toString(),e);
		} finally {
            ConnectionFactory.cleanUp(pstmt, rs);
        } 			
		return keyName;
	}
	
	/**
	 * Method adds an empty property element to each object
	 * for every class property the object is missing.
	 * 
	 * @param doc
	 * @return
	 */
	public Document fixDoc(Document doc) {
		
		Element e = null;
		log.debug("Start merging layout...");
		
		// For each class property, every object lacking a property of that name gets an empty one
		// with status unchanged, so afterwards each object carries every class property. The work
		// grows as properties times objects, and the object list is selected again for each
		// property.
		List<Element> classPros = doc.selectNodes("//data/class/property");
		Iterator<Element> classPropIt = classPros.iterator();
		while(classPropIt.hasNext()) {
			Element property = classPropIt.next();
			String name = property.attribute("name").getValue();
			log.debug("Property name: "+name);
			
			List<Element> objects = doc.selectNodes("//data/object");			
			Iterator<Element> objectsIt = objects.iterator();
			while(objectsIt.hasNext()) {
				Element object = objectsIt.next();
				// The property name is placed between single quotes in the XPath expression
				// exactly as it stands.
				e = (Element)object.selectSingleNode("property[@name='"+name+"']");				
				if (e == null) {
					object.addElement("property").addAttribute("name",name).addAttribute("datavalue","").addAttribute("status","unchanged");
				}
			}
		}
		return doc;
	}
	
	/**
	 * Method retrieves all relevant documents of the file and merges them
	 * 
	 * @return
	 * @throws SQLException 
	 */
	public Document getAllDocuments(Connection conn, String interfaceName, String filename, String dataSection, String fromDate, String toDate, boolean loadHistoric) throws SQLException, ViewEventException {		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		log.debug("Trying to get all documents and merge");
		MergeDocument mergeDoc = new MergeDocument(); 
		Document mergedDoc = null;
		try {	
			// The first branch picks one code, the highest, for each staging type and KEY_2 value.
			// The second branch yields a mapping's own code only when the part of KEY_2 before the
			// colon is ROWS, and null otherwise. For ROWS:WELL, Instr gives 5 and substr from 0
			// for 4 characters gives ROWS. UNION drops duplicate rows, and ordering by staging
			// type sets the merge order.
			sql = 	" SELECT DISTINCT s.interface_code,max(s.code) code,s.staging_type,m.key_2 "+ 
					" FROM imp_staging s, imp_source_mapping m "+ 
					" WHERE s.interface_code = m.interface_code "+ 
					"   AND s.code = m.code "+ 
					"   AND s.interface_code = ? "+ 
					"   AND s.file_name = ? "+ 
					" GROUP BY s.interface_code,s.staging_type,m.key_2 "+
					" UNION "+
					" SELECT DISTINCT m.interface_code,decode(substr(m.key_2,0,Instr(m.key_2,':')-1),'ROWS',m.code) code,s.staging_type,m.key_2 "+ 
					" FROM imp_staging s,imp_source_mapping m "+ 
					" WHERE s.interface_code = m.interface_code "+ 
					"   AND s.code = m.code "+ 
					"   AND m.interface_code = ? "+ 
					"   AND s.file_name = ? "+
					"  ORDER BY staging_type";
			log.debug("Running sql: "+sql);
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, interfaceName);
			pstmt.setString(2, filename);
			pstmt.setString(3, interfaceName);
			pstmt.setString(4, filename);
			rs = pstmt.executeQuery();
			while (rs.next()) {				
				String code = rs.getString("CODE");
				String key2 = rs.getString("KEY_2");
				log.debug("Code: "+code);
				log.debug("Key2: "+key2);
				if (key2 != null) { // key may not be defined for all columns, e.g. VALUE_STRING
					// Keeps only the part before the first colon, so ROWS:WELL becomes ROWS; a
					// value with no colon, or with a colon at position 0, is left as it is.
					int i = key2.indexOf(":");
    				if (i > 0) {
    					key2 = key2.substring(0,i);     	
    				}	
				}
		    	// Blank codes, including the nulls from the second query branch, are skipped.
		    	if (code != null && !"".equals(code.trim())) {
		    		String stagingType = rs.getString("STAGING_TYPE");
		    		// TABLE sections not keyed by ROWS are requested as [TABLE], which
		    		// getTableDocument then resolves to an actual section code.
		    		if ("TABLE".equalsIgnoreCase(stagingType) && !"ROWS".equals(key2)) { 		    		
		        		code = "[TABLE]";
		        	}
		    		// The section document is also stored in the field doc. A null result from
		    		// getSingleDocument goes to merge as it is, and the first merge starts from a
		    		// null mergedDoc.
		    		doc = getSingleDocument(conn, interfaceName, filename, code, fromDate, toDate, loadHistoric);
		    		mergedDoc = mergeDoc.merge(mergedDoc, doc);
		    	}	    				    	
			} 			 
		} catch(SQLException e) {
			throw new SQLException(e.toString(),e);	
		} finally {
            ConnectionFactory.cleanUp(pstmt, rs);
        } 	
		return mergedDoc;		
	}
	
	/**
	 * 
	 * Method returns a single XML source document for the given IMP_STAGING code,
	 * built according to its staging type
	 * 
	 * @return
	 * @throws ViewEventException 
	 */
	public Document getSingleDocument(Connection conn, String interfaceName, String filename, String dataSection, String fromDate, String toDate, boolean loadHistoric) throws ViewEventException { 
		Document doc = null;
		log.debug("Getting single document: "+dataSection);
		try {		
			// Any SQLException raised in these steps is logged below and the method returns null
			// instead of throwing; an unknown staging type also yields null.
			String dataType = getDataType(conn, interfaceName, filename, dataSection);	
			log.debug("Data type is: "+dataType);
			// One EcKeys instance is kept and reloaded for each section, so the keys always
			// describe the section handled last.
			if (ecKeys == null) {
				ecKeys = new EcKeys();
			}
		    ecKeys.readKeys(conn, interfaceName, dataSection);   
		    
			if ("CROSSTABLE".equalsIgnoreCase(dataType)) {
				log.debug("Processing CROSSTABLE...");
				doc = getCrossTableDocument(conn, interfaceName, filename, dataSection, fromDate, toDate, loadHistoric);
				doc = fixDoc(doc);
			} else if ("TABLE".equalsIgnoreCase(dataType) || "VALUE".equalsIgnoreCase(dataType)) {
				log.debug("Processing TABLE...");
				doc = getTableDocument(conn, interfaceName, filename, dataSection, fromDate, toDate, loadHistoric);
				doc = fixDoc(doc);
			} else {
				log.error("Operation '"+dataType+"' unkown!");	
			}	
		} catch (SQLException e) {
			log.fatal("SQL Exception ",e);
		} 
		return doc;
	}				
	
	/**
	 * 
	 * Adds a dummy column in order hold the number of imported rows 
	 * 
	 * @param doc
	 * @return
	 */
	public Document addRowNumber(Document doc) {
		// Expects a data/class element; the rownumber property is added to the first one, at view
		// column 0.
		Element classElement = (Element)doc.selectSingleNode("//data/class");
		classElement.addElement("property")
			.addAttribute("name", "rownumber")
			.addAttribute("viewcol", "0")
			.addAttribute("datatype", "STRING")
			.addAttribute("vieweditable", "false");
		// Objects are numbered 1, 2, 3 and so on in document order, and each number is stored as a
		// string.
		int rowNumber = 1;
		Iterator<Element> objectIterator = doc.selectNodes("//data/object").iterator();
		while (objectIterator.hasNext()) {
			Element object = objectIterator.next();
			object.addElement("property")
			.addAttribute("name","rownumber")
			.addAttribute("datavalue", Integer.valueOf(rowNumber++).toString())
			.addAttribute("status", "unchanged");
		}
		return doc;
	}

	/**
	 * Sets the width of all visible columns based on the longest
	 * label or value found
	 * 
	 * @param doc
	 * @return
	 */
	public Document fixColumnWidth(Document doc) {
		
		// One maximum is shared across all visible columns, so every visible column gets the same
		// width: seven units per character of the longest label or value. For example, a longest
		// text of 12 characters gives 84.
		int maxSize = 0;
		Iterator<Element> classIterator = doc.selectNodes("//data/class/property[@viewhidden='false']").iterator();
		while (classIterator.hasNext()) {
			Element classElement = classIterator.next();
			Attribute nameAttribute = classElement.attribute("name");
			String name = nameAttribute.getValue();
			
			// Every visible property must carry name and viewlabel attributes, and each matching
			// object property a datavalue, since these attribute objects are dereferenced
			// directly.
			Attribute viewlabelAttribute = classElement.attribute("viewlabel");
			String viewlabel = viewlabelAttribute.getValue();
			
			if (viewlabel != null) {
				if (viewlabel.length() > maxSize) {
					maxSize = viewlabel.length();
				}
			}
			
			Iterator<Element> objectIterator = doc.selectNodes("//data/object/property[@name='"+name+"']").iterator();
			while (objectIterator.hasNext()) {
				Element objectElement = objectIterator.next();
				Attribute dataValue = objectElement.attribute("datavalue");
				String value = dataValue.getValue();
				if (value != null) {
					if (value.length() > maxSize) {
						maxSize = value.length();
					}
				}
			}
		}
		log.debug("Max column width found: "+maxSize);
		classIterator = doc.selectNodes("//data/class/property[@viewhidden='false']").iterator();
		while (classIterator.hasNext()) {
			Element classElement = classIterator.next();
			Attribute viewWidth = classElement.attribute("viewwidth");
			// Each visible property needs an existing viewwidth attribute to overwrite; none is
			// created here.
			viewWidth.setValue(Integer.valueOf(maxSize*7).toString());
		}
		return doc;
	}


	/**
	 * Validates the given data section of the document.
	 * 
	 * @param conn
	 * @param interfaceName 
	 * @param filename
	 * @param dataSection
	 * @param doc
	 */
	public Document validateData(Connection conn, String interfaceName, String filename, String dataSection, Document doc) {
		log.debug(">> In validateData(...)");
		// All checking is done by DefaultValidationServiceDAO, and the document it returns
		// replaces the caller's.
		DefaultValidationServiceDAO dvs = new DefaultValidationServiceDAO();
		doc = dvs.validateDataSection(conn, interfaceName, filename, dataSection, doc);
		return doc;
	}

	/**
	 * Returns the value as an XPath string literal, quoting it so that any
	 * apostrophes or double quotes it holds are kept.
	 */
	static String xpathLiteral(String s) {
		// String.valueOf turns a null into the text null.
		String t = String.valueOf(s);
		// With no apostrophe, a single-quoted literal suffices. With apostrophes but no double
		// quote, as in it's, the value is wrapped in double quotes instead.
		if (t.indexOf('\'') < 0)
			return "'" + t + "'";
		if (t.indexOf('"') < 0)
			return "\"" + t + "\"";
		// With both kinds of quote, each apostrophe is split out as a double-quoted piece, so
		// a'b"c becomes concat('a',"'",'b"c').
		return "concat('" + t.replace("'", "',\"'\",'") + "')";
	}
}
