/*
 * Builds an Excel preview of a delimited text file in which each source mapping's location is
 * shaded and carries a descriptive cell comment. PreviewUtil first lays the text onto one sheet,
 * one character per cell, and returns each line split on commas into sourceCSVList. The mappings
 * are then resolved to positions through TextNavigator, and markPositions and markPosition shade
 * those cells and attach the comment. The workbook is written to a temporary file, which
 * ExcelCommentHandler reads back and writes to the caller's stream before the file is deleted. The
 * template must be written before marking, because the CSV column offsets are computed from
 * sourceCSVList.
 */
package com.ec.ecdm.co.screens.model.web;

import com.ec.ecdm.is.advancedexcel.sourcemapping.dao.DefaultSourceMappingDAO;
import com.ec.ecdm.is.advancedexcel.sourcemapping.dao.SourceMappingDAO;
import com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation.TextNavigator;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.Position;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMapping;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMappingPath;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jxl.CellFeatures;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.WritableCell;
import jxl.write.WritableCellFeatures;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.apache.log4j.Logger;

public class PreviewText {

	private Logger log = Logger.getLogger(PreviewText.class.getName());
	/**
	 * Set only by processFile and read by the private mergeMappings to load this interface's
	 * mappings from the DAO.
	 */
	private String interfaceCode;
	private static String contentType = "application/vnd.ms-excel";
	private static String filename = "EC Preview Text.xls";
	/**
	 * Date format, delimiter and text qualifier handed to each TextNavigator built in
	 * mergeMappings.
	 */
	private String dateFormat = "dd/MM/yyyy HH:mm";
	private String deliminator = ",";
	private String textQualifier = "\"";

	/**
	 * One instance serves every mapping this object marks, so its state carries from one mapping,
	 * and one call, to the next.
	 */
	EcColors ecColors = new EcColors();
	/**
	 * Template lines split on commas, indexed from 0, so sheet row r holds entry r - 1; each
	 * doMerging call replaces it, and getFromXPosition and getToXPosition read it.
	 */
	ArrayList<ArrayList<String>> sourceCSVList = new ArrayList<ArrayList<String>>();


	/**
	 * On success os is flushed and closed here; on failure it is left open. Every checked failure
	 * is rethrown as a ConfigurationException with the original as cause, and all but
	 * WriteException are first logged through SolutionLogger with an empty recommendation.
	 */
	public void processFile(String interfaceCode, InputStream is, OutputStream os) throws ConfigurationException {
		this.interfaceCode = interfaceCode; 
		log.debug("Sending results to the client");
		try {
			doMerging(is, os);
			os.flush();
			os.close();
		} catch (WriteException e) {
			log.error("Unable to write ", e);
			throw new ConfigurationException("Unable to write workbook. ", e);
		} catch (DAOException e) {
			String errorMessage = e.getMessage();
			String recommendation = "";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new ConfigurationException(errorMessage, e);
		} catch (ConfigurationException e) {
			String errorMessage = e.getMessage();
			String recommendation = "";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new ConfigurationException(errorMessage, e);
		} catch (IOException e) {
			String errorMessage = e.getMessage();
			String recommendation = "";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new ConfigurationException(errorMessage, e);
		} catch (AsposeException e) {
			String errorMessage = e.getMessage();
			String recommendation = "";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new ConfigurationException(errorMessage, e);
		}
	}

