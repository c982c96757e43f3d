/*
 * Reads a delimited text stream into a table of lines and columns and extracts typed values from
 * it by following configured navigation commands. getData, getKeyList and getKeyValue each first
 * load the rows through readFileRows and tokenize them through updateCSVBuffer, honouring the text
 * qualifier. They then walk the mapping's UPPER_LEFT and LOWER_RIGHT paths from an origin with
 * Move, FindVertical or FindHorizontal to fix a cell range, which getData turns into rows of
 * dates, numbers or strings, getKeyList into a key list and getKeyValue into a single value. The
 * row array, the table and the key list and key value maps persist until flush, and getData can
 * size its range from a key list that getKeyList must have stored earlier under the referenced
 * name. The preview methods run an extraction and return the Position fields it leaves behind.
 */
package com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation;

import com.ec.ecdm.is.advancedexcel.exception.SkipSourceMappingException;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.Data;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.DataRow;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.KeyList;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.KeyValue;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.Position;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMapping;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMappingPath;
import com.ec.ecdm.is.advancedexcel.sourcemapping.preview.Previewable;
import com.ec.ecdm.is.advancedexcel.utils.EnhancedStringTokenizer;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class CSVNavigator extends FileNavigator implements Previewable {
	/**
	 * Parsed table of the file: one entry per line, keyed by zero-based line number, each holding
	 * that line's values keyed by zero-based column as assigned in updateCSVBuffer.
	 */
	public class CSVData {
		/**
		 * A TreeMap so that line numbers iterate in ascending order, which the downward search in
		 * findStringInColumn depends on.
		 */
		TreeMap <Integer, Map<Integer, String>> tokenizedLines;
	
		public CSVData() {
			tokenizedLines = new TreeMap <Integer, Map<Integer, String>> ();
		}
		
		/**
		 * Replaces any earlier entry stored under the same line number.
		 */
		public void addLine(int lineCounter, Map<Integer, String> valueMap) {
			tokenizedLines.put(lineCounter, valueMap);
			
		}

		public int getNumberLines() {
			return tokenizedLines.size();
		}

		public List<Integer> getLinesNumbers(Integer fromLineNumber) {
			List<Integer> lineNumbers = new LinkedList<Integer>();
			
			for(Integer lineNumber : tokenizedLines.keySet()) {
				if(lineNumber >=  fromLineNumber) {
					lineNumbers.add(lineNumber);
				}
			}
			
			return lineNumbers;
			
		}

		/**
		 * Unlike getValues this never returns null: a missing line or a missing column both log a
		 * warning and yield the empty string, so callers that convert the result see an empty
		 * string rather than null.
		 */
		public String getValue(Integer line, Integer column) {
			Map<Integer, String> lineValues = tokenizedLines.get(line);
			
			if(lineValues != null) {
				String value = lineValues.get(column);
				
				if(value != null) {
					return value;
				} else {
					/*
					 * Warn that an empty or non-existing value was requested and substitute an empty string
					 */
					String warningMessage = "Tried to extract an empty or non-existing value. This will be substituted by an empty string.";
					String recommendation = "Please check that the paths / commands are pointing to the correct area in the CSV file.";
					SolutionLogger.warn(log, warningMessage, recommendation);
					return "";
				}
			} else {
				/*
				 * Warn that an empty or non-existing value was requested and substitute an empty string
				 */
				String warningMessage = "Tried to extract an empty or non-existing value. This will be substituted by an empty string.";
				String recommendation = "Please check that the paths / commands are pointing to the correct area in the CSV file.";
				SolutionLogger.warn(log, warningMessage, recommendation);
				return "";
			}
		}

		/**
		 * Returns null when the line has no entry; getData and getKeyList check for that
		 * themselves.
		 */
		public Map<Integer, String> getValues(Integer lineNumber) {
			return tokenizedLines.get(lineNumber);
		}
	}
	
	/**
	 * Cell coordinate used while navigating; the constructor takes the column before the line, the
	 * reverse of the order in which Position is built at the end of each extraction.
	 */
	public class CSVPosition {
		/**
		 * Both coordinates are zero-based indexes into the CSVData table and are overwritten by
		 * the constructor.
		 */
		Integer column = 0;
		Integer line   = 0;
		
		public CSVPosition(int column, int line) {
			this.line   = line;
			this.column = column;
		}
		
		public String toString() {
			return "Line: " + line + " - Column: " + column;
		}
	}

	private static Logger log = Logger.getLogger(CSVNavigator.class);

	/**
	 * Table cache, built by updateCSVBuffer only while this is null; flush clears it so the next
	 * extraction rebuilds it.
	 */
	protected CSVData csvData = null;

	/**
	 * Position where navigation starts for getData and getKeyList; they update it as each path
	 * resolves, so without an origin a call continues from where the previous one ended.
	 * getKeyValue uses a local of the same name instead.
	 */
	protected CSVPosition currentPosition = null;

	/**
	 * Pattern text kept for error messages; parsing uses sdf, which the constructor builds from
	 * it.
	 */
	protected String dateFormat = null;

	/**
	 * Default separator, replaced by the constructor argument.
	 */
	private String delimiter = ";";

	/**
	 * Raw lines of the file, filled once by readFileRows or by setFileRows and cleared by flush.
	 */
	private String[] fileRows = null;

	protected SimpleDateFormat sdf = null;

	/**
	 * Range corners of the last successful extraction, in the Position type, read by the preview
	 * methods.
	 */
	protected Position currentUpperLeftPosition = null;

	protected Position currentLowerRightPosition = null;
	/**
	 * Qualifier whose presence in a token is checked with contains on the whole string, while only
	 * its first character is stripped from values.
	 */
	private String textQualifier = "\"";
	/**
	 * The caller's set, stored by reference, receiving messages for conversion failures tolerated
	 * outside JOB transactions and for FindVertical misses that skip a mapping.
	 */
	protected Set<String> statusMessages  = null;

	public CSVNavigator(String dateFormat, String delimiter, String textQualifier, Set<String> statusMessages) {
		this.dateFormat = dateFormat;
		this.sdf = new SimpleDateFormat(dateFormat);
		// Non-lenient parsing makes out-of-range day or month fields throw ParseException instead
		// of rolling over, and the callers turn that into a configuration error or a status
		// message.
		this.sdf.setLenient(false);
		this.delimiter = delimiter;
		this.textQualifier  = textQualifier;
		
		if(log.isDebugEnabled()) {
			log.debug("Constructing CSVNavigator");
			log.debug("    this.dateFormat: " + this.dateFormat);
			log.debug("    this.delimiter: " + this.delimiter);
			log.debug("    this.textQualifier: " + this.textQualifier);
		}
		
		this.statusMessages = statusMessages;
		
		
	}

	/**
	 * Resolves the mapping's range and converts every cell in it to the mapping's value type, one
	 * DataRow per line. The lower-right corner is optional and may be replaced by a size taken
	 * from a stored key list. Conversion failures stop the run only for JOB transactions;
	 * otherwise they are logged, added to statusMessages and the raw text is kept.
	 */
	public Data getData(InputStream fileStream, SourceMapping sourceMapping) throws ConfigurationException {
		// Rows must be read before the table is tokenized from them; both steps do nothing when
		// their cache is already filled, so the stream is consumed only on the first call after
		// construction or flush.
		readFileRows(fileStream);
		updateCSVBuffer();

		if(log.isDebugEnabled()) {
			log.debug("Getting data for mapping set " + sourceMapping.getCode());
		}

		List<SourceMappingPath> paths = sourceMapping.getPaths();
		Data data = new Data();

		// Working area variables
		CSVPosition currentUpperLeftPosition = null;
		// These locals shadow the Position fields of the same name; the fields receive their
		// values only after the data has been extracted.
		CSVPosition currentLowerRightPosition = null;

		// Set origin when parsing class starts
		String origin = sourceMapping.getPathOrigin();
		// The origin has the form column.line; if the mapping has none, the position left in the
		// field by an earlier call is the starting point.
		if(origin != null) {
			currentPosition = setOrigin(origin);
		}

		// Paths are applied in list order and each starts from the position the previous one
		// reached, so a LOWER_RIGHT path is relative to the upper left found before it; a second
		// path of the same type replaces the first corner.
		for(SourceMappingPath path : paths) {
			if("UPPER_LEFT".equals(path.getType())) {
				currentUpperLeftPosition = 
					getUpperLeftPositionByCommand(path, sourceMapping.getCode(), currentPosition);
				currentPosition = currentUpperLeftPosition;
			}

			if("LOWER_RIGHT".equals(path.getType())) {
				currentLowerRightPosition = 
					getLowerRightPositionByCommand(path, sourceMapping.getCode(), currentPosition);
				currentPosition = currentLowerRightPosition;
			}
		}

		// Without an upper-left path there is no range, so the mapping is rejected before any cell
		// is read.
		if(currentUpperLeftPosition == null) {
			/*
			 * Throw exception saying cannot find upper left position for excel file / source mapping ... .
			 */
			String errorMessage = "Cannot extract key list due to missing upper left.";
			String recommendation = "Please check that the configuration contains a valid upper left path due to the source file content.";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}

		int upperRowIndex     = currentUpperLeftPosition.line;
		int upperColumnIndex  = currentUpperLeftPosition.column;

		// With no lower-right path the range shrinks to the single upper-left cell.
		int lowerRowIndex    = upperRowIndex;
		int lowerColumnIndex = upperColumnIndex;

		if(currentLowerRightPosition != null) {
			lowerRowIndex    = currentLowerRightPosition.line;
			lowerColumnIndex = currentLowerRightPosition.column;
		}

		// Extraction runs only when an ec key is set; the ROWS: and COLUMNS: tags are then looked
		// for in the getEcKeys list, and keys with neither tag leave the range unchanged.
		if(sourceMapping.getEcKey() != null)
		{
			List<String> ecKeyValues = sourceMapping.getEcKeys();

			for(String keyValue : ecKeyValues)
			{
				if(keyValue.contains("ROWS:")) {
					String keyListName = keyValue.substring(keyValue.indexOf(":")+1);
					int keySetSize = this.keyLists.get(keyListName).getKeys().size();
					if(log.isDebugEnabled()) {
						log.debug("Adjusted the row size based on key list [" + keyListName + "]");
					}
					lowerRowIndex = upperRowIndex + keySetSize - 1;
				}

				// COLUMNS:name works the same way on the column axis; upper column 2 with four
				// keys gives lower column 5.
				if(keyValue.contains("COLUMNS:")) {
					String keyListName = keyValue.substring(keyValue.indexOf(":")+1);
					int keySetSize = this.keyLists.get(keyListName).getKeys().size();
					if(log.isDebugEnabled()) {
						log.debug("Adjusted the column size based on key list [" + keyListName + "]");
					}
					lowerColumnIndex = upperColumnIndex + keySetSize - 1;
				}
			}

			// Bounds are inclusive; if the lower row is above the upper row no rows are added, and
			// if the lower column is left of the upper column each row stays without values.
			for(int i = upperRowIndex; i <= lowerRowIndex; i++)
			{
				DataRow row = new DataRow();
				Map<Integer, String> lineValues = csvData.getValues(i);

				for(int j = upperColumnIndex; j <= lowerColumnIndex; j++)
				{
					// A line absent from the table or a blank cell still adds an empty string, so
					// each row keeps the width of the range and column positions stay aligned.
					if(lineValues != null) {
						String columnValue = lineValues.get(j);
						if(columnValue != null && columnValue.length() > 0)
						{
							try {
								// The value type is matched case-insensitively; an unknown type
								// throws a ConfigurationException that none of the catch blocks
								// below handle, so it leaves the method directly.
								if(sourceMapping.getValueType().equalsIgnoreCase("DATE")) {
									Date dateValue = sdf.parse(columnValue);
									row.addValue(dateValue, true);
								} else if(sourceMapping.getValueType().equalsIgnoreCase("NUMBER")) {
									row.addValue(Double.parseDouble(columnValue), true);
								} else if(sourceMapping.getValueType().equalsIgnoreCase("STRING")) {
									row.addValue(columnValue, true);
								} else {
									String errorMessage = "Set of mappings contains illegal value type: " + sourceMapping.getValueType();
									String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";
									SolutionLogger.error(log, errorMessage, recommendation);
									throw new ConfigurationException(errorMessage);
								}
							} catch (ClassCastException e) {
								String errorMessage = "Set of mappings contains illegal value type: " + sourceMapping.getValueType() + " for line: " + i + " - column: " + j + ".";
								String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";
								// For JOB transactions a bad cell aborts the whole extraction; for
								// any other transaction type the raw text is added with the flag
								// false and the loop goes on with the next cell.
								if("JOB".equalsIgnoreCase(sourceMapping.getTransactionType())) {
									SolutionLogger.error(log, errorMessage, recommendation, e);
									throw new ConfigurationException(errorMessage);
								} else {
									log.warn("NumberformatException: ", e );
									SolutionLogger.warn(log, errorMessage, recommendation);
									this.statusMessages.add(errorMessage);
									row.addValue(columnValue, false);
								}
							} catch (ParseException e) {
								String errorMessage = "Could not parse value " + columnValue +" due to the date format " + this.dateFormat + " based on value type " + sourceMapping.getValueType() + " for line: " + i + " - column: " + j + ".";
								String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";
								if("JOB".equalsIgnoreCase(sourceMapping.getTransactionType())) {
									SolutionLogger.error(log, errorMessage, recommendation, e);
									throw new ConfigurationException(errorMessage);
								} else {
									log.warn("NumberformatException: ", e );
									SolutionLogger.warn(log, errorMessage, recommendation);
									this.statusMessages.add(errorMessage);
									row.addValue(columnValue, false);
								}
							} catch (NumberFormatException e) {
								String errorMessage = "Could not convert value \'" + columnValue + "\' to " + sourceMapping.getValueType() + " for line: " + i + " - column: " + j + ".";
								String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";
								if("JOB".equalsIgnoreCase(sourceMapping.getTransactionType())) {
									SolutionLogger.error(log, errorMessage, recommendation, e);
									throw new ConfigurationException(errorMessage);
								} else {
									log.warn("NumberformatException: ", e );
									SolutionLogger.warn(log, errorMessage, recommendation);
									this.statusMessages.add(errorMessage);
									row.addValue(columnValue, false);
								}
							}
						} else {
							row.addValue("", true);
						}
					} else {
						row.addValue("", true);
					}
				}
				if(log.isDebugEnabled()) {
					log.debug("Adding row to data set");
				}
				data.addRow(row);
			}

			// An empty result is only warned about; the data is still returned.
			if(data.isEmpty()) {
				String errorMessage = "Source mapping " + sourceMapping.getCode() + " extracts an empty data set from the Excel spreadsheet.";
				String recommendation = "Verify that the configuration paths are selecting the right values. Recheck that the Excel spreadsheet contains the actual content.";
				SolutionLogger.warn(log, errorMessage, recommendation);
			}
		} else {
			/*
			 * Throw exception saying no ec key mapping exists for source mapping
			 */
			String errorMessage = "Requested data set is missing a EC key reference";
			String recommendation = "Add a ec key reference to the source mapping " + sourceMapping.getCode();
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}

		// A single-cell range reports the same cell as both corners to the preview methods.
		if(currentLowerRightPosition == null) {
			currentLowerRightPosition = currentUpperLeftPosition;
		}

		// Position is built with the line first and the column second.
		this.currentUpperLeftPosition  = new Position(currentUpperLeftPosition.line, currentUpperLeftPosition.column);
		this.currentLowerRightPosition = new Position(currentLowerRightPosition.line, currentLowerRightPosition.column);

		return data;
	}

	/**
	 * Reads a one-dimensional key list from the range between the two corners and stores it in
	 * keyLists under the mapping's code, where getData looks it up for ROWS: and COLUMNS: keys.
	 * Both corners are required. Null cells and empty strings are skipped, so the list can be
	 * shorter than the range.
	 */
	public KeyList getKeyList(InputStream fileStream, SourceMapping sourceMapping) throws ConfigurationException {

		readFileRows(fileStream);
		updateCSVBuffer();

		if(log.isDebugEnabled()) {
			log.debug("Building key list " + sourceMapping.getCode());
			log.debug("Number of lines in csvData " + csvData.getNumberLines());
		}

		List<SourceMappingPath> paths = sourceMapping.getPaths();
		KeyList keyList = new KeyList();

		// Working area variables
		CSVPosition currentUpperLeftPosition = null;
		CSVPosition currentLowerRightPosition = null;

		// Set origin when parsing class starts
		String origin = sourceMapping.getPathOrigin();
		if(origin != null) {
			currentPosition = setOrigin(origin);
		}

		for(SourceMappingPath path : paths) {
			// Pick up the upper left position
			if("UPPER_LEFT".equals(path.getType())) {
				currentUpperLeftPosition = 
					getUpperLeftPositionByCommand(path, sourceMapping.getCode(), currentPosition);
				currentPosition = currentUpperLeftPosition;
			}

			// Pick up the lower right position
			if("LOWER_RIGHT".equals(path.getType())) {
				currentLowerRightPosition = 
					getLowerRightPositionByCommand(path, sourceMapping.getCode(), currentPosition);
				currentPosition = currentLowerRightPosition;
			}
		}

		// The orientation is chosen by the columns alone: the list runs along a row only when the
		// lower-right column is to the right of the upper-left one, otherwise down the upper-left
		// column.
		boolean rowList = true;
		
		if(currentUpperLeftPosition != null && currentLowerRightPosition != null) {

			int upperRowIndex    = currentUpperLeftPosition.line;
			int upperColumnIndex = currentUpperLeftPosition.column;

			int lowerRowIndex    = currentLowerRightPosition.line;
			int lowerColumnIndex = currentLowerRightPosition.column;

			if(upperColumnIndex < lowerColumnIndex) {
				rowList = false;
			}

			if(rowList) {

				// In the vertical case the lower-right column is ignored; each line contributes
				// the cell in the upper-left column, and lines missing from the table are passed
				// over.
				for(int i = upperRowIndex; i <= lowerRowIndex; i++) {
					Map<Integer, String> values = csvData.getValues(i);

					if(values != null) {
						String keyValue = values.get(upperColumnIndex);

						if(keyValue != null) {
							addToKeyList(keyList, keyValue, sourceMapping.getValueType());
						}
					}
				}

			} else {

				Map<Integer, String> values = csvData.getValues(upperRowIndex);

				if(values != null) {
					for(int i = upperColumnIndex; i <= lowerColumnIndex; i++) {
						String keyValue = values.get(i);

						if(keyValue != null) {
							addToKeyList(keyList, keyValue, sourceMapping.getValueType());
						}
					}
				}
			}

			// An existing list stored under the same code is replaced.
			this.keyLists.put(sourceMapping.getCode(), keyList);

			if(currentLowerRightPosition == null) {
				currentLowerRightPosition = currentUpperLeftPosition;
			}

			this.currentUpperLeftPosition  = new Position(currentUpperLeftPosition.line, currentUpperLeftPosition.column);
			this.currentLowerRightPosition = new Position(currentLowerRightPosition.line, currentLowerRightPosition.column);
			return keyList;
		} else {
			/*
			 * Throw exception saying cannot find upper left or lower right position for excel file / source mapping ... .
			 */
			String errorMessage = "Cannot extract key list due to missing upper left or lower right position.";
			String recommendation = "Please check that the configuration contains a valid range (upper left - lower right) due to the source file content.";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}
	}

	/**
	 * Resolves a single cell and converts it to one KeyValue of the mapping's type, storing it in
	 * keyValues under the mapping's code. Unlike getData, every conversion failure throws
	 * regardless of transaction type.
	 */
	public KeyValue getKeyValue(InputStream fileStream, SourceMapping sourceMapping) throws ConfigurationException {
		this.readFileRows(fileStream);
		this.updateCSVBuffer();

		log.debug("Finding key value " + sourceMapping.getCode());

		List<SourceMappingPath> paths = sourceMapping.getPaths();
		KeyValue keyValue = new KeyValue();

		// Working area variables
		CSVPosition currentUpperLeftPosition = null;
		CSVPosition currentLowerRightPosition = null;
		
		// Set origin when parsing class starts

		String origin = sourceMapping.getPathOrigin();
		// A local position is used here, so the navigation of this call does not move the
		// currentPosition field, and without an origin no earlier position is carried over.
		CSVPosition currentPosition = null;
		if(origin != null) {
			currentPosition = setOrigin(origin);
		}

		for(SourceMappingPath path : paths)
		{
			// Pick up the upper left position
			if("UPPER_LEFT".equals(path.getType()))
			{
				currentUpperLeftPosition = 
					getUpperLeftPositionByCommand(path, sourceMapping.getCode(), currentPosition);
				currentPosition = currentUpperLeftPosition;
			}

			// Pick up the lower right position
			if("LOWER_RIGHT".equals(path.getType()))
			{
				currentLowerRightPosition = 
					getLowerRightPositionByCommand(path, sourceMapping.getCode(), currentPosition);
				currentPosition = currentLowerRightPosition;
			}
		}

		// The value is read at the last resolved position, that is the corner produced by
		// whichever path came last in the list; a missing cell yields an empty string with a
		// warning.
		String value = getValue(currentPosition);

		String valueType = sourceMapping.getValueType();
		// An empty string fails to parse in the DATE and NUMBER branches, so a missing cell
		// becomes a ConfigurationException for those types while STRING stores it as empty.
		try {
			if(valueType.equalsIgnoreCase("DATE")) {
				Date dateValue = sdf.parse(value);
				keyValue.setDate(dateValue);
			} else if(valueType.equalsIgnoreCase("NUMBER"))	{
				keyValue.setNumber(Double.parseDouble(value));
			} else if(valueType.equalsIgnoreCase("STRING"))	{
				keyValue.setString(value);
			} else {
				String errorMessage = "Set of mappings contains illegal value type: " + valueType + " for active position "+currentPosition.toString()+".";
				String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";
				SolutionLogger.error(log, errorMessage, recommendation);
				throw new ConfigurationException(errorMessage);
			}
		} catch (ClassCastException e) {
			String errorMessage = "Set of mappings contains illegal value type: " + valueType + " for active position "+currentPosition.toString()+".";
			String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new ConfigurationException(errorMessage);
		} catch (ParseException e) {
			String errorMessage = "Expected a date with format " + this.dateFormat + " for mapping with with value type " + valueType + " and for active position "+currentPosition.toString()+".";
			String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content. Recheck that the date format is correct.";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		} catch (NumberFormatException e) {
			String errorMessage = "Could not convert value \'" + value + "\' to " + valueType + " for active position " + currentPosition.toString() + ".";
			String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new ConfigurationException(errorMessage);
		}

		// An empty key value is only warned about and is still stored and returned.
		if(keyValue.isEmpty()) {
			String errorMessage = "Source mapping " + sourceMapping.getCode() + " extracts an empty key value from the Excel spreadsheet.";
			String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the Excel spreadsheet contains the actual content.";
			SolutionLogger.warn(log, errorMessage, recommendation);
		}

		this.keyValues.put(sourceMapping.getCode(), keyValue);

		if(currentLowerRightPosition == null) {
			currentLowerRightPosition = currentUpperLeftPosition;
		}

		this.currentUpperLeftPosition  = new Position(currentUpperLeftPosition.line, currentUpperLeftPosition.column);
		this.currentLowerRightPosition = new Position(currentLowerRightPosition.line, currentLowerRightPosition.column);

		return keyValue;
	}

	/**
	 * Rows supplied here make readFileRows ignore its stream; they are only tokenized while the
	 * table cache is empty, so set them before the first extraction or after flush.
	 */
	public void setFileRows(String[] fileRows) {
		this.fileRows = fileRows;
	}

	/**
	 * Replaces the map that getKeyList writes to and that the ROWS: and COLUMNS: keys in getData
	 * read from.
	 */
	public void setKeyLists(Map<String, KeyList> keyLists) {
		this.keyLists = keyLists;
	}

	/**
	 * Replaces the map that getKeyValue writes its results into.
	 */
	public void setKeyValues(Map<String, KeyValue> keyValues) {
		this.keyValues = keyValues;
	}
	
	/**
	 * Converts one cell text to the value type and appends it to the list; null or empty text is
	 * skipped without a message, while any conversion failure or unknown type throws.
	 */
	protected void addToKeyList(KeyList keyList, String keyValue, String valueType) throws ConfigurationException {
		if(keyValue != null && keyValue.length() > 0) {
			try {

				if(valueType.equalsIgnoreCase("DATE"))	{
					Date dateValue = sdf.parse(keyValue);
					keyList.addKey(dateValue);
				} else if(valueType.equalsIgnoreCase("NUMBER")) {
					keyList.addKey(Double.parseDouble(keyValue));
				} else if(valueType.equalsIgnoreCase("STRING"))	{
					keyList.addKey(keyValue);
				} else {
					// These messages report the currentPosition field, which is the last navigated
					// position rather than the cell being converted.
					String errorMessage = "Set of mappings contains illegal value type: " + valueType + " for active position "+currentPosition.toString()+".";
					String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";
					SolutionLogger.error(log, errorMessage, recommendation);
					throw new ConfigurationException(errorMessage);
				}
			} catch (ClassCastException e) {
				String errorMessage = "Set of mappings contains illegal value type: " + valueType + " for active position "+currentPosition.toString()+".";
				String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";
				SolutionLogger.error(log, errorMessage, recommendation, e);
				throw new ConfigurationException(errorMessage);
			} catch (ParseException e) {
				String errorMessage = "Expected a date with format " + this.dateFormat + " for mapping with with value type " + valueType + " and for active position "+currentPosition.toString()+".";
				String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content. Recheck that the date format is correct.";
				SolutionLogger.error(log, errorMessage, recommendation);
				throw new ConfigurationException(errorMessage);
			} catch (NumberFormatException e) {
				String errorMessage = "Could not convert value \'" + keyValue + "\' to " + valueType + " for active position " + currentPosition.toString() + ".";
				String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";
				SolutionLogger.error(log, errorMessage, recommendation, e);
				throw new ConfigurationException(errorMessage);
			}
		}
	}

	/**
	 * Applies one navigation command to the given position and returns the new cell, comparing
	 * command names case-insensitively. Move shifts the position by fixed offsets; FindVertical
	 * and FindHorizontal search the table from the current cell along its column or row and keep
	 * the other coordinate.
	 */
	protected CSVPosition getCellByCommand(String code, String path, String pathParam1, String pathParam2, String pathParam3, CSVPosition currentPosition) throws ConfigurationException {
		CSVPosition newPosition = null;

		if(path.equalsIgnoreCase("Move")) {
			int paramHorizontal = 0;
			int paramVertical = 0;

			if(pathParam1 == null || pathParam2 == null) {
				String errorMessage = "Move command is missing horizontal or vertical parameter for source mapping " + code;
				String recommendation = "Correct configuration for mapping " + code + " to match a valid move command, Move(<horizontal>, <vertical>).";
				SolutionLogger.error(log, errorMessage, recommendation);
				if(log.isDebugEnabled()) {
					log.debug(errorMessage);
				}
				throw new ConfigurationException(errorMessage);
			}

			try {
				paramHorizontal = Integer.parseInt(pathParam1);
				paramVertical   = Integer.parseInt(pathParam2);
			} catch (NumberFormatException e) {
				String errorMessage = "Parameters for source mapping with command Move must be integers. Mapping: " + code;
				String recommendation = "Correct configuration for mapping " + code + " to match a valid move command, " +
				"Move(<horizontal number>, <vertical number>).";
				SolutionLogger.error(log, errorMessage, recommendation);
				throw new ConfigurationException(errorMessage);
			}

			int currentRowIndex    = currentPosition.line;
			int currentColumnIndex = currentPosition.column;

			currentColumnIndex += paramHorizontal;
			currentRowIndex += paramVertical;

			newPosition = new CSVPosition(currentColumnIndex, currentRowIndex);
		} else if(path.equalsIgnoreCase("FindVertical")) {

			if(pathParam1 == null) {
				String errorMessage = "Find vertical command has no first parameter for source mapping " + code + ".";
				String recommendation = "Correct configuration for mapping " + code + " to match a valid move command, FindVertical(<match>, [<CELL_BEFORE>]).";
				SolutionLogger.error(log, errorMessage, recommendation);
				throw new ConfigurationException(errorMessage);
			}

			// Remove " if it exists
			if(pathParam1.length() >= 2) {
				// Every double quote in the match is removed, so a quoted Total becomes Total and
				// a bare pair of quotes becomes the empty string, which the find methods treat as
				// a search for an empty cell.
				pathParam1 = removeChar(pathParam1, '\"');
			}

			boolean findCellBefore = false;

			if(pathParam2 != null && pathParam2.equalsIgnoreCase("CELL_BEFORE")){
				findCellBefore = true;
			}

			Integer foundIndex = findStringInColumn(csvData, pathParam1, findCellBefore, currentPosition);

			// FindVertical keeps the column and changes only the line.
			newPosition = new CSVPosition(currentPosition.column, foundIndex);
		} else if(path.equalsIgnoreCase("FindHorizontal")) {

			if(pathParam1 == null) {
				String errorMessage = "Find horizontal command has no first parameter for source mapping " + code + ".";
				String recommendation = "Correct configuration for mapping " + code + " to match a valid find command, FindHorizontal(<match>, [<CELL_BEFORE>]).";
				SolutionLogger.error(log, errorMessage, recommendation);
				throw new ConfigurationException(errorMessage);
			}

			// Remove " if it exists
			if(pathParam1.length() >= 2) {
				pathParam1 = removeChar(pathParam1, '\"');
			}

			boolean findCellBefore = false;

			if(pathParam2 != null && pathParam2.equalsIgnoreCase("CELL_BEFORE")){
				findCellBefore = true;
			}

			Integer foundIndex = findStringInRow(csvData, pathParam1, findCellBefore, currentPosition);

			// FindHorizontal keeps the line and changes only the column; CELL_BEFORE here means
			// the column to the left.
			newPosition = new CSVPosition(foundIndex, currentPosition.line);
		} else if(path.equalsIgnoreCase("Step")) {
			// Step is recognised by name but rejected in the same way as any unknown command.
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

		if(newPosition == null) 
		{
			String errorMessage = "No position could be found by running the " + path + " command on code " + code + ".";
			String recommendation = "Check that your source paths are reflecting the right range in the CSV file. Check that the CSV file contains the expected content.";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}

		return newPosition;
	}

	/**
	 * Forwards the path's command and parameters to getCellByCommand; it differs from
	 * getUpperLeftPositionByCommand only in its debug message.
	 */
	protected CSVPosition getLowerRightPositionByCommand(SourceMappingPath path, String code, CSVPosition currentPosition) throws ConfigurationException {
		CSVPosition position = null;

		if(log.isDebugEnabled()) {
			log.debug("Navigating to lower right position based on command " +  path.getPath() + "(" + path.getPathParam1() + ", " + path.getPathParam2() + ", " + path.getPathParam3() + ")");
		}

		String pathLowerRight = path.getPath();
		String param1 = path.getPathParam1();
		String param2 = path.getPathParam2();
		String param3 = path.getPathParam3();
		position = getCellByCommand(code, pathLowerRight, param1, param2, param3, currentPosition);
		return position;
	}
	
	/**
	 * Same forwarding as the lower-right variant.
	 */
	protected CSVPosition getUpperLeftPositionByCommand(SourceMappingPath path, String code, CSVPosition currentPosition) throws ConfigurationException {
		CSVPosition position = null;

		if(log.isDebugEnabled()) {
			log.debug("Navigating to upper left position based on command " +  path.getPath() + "(" + path.getPathParam1() + ", " + path.getPathParam2() + ", " + path.getPathParam3() + ")");
		}

		String pathUpperLeft = path.getPath();
		String param1        = path.getPathParam1();
		String param2        = path.getPathParam2();
		String param3        = path.getPathParam3();

		position = getCellByCommand(code, pathUpperLeft, param1, param2, param3, currentPosition);
		return position;
	}

	/**
	 * Delegates to CSVData.getValue, so a missing cell gives an empty string and a warning instead
	 * of null.
	 */
	private String getValue(CSVPosition currentPosition) {
		String value = csvData.getValue(currentPosition.line, currentPosition.column);
		return value;
	}

	/**
	 * Reads the stream line by line into fileRows, but only when no rows are cached; later calls
	 * ignore the stream they are given until flush clears the cache.
	 */
	protected void readFileRows(InputStream fileStream) throws ConfigurationException {

		if(fileRows == null)
		{
			// InputStreamReader without a charset decodes with the platform default encoding.
			BufferedReader br = new BufferedReader(new InputStreamReader(fileStream));

			ArrayList<String> stringArray = new ArrayList<String>();

			String line = "";
			int lineNumber = 1;
			try {
				while((line = br.readLine()) != null) {
					
					if(line.contains("\t")) {
						String warningMessage = "The text file contains tabs at line number " + lineNumber + ". A typical fixed width file should contain spaces as place holders.";
						String recommendation = "Check the file and substitute the tab with spaces.";
						SolutionLogger.warn(log, warningMessage, recommendation);
					}
					
					stringArray.add(line);
					lineNumber++;
				}
			} catch (IOException e) {
				String errorMessage = "Failed to read text file.";
				String recommendation = "Please check that file is formatted as a plain text file.";
				SolutionLogger.error(log, errorMessage, recommendation, e);
				throw new ConfigurationException(errorMessage, e);
			}
			
			fileRows = stringArray.toArray(new String[stringArray.size()]);
		}
	}

	protected CSVPosition setOrigin(String origin) throws ConfigurationException {
		String[] split = origin.split("\\.");

		if(split.length != 2) {
			String errorMessage = "The given origin path is not valid.";
			String recommendation = "Correct the given origin path to match the format <column number>.<line number>";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		} else {
			return new CSVPosition(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
		}
	}

	/**
	 * Tokenizes each cached row once into the CSVData table, merging tokens that the delimiter
	 * split inside a text qualifier. It does nothing while the table exists and reads fileRows, so
	 * readFileRows or setFileRows has to run first.
	 */
	protected void updateCSVBuffer() {
		if(csvData == null)
		{
			// Line and column numbers start at 0, matching the coordinates used by origins and
			// Move commands.
			int lineCounter = 0;

			csvData = new CSVData();

			for(String line : fileRows)
			{
				EnhancedStringTokenizer st = new EnhancedStringTokenizer(line, delimiter);

				int columnCounter = 0;
				Map<Integer, String> valueMap = new TreeMap<Integer, String>();
				boolean waitingForQualifyingClosure = false;
				String mergedValue = "";
				
				// Tokens split by a delimiter inside a text qualifier are merged back into one value
				while (st.hasMoreTokens())
				{
					String value = st.nextToken();
					
					// A token holding two qualifier occurrences is a complete quoted value and has
					// its qualifiers stripped; a token holding one either opens or closes a quoted
					// value that spans delimiters.
					if(value.contains(textQualifier)) {
						if(value.indexOf(textQualifier) != value.lastIndexOf(textQualifier)) {
							value = removeChar(value, textQualifier.charAt(0));
							valueMap.put(columnCounter, value);
							columnCounter++;
						} else {
							if(waitingForQualifyingClosure) {
								// Closing token: the pieces are joined again with the delimiter
								// they were split on. With delimiter ; and the tokens a, "b, c"
								// and d, the second opens, the third closes, and the stored
								// columns are a, b;c and d at 0, 1 and 2.
								value = mergedValue + delimiter + value;
								waitingForQualifyingClosure = false;
								value = removeChar(value, textQualifier.charAt(0));
								valueMap.put(columnCounter, value);
								columnCounter++;
							} else {
								mergedValue = value;
								waitingForQualifyingClosure = true;
							}
						}
					} else {
						// Tokens between an opening and a closing qualifier are appended to the
						// pending value instead of taking a column of their own.
						if(!waitingForQualifyingClosure) {
							valueMap.put(columnCounter, value);
							columnCounter++;
						} else {
							mergedValue = mergedValue + delimiter + value;
						}
					}
				}
				csvData.addLine(lineCounter, valueMap);
				lineCounter++;
			}
		}
	}
	
	/**
	 * Searches downward from the current line in the current column and returns the line of the
	 * first cell that contains the match or is empty, or that is absent when an empty match is
	 * requested. For an empty match without a hit it falls back to the last line scanned.
	 */
	private Integer findStringInColumn(CSVData csvData, String matchString,
			boolean cellBefore, CSVPosition currentPosition) throws ConfigurationException {
		Integer foundIndex = null;
		Integer numLines = null;
		Integer numEmptyLine = null;
		String lastValue = null;
		String emptyString = null;
		
		// Only lines at or below the current line are visited, in ascending order.
		for(Integer lineNumber : csvData.getLinesNumbers(currentPosition.line)) {
			numLines = lineNumber;
			Map<Integer, String> values = csvData.getValues(lineNumber);
			
			boolean emptyLine = true;
			
			Collection<String> columnValues = values.values(); 
			
			for(String value : columnValues) {
				if(value != null && value.length() > 0) {
					emptyLine = false;
					break;
				}
			}
			
			// Records the first line whose tokens are all empty strings; a line with no tokens at
			// all does not count.
			if(emptyLine && columnValues != null && columnValues.size() > 0 && numEmptyLine == null) {
				numEmptyLine = numLines;
				emptyString = values.values().toString();
			}
			
			// For a non-empty match, lines made only of empty values are passed over; for an empty
			// match (null, empty or a pair of quotes) every line is examined.
			if(!emptyLine || !(matchString != null && !matchString.equals("") && ! matchString.equalsIgnoreCase("\"\""))) { 
				String value = values.get(currentPosition.column);
				
				lastValue = value;
				
				if(value != null) {
					// An empty cell ends the search even when a non-empty text is sought, so a
					// search for Total stops at the first blank cell in the column.
					if(matchString.length() > 0 && value.indexOf(matchString) > -1) {
						foundIndex = lineNumber;
						break;
					} else if(value.length() == 0) {
						foundIndex = lineNumber;
						break;
					}
				} else if(matchString == null || matchString.equals("") || matchString.equalsIgnoreCase("\"\"")) {
					foundIndex = lineNumber;
					break;
				}
			}
		}
		
		if((matchString.equalsIgnoreCase("\"\"") || matchString.equalsIgnoreCase(" ") || matchString.equalsIgnoreCase("")) && foundIndex == null) {
			if(lastValue != null) {
				if("".equals(lastValue.trim())) {
					foundIndex = numLines -1;
				} else {
					foundIndex = numLines;
				}
			} else {
				foundIndex = numLines;
			}
		}
		
		// A miss after at least one blank line was seen is recorded in statusMessages and
		// signalled with SkipSourceMappingException; a miss without one is a
		// ConfigurationException.
		if(numEmptyLine != null && foundIndex == null) {
			foundIndex = numEmptyLine;
			String errorMessage = "Could not find match " + matchString + " in column " + currentPosition.column + ".";
			String recommendation = "Please check that the configuration references the correct column and that the value can be found in the CSV file.";
			SolutionLogger.warn(log, errorMessage, recommendation);
			this.statusMessages.add(errorMessage);
			throw new SkipSourceMappingException(errorMessage);
		} else if(foundIndex == null) {
			String errorMessage = "Could not find match " + matchString + " in column " + currentPosition.column + ".";
			String recommendation = "Please check that the configuration references the correct column and that the value can be found in the CSV file.";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}
		
		if(cellBefore) {
			return foundIndex-1; 
		} else {
			return foundIndex;
		}
	}

	/**
	 * Searches rightward along the current line from the current column and returns the column of
	 * the first cell that contains the match or is empty, with the same empty-match fallback as
	 * findStringInColumn; a miss here is a ConfigurationException.
	 */
	private static Integer findStringInRow(CSVData csvData, String matchString,
			boolean cellBefore, CSVPosition currentPosition) throws ConfigurationException {
		Integer foundIndex = null;
		Integer lineNumber = currentPosition.line;
		Integer columnNumber = currentPosition.column;
		Integer numColumns = null;
		String lastValue = null;
		
		Map<Integer, String> values = csvData.getValues(lineNumber);
		
		// Columns are visited in ascending order; those left of the current column are not matched
		// but still update the fallback's last column and value.
		for(Integer columnIndex : values.keySet()) {
			numColumns = columnIndex;
			String value = values.get(columnIndex);
			
			lastValue = value;
			
			if(columnIndex >= columnNumber) {
				if(value != null) {
					// On a line a;Qty;;Price searched from column 0, a search for Price stops at
					// column 2 because that cell is empty, and with CELL_BEFORE returns column 1.
					if(matchString.length() > 0 && value.indexOf(matchString) > -1) {
						foundIndex = columnIndex;
					} else if(value.length() == 0) {
						foundIndex = columnIndex;
					} else {
						continue;
					}
				} else {
					if(matchString == null || matchString.equals("") || matchString.equalsIgnoreCase("\"\"")) {
						foundIndex = columnIndex;
					}
					
					else continue;
				}
				break;
			}
			
			
		}
		
		// With no hit for an empty or single-space match the last column of the line is used, or
		// the one before it when that last cell is blank after trimming.
		if((matchString.equalsIgnoreCase("\"\"") || matchString.equalsIgnoreCase(" ") || matchString.equalsIgnoreCase("")) && foundIndex == null) {
			if(lastValue != null) {
				if("".equals(lastValue.trim())) {
					foundIndex = numColumns -1;
				} else {
					foundIndex = numColumns;
				}
			} else {
				foundIndex = numColumns;
			}
		}
		
		if(foundIndex == null) {
			String errorMessage = "Could not find match " + matchString + " in row " + (currentPosition.line) + ".";
			String recommendation = "Please check that the configuration references the correct column and that the value can be found in the CSV file.";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}
		
		if(cellBefore) {
			return foundIndex-1; 
		} else {
			return foundIndex;
		}
	}

	/**
	 * Builds a copy without any occurrence of the character, including ones inside the text, so a
	 * value with embedded quotes loses them too.
	 */
	private static String removeChar(String s, char c) {
		// Removes all occurrences of the given character
		String r = "";

		for (int i = 0; i < s.length(); i++) {
			if(s.charAt(i) != c) {
				r += s.charAt(i);
			}
		}

		return r;
	}

	/**
	 * Runs getData for its side effect and returns the two corner Positions it stored; exceptions
	 * from getData pass through.
	 */
	public Set<Position> getDataPositions(InputStream stream,
			SourceMapping sourceMapping) throws ConfigurationException {
		
		getData(stream, sourceMapping);
		
		Set<Position> positions = new HashSet<Position>();
		
		positions.add(currentUpperLeftPosition);
		positions.add(currentLowerRightPosition);
		
		return positions;
	}

	/**
	 * Same as getDataPositions but for the range read by getKeyList.
	 */
	public Set<Position> getKeyListPositions(InputStream stream,
			SourceMapping sourceMapping) throws ConfigurationException {
		
		getKeyList(stream, sourceMapping);
		
		Set<Position> positions = new HashSet<Position>();
		
		positions.add(currentUpperLeftPosition);
		positions.add(currentLowerRightPosition);
		
		return positions;
	}

	/**
	 * Returns the upper-left Position stored by getKeyValue.
	 */
	public Position getKeyValuePosition(InputStream stream,
			SourceMapping sourceMapping) throws ConfigurationException {
		getKeyValue(stream, sourceMapping);
		return currentUpperLeftPosition;
	}

	/**
	 * Clears the cached rows and table so the next extraction reads its stream again, and replaces
	 * both result maps with empty ones, so key lists needed by ROWS: and COLUMNS: keys must be
	 * read again; the currentPosition field is kept.
	 */
	public void flush()
	{
		this.keyLists = new TreeMap<String, KeyList>();
		this.keyValues = new TreeMap<String, KeyValue>();
		this.fileRows = null;
		this.csvData = null;
	}
	
}
