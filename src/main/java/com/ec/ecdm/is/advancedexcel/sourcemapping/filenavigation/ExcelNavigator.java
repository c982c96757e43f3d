/*
 * Reads values from the first sheet of an Excel workbook, or from a sheet and cell named by a
 * mapping's origin, using Aspose Cells, as directed by source mappings. Each public entry point
 * opens the workbook once and jumps to the origin if one is given. It then runs the mapping's
 * UPPER_LEFT and LOWER_RIGHT path commands (Move, FindVertical, FindHorizontal), each starting
 * from the active cell left by the previous one, and converts the cells it reaches into DATE,
 * NUMBER or STRING values. getKeyList stores each list in keyLists under its mapping code, and
 * getData reads those lists back to size its range, so key lists must be built before any data
 * mapping that refers to them. The open workbook and both caches persist across calls until flush.
 */
package com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation;

import com.aspose.cells.Cell;
import com.aspose.cells.DateTime;
import com.aspose.cells.Row;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.ec.eccore.util.date.DateHelper;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.Data;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.DataRow;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.KeyList;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.KeyValue;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.Position;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMapping;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMappingPath;
import com.ec.ecdm.is.advancedexcel.sourcemapping.preview.Previewable;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;
import com.ec.frmw.bs.xls.common.LicensedWorkbook;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class ExcelNavigator extends FileNavigator implements Previewable {
	private static Logger log = Logger.getLogger(ExcelNavigator.class);
	/**
	 * Opened lazily by createWorkbook and then reused, so every later call works on this workbook
	 * whatever stream it is given, until flush sets it back to null.
	 */
	protected Workbook wb = null;
	
	/**
	 * Set supplied by the caller and kept by reference. populateDataSet adds a warning text to it
	 * for each unparseable number in a non-JOB mapping, so the caller sees those additions.
	 */
	private Set<String> statusMessages;
	
	public ExcelNavigator(Set<String> statusMessages) {
		this.statusMessages = statusMessages; 
	}

	@Override
	public Data getData(InputStream fileStream, SourceMapping sourceMapping) throws ConfigurationException {
		createWorkbook(fileStream);
		
		if (log.isDebugEnabled())
			log.debug("Getting data for mapping set " + sourceMapping.getCode());
		List<SourceMappingPath> paths = sourceMapping.getPaths();

		// Navigation starts from the active cell of the first sheet unless the mapping gives an
		// origin.
		wb.getWorksheets().setActiveSheetIndex(0);
		Worksheet ws = wb.getWorksheets().get(0);

		Cell activeCell = ws.getCells().get(ws.getActiveCell());

		Cell currentUpperLeftCell = activeCell;
		Cell currentLowerRightCell = null;

		String origin = sourceMapping.getPathOrigin();
		// resetSheetAndCell may switch to another sheet, so ws must take its return value. The
		// upper-left cell is read again afterwards because the active cell may have changed.
		if (origin != null)
			ws = resetSheetAndCell(wb, ws, origin);
		currentUpperLeftCell = ws.getCells().get(ws.getActiveCell());

		// Each command moves the sheet's active cell to the cell it finds, so paths run in list
		// order and each starts where the previous one ended. A later path of the same type
		// replaces the earlier result.
		for (SourceMappingPath path : paths) {
			if ("UPPER_LEFT".equals(path.getType()))
				currentUpperLeftCell = getUpperLeftCellByCommand(ws, path, sourceMapping.getCode());

			if ("LOWER_RIGHT".equals(path.getType()))
				currentLowerRightCell = getLowerRightCellByCommand(ws, path, sourceMapping.getCode());
		}

		// With no LOWER_RIGHT path the lower-right cell stays null, and populateDataSet then reads
		// just the upper-left cell unless a key list widens the range.
		Data data = populateDataSet(sourceMapping, ws, currentUpperLeftCell, currentLowerRightCell);

		return data;
	}

	/**
	 * Reads the rectangle between the two cells row by row into a Data of DataRows, converting
	 * each cell to the mapping's value type. A mapping without an EC key is rejected before any
	 * cell is read.
	 */
	protected Data populateDataSet(SourceMapping sourceMapping, Worksheet ws, Cell currentUpperLeftCell,
			Cell currentLowerRightCell) throws ConfigurationException {
		Data data = new Data();

		int upperRowIndex = currentUpperLeftCell.getRow();
		int upperColumnIndex = currentUpperLeftCell.getColumn();
		int lowerRowIndex = upperRowIndex;
		int lowerColumnIndex = upperColumnIndex;

		// Without a lower-right cell the range starts as the single upper-left cell.
		if (currentLowerRightCell != null) {
			lowerRowIndex = currentLowerRightCell.getRow();
			lowerColumnIndex = currentLowerRightCell.getColumn();
		}

		if (sourceMapping.getEcKey() != null) {
			List<String> ecKeyValues = sourceMapping.getEcKeys();
			for (String keyValue : ecKeyValues) {
				// An entry such as ROWS:name takes the text after its first colon as a key list
				// code and stretches the range to one row per key. For example, an upper row index
				// of 4 and a list of 3 keys give rows 4 to 6. The list comes from keyLists, which
				// getKeyList fills under the mapping code.
				if (keyValue.contains("ROWS:")) {
					String keyListName = keyValue.substring(keyValue.indexOf(":") + 1);
					int keySetSize = keyLists.get(keyListName).getKeys().size();
					if (log.isDebugEnabled())
						log.debug("Adjusted the row size based on key list [" + keyListName + "]");
					lowerRowIndex = upperRowIndex + keySetSize - 1;
				}

				// Same sizing for columns: upper column 2 with 5 keys gives columns 2 to 6. If
				// several entries set the same direction, the last one wins.
				if (keyValue.contains("COLUMNS:")) {
					String keyListName = keyValue.substring(keyValue.indexOf(":") + 1);
					int keySetSize = keyLists.get(keyListName).getKeys().size();
					if (log.isDebugEnabled())
						log.debug("Adjusted the column size based on key list [" + keyListName + "]");
					lowerColumnIndex = upperColumnIndex + keySetSize - 1;
				}
			}

			// Loops are inclusive at both ends, so a single cell still yields one row with one
			// value.
			for (int i = upperRowIndex; i <= lowerRowIndex; i++) {
				DataRow row = new DataRow();
				for (int j = upperColumnIndex; j <= lowerColumnIndex; j++) {
					Cell activeCell = ws.getCells().get(i, j);
					Object value = activeCell.getValue();
					try {
						// The value type is checked again for each cell. An unknown type throws a
						// ConfigurationException from inside the try, and the catch clauses below
						// do not intercept it.
						if (sourceMapping.getValueType().equalsIgnoreCase("DATE")) {
							if (value != null) {
								// A non-date cell makes this cast fail, and the outer
								// ClassCastException handler turns that into a
								// ConfigurationException.
								DateTime c = (DateTime) value;
								row.addValue(c.toDate(),true);
							} else {
								row.addValue(null,true);
							}
						} else if (sourceMapping.getValueType().equalsIgnoreCase("NUMBER")) {
							if (value != null) {
								try {
									// Tries Double, then Integer, then String in turn. Each failed
									// cast falls through to the next, and a value of any other
									// type makes the final String cast fail, which the outer
									// handler catches.
									row.addValue((Double)value, true);
								} catch ( ClassCastException ec ) {
									try {
										row.addValue( new Double((Integer) value), true );
									} catch ( ClassCastException ec2 ) {
										String stringValue = ((String) value);
										// A blank or whitespace-only text cell becomes null
										// instead of failing to parse. Any other text that is not
										// a number throws NumberFormatException.
										if ( "".equals( stringValue.trim() ) ) {
											row.addValue( null, true );
										} else {
											row.addValue(new Double(stringValue), true);
										}
									}
								}
							} else {
								row.addValue(null, true);
							}
						} else if (sourceMapping.getValueType().equalsIgnoreCase("STRING")) {
							// Dates become ISO date text, and numeric cells take the sheet's own
							// formatted text, so 3.5 shown as 3.50 stays "3.50". Empty cells
							// become "", and strings and other types pass through unchanged.
							if (value instanceof DateTime) {
								DateTime c = (DateTime) value;
								value = DateHelper.toIsoDate(c.toCalendar());
							} else if (value instanceof Double){
								value = activeCell.getStringValue();
							}
							row.addValue((value == null ? "" : value),true);
						} else {
							String errorMessage = "Set of mappings contains illegal value type: "
									+ sourceMapping.getValueType();
							String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";
							SolutionLogger.error(log, errorMessage, recommendation);
							throw new ConfigurationException(errorMessage);
						}
					} catch (ClassCastException e) {
						String errorMessage = "ClassCastException. Set of mappings contains illegal value type: "
								+ sourceMapping.getValueType() + " for active cell " + activeCell.getName() + ". Excel cell type is: " + getCellType(activeCell) + ".";
						String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";
						SolutionLogger.error(log, errorMessage, recommendation, e);
						throw new ConfigurationException(errorMessage);
					} catch ( NumberFormatException e ) {
						// For JOB transactions unparseable numeric text is fatal. For every other
						// transaction type the problem is logged, added to statusMessages, and the
						// raw value is stored with false as its second argument, unlike every
						// other value, which is passed true. Extraction then carries on with the
						// next cell.
						if ( "JOB".equalsIgnoreCase(sourceMapping.getTransactionType()) ) {
							String errorMessage = "NumberFormatException. Set of mappings contains illegal value type: "
									+ sourceMapping.getValueType() + " for active cell " + activeCell.getName() + ". Excel cell type is: " + getCellType(activeCell) + ".";
							String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";
							SolutionLogger.error(log, errorMessage, recommendation, e);
							throw new ConfigurationException(errorMessage);
						} else {
							String errorMessage = "NumberFormatException. Set of mappings contains illegal value type: "
									+ sourceMapping.getValueType() + " for active cell " + activeCell.getName() + ". Excel cell type is: " + getCellType(activeCell) + ".";
							String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";
							log.warn("Error thrown while parsing date: ", e);
							SolutionLogger.warn(log, errorMessage, recommendation);
							statusMessages.add(errorMessage);
							row.addValue( value, false );
						}
					}
				}
				if (log.isDebugEnabled())
					log.debug("Adding row to data set");
				data.addRow(row);
			}

			// An empty result is only warned about and still returned.
			if (data.isEmpty()) {
				String errorMessage = "Source mapping " + sourceMapping.getCode() + " extracts an empty data set from the Excel spreadsheet.";
				String recommendation = "Verify that the configuration paths are selecting the right values. Recheck that the Excel spreadsheet contains the actual content.";
				SolutionLogger.warn(log, errorMessage, recommendation);
			}
		} else {
			String errorMessage = "Requested data set is missing a EC key reference";
			String recommendation = "Add a ec key reference to the source mapping " + sourceMapping.getCode();
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}
		return data;
	}

	/**
	 * Builds a one-dimensional key list from a range found with the same navigation as getData,
	 * and caches it under the mapping code for later data mappings.
	 */
	@Override
	public KeyList getKeyList(InputStream fileStream, SourceMapping sourceMapping) throws ConfigurationException {
		createWorkbook(fileStream);

		if (log.isDebugEnabled())
			log.debug("Building key list " + sourceMapping.getCode());
		List<SourceMappingPath> paths = sourceMapping.getPaths();

		wb.getWorksheets().setActiveSheetIndex(0);
		Worksheet ws = wb.getWorksheets().get(0);

		Cell activeCell = ws.getCells().get(ws.getActiveCell());

		Cell currentUpperLeftCell = activeCell;
		Cell currentLowerRightCell = null;

		String origin = sourceMapping.getPathOrigin();
		String valueType = sourceMapping.getValueType();
		if (origin != null)
			ws = resetSheetAndCell(wb, ws, origin);
		currentUpperLeftCell = ws.getCells().get(ws.getActiveCell());

		for (SourceMappingPath path : paths) {
			if ("UPPER_LEFT".equals(path.getType()))
				currentUpperLeftCell = getUpperLeftCellByCommand(ws, path, sourceMapping.getCode());

			if ("LOWER_RIGHT".equals(path.getType()))
				currentLowerRightCell = getLowerRightCellByCommand(ws, path, sourceMapping.getCode());
		}
		// With no LOWER_RIGHT path the list holds only the upper-left cell.
		if (currentLowerRightCell == null)
			currentLowerRightCell = currentUpperLeftCell;
		KeyList keyList = new KeyList();

		boolean rowList = true;
		int upperRowIndex = currentUpperLeftCell.getRow();
		int upperColumnIndex = currentUpperLeftCell.getColumn();
		int lowerRowIndex = currentLowerRightCell.getRow();
		int lowerColumnIndex = currentLowerRightCell.getColumn();

		// The direction comes only from the columns. If the lower-right cell lies to the right,
		// the list is read along the upper row, otherwise down the upper column. For example, B2
		// to B6 gives five keys down column B, B2 to E2 gives four keys along row 2, and B2 to D5
		// gives only B2 to D2.
		if (upperColumnIndex < lowerColumnIndex) rowList = false;

		if (rowList) {
			for (int i = upperRowIndex; i <= lowerRowIndex; i++) {
				activeCell = ws.getCells().get(i, upperColumnIndex);
				populateKeyList(activeCell, valueType, keyList);
			}
		} else {
			for (int i = upperColumnIndex; i <= lowerColumnIndex; i++) {
				activeCell = ws.getCells().get(upperRowIndex, i);
				populateKeyList(activeCell, valueType, keyList);
			}
		}

		keyLists.put(sourceMapping.getCode(), keyList);

		return keyList;
	}
	
	/**
	 * Converts one cell into a key, following the same rules as populateDataSet with these
	 * differences: empty DATE and NUMBER cells become the key "", and blank numeric text fails
	 * instead of becoming null.
	 */
	protected void populateKeyList(Cell activeCell, String valueType, KeyList keyList) throws ConfigurationException {
	    Object value = activeCell.getValue();
	    try {
	        if (valueType.equalsIgnoreCase("DATE")) {
	            if (value == null) {
	                keyList.addKey("");
	            } else {
	                DateTime c = (DateTime) value;
	                keyList.addKey(c.toDate());
	            }
	        } else if (valueType.equalsIgnoreCase("NUMBER")) {
	            if (value == null) {
	                keyList.addKey("");
	            } else {
	                try {
	                    keyList.addKey((Double)value);
	                } catch ( ClassCastException ec ) {
	                    try {
	                        keyList.addKey(new Double((Integer) value));
	                    } catch ( ClassCastException ec2 ) {
	                        // Blank text reaches the Double parse here and throws
	                        // NumberFormatException, which the handler below makes fatal.
	                        keyList.addKey(new Double((String) value));
	                    }
	                }
	            }
	        } else if (valueType.equalsIgnoreCase("STRING")) {
	            if (value == null) {
	                value = "";                
	            } else if (value instanceof DateTime) {
	                DateTime c = (DateTime) value;
	                value = DateHelper.toIsoDate(c.toCalendar());
	            } else if (value instanceof Double){
	                value = activeCell.getStringValue();
	            }
	            // Concatenation turns whatever value remains, including text passed through
	            // unchanged, into a String key.
	            keyList.addKey("" + value);
	        } else {
	            String errorMessage = "Set of mappings contains illegal value type: "
	                    + valueType + " for active cell " + activeCell.getName() + ". Excel cell type is: " + getCellType(activeCell) + ".";
	            String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";
	            SolutionLogger.error(log, errorMessage, recommendation);
	            throw new ConfigurationException(errorMessage);
	        }
	    } catch (ClassCastException e) {
	        String errorMessage = "ClassCastException. Set of mappings contains illegal value type: "
	                + valueType + " for active cell " + activeCell.getName() + ". Excel cell type is: " + getCellType(activeCell) + ".";
	        String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";
	        SolutionLogger.error(log, errorMessage, recommendation, e);
	        throw new ConfigurationException(errorMessage);
	    } catch ( NumberFormatException e ) {
            String errorMessage = "NumberFormatException. Set of mappings contains illegal value type: "
                    + valueType + " for active cell " + activeCell.getName() + ". Excel cell type is: " + getCellType(activeCell) + ".";
		    String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";
		    SolutionLogger.error(log, errorMessage, recommendation, e);
            throw new ConfigurationException(errorMessage);
        }
	}

	/**
	 * Finds a single cell and caches its converted value in keyValues under the mapping code.
	 */
	@Override
	public KeyValue getKeyValue(InputStream fileStream, SourceMapping sourceMapping) throws ConfigurationException {
		createWorkbook(fileStream);

		log.debug("Finding key value " + sourceMapping.getCode());

		List<SourceMappingPath> paths = sourceMapping.getPaths();

		wb.getWorksheets().setActiveSheetIndex(0);
		Worksheet ws = wb.getWorksheets().get(0);

		Cell activeCell = ws.getCells().get(ws.getActiveCell());

		String origin = sourceMapping.getPathOrigin();
		if (origin != null)
			ws = resetSheetAndCell(wb, ws, origin);
		activeCell = ws.getCells().get(ws.getActiveCell());

		// The value is read from the last cell reached, whether that was an UPPER_LEFT or a
		// LOWER_RIGHT path. With no paths it is the origin or the active cell.
		for (SourceMappingPath path : paths) {
			if ("UPPER_LEFT".equals(path.getType()))
				activeCell = getUpperLeftCellByCommand(ws, path, sourceMapping.getCode());

			if ("LOWER_RIGHT".equals(path.getType()))
				activeCell = getLowerRightCellByCommand(ws, path, sourceMapping.getCode());
		}

		KeyValue keyValue = populateKeyValue(sourceMapping, activeCell);

		keyValues.put(sourceMapping.getCode(), keyValue);

		return keyValue;
	}

	/**
	 * Converts the cell into the matching typed field of a KeyValue. An empty cell is an error
	 * here, unlike in key lists and data sets.
	 */
	private KeyValue populateKeyValue(SourceMapping sourceMapping, Cell activeCell) throws ConfigurationException {
		KeyValue keyValue = new KeyValue();
		Object value = activeCell.getValue();

		String valueType = sourceMapping.getValueType();
		
		if (value == null) {
		    String errorMessage = "Set of mappings contains no data for value type: "
		        + valueType + " for active cell " + activeCell.getName() + ". Excel cell type is: " + getCellType(activeCell) + ".";
    	    String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";
            SolutionLogger.error(log, errorMessage, recommendation);
            throw new ConfigurationException(errorMessage);
		 }
		
		try {
			if (valueType.equalsIgnoreCase("DATE")) {
				DateTime c = (DateTime) value;
				keyValue.setDate(c.toDate());
			} else if (valueType.equalsIgnoreCase("NUMBER")) {
				try {
					keyValue.setNumber((Double)value);
				} catch ( ClassCastException ec ) {
					try {
						keyValue.setNumber(new Double((Integer) value));
					} catch ( ClassCastException ec2 ) {
						// Text that is not a number, blank text included, throws
						// NumberFormatException. A value of any other type throws
						// ClassCastException. Both handlers below turn these into a
						// ConfigurationException.
						keyValue.setNumber(new Double((String) value));
					}
				}
			} else if (valueType.equalsIgnoreCase("STRING")) {
			    
				if (value instanceof DateTime) {
					DateTime c = (DateTime) value;
					value = DateHelper.toIsoDate(c.toCalendar());
				} else if (value instanceof Double){
					value = activeCell.getStringValue();
				}
				keyValue.setString("" + value);
			} else {
                String errorMessage = "Set of mappings contains illegal value type: "
			            + valueType + " for active cell " + activeCell.getName() + ". Excel cell type is: " + getCellType(activeCell) + ".";
                String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";
	            SolutionLogger.error(log, errorMessage, recommendation);
	            throw new ConfigurationException(errorMessage);
			}
		} catch (ClassCastException e) {
			String errorMessage = "ClassCastException. Set of mappings contains illegal value type: "
		            + valueType + " for active cell " + activeCell.getName() + ". Excel cell type is: " + getCellType(activeCell) + ".";
            String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";
            SolutionLogger.error(log, errorMessage, recommendation, e);
            throw new ConfigurationException(errorMessage);
        } catch ( NumberFormatException e ) {
            String errorMessage = "NumberFormatException. Set of mappings contains illegal value type: "
		            + valueType + " for active cell " + activeCell.getName() + ". Excel cell type is: " + getCellType(activeCell) + ".";
            String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";
            SolutionLogger.error(log, errorMessage, recommendation, e);
            throw new ConfigurationException(errorMessage);
        }
		
		// A value that converted without error can still be reported empty by KeyValue, and that
		// case only produces a warning.
		if (keyValue.isEmpty()) {
		    String errorMessage = "Source mapping " + sourceMapping.getCode() + " extracts an empty key value from the Excel spreadsheet.";
		    String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the Excel spreadsheet contains the actual content.";
		    SolutionLogger.warn(log, errorMessage, recommendation);
		}
		return keyValue;
	}

	/**
	 * Opens the workbook only when none is held. Any failure in reading the stream is wrapped in a
	 * ConfigurationException that keeps the cause.
	 */
	protected void createWorkbook(InputStream fileStream) throws ConfigurationException {
		if (wb == null) {
			try {
				wb = new LicensedWorkbook(fileStream);
			} catch (Exception e) {
				String errorMessage = "Could not open Excel workbook.";
				String recommendation = "Please check that the file is not locked and that it is an real Excel file.";
				SolutionLogger.error(log, errorMessage, recommendation, e);
				throw new ConfigurationException(errorMessage, e);
			}
		}
	}

	/**
	 * Scans the active cell's column downward from the active cell itself, inclusive, to the
	 * sheet's last data row, and returns the first cell whose text equals matchString, ignoring
	 * case. The special match string made of two double-quote characters instead finds the first
	 * empty cell and returns the cell just above it. Returns null when nothing matches.
	 */
	private static Cell findStringInColumn(Worksheet ws, String matchString, boolean cellBefore) {
		Cell foundCell = null; // Cell to return
		Cell cell = null; // Individual cell
		int columnIndex = ws.getCells().get(ws.getActiveCell()).getColumn();
		boolean cellAdjusted = false;
		for (int i = ws.getCells().get(ws.getActiveCell()).getRow(); i <= ws.getCells()
				.getMaxDataRow(); i++) {
			cell = ws.getCells().get(i, columnIndex);

			Object value = cell.getValue();

			String stringConvertedValue = null;
			// Type codes 1, 4 and 5 are date, number and text, as getCellType also labels them.
			// Cells of any other type leave the text null and never match.
			switch (cell.getType()) {
			case 1: { // date/time cell
				DateTime c = (DateTime) value;
				stringConvertedValue = DateHelper.toIsoDate(c.toDate());
			}
				break;
			case 4: { // numeric cell
				// Try to parse the match string to number, if it is then round the value to two decimals (before parsing it)
				DecimalFormat decimalFormat = new DecimalFormat("#.##");
				// Both sides are rounded to two decimals for comparison. A cell holding 3.14159
				// becomes "3.14", and a match string "3.140" parses and also becomes "3.14", so
				// they match. Non-numeric match strings are kept as given. The rewritten match
				// string carries over to later rows, and reformatting it again leaves it
				// unchanged.
				stringConvertedValue = decimalFormat.format(value);
				try {
					Double matchNumber = Double.parseDouble(matchString);
					matchString = decimalFormat.format(matchNumber);
				} catch (NumberFormatException e) {
					if (log.isDebugEnabled())
						log.debug("Tried to match " + matchString + " with value " + stringConvertedValue + " in Excel but failed. Preserving initial match string.");
				}
			}
				break;
			case 5: // string cell
				stringConvertedValue = (String) value;
				break;
			}
			if (matchString.equalsIgnoreCase(stringConvertedValue)) {
				foundCell = cell;
				break;
			} else if (matchString == null || ("\"\"".equals(matchString) && value == null)) {
				if (i > 0) {
					foundCell = ws.getCells().get(i - 1, columnIndex);
					cellAdjusted = true;
				} else {
					foundCell = cell;
				}
				break;
			}
		}
		// When the empty-cell marker finds no empty cell before the last data row, the last
		// scanned cell is used. If the scan never ran, that cell is null.
		if (matchString == null || "\"\"".equals(matchString) && foundCell == null)
			foundCell = cell;
		// CELL_BEFORE returns the cell directly above a text match.
		if (cellBefore && !cellAdjusted && foundCell != null) {
			int foundColumnIndex = foundCell.getColumn();
			int foundRowIndex = foundCell.getRow();
			foundCell = ws.getCells().get(foundRowIndex - 1, foundColumnIndex);
		}
		return foundCell;
	}

	/**
	 * Same matching rules as findStringInColumn, but walks the cells that the given row's iterator
	 * yields and compares only those strictly to the right of the active column. The empty-cell
	 * marker returns the cell to the left of the first empty cell, and CELL_BEFORE returns the
	 * cell to the left of a match.
	 */
	private static Cell findStringInRow(Worksheet ws, Row row, String matchString, boolean cellBefore) {
		Cell foundCell = null;
		Cell cell = null;
		Iterator iterator = row.iterator();

		int currentColumnIndex = ws.getCells().get(ws.getActiveCell()).getColumn();
		boolean cellAdjusted = false;

		// Cells up to and including the active column are never compared. For example, with the
		// active cell in column C (index 2), the cells in columns A to C are skipped.
		while (iterator.hasNext()) {
			Cell nextCell = (Cell) iterator.next();
			if (nextCell.getColumn() <= currentColumnIndex)
				continue;
			cell = nextCell;

			String stringConvertedValue = null;

			Object value = cell.getValue();

			switch (cell.getType()) {
			case 1: { // date/time cell
				DateTime c = (DateTime) value;
				stringConvertedValue = DateHelper.toIsoDate(c.toDate());
			}
				break;
			case 4: { // numeric cell
				// Try to parse the match string to number, if it is then round the value to two decimals (before parsing it)
				DecimalFormat decimalFormat = new DecimalFormat("#.##");
				stringConvertedValue = decimalFormat.format(value);
				try {
					Double matchNumber = Double.parseDouble(matchString);
					matchString = decimalFormat.format(matchNumber);
				} catch (NumberFormatException e) {
					if (log.isDebugEnabled())
						log.debug("Tried to match " + matchString + " with value " + stringConvertedValue + " in Excel but failed. Preserving initial match string.");
				}
			}
				break;
			case 5: // string cell
				stringConvertedValue = (String) value;
				break;
			}
			if (matchString.equalsIgnoreCase(stringConvertedValue)) {
				foundCell = cell;
				break;
			} else if (matchString == null || ("\"\"".equals(matchString) && value == null)) {
				int colIndex = cell.getColumn();
				if (colIndex > 0) {
					foundCell = row.get(colIndex - 1);
					cellAdjusted = true;
				} else {
					foundCell = cell;
				}
				break;
			}
		}
		// As in the column search, an unmatched empty-cell marker falls back to the last cell
		// compared.
		if (matchString == null || "\"\"".equals(matchString) && foundCell == null)
			foundCell = cell;
		if (cellBefore && !cellAdjusted && foundCell != null) {
			int foundColumnIndex = foundCell.getColumn();
			foundCell = row.get(foundColumnIndex - 1);
		}
		return foundCell;
	}

	/**
	 * Resolves one path command, compared case-insensitively, to a cell relative to the sheet's
	 * active cell without moving the active cell. The get...CellByCommand wrappers do that. A
	 * command with no result cell throws instead of returning null.
	 */
	protected static Cell getCellByCommand(Worksheet ws, String code, String path, String pathParam1, String pathParam2,
			String pathParam3) throws ConfigurationException {
		Cell cell = null;
		if (path.equalsIgnoreCase("Move")) {
			int paramHorizontal = 0;
			int paramVertical = 0;

			if (pathParam1 == null || pathParam2 == null) {
				String errorMessage = "Move command is missing horizontal or vertical parameter for source mapping "
						+ code;
				String recommendation = "Correct configuration for mapping " + code + " to match a valid move command, Move(<horizontal>, <vertical>).";
				SolutionLogger.error(log, errorMessage, recommendation);
				if (log.isDebugEnabled())
					log.debug(errorMessage);
				throw new ConfigurationException(errorMessage);
			}
			try {
				paramHorizontal = Integer.parseInt(pathParam1);
				paramVertical = Integer.parseInt(pathParam2);
			} catch (NumberFormatException e) {
				String errorMessage = "Parameters for source mapping with command Move must be integers. Mapping: " + code;
                String recommendation = "Correct configuration for mapping " + code + " to match a valid move command, Move(<horizontal number>, <vertical number>).";
                SolutionLogger.error(log, errorMessage, recommendation);
				throw new ConfigurationException(errorMessage);
			}

			// Offsets are added to the active position: horizontal to the column, vertical to the
			// row. With the active cell at B3 (row 2, column 1), Move(2, -1) gives row 1, column
			// 3, which is D2.
			int currentColumnIndex = ws.getCells().get(ws.getActiveCell()).getColumn();
			int currentRowIndex = ws.getCells().get(ws.getActiveCell()).getRow();

			currentColumnIndex += paramHorizontal;
			currentRowIndex += paramVertical;
			cell = ws.getCells().get(currentRowIndex, currentColumnIndex);
		} else if (path.equalsIgnoreCase("FindVertical")) {
			if (pathParam1 == null) {
				String errorMessage = "Find vertical command has no first parameter for source mapping " + code + ".";
				String recommendation = "Correct configuration for mapping " + code + " to match a valid move command, FindVertical(<match>, [<CELL_BEFORE>]).";
                SolutionLogger.error(log, errorMessage, recommendation);
				throw new ConfigurationException(errorMessage);
			}
			// Quotes are stripped only from values longer than two characters, so "Total" in
			// quotes becomes Total, while a value of exactly two double quotes survives as the
			// empty-cell marker used by the find methods.
			if (pathParam1.length() > 2)
				pathParam1 = removeChar(pathParam1, '"');
			boolean findCellBefore = false;
			if (pathParam2 != null)
				if (pathParam2.equalsIgnoreCase("CELL_BEFORE"))
					findCellBefore = true;
			cell = findStringInColumn(ws, pathParam1, findCellBefore);
		} else if (path.equalsIgnoreCase("FindHorizontal")) {
			// The search row is the active cell's row.
			int currentRowIndex = ws.getCells().get(ws.getActiveCell()).getRow();
			if (pathParam1.length() > 2)
				pathParam1 = removeChar(pathParam1, '"');
			boolean findCellBefore = false;
			if (pathParam2 != null)
				if (pathParam2.equalsIgnoreCase("CELL_BEFORE"))
					findCellBefore = true;
			cell = findStringInRow(ws, ws.getCells().getRows().get(currentRowIndex), pathParam1, findCellBefore);
		} else if (path.equalsIgnoreCase("Step")) {
            String errorMessage = "Step command not supported yet";
            String recommendation = "Change your configuration to extract the specific data based on the available commands: Move, FindHorizontal & FindVertical.";
            SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		} else {
		    String errorMessage = "Command not supported yet";
            String recommendation = "Change your configuration to extract the specific data based on the available commands: Move, FindHorizontal & FindVertical.";
            SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}
		// Reached by the find commands when nothing matched, since every failing branch above
		// throws first.
		if (cell == null) {
			String errorMessage = "No cell could be found by running the " + path + " command on code " + code + ".";
            String recommendation = "Check that your source paths are reflecting the right range in the Excel spreadsheet. Check that the Excel spreadsheet contains the expected content.";
            SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}
		return cell;
	}

	/**
	 * Returns the part after the dot of an origin such as Data.B4, here B4. A sheet name
	 * containing a dot splits into more than two parts and is rejected.
	 */
	private static String getCellNameByOriginPath(String origin) throws ConfigurationException {
		String[] split = origin.split("\\.");
		if (split.length != 2) {
			String errorMessage = "The given origin path is not valid.";
			String recommendation = "Correct the given origin path to match the format <sheet name>.<cell name>";
            SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}
		return split[1];
	}
	
	/**
	 * Labels Aspose cell type codes for error messages. Any code other than the four listed reads
	 * Unknown.
	 */
	private static String getCellType(Cell activeCell) {
	    String realStringType = "Unknown";
	    switch (activeCell.getType()) {
	    case 1: realStringType = "DATETIME";
	        break;
	    case 4: realStringType = "DOUBLE";
	        break;
	    case 5: realStringType = "STRING";
	        break;
	    case 2: realStringType = "ERROR";
	        break;
	    default: realStringType = "Unknown";
	    }
	    return realStringType;
	}
	
	/**
	 * Resolves a LOWER_RIGHT path and makes the result the active cell, so the next path in the
	 * mapping starts from it.
	 */
	protected static Cell getLowerRightCellByCommand(Worksheet ws, SourceMappingPath path, String code)
			throws ConfigurationException {
		if (log.isDebugEnabled()) {
			log.debug("Navigating to lower right cell based on command " + path.getPath() + "(" + path.getPathParam1()
					+ ", " + path.getPathParam2() + ", " + path.getPathParam3() + ")");
		}
		String pathLowerRight = path.getPath();
		String param1 = path.getPathParam1();
		String param2 = path.getPathParam2();
		String param3 = path.getPathParam3();

		Cell cell = getCellByCommand(ws, code, pathLowerRight, param1, param2, param3);

		ws.setActiveCell(cell.getName());

		return cell;
	}

	/**
	 * Returns the sheet part of an origin. A part wrapped in angle brackets, such as <2>, is used
	 * as an index into the worksheet collection and resolved to that sheet's name. It must lie
	 * from 0 to one less than the sheet count. An empty <> leaves the index at -1 and is rejected.
	 */
	private static String getSheetByOriginPath(String origin, Workbook wb) throws ConfigurationException {
		String[] split = origin.split("\\.");
		if (split.length != 2) {
			String errorMessage = "The given origin path is not valid.";
			String recommendation = "Correct the given origin path to match the format <sheet name>.<cell name>";
            SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}

		String sheetName = split[0];
		if (sheetName.startsWith("<") && sheetName.endsWith(">")) {
			sheetName = sheetName.substring(1, sheetName.length() - 1);

			int sheetNr = -1;
			if (sheetName != null && sheetName.length() > 0) {
				try {
					sheetNr = Integer.parseInt(sheetName);
				} catch (NumberFormatException e) {
					String errorMessage = "The given origin path is not valid.";
					String recommendation = "Correct the given origin path to match the format <sheet name>.<cell name>. "
					        + "The characters < and > are used to specify a sheet number instead of sheet name, like this: <1> (will pick sheet number 1)";
                    SolutionLogger.error(log, errorMessage, recommendation);
					throw new ConfigurationException(errorMessage, e);
				}
			}
			if (sheetNr < 0) {
				String errorMessage = "The given origin path is not valid.";
				String recommendation = "Correct the given origin path to match the format <sheet name>.<cell name>. "
				        + "Mapping uses <> to specify a sheet number instead of name, however it maps to a sheet number that is not present in the workbook.";
                SolutionLogger.error(log, errorMessage, recommendation);
				throw new ConfigurationException(errorMessage);
			}
			if (sheetNr >= wb.getWorksheets().getCount()) {
				String errorMessage = "The given origin path is not valid.";
				String recommendation = "Correct the given origin path to match the format <sheet name>.<cell name>. "
				        + "Mapping uses <> to specify a sheet number instead of name, however it maps to a sheet number that is not present in the workbook.";
                SolutionLogger.error(log, errorMessage, recommendation);
				throw new ConfigurationException(errorMessage);
			}
			sheetName = wb.getWorksheets().get(sheetNr).getName();
		}
		return sheetName;
	}

	/**
	 * Resolves an UPPER_LEFT path and makes the result the active cell, so the next path in the
	 * mapping starts from it.
	 */
	protected static Cell getUpperLeftCellByCommand(Worksheet ws, SourceMappingPath path, String code)
			throws ConfigurationException {
		if (log.isDebugEnabled()) {
			log.debug("Navigating to upper left cell based on command " + path.getPath() + "(" + path.getPathParam1()
					+ ", " + path.getPathParam2() + ", " + path.getPathParam3() + ")");
		}
		String pathUpperLeft = path.getPath();
		String param1 = path.getPathParam1();
		String param2 = path.getPathParam2();
		String param3 = path.getPathParam3();

		Cell cell = getCellByCommand(ws, code, pathUpperLeft, param1, param2, param3);

		ws.setActiveCell(cell.getName());

		return cell;
	}

	/**
	 * Returns s with every occurrence of c removed. For example, a quoted Total becomes Total
	 * without its quotes.
	 */
	private static String removeChar(String s, char c) {
		String r = "";
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != c)
				r = r + s.charAt(i);
		}
		return r;
	}

	/**
	 * Switches to the origin's sheet and sets its active cell. The worksheet passed in is not
	 * changed, so callers must continue with the returned one.
	 */
	protected static Worksheet resetSheetAndCell(Workbook wb, Worksheet ws, String origin)
			throws ConfigurationException {
		if (log.isDebugEnabled())
			log.debug("Resetting origin to " + origin);
		String sheetName = getSheetByOriginPath(origin, wb);
		String cellName = getCellNameByOriginPath(origin);
		ws = wb.getWorksheets().get(sheetName);
		if (ws == null) {
			String errorMessage = "The configured sheet " + sheetName + " could not be found.";
			String recommendation = "Correct the given origin path to match an existing sheet name.";
            SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}
		
		try {
			// A cell name the sheet cannot parse raises IllegalArgumentException, which is
			// reported as a configuration problem.
			ws.setActiveCell(cellName);
		} catch ( IllegalArgumentException e ) {
			String errorMessage = "The configured cell name " + cellName + " could not be found.";
			String recommendation = "Correct the given origin path to match an existing cell name.";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}
		return ws;
	}

	/**
	 * Preview positions are not produced by this navigator. All three position methods return
	 * null.
	 */
	@Override
	public Set<Position> getDataPositions(InputStream stream, SourceMapping sourceMapping) {
		return null;
	}

	@Override
	public Set<Position> getKeyListPositions(InputStream stream, SourceMapping sourceMapping) {
		return null;
	}

	@Override
	public Position getKeyValuePosition(InputStream stream, SourceMapping sourceMapping) {
		return null;
	}

	/**
	 * Clears both caches and drops the workbook, so the next call reopens the file from its new
	 * stream and key lists must be built again before data mappings use them.
	 */
	@Override
	public void flush() {
		this.keyLists = new TreeMap<String, KeyList>();
		this.keyValues = new TreeMap<String, KeyValue>();
		this.wb = null;
	}
}