	/**
	 * Reads is twice, once to lay the text on the sheet and once to locate the mappings; the
	 * second pass starts from the top only when is supports mark and reset, otherwise
	 * mergeMappings gets the stream where the first pass stopped, at its end.
	 */
	public void doMerging(InputStream is, OutputStream os) throws IOException,
			WriteException, DAOException, ConfigurationException, AsposeException {
		log.debug("in mergeMapping()");
		// The workbook goes to a temporary file because fixComments takes the finished workbook as
		// an input stream before anything reaches os.
		File tempFile = File.createTempFile("preview", "xls");
		FileOutputStream fos = new FileOutputStream(tempFile);
		WorkbookSettings ws = new WorkbookSettings();
		ws.setLocale(new Locale("en", "EN"));
		WritableWorkbook wb = null;
		try {
			wb = Workbook.createWorkbook(fos, ws);
			WritableSheet sheet = wb.createSheet("Sheet1", 0);

			log.debug("Creating worksheet template...");
			PreviewUtil pu = new PreviewUtil();

			
			// Read the file twice
			if (is.markSupported()) {
				// A read limit of Integer.MAX_VALUE keeps the mark valid however much the buffered
				// reader in PreviewUtil consumes.
				is.mark(Integer.MAX_VALUE);
			}
			
			// Must run before mergeMappings, since it fills sourceCSVList, which the CSV offsets
			// in markPosition read.
			sourceCSVList = pu.writeTemplateDataToSheet(sheet, is);

			if (is.markSupported()) {
				is.reset();
			}

			log.debug("Reading mappings marking their positions...");
			mergeMappings(sheet, is);

			// The finally closes the workbook and the temp stream even when marking throws; in
			// that case the temp file is never read back.
			wb.write();
		} finally {
			if (wb != null) {
				wb.close();
			}
			fos.close();
		}

		log.debug("Fixing comments...");
		// The caller only ever receives the workbook as rewritten by fixComments from this temp
		// file.
		InputStream tempIs = new FileInputStream(tempFile);
		ExcelCommentHandler xlsCommentHandler = new ExcelCommentHandler();
		xlsCommentHandler.fixComments(tempIs, os);

		if (tempIs != null) {
			tempIs.close();
		}

		// A failed delete is logged as a warning and does not fail the call.
		if (tempFile.exists()) {
			log.debug("Deleting temporary file...");
			try {
				boolean result = tempFile.delete();
				log.debug("File deleted: " + result);
				if (!result) {
					log.warn("Can not delete file in "
							+ tempFile.getAbsolutePath());
				}
			} catch (SecurityException e) {
				log.error("Not able to remove file: ", e);
			}
		}

	}

	/**
	 * Same flow as the single-stream overload, but the template text and the mapping text come in
	 * separate streams and the mappings are supplied, so no mark, reset or DAO lookup is needed
	 * and interfaceCode is not read. The temp file is placed in the directory named by the server
	 * temp-dir system property.
	 */
	public void doMerging(List<SourceMapping> sourceMappings,
			InputStream templateIs, InputStream mappingIs, OutputStream os)
			throws IOException, WriteException, DAOException,
			ConfigurationException, AsposeException {

		log.debug("in mergeMapping()");
		File tempFile = File.createTempFile("preview", ".xls",
				new File(System.getProperty("jboss.server.temp.dir")));
		FileOutputStream fos = new FileOutputStream(tempFile);

		WorkbookSettings ws = new WorkbookSettings();
		ws.setLocale(new Locale("en", "EN"));
		WritableWorkbook wb = Workbook.createWorkbook(fos, ws);

		WritableSheet sheet = wb.createSheet("Sheet1", 0);

		log.debug("File size before: "
				+ templateIs.toString().getBytes().length);
		PreviewUtil pu = new PreviewUtil();
		sourceCSVList = pu.writeTemplateDataToSheet(sheet, templateIs);
		mergeMappings(sheet, sourceMappings, mappingIs);
		wb.write();
		wb.close();
		fos.close();
		log.debug("Fixing comments...");
		InputStream tempIs = new FileInputStream(tempFile);
		ExcelCommentHandler xlsCommentHandler = new ExcelCommentHandler();
		xlsCommentHandler.fixComments(tempIs, os);
		if (tempIs != null) {
			tempIs.close();
		}
		tempFile.delete();
	}

