/*
 * Reads a spreadsheet range in chunks for a source mapping: it counts the entries in the mapped
 * range, and returns a key list or data starting at a position the caller gives. Each of the three
 * reading methods rebuilds the workbook from the stream through createWorkbook and starts on the
 * first sheet. If the mapping has a path origin, it switches sheet and cell through
 * resetSheetAndCell. It then walks the mapping's paths, keeping the cells returned for the last
 * UPPER_LEFT and LOWER_RIGHT paths as the range corners. The range counts as one row read across
 * its columns when the lower-right column is strictly right of the upper-left one; otherwise it
 * counts as one column read down its rows.
 */
package com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation;

import com.aspose.cells.Cell;
import com.aspose.cells.Worksheet;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.Data;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.KeyList;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMapping;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMappingPath;
import com.ec.ecdm.is.advancedexcel.sourcemapping.preview.Previewable;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class ExcelNavigatorChunked extends ExcelNavigator implements Previewable, IFileNavigatorChunked {

	private static Logger log = Logger.getLogger(ExcelNavigatorChunked.class);
	
	public ExcelNavigatorChunked(Set<String> statusMessages) {
		super(statusMessages);
	}

	/**
	 * Counts entries along the list direction from the two corners, with zero-based indexes. For
	 * example, B2 to B11 gives 10-1+1 = 10, B2 to F2 gives 5-1+1 = 5, and B2 to F10 also gives 5
	 * because the column test takes precedence.
	 */
	@Override
	public int getNumberOfRowsInfile(InputStream fileStream, SourceMapping sourceMapping) throws ConfigurationException {
	
		createWorkbook(fileStream);

		if (log.isDebugEnabled()) {
			log.debug("Building key list " + sourceMapping.getCode());
		}

		List<SourceMappingPath> paths = sourceMapping.getPaths();

		wb.getWorksheets().setActiveSheetIndex(0);
		Worksheet ws = wb.getWorksheets().get(0);
		Cell activeCell = ws.getCells().get(ws.getActiveCell());

		// Both corners default to the first sheet's active cell, so a mapping with no UPPER_LEFT
		// or LOWER_RIGHT path yields a count of 1.
		Cell currentUpperLeftCell = activeCell;
		Cell currentLowerRightCell = activeCell;

		String origin = sourceMapping.getPathOrigin();
		
		if (origin != null) {
			// The returned sheet replaces ws, so the path commands below resolve against it.
			ws = resetSheetAndCell(wb, ws, origin);
		}

		for (SourceMappingPath path : paths) {
			if ("UPPER_LEFT".equals(path.getType())) {
				currentUpperLeftCell = getUpperLeftCellByCommand(ws, path, sourceMapping.getCode());
			}
			if ("LOWER_RIGHT".equals(path.getType())) {
				currentLowerRightCell = getLowerRightCellByCommand(ws, path, sourceMapping.getCode());
			}

		}

		boolean rowList = true;

		int upperRowIndex = currentUpperLeftCell.getRow();
		int upperColumnIndex = currentUpperLeftCell.getColumn();
		int lowerRowIndex = currentLowerRightCell.getRow();
		int lowerColumnIndex = currentLowerRightCell.getColumn();

		if (upperColumnIndex < lowerColumnIndex) {
			rowList = false;
		}

		int numberOfRowsInfile = 0;
		
		if (rowList) {
			numberOfRowsInfile = (lowerRowIndex - upperRowIndex) +1;
		} else {
			numberOfRowsInfile = (lowerColumnIndex -  upperColumnIndex)+1;
		}
		
		log.debug("File has " + numberOfRowsInfile + " rows");
		
		return numberOfRowsInfile;
		
	}
	
	/**
	 * Reads one chunk of keys. The sheet's active cell is set to the upper-left corner held when
	 * the last LOWER_RIGHT path was seen, and a MOVE carrying filePosition gives the start cell.
	 * Reading then runs from there to the lower-right row or column.
	 */
	@Override
	public KeyList getKeyList(InputStream fileStream, SourceMapping sourceMapping, int filePosition) throws ConfigurationException {

		createWorkbook(fileStream);

		if (log.isDebugEnabled()) {
			log.debug("Building key list " + sourceMapping.getCode());
		}

		List<SourceMappingPath> paths = sourceMapping.getPaths();

		wb.getWorksheets().setActiveSheetIndex(0);
		Worksheet ws = wb.getWorksheets().get(0);
		Cell activeCell = ws.getCells().get(ws.getActiveCell());

		Cell currentUpperLeftCell = activeCell;
		Cell currentLowerRightCell = activeCell;
		Cell originalUpperLeftCell = activeCell;

		String origin = sourceMapping.getPathOrigin();
		String valueType = sourceMapping.getValueType();
		
		if (origin != null) {
			ws = resetSheetAndCell(wb, ws, origin);
		}

		for (SourceMappingPath path : paths) {
			if ("UPPER_LEFT".equals(path.getType())) {
				currentUpperLeftCell = getUpperLeftCellByCommand(ws, path, sourceMapping.getCode());
			}
			if ("LOWER_RIGHT".equals(path.getType())) {
				originalUpperLeftCell = currentUpperLeftCell;  //this is used when otherside is set.
				currentLowerRightCell = getLowerRightCellByCommand(ws, path, sourceMapping.getCode());
			}

		}

		boolean rowList = true;

		int upperRowIndex = currentUpperLeftCell.getRow();
		int upperColumnIndex = currentUpperLeftCell.getColumn();
		int lowerRowIndex = currentLowerRightCell.getRow();
		int lowerColumnIndex = currentLowerRightCell.getColumn();

		ws.setActiveCell(originalUpperLeftCell.getName());
		  
		if (upperColumnIndex < lowerColumnIndex) {
			rowList = false;
			// A horizontal list puts filePosition in the first MOVE argument; a vertical one puts
			// it in the second.
			currentUpperLeftCell = getCellByCommand(ws, sourceMapping.getCode(),"MOVE", ""+filePosition, "0", "");
		} else {
			currentUpperLeftCell = getCellByCommand(ws, sourceMapping.getCode(),"MOVE", "0", ""+filePosition, "");
		}

		// Only the start is recomputed and the lower corner is kept, so every chunk ends at the
		// same row or column.
		upperRowIndex = currentUpperLeftCell.getRow();
		upperColumnIndex = currentUpperLeftCell.getColumn();
		
		KeyList keyList = new KeyList();

		int count = 0;
		
		if (rowList) {
			// Traverse coordinates
			for (int i = upperRowIndex; i <= lowerRowIndex; i++) {
				activeCell = ws.getCells().get(i, upperColumnIndex);
				populateKeyList(activeCell, valueType, keyList);
				count++;
				// The cap is checked after populateKeyList, so at most max_rows_at_once cells are
				// read. For example, 500 of a 1,200-entry column at position 0. A cap of 0 or less
				// still reads one cell, and a start past the lower corner reads none.
				if (count >= max_rows_at_once) {
					break;
				}
			}
		} else {
			for (int i = upperColumnIndex; i <= lowerColumnIndex; i++) {
				activeCell = ws.getCells().get(upperRowIndex, i);
				populateKeyList(activeCell, valueType, keyList);
				count++;
				if (count >= max_rows_at_once) {
					break;
				}
			}
		}

		// Keyed by mapping code, so each call replaces the chunk stored earlier for the same code.
		keyLists.put(sourceMapping.getCode(), keyList);

		return keyList;

	}

	/**
	 * Resolves and shifts the start exactly as getKeyList does, then passes the shifted start and
	 * the unchanged lower-right corner to populateDataSet. This method applies no max_rows_at_once
	 * cap itself.
	 */
	@Override
	public Data getData(InputStream fileStream, SourceMapping sourceMapping, int filePosition) throws ConfigurationException {

		createWorkbook(fileStream);
		
		if (log.isDebugEnabled()) {
			log.debug("Getting data for mapping set " + sourceMapping.getCode());
		}

		// Get mapping paths
		List<SourceMappingPath> paths = sourceMapping.getPaths();

		// Get first sheet
		wb.getWorksheets().setActiveSheetIndex(0);
		Worksheet ws = wb.getWorksheets().get(0);

		// Start the upper left cell at the worksheet's active cell
		Cell activeCell = ws.getCells().get(ws.getActiveCell());
		Cell currentUpperLeftCell = activeCell;
		// These stay the active cell unless some path is LOWER_RIGHT.
		Cell currentLowerRightCell = activeCell;
		Cell originalUpperLeftCell = activeCell;

		// Reset the worksheet and active cell if needed
		String origin = sourceMapping.getPathOrigin();
		
		if (origin != null) {
			ws = resetSheetAndCell(wb, ws, origin);
		}

		for (SourceMappingPath path : paths) {
			if ("UPPER_LEFT".equals(path.getType())) {
				currentUpperLeftCell = getUpperLeftCellByCommand(ws, path, sourceMapping.getCode());
			}
			if ("LOWER_RIGHT".equals(path.getType())) {
				originalUpperLeftCell = currentUpperLeftCell;  //this is used when otherside is set.
				currentLowerRightCell = getLowerRightCellByCommand(ws, path, sourceMapping.getCode());
			}
		}

		int upperColumnIndex = currentUpperLeftCell.getColumn();
		int lowerColumnIndex = currentLowerRightCell.getColumn();


		ws.setActiveCell(originalUpperLeftCell.getName());
		  
		if (upperColumnIndex < lowerColumnIndex) {
			currentUpperLeftCell = getCellByCommand(ws, sourceMapping.getCode(),"MOVE", ""+filePosition, "0", "");
		} else {
			currentUpperLeftCell = getCellByCommand(ws, sourceMapping.getCode(),"MOVE", "0", ""+filePosition, "");
		}

		
		Data data = populateDataSet(sourceMapping, ws, currentUpperLeftCell, currentLowerRightCell);

		return data;

	}

	@Override
	public int getMaxRowsAtOnce() {
		return max_rows_at_once;
	}

	/**
	 * Accepts any int unchecked; getKeyList still reads at least one cell per call whatever the
	 * value.
	 */
	@Override
	public void setMaxRowsAtOnce(int maxRowsAtOnce) {
		this.max_rows_at_once = maxRowsAtOnce;
	}
	

}
