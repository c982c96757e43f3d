/*
 * Builds a spreadsheet preview of an uploaded XML document in which the attributes mapped for an
 * interface code are highlighted and annotated. getTags reads the mapped paths from the import
 * mapping tables. mergeTags wraps each matched attribute value in <MARK> markers followed by
 * <!--...--> notes. listElements flattens the tree into indented tag lines in xmlList, and
 * writeXMLtoExcel turns each line into a red or plain cell, with its notes as a cell comment.
 * doMerging writes that jxl workbook to a temporary file and hands it to XMLCommentHandler, which
 * writes the final workbook to the caller's stream.
 */
package com.ec.ecdm.co.screens.model.web;

import com.ec.eccore.util.security.SecureXmlReader;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;
import com.ec.frmw.bs.xls.common.AsposeException;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;
import com.ec.frmw.is.dc.core.exception.DAOException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.naming.NamingException;

import jxl.CellFeatures;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFeatures;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class PreviewXML {
	private static final Logger log = Logger.getLogger(PreviewXML.class);

	EcColors ecColors = new EcColors();

	/**
	 * Tag lines filled by listElements in document order and read by writeXMLtoExcel; nothing in
	 * this class clears it, so lines from every call on the same instance accumulate.
	 */
	ArrayList<String> xmlList = new ArrayList<String>();

	/**
	 * Every caught exception is rethrown as ConfigurationException before os is flushed and
	 * closed.
	 */
	public void processFile(String interfaceCode, InputStream is, OutputStream os) throws IOException, SQLException, NamingException, ConfigurationException, AsposeException {

		Connection conn = null;
		log.debug("Sending results to the client");
		// Only WriteException, DAOException, ConfigurationException and DocumentException are
		// caught here; the other declared exceptions leave unwrapped, and on any exception os is
		// neither flushed nor closed by this method.
		try {
			conn = ConnectionFactory.getConnection();
			doMerging(conn, interfaceCode, is, os);

		} catch (WriteException e) {
			log.error("was not able to write ", e);
			throw new ConfigurationException("Unable to write workbook. ", e);
		} catch (DAOException e) {
			String errorMessage = e.getMessage();
			String recommendation = "";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			// The original exception is logged with its stack, but the rethrown one carries only
			// the message.
			throw new ConfigurationException(errorMessage);
		} catch (ConfigurationException e) {
			String errorMessage = e.getMessage();
			String recommendation = "";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new ConfigurationException(errorMessage);
		} catch (DocumentException e) {
			String errorMessage = "Unable to parce document. " + e.getMessage();
			String recommendation = "";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new ConfigurationException(errorMessage);
		} finally {
			// The connection is released whether or not merging succeeded; only getTags and its
			// helpers use it.
			ConnectionFactory.cleanUp(conn);
		}


		os.flush();
		os.close();
	}



	public void doMerging(Connection conn,
						  String interfaceCode,
			              InputStream is,
			              OutputStream os) throws IOException, WriteException, DAOException, ConfigurationException, NamingException, DocumentException, AsposeException {
		log.debug("in mergeMapping()");
		// jxl output goes to a temporary file that is read back once complete, so what reaches os
		// is produced by XMLCommentHandler, not by jxl directly.
		File tempFile = File.createTempFile("preview", "xls");
		FileOutputStream fos = new FileOutputStream(tempFile);

		WorkbookSettings ws = new WorkbookSettings();
		ws.setLocale(new Locale("en", "EN"));

		WritableWorkbook wb = Workbook.createWorkbook(fos, ws);
		WritableSheet sheet = wb.createSheet("Sheet1", 0);

		// Order matters: tags are merged into the parsed document before it is flattened, because
		// the markers live in attribute values that elementToStr copies into each line.
		HashSet<String> tags = getTags(conn, interfaceCode);

		Document doc = mergeTags(tags, is);

		writeXMLtoExcel(doc, sheet);

		// The workbook is only fully on disk after write and both closes, so these must precede
		// reopening the file.
		wb.write();
		wb.close();
		fos.close();
		log.debug("Fixing comments...");


		InputStream tempIs = new FileInputStream(tempFile);
		try {

		XMLCommentHandler xmlCommentHandler = new XMLCommentHandler();
		xmlCommentHandler.fixComments(tempIs, os);

		} finally {
		    if (tempIs !=null) tempIs.close();


			// The temporary file is removed even if fixing comments fails; a failed delete is only
			// logged.
			if (tempFile.exists()) {
				log.debug("Deleting temporary file...");
				try {
					boolean result = tempFile.delete();
					log.debug("File deleted: " + result);
					if (!result) {
						log.warn("Can not delete file in " + tempFile.getAbsolutePath());
					}
				} catch (SecurityException e) {
					log.error("Not able to remove file: ", e);
				}
			}
		}


	}

	private void writeXMLtoExcel(Document doc,
								 WritableSheet sheet) throws ConfigurationException {
		WritableFont wfmark = new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, true, UnderlineStyle.NO_UNDERLINE, Colour.RED);
		WritableCellFormat cfmark = new WritableCellFormat(wfmark);

		WritableFont wfunmark = new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD);
		WritableCellFormat cfunmark = new WritableCellFormat(wfunmark);


		Element root = doc.getRootElement();

		listElements(root, "/" + root.getName(), "");

		// Lines start at row 1, and each lands in column 15 plus getColumn. A root line with no
		// indent therefore goes to column 16, and each depth level moves one column right.
		int row = 1;
		int colOffset = 15;


		//iterate through xml array
		for (int i=0;i<xmlList.size();i++) {
			String line = xmlList.get(i);

			// Each line is read three ways: the presence of <MARK> picks the red format, the text
			// of every <!--...--> becomes the cell comment, and the visible text has markers and
			// comments stripped.
			int col = getColumn(line);
			boolean mark = getMark(line);
			String comment = getComments(line);

			String viewableLine = getViewableLine(line);
			log.debug(col);
			log.debug(mark);
			log.debug(comment);
			log.debug(viewableLine);

			if (mark) {
				addline(viewableLine, sheet, row++, colOffset +col, cfmark, comment);
			} else {
				addline(viewableLine, sheet, row++, colOffset +col, cfunmark, comment);
			}

		}

		sheet.getSettings().setShowGridLines(false);



	}

	private void addline(String viewableLine,
						 WritableSheet sheet,
						 int row,
						 int col,
						 WritableCellFormat wcf,
						 String comment) throws ConfigurationException {
		try
		{
			// Every line becomes a text cell. An empty comment string, which getComments returns
			// for lines without notes, adds no comment.
			Label label = new Label(col,row, "" + viewableLine, wcf);
			sheet.addCell(label);

			if (comment != null) {
				if (!comment.equals("")) {
					addComment(sheet, row, col, comment);
				}
			}
		} catch (RowsExceededException e) {
			// Both jxl failures are rewrapped, so callers see only ConfigurationException.
			log.error(e);
			throw new ConfigurationException("Unable to add cell. " , e);
		} catch (WriteException e) {
			log.error(e);
			throw new ConfigurationException("Unable to write cell. " , e);
		}

	}

	private void addComment(WritableSheet sheet,
							int row,
							int col,
							String comment) {

		// The comment box is 20 wide and as high as the number of newline-separated parts.
		// getComments ends each note with a newline, so two notes split into 2 parts because split
		// drops the trailing empty part.
		String[] commentArray = comment.split("\n");

		int commentHeight = commentArray.length;
		CellFeatures cellFeatures = sheet.getCell(col + 1, row).getCellFeatures();

		if (cellFeatures == null)
		{
		   WritableCellFeatures wcf = new WritableCellFeatures();
		   wcf.setReadComment(comment,
				   20,
				   commentHeight);

		   WritableCell writeableCell = sheet.getWritableCell(col, row);

		   writeableCell.setCellFeatures(wcf);
		}



	}

	private String getViewableLine(String line) {
		String newLine = null;
		if (line != null) {
			// Strips the highlight markers and then every comment span, so the cell shows only the
			// tag text with the original attribute values.
			newLine = line.replace("<MARK>", "");
			newLine = newLine.replace("</MARK>", "");
			newLine = removeComment(newLine);
		}
		return newLine;
	}

	private String removeComment(String line) {
		String comment = null;
		while ((comment = getComment(line)) != null) {
			line = line.replace(comment, "");
		}
		return line;
	}

	private String getComment(String line) {
		// Returns the span from the first "<!--" through the first "-->" inclusive (j + 3 covers
		// the three closing characters), or null when either is missing; removeComment repeats
		// until null.
		String comment = null;
		if (line != null) {
			int i = line.indexOf("<!--");
			if (i != -1) {
				int j = line.indexOf("-->");
				if (j != -1) {
					comment = line.substring(i , j + 3);
				}
			}
		}
		return comment;
	}

	private String getComments(String line) {
		String comment = "";
		if (line != null) {
			// Splitting on "<!--" leaves each note followed by "-->", and the text before "-->" is
			// kept and newline-terminated. Example:
			// x="<MARK>v</MARK><!--ecKey:'K'--><!--Attribute:'x'-->" yields
			// "ecKey:'K'\nAttribute:'x'\n".
			String comments[] = line.split("<!--");
			StringBuffer buf = new StringBuffer();
			for (int i =0; i<comments.length;i++) {
				String temp = comments[i];
				int j = temp.indexOf("-->");
				if (j != -1) {
					buf.append(temp.substring(0 , j)).append("\n");
				}
			}
			comment = buf.toString();
		}
		return comment;
	}

	private boolean getMark(String line) {
		boolean result = false;
		if (line != null) {
			// Any <MARK> anywhere in the line marks the whole line, even when only one of several
			// attributes was mapped.
			int i = line.indexOf("<MARK>");
			if (i != -1) {
				result = true;
			}
		}
		return result;
	}

	private int getColumn(String line) {
		int charPosition = 0;
		if (line != null) {
			// The post-increment makes the result the leading-space count plus one: "  <a>"
			// returns 3 and "<a>" returns 1.
			while (line.charAt(charPosition++) == ' ')
			{
				// each leading space moves the text one column to the right
			}
		}
		return charPosition;
	}


	private void listElements(Element root,
			String name, String indent) {
		String str = null;
		if (root == null)
			return;
		// Pre-order walk: the element's own line comes first, then its children with one more
		// space of indent. A closing-tag line follows only when elementToStr did not produce the
		// self-closing "/>" form, that is, when the element has child elements.
		str = indent + elementToStr(root);
		xmlList.add(str);

		List list = root.elements();

		if (list.size() > 0) {
			indent = indent + " ";
			for (int i = 0; i < list.size(); i++) {
				Element elm = (Element) list.get(i);
				listElements(elm, name + "/" + elm.getName(), indent);
			}
		}
		if (!str.endsWith("/>")) {
			str = indent + "</" + root.getName() + ">";
			xmlList.add(str);
		}
	}



	private String elementToStr(Element elm) {

    	String str = "";
    	StringBuffer buf = new StringBuffer();

		if (elm != null) {
		    // Only element names and attributes are rendered, not text content. Each attribute is
		    // written as name="value" with a space on each side, and values already carry any
		    // markers and notes added by mergeTags.
		    str = "<" + elm.getName();

			List attributes = elm.attributes();

			if (attributes != null && attributes.size() > 0) {
				for (int i =0; i< attributes.size();i++) {
					Attribute attribute = (Attribute)attributes.get(i);
					buf.append(" ").append(
						attribute.getName()).append( "=\"").append(attribute.getValue()).append("\" ");
				}
				str = str + buf.toString();
			}

			// An element without child elements is self-closed, which listElements relies on to
			// skip its closing line.
			if (elm.elements().size() == 0)
		    	str = str + "/>";
		    else {
		    	str = str + ">";
		    }

		}
		return str;

    }



    private Document mergeTags(HashSet<String> tags,
                               InputStream is) throws DocumentException {
            Document doc = null;

            SecureXmlReader xmlReader = new SecureXmlReader();
            // A parse failure surfaces as DocumentException, which processFile wraps.
            doc = xmlReader.read(is);

            Element root = doc.getRootElement();

            Object[] array = tags.toArray();
            Iterator<Object> iter = Arrays.asList(array).iterator();
            while (iter.hasNext()) {
                    Object key = iter.next();

                    // Each tag string is split back into its XPath (the text before the first
                    // "<!--"), the attribute name from its [@...] predicate, and all of its
                    // <!--...--> notes.
                    String tagPath = key.toString();
                    log.debug(tagPath);
                    String path = getTagPath(tagPath);
                    String attributeName = getTagAttributeName(tagPath);
                    String comment = getTagComments(tagPath);

                    // The XPath is evaluated against the root element, and every match that has
                    // the named attribute gets its value rewritten.
                    List list = root.selectNodes(path);
                    Iterator<Element> elmIter = list.iterator();
                    while (elmIter.hasNext()) {

                            Element elmPath = elmIter.next();

                            Attribute attr = elmPath.attribute(attributeName);
                            if (attr != null) {
                                    String str = attr.getValue();
                                    if (str != null) {
                                                    // A value already starting with <MARK> is left
                                                    // alone. When several tags hit the same attribute,
                                                    // only the first one processed adds its notes, and
                                                    // HashSet iteration order decides which that is.
                                                    if (!str.startsWith("<MARK>")) {
                                                            String value = "<MARK>" + str + "</MARK>";
                                                            if (comment != null)
                                                                    value = value + comment;

                                                            attr.setValue(value);
                                                            log.debug(attr.getValue());

                                                    }
                                    }
                            }
                    }
            }

            return doc;
    }

    private String getTagComments(String line) {
            String comment = "";
            StringBuffer buf = new StringBuffer();
            if (line != null) {
                    // Rebuilds each note with its delimiters, e.g. "/a/b[@id]<!--ecKey:'K'-->"
                    // gives "<!--ecKey:'K'-->". The notes can then be appended to an attribute
                    // value and parsed again by getComments.
                    String comments[] = line.split("<!--");
                    for (int i =0; i<comments.length;i++) {
                            String temp = comments[i];
                            int j = temp.indexOf("-->");
                            if (j != -1) {
                                    buf.append("<!--").append(temp.substring(0 , j)).append("-->");
                            }
                    }
                    comment = buf.toString();
            }
            return comment;
    }

    private String getTagAttributeName(String tagPath) {
            String substr = null;
            if (tagPath != null) {
                    int start = tagPath.indexOf("[@");
                    if (start != -1) {
                            int end = tagPath.indexOf("]" , start);
                            if (end != -1) {
                                    // Takes the text between "[@" and the next "]" and cuts it at
                                    // the first "=": "/a/b[@type='X']" gives "type".
                                    substr = tagPath.substring(start + 2, end);
                                    if (substr != null) {
                                            String attr[] = substr.split("=");
                                            substr = attr[0];
                                    }
                            }
                    }
            }

            return substr;
    }

    private String getTagPath(String tagPath) {
            String substr = tagPath;
            if (tagPath != null) {
                    // The XPath is everything before the first note; a string without notes is
                    // returned whole.
                    int start = tagPath.indexOf("<!--");
                    if (start != -1) {
                            substr = tagPath.substring(0, start);
                    }


            }

            return substr;
    }

	private HashSet<String> getTags(Connection conn, String interfaceCode) throws NamingException {
         PreparedStatement pstmt = null;
         ResultSet rs = null;
         HashSet<String> tags = new HashSet<String>();

         String xPath = null;
         String attribute = null;

         // Rows come in IMP_SOURCE_XML_PATH_NO order but land in a HashSet, so duplicate tag
         // strings collapse and that order is not kept.
         String sql =  "SELECT m.code,p.path,p.alt_path,m.ec_key,p.condition,p.parent_mapping_code  " +
                 	   "FROM tv_imp_source_mapping m, tv_imp_source_xml_path p  " +
                 	   "WHERE m.imp_source_mapping_no = p.imp_source_mapping_no AND  " +
                 	   "m.interface_code = ?  " +
                 	   "ORDER BY p.IMP_SOURCE_XML_PATH_NO";
         log.debug("Trying to run " + sql);

         try {
                 pstmt = conn.prepareStatement(sql);
                 pstmt.setString(1, interfaceCode);
                 rs = pstmt.executeQuery();
                 while (rs.next()) {
                         String path = rs.getString("PATH");
                         String altPath = rs.getString("ALT_PATH");
                         String code  = rs.getString("CODE");
                         rs.getString("PARENT_MAPPING_CODE");
                         String ecKey = rs.getString("EC_KEY");
                         String condition = rs.getString("CONDITION");


                         // An explicit path wins; alt_path is consulted only when path is null.
                         if (altPath != null && path == null) {
                                 path = getPathFromAltPath(conn, interfaceCode, altPath, code);
                         }

                         // Trace: path "/Root/Item[@code]" with condition "ABC=1" becomes
                         // "/Root/Item[@code='ABC']". ecKey K1 then appends "<!--ecKey:'K1'-->",
                         // and getAttributeFromPath returns "code='ABC'", which is appended as
                         // "<!--Attribute:'code='ABC''-->".
                         if (condition != null)
                                 xPath = addCondition(path, condition);
                         else
                                 xPath = path;


                         if (ecKey != null) {
                                 xPath = xPath + "<!--ecKey:'" + ecKey+ "'-->";
                         }

                         attribute = getAttributeFromPath(xPath);
                         if (attribute != null) {
                                 xPath = xPath + "<!--Attribute:'" + attribute + "'-->";
                         }

                         tags.add(xPath);


                 }

         } catch (SQLException e) {
                 // A query failure is only logged. The tags gathered so far, possibly none, are
                 // still returned, so the preview is built without the missing highlights.
                 log.fatal("Not able to read tags for interface: " + interfaceCode, e);
         } finally {
        	 if (pstmt != null) ConnectionFactory.cleanUp(null, pstmt, rs);
         }
         return tags;
 }



	private String getAttributeFromPath(String path) {
		// Works on the text from the first "[@" onward. When an "@...]" pair is present the result
		// is what lies between them; otherwise part2 is returned unchanged.
		String part2 = getPathPart2(path);
		if (part2 != null) {
			int i = part2.indexOf("@");
			if (i != -1) {
				int j = part2.indexOf("]", i);
				if (j != -1) {
					part2 = part2.substring(i + 1, j);
				}
			}
		}

		return part2;
	}

	private String getPathFromAltPath(Connection conn, String interfaceCode, String altPath, String code ) throws SQLException {

		String path = null;
		// An alt_path not starting with ".." is used as it stands; one starting with ".." is
		// resolved through the child mapping rows in calculatePath.
		if (altPath != null && ! altPath.startsWith("..")) {
			path = altPath;
		} else {
			path = calculatePath(conn, interfaceCode, code, altPath);
		}
		return path;
	}

	private String calculatePath(Connection conn, String interfaceCode, String code, String altPath) throws SQLException {

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		String path = null;

		// Selects the rows whose parent_mapping_code is this mapping's code.
		String sql =  "SELECT m.code,p.path,p.alt_path " +
				 "FROM tv_imp_source_mapping m, tv_imp_source_xml_path p " +
				 "WHERE m.imp_source_mapping_no = p.imp_source_mapping_no AND  " +
				 "m.interface_code = ? AND p.PARENT_MAPPING_CODE = ? ";

        log.debug("Trying to run " + sql);

        try {
        	pstmt = conn.prepareStatement(sql);
        	pstmt.setString(1, interfaceCode);
        	pstmt.setString(2, code);
        	rs = pstmt.executeQuery();

        	// Each row overwrites path, so the result comes from the last row, and with no rows it
        	// stays null. A row without its own path but with an alt_path is first resolved
        	// recursively through its own child rows.
        	while (rs.next()) {
        			path = rs.getString("PATH");
                    String newAltPath = rs.getString("ALT_PATH");
                    String newCode  = rs.getString("CODE");

                    if (path == null && newAltPath != null) {
                            path = calculatePath(conn, interfaceCode, newCode, newAltPath);
                    } else {

                            String pathPart1 = getPathPart1(path);
                            path =  mergePath(pathPart1, code, altPath);
                    }
        	}

        } catch (SQLException e) {
        	log.error(e);
        	// The cause is kept, so the original SQL error stays in the chain.
        	throw new SQLException("Not able get path. " , e);
        } finally {
        	ConnectionFactory.cleanUp(pstmt, rs);
        }

        return path;

	}

	private String mergePath(String pathPart1, String code, String altPath) {
        String merged = "";
        String separator = "";
        String pathPart1Array[] = pathPart1.split("/");
        String altPathPart1 = getPathPart1(altPath);
        String altPathPart2 = getPathPart2(altPath);
        // split on the literal ".." parent markers
        String codeArray[] =  altPathPart1.split("\\.\\.");

        // Trace: pathPart1 "/Root/Order/Line" splits into 4 parts ("", Root, Order, Line). altPath
        // "../..[@id]" has part1 "../..", which splits into 2, so size is 3 and the result is
        // "/Root/Order" plus part2 "[@id]", giving "/Root/Order[@id]".
        int size = pathPart1Array.length - codeArray.length + 1;

        StringBuffer buf = new StringBuffer();

        for (int i=0; i< size;i++) {

                buf.append(separator).append(pathPart1Array[i]);
                separator = "/";
        }

        merged = buf.toString();
        merged = merged + altPathPart2;
        return merged;
	}

	private String getPathPart2(String path) {
		String part2 = null;
		if (path != null) {
			// getPathPart1 and getPathPart2 both split at the first "[@": "/a/b[@x]" gives "/a/b"
			// as part 1 and "[@x]" as part 2. Without "[@", each returns the whole path.
			int i = path.indexOf("[@");
			if (i != -1) {
				part2 = path.substring(i);
			} else {
				part2 = path;
			}
		}
		return part2;
	}

	private String getPathPart1(String path) {
		String part1 = null;
		if (path != null) {
			int i = path.indexOf("[@");
			if (i != -1) {
				part1 = path.substring(0, i);
			} else {
				part1 = path;
			}
		}
		return part1;
	}

	private String addCondition(String path, String condition) {

		if (path != null) {
			if (condition != null && condition.indexOf("=") != -1) {
				// Only the text before the first "=" is used as the value. It is inserted before
				// the first "]" as ='value', and a path without "]" is returned unchanged.
				condition = condition.substring(0, condition.indexOf("="));
			}


		int index = path.indexOf("]");
		if (index != -1) {
			String left = path.substring(0, index);
			path = left + "='" + condition + "']" + path.substring(index + 1);
		}
		}
		return path;

	}

}