	/**
	 * Loads the mappings for interfaceCode and marks each one; null types and types other than
	 * KEY_VALUE, KEY_LIST and DATA are skipped. One TextNavigator and one status set serve all
	 * mappings, and every lookup receives the same stream fis.
	 */
	private void mergeMappings(WritableSheet sheet, InputStream fis)
			throws WriteException, DAOException, ConfigurationException {
		log.debug("mergeMappings()");
		log.debug("File size in mergeMappings: "
				+ fis.toString().getBytes().length);
		Set<String> statusMessages = new HashSet<String>();
		TextNavigator tn = new TextNavigator(dateFormat, deliminator,
				textQualifier, statusMessages);
		SourceMappingDAO sourceMappingDAO = new DefaultSourceMappingDAO();
		List<SourceMapping> sourceMappings;
		log.debug("Trying to get mappings...");
		sourceMappings = sourceMappingDAO.getSourceMappings(this.interfaceCode);
		Iterator<SourceMapping> smIterator = sourceMappings.iterator();
		Set<Position> positions = new HashSet<Position>();
		while (smIterator.hasNext()) {
			SourceMapping sourceMapping = smIterator.next();
			String mappingType = sourceMapping.getMappingType();
			log.debug("Mapping type found: " + mappingType);
			Position position = null;
			// KEY_VALUE yields a single position; KEY_LIST and DATA yield sets, of which
			// markPositions uses at most two as corners.
			if (mappingType != null && "KEY_VALUE".equals(mappingType)) {
				position = tn.getKeyValuePosition(fis,
						sourceMapping);
				markPosition(position, null, sheet, sourceMapping);
			} else if (mappingType != null && "KEY_LIST".equals(mappingType)) {
				positions = tn.getKeyListPositions(fis,
						sourceMapping);
				markPositions(positions, sheet, sourceMapping);
			} else if (mappingType != null && "DATA".equals(mappingType)) {
				positions = tn.getDataPositions(fis,
						sourceMapping);
				markPositions(positions, sheet, sourceMapping);
			}
		}

	}

	/**
	 * Same dispatch as the private overload, over a caller-supplied list instead of a DAO lookup.
	 */
	public void mergeMappings(WritableSheet sheet,
			List<SourceMapping> sourceMappings, InputStream is)
			throws WriteException, DAOException, ConfigurationException {
		log.debug("mergeMappings()");
		log.debug("File size in mergeMappings: "
				+ is.toString().getBytes().length);
		Set<String> statusMessages = new HashSet<String>();
		TextNavigator tn = new TextNavigator(dateFormat, deliminator,
				textQualifier, statusMessages);
		Iterator<SourceMapping> smIterator = sourceMappings.iterator();
		Set<Position> positions = new HashSet<Position>();
		while (smIterator.hasNext()) {
			SourceMapping sourceMapping = smIterator.next();
			String mappingType = sourceMapping.getMappingType();
			log.debug("Mapping type found: " + mappingType);
			Position position = null;
			if (mappingType != null && "KEY_VALUE".equals(mappingType)) {
				position = tn.getKeyValuePosition(is, sourceMapping);
				markPosition(position, null, sheet, sourceMapping);
			} else if (mappingType != null && "KEY_LIST".equals(mappingType)) {
				positions = tn.getKeyListPositions(is, sourceMapping);
				markPositions(positions, sheet, sourceMapping);
			} else if (mappingType != null && "DATA".equals(mappingType)) {
				positions = tn.getDataPositions(is, sourceMapping);
				markPositions(positions, sheet, sourceMapping);
			}
		}

	}

	/**
	 * This uses only the first two positions the set yields. HashSet order is arbitrary, so they
	 * are ordered by line number here. On equal lines, the iteration order decides. A set of fewer
	 * than two positions marks its one cell, if it has one.
	 */
	private void markPositions(Set<Position> positions, WritableSheet sheet,
			SourceMapping sourceMapping) throws WriteException {
		Position upperLeft = null;
		Position lowerRight = null;

		Position[] positionArray = new Position[positions.size()];
		Iterator<Position> itr = positions.iterator();
		int positionNumber = 0;
		while (itr.hasNext()) {
			positionArray[positionNumber++] = itr.next();
		}
		// An empty set passes null, for which markPosition returns at once, so nothing is marked.
		if (positionArray.length < 2) {
			markPosition(positionArray.length == 0 ? null : positionArray[0], null, sheet, sourceMapping);
			return;
		}

		// Find which one comes first
		if (positionArray[0].getLineNumber() > positionArray[1].getLineNumber()) {
			upperLeft = positionArray[1];
			lowerRight = positionArray[0];
		} else {
			upperLeft = positionArray[0];
			lowerRight = positionArray[1];
		}
		markPosition(upperLeft, lowerRight, sheet, sourceMapping);
	}

