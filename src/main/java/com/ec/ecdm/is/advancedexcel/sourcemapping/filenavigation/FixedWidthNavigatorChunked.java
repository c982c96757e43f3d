/*
 * Extracts values from fixed-width text lines for a source mapping, starting filePosition rows
 * into the configured range and keeping at most a set number of rows per call. Each public entry
 * point first calls readFileRows on its stream, then sets an origin. It then runs the mapping's
 * UPPER_LEFT and LOWER_RIGHT paths against one shared TextPosition and records the positions
 * reached in inherited fields. The lower-right pass starts filePosition rows lower, and its
 * vertical Move is shortened by the same amount. The values collected along that pass are limited
 * by max_rows_at_once. getNumberOfRowsInfile lifts that limit for one pass to count every value,
 * while getKeyList and getData turn the collected values into a KeyList or a Data set.
 */
package com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation;

import com.ec.ecdm.is.advancedexcel.sourcemapping.model.Data;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.KeyList;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.Position;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMapping;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMappingPath;
import com.ec.ecdm.is.advancedexcel.sourcemapping.preview.Previewable;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class FixedWidthNavigatorChunked extends FixedWidthNavigator implements IFileNavigatorChunked, Previewable {

	private static Logger log = Logger.getLogger(FixedWidthNavigatorChunked.class);
	
	public FixedWidthNavigatorChunked(String dateFormat, Set<String> statusMessages){
		super(dateFormat, statusMessages);
	}
	
	/**
	 * Navigates the same way as the chunked getKeyList, then builds the Data from the shifted
	 * upper-left value and the lower-right values. A missing EC key reference throws
	 * ConfigurationException only after createDataSet has already run, while an empty result just
	 * logs a warning and is still returned.
	 */
	@Override
	public Data getData(InputStream fileStream, SourceMapping sourceMapping, int filePosition) throws ConfigurationException {

		if(log.isDebugEnabled())	log.debug("Getting data for mapping set " + sourceMapping.getCode());

		readFileRows(fileStream);

		// Setting variables
		List<SourceMappingPath> paths = sourceMapping.getPaths();
		String ulValue = "";
		String[] lrValues = null;

		// position is changed in place by every command below, so the paths must run in their
		// configured list order, each continuing from where the previous one stopped.
		TextPosition position = setOrigin(sourceMapping.getPathOrigin());
		
		// Executing navigation path specified by configuration
		for (SourceMappingPath path : paths){

			if ("UPPER_LEFT".equals(path.getType())){
				ulValue = getUpperLeftValueByCommand(fileRows, position, path, sourceMapping);
				// Snapshot of row, column and width after the upper-left command;
				// addFilePositionOffset overwrites it when a LOWER_RIGHT path or the sub-value
				// branch shifts the start.
				currentUpperLeftPosition = new Position(position.yPos, position.xPos, position.currentColumnSize);
			} 
			if ("LOWER_RIGHT".equals(path.getType())){

				// Applies a Move(0, filePosition) before the lower-right pass and replaces the
				// upper-left value with the one found there; with filePosition 0 this is Move(0,
				// 0).
				ulValue = addFilePositionOffset(sourceMapping, filePosition, position);
				
				// Shortens a vertical Move by the same filePosition: Move(0, 100) with
				// filePosition 40 becomes an offset of 40 followed by Move(0, 60), so the combined
				// distance still equals the configured 100.
				path = modifyLowerRight(filePosition, path);
				
				lrValues = getLowerRightValuesByCommand(fileRows, position, path, sourceMapping);
				currentLowerRightPosition = new Position(position.yPos, position.xPos, position.currentColumnSize);
			} 
		}

		// lrValues can only still be null here when no path has type LOWER_RIGHT.
		if (lrValues == null){
			// Sub-value sourcemapping
			// lower right was already handled in the upper left
			ulValue = addFilePositionOffset(sourceMapping, filePosition, position);
			lrValues = getLowerRightValuesByVirtualCommand(sourceMapping, position);
			currentLowerRightPosition = new Position(position.yPos, position.xPos, position.currentColumnSize);
		}

		Data data = createDataSet(sourceMapping, ulValue, lrValues);		

		if (sourceMapping.getEcKey() == null){

			String errorMessage = "Requested data set is missing a EC key reference";
			String recommendation = "Add a ec key reference to the source mapping " + sourceMapping.getCode();
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}

		// Map each value in the values list to a key in the keyList list
		adjustKeyListsToDataRange(sourceMapping, data);

		if (data.isEmpty()){

			String errorMessage = "Source mapping " + sourceMapping.getCode() + " extracts an empty data set from the Excel spreadsheet.";
			String recommendation = "Verify that the configuration paths are selecting the right values. Recheck that the Excel spreadsheet contains the actual content.";
			SolutionLogger.warn(log, errorMessage, recommendation);
		}

		return data;
	}

	/**
	 * Counts the upper-left value plus every lower-right value over the whole range. Unlike the
	 * chunked methods, it applies no filePosition offset. getKeyListValue is called on each value,
	 * but its result is discarded.
	 */
	@Override
	public int getNumberOfRowsInfile(InputStream fileStream, SourceMapping sourceMapping) throws ConfigurationException {

		if(log.isDebugEnabled())	log.debug("counting keys " + sourceMapping.getCode());

		readFileRows(fileStream);

		// Setting variables
		List<SourceMappingPath> paths = sourceMapping.getPaths();
		int count = 0;
		String ulValue = "";
		String[] lrValues = null;

		TextPosition position = setOrigin(sourceMapping.getPathOrigin());

		// Executing navigation path specified by configuration
		for (SourceMappingPath path : paths){

			if ("UPPER_LEFT".equals(path.getType())){
				ulValue = getUpperLeftValueByCommand(fileRows, position, path, sourceMapping);
				currentUpperLeftPosition = new Position(position.yPos, position.xPos, position.currentColumnSize);
			} 
			if ("LOWER_RIGHT".equals(path.getType())){
				
				// The row cap is raised to Integer.MAX_VALUE for this pass only and restored in
				// finally even when navigation throws, so later chunked calls keep their limit.
				int currentMaxRows = getMaxRowsAtOnce();
				setMaxRowsAtOnce(Integer.MAX_VALUE);
				try {
				
				lrValues = getLowerRightValuesByCommand(fileRows, position, path, sourceMapping);
				
				} finally {
					setMaxRowsAtOnce(currentMaxRows);
				}
				currentLowerRightPosition = new Position(position.yPos, position.xPos, position.currentColumnSize);
			} 
		}

		// In this branch currentLowerRightPosition is not updated, unlike in getData and
		// getKeyList.
		if (lrValues == null){
			// Sub-value sourcemapping
			lrValues = getLowerRightValuesByVirtualCommand(sourceMapping, position);
		}

		// Map each value in the values list to a key in the keyList list
		getKeyListValue(sourceMapping, ulValue);
		// Counts the upper-left value; for example, an upper-left value and 12 lower-right values
		// give a result of 13.
		count ++;

		for (String keyValue : lrValues){
			getKeyListValue(sourceMapping, keyValue);
			count ++;
		}
		return count;

	}

	/**
	 * Runs the same shifted navigation as getData, then builds a KeyList with the upper-left key
	 * first and the lower-right keys in path order, and stores it in the inherited keyLists under
	 * the mapping code.
	 */
	@Override
	public KeyList getKeyList(InputStream fileStream, SourceMapping sourceMapping, int filePosition) throws ConfigurationException {

		if(log.isDebugEnabled())	log.debug("Building key list " + sourceMapping.getCode());

		readFileRows(fileStream);

		// Setting variables
		List<SourceMappingPath> paths = sourceMapping.getPaths();
		KeyList keyList = new KeyList();
		String ulValue = "";
		String[] lrValues = null;

		TextPosition position = setOrigin(sourceMapping.getPathOrigin());

		// Executing navigation path specified by configuration
		for (SourceMappingPath path : paths){

			if ("UPPER_LEFT".equals(path.getType())){
				ulValue = getUpperLeftValueByCommand(fileRows, position, path, sourceMapping);
				currentUpperLeftPosition = new Position(position.yPos, position.xPos, position.currentColumnSize);
			}
			if ("LOWER_RIGHT".equals(path.getType())){
				
				ulValue = addFilePositionOffset(sourceMapping, filePosition, position);
				
				path = modifyLowerRight(filePosition, path);
				
				lrValues = getLowerRightValuesByCommand(fileRows, position, path, sourceMapping);
				currentLowerRightPosition = new Position(position.yPos, position.xPos, position.currentColumnSize);
			} 
		}

		if (lrValues == null){
			// Sub-value sourcemapping
			// lower right was already handled in the upper left
			ulValue = addFilePositionOffset(sourceMapping, filePosition, position);
			lrValues = getLowerRightValuesByVirtualCommand(sourceMapping, position);
			currentLowerRightPosition = new Position(position.yPos, position.xPos, position.currentColumnSize);
		}

		// Map each value in the values list to a key in the keyList list
		Object firstKeyListValue = getKeyListValue(sourceMapping, ulValue); 
		keyList.addKey(firstKeyListValue);

		for (String keyValue : lrValues){

			Object keyListValue = getKeyListValue(sourceMapping, keyValue); 
			keyList.addKey(keyListValue);

		}

		keyLists.put(sourceMapping.getCode(), keyList);

		return keyList;
	}

	/**
	 * Returns the path itself unless its command is Move in any letter case. In that case it
	 * returns a copy whose vertical parameter is reduced by filePosition, leaving the configured
	 * path in the SourceMapping untouched so that repeated calls do not subtract twice.
	 */
	private SourceMappingPath modifyLowerRight(int filePosition,
			SourceMappingPath path) {
		SourceMappingPath lowerRightPath = path;
		if (path.getPath().equalsIgnoreCase("Move")){
			
			lowerRightPath = new SourceMappingPath();
			lowerRightPath.setPath(path.getPath());
			lowerRightPath.setPathParam1(path.getPathParam1());
			lowerRightPath.setPathParam2(path.getPathParam2());
			lowerRightPath.setPathParam3(path.getPathParam3());
			lowerRightPath.setSortOrder(path.getSortOrder());
			lowerRightPath.setType(path.getType());
						
			// A negative result puts endY above the current row, so getValueByMove reads nothing
			// and getMultipleValuesByCommand throws.
			int endMoveAmount = Integer.parseInt(path.getPathParam2());
			endMoveAmount -= filePosition;
			lowerRightPath.setPathParam2("" + endMoveAmount);
		}
		return lowerRightPath;
	}

	/**
	 * Builds an untyped Move(0, filePosition) path and runs it through the inherited upper-left
	 * navigation from the current position. It returns the value found there and records the
	 * reached position as currentUpperLeftPosition.
	 */
	private String addFilePositionOffset(SourceMapping sourceMapping,
			int filePosition, TextPosition position)
					throws ConfigurationException {
		SourceMappingPath offSetPath = new SourceMappingPath();
		offSetPath.setPath("Move");
		offSetPath.setPathParam1("0");
		offSetPath.setPathParam2("" + filePosition);
		String ulValue = getUpperLeftValueByCommand(fileRows, position, offSetPath, sourceMapping);
		currentUpperLeftPosition = new Position(position.yPos, position.xPos, position.currentColumnSize);
		return ulValue;
	}

	/**
	 * Always passes checkFirst false, so Move and FindVertical begin on the row below the current
	 * position and the upper-left row is not repeated among the lower-right values.
	 */
	private String[] getLowerRightValuesByCommand(String[] strFile, TextPosition textPosition, SourceMappingPath path, SourceMapping sourceMapping) throws ConfigurationException {

		if(log.isDebugEnabled())	log.debug("Navigating to lower right value based on command " 
				+ path.getPath() + "(" + path.getPathParam1() + ", " + path.getPathParam2() + ", " + path.getPathParam3() + ")");

		String pathUpperLeft = path.getPath();
		String param1 = path.getPathParam1();
		String param2 = path.getPathParam2();
		String param3 = path.getPathParam3();
		
		String[] values = getMultipleValuesByCommand(strFile, textPosition, sourceMapping, pathUpperLeft, param1, param2, param3, false); 
		return values;
	}
	
	/**
	 * Runs the given navigation command (Move, FindVertical or FindHorizontal) from the current
	 * text position and returns the values collected along the path.
	 * A ConfigurationException is thrown if the command is not supported or no cell could be found.
	 */
	private String[] getMultipleValuesByCommand(String[] strFile, TextPosition textPosition, SourceMapping sourceMapping,String pathUpperLeft, String param1, String param2, String param3, boolean checkFirst) throws ConfigurationException {

		String[] values = null;		
		String value = null;

		List<String> valuesAlongPath = new LinkedList<String>();

		if (pathUpperLeft.equalsIgnoreCase("Move")){

			value = getValueByMove(strFile, textPosition, sourceMapping, param1, param2, param3, valuesAlongPath, checkFirst);

		} else if(pathUpperLeft.equalsIgnoreCase("FindVertical")){

			value = getValueByFindVertical(strFile, textPosition, sourceMapping, param1, param2, valuesAlongPath, checkFirst);			

		} else if(pathUpperLeft.equalsIgnoreCase("FindHorizontal")){

			value = getValueByFindHorizontal(strFile, textPosition, sourceMapping, param1, param2, valuesAlongPath);			

		} else if(pathUpperLeft.equalsIgnoreCase("Step")){

			getValueByStep();			

		} else {
			String errorMessage = "Command not supported yet";
			String recommendation = "Change your configuration to extract the specific data based on the available commands: "
					+ "Move, FindHorizontal & FindVertical.";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}

		// The single value only decides success; the caller gets the list collected along the
		// path, which can still be empty: with max_rows_at_once 1 a Move breaks before adding
		// anything and an empty array is returned.
		if (value == null){

			String errorMessage = "No cell could be found by running the " + pathUpperLeft + " command on code " + sourceMapping.getCode() + ".";
			String recommendation = "Check that your source paths are reflecting the right range in the Excel spreadsheet. Check that the Excel spreadsheet contains the expected content.";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}

		values = valuesAlongPath.toArray(new String[valuesAlongPath.size()]);

		return values;
	}

	/**
	 * Reads a vertical strip columnSize characters wide at the shifted column, one trimmed value
	 * per row from startY to endY inclusive, and leaves textPosition on the last row fully
	 * processed.
	 */
	private String getValueByMove(String[] strFile,
			TextPosition textPosition, SourceMapping sourceMapping,	String pathParam1, 
			String pathParam2, String param3, List<String> valuesAlongPath, boolean checkFirst) throws ConfigurationException {

		String value = null;
		int paramMoveX = 0;
		int paramMoveY = 0;
		int paramNChars = 0;

		// pathParam1 = horizontal, pathParam2 = vertical; the number of characters is the column size
		if (pathParam1 != null && pathParam2 != null){

			try {
				paramMoveX = Integer.parseInt(pathParam1);
				paramMoveY = Integer.parseInt(pathParam2);
				paramNChars = sourceMapping.getColumnSize();

			} catch(NumberFormatException e){

				String errorMessage = "Parameters for source mapping with command Move must be integers. Mapping: " + sourceMapping.getCode();
				String recommendation = "Correct configuration for mapping " + sourceMapping.getCode() + " to match a valid move command, "
						+ "Move(<horizontal number>, <vertical number>).";
				SolutionLogger.error(log, errorMessage, recommendation);
				throw new ConfigurationException(errorMessage);
			}

			// The column is changed before the horizontal-move check, so a rejected move still
			// leaves xPos shifted; zero and negative horizontal moves are accepted.
			textPosition.xPos += paramMoveX;
			
			if (paramMoveX > 0 && valuesAlongPath != null){
				String errorMessage = "FixedWidthNavigator does not support Horizontal Move as a part of lower right values. Mapping: " + sourceMapping.getCode();
				String recommendation = "Correct configuration for mapping " + sourceMapping.getCode() + " to match a valid move command, "
						+ "Move(0, <vertical number>).";
				SolutionLogger.error(log, errorMessage, recommendation);
				throw new ConfigurationException(errorMessage);
			}
			
			// Example: yPos 5 and Move(0, 3) with checkFirst false read rows 6 to 8; Move(0, 0)
			// gives startY 6 and endY 5, so the loop never runs, value stays null and the caller
			// throws.
			int startY = textPosition.yPos;
			if (!checkFirst){
				startY++;
			}
			
			int endY = textPosition.yPos + paramMoveY;
			
			// Only the upper bound is checked here: endY must be a valid index of strFile.
			if (endY <= strFile.length - 1){
				
				int count = 0;
				for (int y = startY; y <= endY; y++){
					int tempParamNChars = paramNChars;
					value = strFile[y];
					// A line shorter than the field is read up to its end: xPos 10, columnSize 5
					// and a 12-character line give a 2-character value.
					if (textPosition.xPos + tempParamNChars > value.length() ){
						
						tempParamNChars = value.length() - textPosition.xPos;
						if (tempParamNChars < 0){
							tempParamNChars = 0;
						}
						
						String warningMessage = "The source path Move for mapping " 
								+ sourceMapping.getCode() + " is configured to read more characters "
								+ "than available at the line (" + value + ").";
						String recommendation = "Please change the configuration and reduce the number of characters to column size.";
						SolutionLogger.warn(log, warningMessage, recommendation);
					}
					
					// When the column lies at or beyond the line end nothing is collected, and
					// value keeps the whole raw line, which still counts as found.
					if (textPosition.xPos < value.length()){
						value = value.substring(textPosition.xPos, textPosition.xPos + tempParamNChars).trim();
						if (valuesAlongPath != null){
							
							count++;
							
							// The counter rises before the check, so at most max_rows_at_once - 1
							// values are collected: with a cap of 3, the third row breaks out and
							// two values are kept.
							if (count >= max_rows_at_once){
								break;
							} 
							valuesAlongPath.add(value);
						} 
					}
					
					// Skipped when the loop breaks at the cap, so yPos then stays on the previous
					// row.
					textPosition.yPos = y;
				}				

				textPosition.currentColumnSize = paramNChars;
				
			} else {
				String errorMessage = "The move exceeded the number of lines in the source file.";
				String recommendation = "Please recheck source file and configuration paths. When moving horizontally in the source file, "
						+ "ensure that the characters are present, even empty / spaces, for the number of horosontal steps.";
				SolutionLogger.error(log, errorMessage, recommendation);
				throw new ConfigurationException(errorMessage);				
			}			
			
		} else {
			String errorMessage = "Move command is missing horizontal, vertical or number of characters parameter for source mapping " + sourceMapping.getCode();
			String recommendation = "Correct configuration for mapping " + sourceMapping.getCode() + " to match a valid move command, "
					+ "Move(<horizontal>, <vertical>).";
			SolutionLogger.error(log, errorMessage, recommendation);
			if(log.isDebugEnabled()) log.debug(errorMessage);
			throw new ConfigurationException(errorMessage);
		}
		return value; 
	}

	/**
	 * Searches downward in the current column for a row whose trimmed value contains the match
	 * text. A parameter of two characters or fewer is kept as it is, so the literal "" reaches
	 * findStringInColumn unchanged and selects its last-value fallback.
	 */
	private String getValueByFindVertical(String[] strFile, TextPosition textPosition, SourceMapping sourceMapping, 
			String pathParam1, String pathParam2, List<String> valuesAlongPath, boolean checkFirst) throws ConfigurationException {

		if (pathParam1 == null){
			String errorMessage = "Find vertical command needs two parameters for source mapping " + sourceMapping + ".";
			String recommendation = "Correct configuration for mapping " + sourceMapping.getColumnSize() + " to match a valid move command, FindVertical(<match>).";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);			
		}

		// Remove string quotes around the match string
		if (pathParam1.length() > 2){
			pathParam1 = removeChar(pathParam1, '"');
		}

		if (!checkFirst){
			textPosition.yPos++;
		}
		
		String value = findStringInColumn(strFile, textPosition, pathParam1, sourceMapping.getColumnSize(), valuesAlongPath);

		textPosition.currentColumnSize = sourceMapping.getColumnSize();

		return value;
	}

	/**
	 * Searches across the current row; it takes no checkFirst, so the search begins at the current
	 * column of the current row.
	 */
	private String getValueByFindHorizontal(String[] strFile, TextPosition textPosition, SourceMapping sourceMapping, 
			String pathParam1, String pathParam2, List<String> valuesAlongPath) throws ConfigurationException {

		if (pathParam1 == null){
			String errorMessage = "Find horizontal command needs two parameters for source mapping " + sourceMapping + ".";
			String recommendation = "Correct configuration for mapping " + sourceMapping + " to match a valid move command, FindHorizontal(<match>).";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);			
		}

		// Remove string quotes around the match string
		if (pathParam1.length() > 2){
			pathParam1 = removeChar(pathParam1, '"');
		}

		String value = findStringInRow(strFile, textPosition, pathParam1, sourceMapping.getColumnSize(), valuesAlongPath);

		textPosition.currentColumnSize = sourceMapping.getColumnSize();

		return value;
	}


	/**
	 * Scans rows from yPos downward, collecting each trimmed cell, and stops at the first cell
	 * containing matchString. On a match, yPos stays on that row and the matching cell is the last
	 * value collected. At the cap, yPos stays on the row that hit it. Otherwise yPos ends at
	 * strFile.length.
	 */
	private String findStringInColumn(String[] strFile, TextPosition textPosition, String matchString, Integer columnSize, List<String> valuesAlongPath) throws ConfigurationException {

		String valueFound = null;
		String lastValidValue = null;
		int count = 0;

		for (int y = textPosition.yPos; y < strFile.length; y++){

			String line = strFile[y];
			int tempColSize = columnSize;

			// A line ending before the field end is read partially with a reduced column size and
			// a warning. Lines ending before the current horizontal position are skipped.
			if (line.length() < textPosition.xPos + tempColSize + 1){
				tempColSize = line.length() - textPosition.xPos;
				if (tempColSize < 0){
					tempColSize = 0;
				}

				String warningMessage = "Reduced the column size to not exceed the line width";
				String recommendation = "Ignore";
				SolutionLogger.warn(log, warningMessage, recommendation);
			}

			// A line ending exactly at xPos yields an empty value, which is still collected and
			// compared.
			if (line.length() >= textPosition.xPos + tempColSize){

				String currentValue = line.substring(textPosition.xPos, textPosition.xPos + tempColSize).trim();

				if(valuesAlongPath != null){

					count++;
					
					// As in getValueByMove, at most max_rows_at_once - 1 values are kept. Hitting
					// the cap before a match leaves valueFound null, so the method throws unless
					// the match text is the literal "".
					if (count >= max_rows_at_once){
						break;
					} 

					valuesAlongPath.add(currentValue);
					lastValidValue = currentValue;
				}

				int match = currentValue.indexOf(matchString);
				if (match > -1){
					valueFound = currentValue;
					break;
				}

			} else {				
				String warningMessage = "Value " + matchString + " was not found in the current line because the current horizontal position is larger than the line witdh.";
				String recommendation = "Ignore";
				SolutionLogger.warn(log, warningMessage, recommendation);
			}
			textPosition.yPos++;
		}

		// With the literal "", the last collected value becomes the result, so the search runs to
		// the end of the file or to the cap and returns the bottom cell read.
		if (matchString == null || ("\"\"".equals(matchString) && valueFound == null)){
			valueFound = lastValidValue;
		}

		if (valueFound == null){

			String errorMessage = "Could not find the expected value in the searched column";
			String recommendation = "Please recheck the current source file and the configuration.";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);

		} 

		return valueFound;
	}


	/**
	 * Searches only the current row and never throws. A missing match or a row index past the end
	 * returns null, which getMultipleValuesByCommand turns into a ConfigurationException.
	 */
	private String findStringInRow(String[] strFile, TextPosition textPosition, String matchString, Integer colSize, List<String> valuesAlongPath) {

		String valueFound = null;
		String lastValidValue = null;

		if (textPosition.yPos < strFile.length){

			String currentLine = strFile[textPosition.yPos];
			String currentValue = null;

			if(valuesAlongPath != null){

				int count = 0;

				// The test is strict, so a cell ending exactly at the line end is never read: with
				// xPos 0, width 5 and a 20-character line, only the cells at 0, 5 and 10 are
				// examined.
				while(textPosition.xPos + colSize < currentLine.length()){

					currentValue = currentLine.substring(textPosition.xPos, textPosition.xPos + colSize).trim();
					count++;

					if (count >= max_rows_at_once){
						break;
					} 

					valuesAlongPath.add(currentValue);
					lastValidValue = currentValue;

					int match = currentValue.indexOf(matchString);
					if (match > -1){
						valueFound = currentValue;
						break;
					}
					textPosition.xPos += colSize;
				}

			} else {
				int match = currentLine.indexOf(matchString);
				if (match > -1){
					textPosition.xPos = match;
					valueFound = matchString;
				}
			}

		} else {

			String warningMessage = "End of file has been reached. The find horizontal command cannot be performed at a blank line.";
			String recommendation = "Please change config to perform the find at one of the previous lines.";
			SolutionLogger.warn(log, warningMessage, recommendation);
		}

		// Unlike the column search, the "" fallback here applies only when at least one cell was
		// collected.
		if (matchString == null || ("\"\"".equals(matchString) && valueFound == null && lastValidValue != null)){
			valueFound = lastValidValue;
		}

		return valueFound;
	}

	/**
	 * Exposes the inherited max_rows_at_once that caps every collecting loop above;
	 * getNumberOfRowsInfile raises it temporarily.
	 */
	@Override
	public int getMaxRowsAtOnce() {
		return max_rows_at_once;
	}

	@Override
	public void setMaxRowsAtOnce(int maxRowsAtOnce) {
		max_rows_at_once = maxRowsAtOnce;
	}

	/**
	 * Returns null without reading the stream; only the overload taking a file position navigates.
	 */
	@Override
	public KeyList getKeyList(InputStream fileStream, SourceMapping sourceMapping) throws ConfigurationException {
		return null;
	}

	/**
	 * Returns null without reading the stream, like the key-list overload above.
	 */
	@Override
	public Data getData(InputStream fileStream, SourceMapping sourceMapping) throws ConfigurationException {
		return null;
	}

}