	/**
	 * Marks the position in the file: adds the mapping comment and
	 * highlights the covered cells.
	 */
	private void markPosition(Position upperLeft, Position lowerRight,
			WritableSheet sheet, SourceMapping sourceMapping) {
		String nanigationMethod = sourceMapping.getNavigationMethod();
		// A mapping whose position was not found leaves the sheet and comments untouched.
		if (upperLeft == null) {
			return;
		}

		Integer col1 = upperLeft.getColumnNumber();
		// One is added because PreviewUtil writes the first text line on sheet row 1 and leaves
		// row 0 empty; the CSV helpers undo it with r - 1.
		Integer row1 = upperLeft.getLineNumber() + 1;
		// A missing column size counts as 0, so the range is one column wide.
		Integer colSize1 = upperLeft.getColumnSize() == null ? 0 : upperLeft
				.getColumnSize();
		Integer col2 = null;
		Integer row2 = null;
		Integer colSize2 = null;

		if (lowerRight != null) {
			col2 = lowerRight.getColumnNumber();
			row2 = lowerRight.getLineNumber() + 1;
			colSize2 = lowerRight.getColumnSize() == null ? 0 : lowerRight
					.getColumnSize();
		}

		log.debug("Code: " + sourceMapping.getCode() + ", <(" + row1 + ","
				+ col1 + ") - " + colSize1 + "> <(" + row2 + "," + col2 + ") - " + colSize2 + ">");

		WritableCellFormat wcf = new WritableCellFormat();
		
		// In CSV mode column numbers are field indexes and are turned into character offsets,
		// since the sheet holds one character per cell; otherwise col1 is used directly as the
		// cell column.
		int fromPosition = col1;
		if("CSV".equals(nanigationMethod)) {
			fromPosition = getFromXPosition(row1, col1);
		}
		// The comment goes on the first cell of the range.
		setComment(sourceMapping, sheet, row1, fromPosition);

		try {
			// Each marked mapping gets its own format with a new colour from ecColors; if setting
			// it fails, this is only logged and the cells still get the format.
			ecColors.setPreviousColor(wcf.getBackgroundColour());
			wcf.setBackground(ecColors.getNewColour());
		} catch (WriteException e) {
			log.debug("Position not found. ", e);
		}

		if (lowerRight == null) {
			// Only one cell. highlight from col1 plus the sze of col1.
			for(int c = col1; c <= col1 + colSize1; c++){
				fromPosition = c;
				int toPosition = c; 
				if("CSV".equals(nanigationMethod)) {
					fromPosition = getFromXPosition(row1, c);
					toPosition = getToXPosition(row1, c);
				}
				for (int x = fromPosition; x <= toPosition; x++) {
					try {
						// An exception on one cell is logged and the loop moves on to the next
						// cell.
						WritableCell writeableCell = sheet.getWritableCell(x, row1);
						if( writeableCell != null) {
							writeableCell.setCellFormat(wcf);
						}
					} catch (Exception e) {
						log.error("Exception caught ", e);
					}
				}
			}

		} else {
			// Rows row1 to row2 inclusive; without CSV each row is shaded from col1 to col2 plus
			// its size, e.g. columns 3 to 7 for col1 3, col2 5 and size 2.
			for (int r = row1; r <= row2; r++) {
				fromPosition = col1; 
				int toPosition = col2 + colSize2;
				// In CSV mode each row shades only field col1, from its start to its end offset in
				// that row, and col2 is not used.
				if("CSV".equals(nanigationMethod)) {
					fromPosition = getFromXPosition(r, col1);
					toPosition = getToXPosition(r, col1);
				}
				for (int c = fromPosition; c <= toPosition; c++) {
					try {
						WritableCell writeableCell = sheet.getWritableCell(c, r);
						if( writeableCell != null ) {
							writeableCell.setCellFormat(wcf);
						}
						
					} catch (Exception e) {
						log.error("Exception caught ", e);
					}
				}
			}
		}
	}

	/**
	 * End offset of field c in the line of row r: its start plus the field's length, e.g. 6 + 1 =
	 * 7 for field 2 of ab,cde,f. When r has no parsed line or c is past its fields, the start is
	 * returned unchanged.
	 */
	private int getToXPosition(int r, int c) {
		// Position where the content starts in x direction
		int x = getFromXPosition(r, c);
		// Add text of column and return position.
		if(r - 1 < sourceCSVList.size()) {				
			if(c < sourceCSVList.get(r - 1).size()) {
				String colText = sourceCSVList.get(r - 1).get(c);
				if(colText != null) {
					x += colText.length();
				}
			}
		}
		return x;
	}

	/**
	 * Character offset at which CSV column c starts in the line of row r.
	 */
	private int getFromXPosition(int r, int c) {
		// Without a parsed line for r, the field index itself is returned as the offset.
		int x = c;
		String separator = "";
		StringBuffer xText = new StringBuffer();
		if(r - 1 < sourceCSVList.size()) {				
			// Joins fields 0 to c - 1 with commas and takes the length: for ab,cde,f and c = 1
			// that is ab, giving 2, the index of the comma before cde; for c = 0 it is 0.
			for(int i = 0; i < c; i++) {
				if(i < sourceCSVList.get(r - 1).size()) {
					String colText = sourceCSVList.get(r - 1).get(i);
					if(colText != null) {
						xText.append(separator).append(colText);
						separator = ",";
					}
				}
			}
			x = xText.toString().length();
		}
		return x;
	}

	private void setComment(SourceMapping mapping, WritableSheet sheet, int row,
			int col) {
		String comment = "";
		// Counts the lines added, so the comment box can be sized to fit them.
		int commentLine = 0;

		comment += mapping.getInterfaceCode() + "." + mapping.getCode() + "\n";
		commentLine++;
		comment += "Type: " + mapping.getMappingType() + "\n";
		commentLine++;
		comment += "Navigation Method: " + mapping.getNavigationMethod() + "\n";
		commentLine++;
		comment += "Origin: " + mapping.getPathOrigin() + "\n";
		commentLine++;
		if (mapping.getEcKey() != null) {
			comment += "EC Key: " + mapping.getEcKey() + "\n";
			commentLine++;
		}

		List<String> keys = mapping.getEcKeys();
		Iterator<String> iter = keys.iterator();
		StringBuffer commentBuf = new StringBuffer();
		commentBuf.append(comment);
		int keyNumber = 1;
		while (iter.hasNext()) {
			String key = iter.next();
			// Null keys are skipped without using up a number.
			if (key != null) {
				commentBuf.append("Key ").append(keyNumber).append(":")
						.append(key).append("\n");
				keyNumber++;
				commentLine++;
			}
		}

		comment = commentBuf.toString();

		List<SourceMappingPath> paths = mapping.getPaths();
		Iterator<SourceMappingPath> pathIter = paths.iterator();
		while (pathIter.hasNext()) {
			SourceMappingPath path = pathIter.next();
			if (path != null) {
				String param2 = path.getPathParam2();
				// Null second and third parameters print as empty, while a null first parameter
				// prints as null.
				if (param2 == null) {
					param2 = "";
				}
				String param3 = path.getPathParam3();
				if (param3 == null) {
					param3 = "";
				}

				comment += path.getType() + ":" + path.getPath() + "("
						+ path.getPathParam1() + "," + param2 + "," + param3
						+ ")\n";
				commentLine++;
			}
		}

		// The path count is added on top of commentLine, which already includes one line per
		// non-null path: four header lines, one key and two paths give commentLine 7 and a height
		// of 9.
		int commentHeight = mapping.getPaths().size() + commentLine;
		// Only the cell to the right of the target is checked for existing features; when it has
		// none, the comment is set on the target cell itself.
		CellFeatures cellFeatures = sheet.getCell(col + 1, row)
				.getCellFeatures();

		if (cellFeatures == null) {
			WritableCellFeatures wcf = new WritableCellFeatures();
			wcf.setReadComment(comment, 20.0, commentHeight);

			WritableCell writeableCell = sheet.getWritableCell(col, row);
			writeableCell.setCellFeatures(wcf);

		}
		// Grid lines are switched off for the whole sheet each time a comment is set.
		sheet.getSettings().setShowGridLines(false);
	}
}
