/*
 * Extracts values from a fixed-width text file by running a source mapping's path commands (Move,
 * FindVertical, FindHorizontal) from a "column.line" origin. The file is read once into fileRows
 * and reused until flush or setFileRows replaces it. Every command moves one shared TextPosition
 * cursor, so a LOWER_RIGHT path continues from where the UPPER_LEFT path stopped, and the final
 * cursor is stored in the upper-left and lower-right Position fields for the preview methods.
 * getKeyList stores its result under the mapping code, and getData later reconciles its rows with
 * those stored lists, so referenced key lists must be built first.
 */
package com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation;

import com.ec.ecdm.is.advancedexcel.sourcemapping.model.Data;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.DataRow;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.KeyList;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.KeyValue;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.Position;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMapping;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMappingPath;
import com.ec.ecdm.is.advancedexcel.sourcemapping.preview.Previewable;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class FixedWidthNavigator extends FileNavigator implements Previewable {

	/**
	 * Mutable cursor shared by all commands of one mapping: xPos is a zero-based character offset
	 * within a line, yPos a zero-based index into fileRows, and currentColumnSize the width last
	 * used to read a value. Commands change it in place instead of returning a new position, which
	 * is how one path continues from the previous one.
	 */
	class TextPosition {
		public TextPosition(int xPos, int yPos, int colSize) {
			this.xPos = xPos;
			this.yPos = yPos;
			this.currentColumnSize = colSize;
		}

		int xPos = 0;
		int yPos = 0;
		public int currentColumnSize;
	}
	private static Logger log = Logger.getLogger(FixedWidthNavigator.class);
	/**
	 * Kept only for error messages; the actual parsing goes through sdf, which is built from the
	 * same pattern.
	 */
	protected String dateFormat = null;
	/**
	 * Cached lines of the current file; null means the next get call reads its stream, anything
	 * else means the stream passed in is not read at all.
	 */
	protected String[] fileRows = null;
	protected SimpleDateFormat sdf = null;
	/**
	 * Cursor positions recorded by the most recent getData, getKeyList or getKeyValue call, stored
	 * as (line, column, width) and read back by the preview methods.
	 */
	protected Position currentUpperLeftPosition = null;
	protected Position currentLowerRightPosition = null;
	/**
	 * Set supplied by the caller; getDataRow adds a message here for each value it keeps
	 * unconverted instead of throwing.
	 */
	protected Set<String> statusMessages;

	public FixedWidthNavigator(String dateFormat, Set<String> statusMessages) {
		// initialize simple date format for parsing
		this.dateFormat = dateFormat;
		sdf = new SimpleDateFormat(dateFormat);
		// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
		// into the following year.
		sdf.setLenient(false);
		this.statusMessages = statusMessages;
	}

	/**
	 * Reads the file if it is not cached, walks the paths in list order, and builds one row from
	 * the upper-left value followed by one row per lower-right value. The data set is then checked
	 * against the key lists named in the mapping's EC keys.
	 */
	@Override
	public Data getData(InputStream fileStream, SourceMapping sourceMapping) throws ConfigurationException {
		if (log.isDebugEnabled()) {
			log.debug("Getting data for mapping set " + sourceMapping.getCode());
		}

		readFileRows(fileStream);

		List<SourceMappingPath> paths = sourceMapping.getPaths();

		// Stays empty when the mapping has no UPPER_LEFT path; the first row then holds an empty
		// string rather than failing.
		String upperLeftValue = "";
		String[] lowerRightValues = null;
		TextPosition position = setOrigin(sourceMapping.getPathOrigin());

		// Paths are handled in list order against the same cursor, so an UPPER_LEFT listed after a
		// LOWER_RIGHT would start where the lower-right walk ended.
		for (SourceMappingPath path : paths) {
			if ("UPPER_LEFT".equals(path.getType())) {

				upperLeftValue = getUpperLeftValueByCommand(fileRows, position, path, sourceMapping);

				currentUpperLeftPosition = new Position(position.yPos, position.xPos, position.currentColumnSize);
			}

			if ("LOWER_RIGHT".equals(path.getType())) {

				lowerRightValues = getLowerRightValuesByCommand(fileRows, position, path, sourceMapping);

				currentLowerRightPosition = new Position(position.yPos, position.xPos, position.currentColumnSize);
			}
		}

		// Without a LOWER_RIGHT path the number of rows comes from the referenced ROWS key list,
		// read downwards from the line the upper-left path stopped on.
		if (lowerRightValues == null) {
			lowerRightValues = getLowerRightValuesByVirtualCommand(sourceMapping, position);

			currentLowerRightPosition = new Position(position.yPos, position.xPos, position.currentColumnSize);
		}

		Data data = createDataSet(sourceMapping, upperLeftValue, lowerRightValues);

		// The EC key check comes after the data set is built, so a conversion error in
		// createDataSet is reported before a missing key reference.
		if (sourceMapping.getEcKey() != null) {
			// May shorten the shared key lists in place and throws when a referenced list is too
			// short for the data.
			adjustKeyListsToDataRange(sourceMapping, data);

			// An empty result is only warned about; the empty data set is still returned.
			if (data.isEmpty()) {
				String errorMessage = "Source mapping " + sourceMapping.getCode()
						+ " extracts an empty data set from the Excel spreadsheet.";
				String recommendation = "Verify that the configuration paths are selecting the right values. Recheck that the Excel spreadsheet contains the actual content.";
				SolutionLogger.warn(log, errorMessage, recommendation);
			}

			return data;
		} else {
			String errorMessage = "Requested data set is missing a EC key reference";
			String recommendation = "Add a ec key reference to the source mapping " + sourceMapping.getCode();

			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}

	}

	/**
	 * Same path walk as getData but with no virtual lower-right command: a mapping without a
	 * LOWER_RIGHT path gives a list of exactly one key. When no LOWER_RIGHT path exists the
	 * lower-right position field keeps whatever an earlier call left in it.
	 */
	@Override
	public KeyList getKeyList(InputStream fileStream, SourceMapping sourceMapping) throws ConfigurationException {
		if (log.isDebugEnabled()) {
			log.debug("Building key list " + sourceMapping.getCode());
		}

		readFileRows(fileStream);

		List<SourceMappingPath> paths = sourceMapping.getPaths();
		KeyList keyList = new KeyList();

		TextPosition position = setOrigin(sourceMapping.getPathOrigin());

		String ulValue = "";
		// Defaults to no values so the loop below simply adds nothing when there is no LOWER_RIGHT
		// path.
		String[] lrValues = new String[0];

		for (SourceMappingPath path : paths) {
			if ("UPPER_LEFT".equals(path.getType())) {
				ulValue = getUpperLeftValueByCommand(fileRows, position, path, sourceMapping);

				currentUpperLeftPosition = new Position(position.yPos, position.xPos, position.currentColumnSize);
			}

			if ("LOWER_RIGHT".equals(path.getType())) {
				lrValues = getLowerRightValuesByCommand(fileRows, position, path, sourceMapping);

				currentLowerRightPosition = new Position(position.yPos, position.xPos, position.currentColumnSize);
			}
		}

		// The empty default upper-left value is converted too, so a mapping with no UPPER_LEFT
		// path works only for STRING; for NUMBER or DATE the empty string fails conversion and
		// throws.
		Object firstKeyListValue = getKeyListValue(sourceMapping, ulValue);

		keyList.addKey(firstKeyListValue);

		// Keys keep file order: upper-left "Q1" and lower-right ["Q2", "Q3"] give the list [Q1,
		// Q2, Q3].
		for (String keyValue : lrValues) {
			Object keyListValue = getKeyListValue(sourceMapping, keyValue);

			keyList.addKey(keyListValue);
		}

		// Stored under the mapping code, replacing any list with the same code; getData for
		// another mapping finds it by the name written after "ROWS:" or "COLUMNS:".
		keyLists.put(sourceMapping.getCode(), keyList);

		return keyList;
	}

	/**
	 * Resolves one value; when both path types are present the value read by the last path in the
	 * list wins. A LOWER_RIGHT path here uses the single-value form, which returns what was read
	 * on the last line reached.
	 */
	@Override
	public KeyValue getKeyValue(InputStream fileStream, SourceMapping sourceMapping) throws ConfigurationException {
		readFileRows(fileStream);

		log.debug("Finding key value " + sourceMapping.getCode());

		List<SourceMappingPath> paths = sourceMapping.getPaths();
		KeyValue keyValue = new KeyValue();

		TextPosition position = setOrigin(sourceMapping.getPathOrigin());

		String value = "";
		for (SourceMappingPath path : paths) {
			if ("UPPER_LEFT".equals(path.getType())) {
				value = getUpperLeftValueByCommand(fileRows, position, path, sourceMapping);

				currentUpperLeftPosition = new Position(position.yPos, position.xPos, position.currentColumnSize);
			}

			if ("LOWER_RIGHT".equals(path.getType())) {
				value = getLowerRightValueByCommand(fileRows, position, path, sourceMapping);

				currentLowerRightPosition = new Position(position.yPos, position.xPos, position.currentColumnSize);
			}

		}

		// Compared case-insensitively; unlike getDataRow, every conversion failure throws here
		// whatever the transaction type.
		String valueType = sourceMapping.getValueType();

		try {
			if (valueType.equalsIgnoreCase("DATE")) {
				Calendar c = toCalendar(value);

				keyValue.setDate(c.getTime());
			} else if (valueType.equalsIgnoreCase("NUMBER")) {
				// Double.parseDouble ignores surrounding whitespace and accepts forms such as
				// "1e3", so those pass as numbers.
				keyValue.setNumber(Double.parseDouble(value));
			} else if (valueType.equalsIgnoreCase("STRING")) {
				keyValue.setString(value);
			} else {
				String errorMessage = "Set of mappings contains illegal value type: " + valueType
						+ " for active value. ";
				String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";

				SolutionLogger.error(log, errorMessage, recommendation);
				throw new ConfigurationException(errorMessage);
			}
		} catch (ClassCastException e) {
			String errorMessage = "Set of mappings contains illegal value type: " + valueType + " for active value. ";
			String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";

			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new ConfigurationException(errorMessage);
		} catch (ParseException e) {
			String errorMessage = "Set of mappings contains illegal value type: " + valueType + " for active value. ";
			String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";

			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new ConfigurationException(errorMessage);
		} catch (NumberFormatException e) {
			String errorMessage = "Set of mappings contains illegal value type: " + valueType + " for active value '"
					+ value + "'. ";
			String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";

			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new ConfigurationException(errorMessage);
		}

		// An empty key value is only warned about and is still stored and returned.
		if (keyValue.isEmpty()) {
			String errorMessage = "Source mapping " + sourceMapping.getCode()
					+ " extracts an empty key value from the text file.";
			String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the text file contains the actual content.";

			SolutionLogger.warn(log, errorMessage, recommendation);
		}

		// Stored under the mapping code so later lookups by code find it; a second call for the
		// same code replaces it.
		keyValues.put(sourceMapping.getCode(), keyValue);

		return keyValue;
	}

	/**
	 * Supplies the lines directly; because readFileRows reads only when fileRows is null, later
	 * get calls ignore their stream until flush runs.
	 */
	public void setFileRows(String[] fileRows) {
		this.fileRows = fileRows;
	}

	/**
	 * Replaces the whole key list map; lists in it can be shortened in place by
	 * adjustKeyListsToDataRange.
	 */
	public void setKeyLists(Map<String, KeyList> keyLists) {
		this.keyLists = keyLists;
	}

	public void setKeyValues(Map<String, KeyValue> keyValues) {
		this.keyValues = keyValues;
	}

	/**
	 * Each EC key of the form "ROWS:name" or "COLUMNS:name" names a stored key list, taken as the
	 * text after the first colon. Longer ROWS lists are cut to the row count, longer COLUMNS lists
	 * to the first row's value count, and shorter ones of either kind throw.
	 */
	protected void adjustKeyListsToDataRange(SourceMapping sourceMapping, Data data) throws ConfigurationException {
		List<String> ecKeyValues = sourceMapping.getEcKeys();

		for (String keyValue : ecKeyValues) {
			int keySetSize;
			String keyListName;
			if (keyValue.contains("ROWS:")) {
				keyListName = keyValue.substring(keyValue.indexOf(":") + 1);
				// The size is captured before any truncation, so after trimming the smaller-than
				// check below still sees the original size and does not fire.
				keySetSize = keyLists.get(keyListName).getKeys().size();

				/*
				 * KeySet might be larger than data if path is coded poorly and
				 * stops reading keys or data before the other. This must
				 * therefore be handled without error.
				 */
				if (keySetSize > data.getRows().size()) {
					// truncate keyset
					String warningMessage = "Referenced key list ROWS:" + keyListName
							+ " is larger than the data set. Key list is being truncated to the data set size.";

					String recommendation = "Verify that the configuration paths are selecting the right values. Recheck that the configuration has the right key values and the right data set";
					SolutionLogger.warn(log, warningMessage, recommendation);

					// Trims from the end of the stored list itself: 7 keys against 5 rows removes
					// the last 2, so every later user of that list sees 5 keys.
					while (keyLists.get(keyListName).getKeys().size() > data.getRows().size()) {
						keyLists.get(keyListName).getKeys().remove(keyLists.get(keyListName).getKeys().size() - 1);
					}
				}

				// Fewer keys than rows leaves some rows without a key, which is treated as a
				// configuration error.
				if (keySetSize < data.getRows().size()) {
					String errorMessage = "Referenced key list ROWS:" + keyListName
							+ " is smaller than the data set.";

					String recommendation = "Verify that the configuration paths are selecting the right values. Recheck that the configuration has the right key values and the right data set";
					SolutionLogger.error(log, errorMessage, recommendation);
					throw new ConfigurationException(errorMessage);
				}
			}

			if (keyValue.contains("COLUMNS:")) {
				keyListName = keyValue.substring(keyValue.indexOf(":") + 1);
				keySetSize = keyLists.get(keyListName).getKeys().size();

				// Only the first row is inspected and the others are assumed to have the same
				// width; with no rows the COLUMNS check is skipped entirely.
				if (data.getRows().size() > 0) {
					DataRow row = data.getRows().get(0);
					int nRowValues = row.getValues().size();

					if (nRowValues > keySetSize)
					{
						String errorMessage = "Referenced key list COLUMNS:" + keyListName
								+ " is smaller than the data set.";

						String recommendation = "Verify that the configuration paths are selecting the right values. Recheck that the configuration has the right key values and the right data set";
						SolutionLogger.error(log, errorMessage, recommendation);
						throw new ConfigurationException(errorMessage);
					}
					else if (nRowValues < keySetSize) {
						// truncate key list
						String warningMessage = "Referenced key list COLUMNS:" + keyListName
								+ " is larger than the data set. Key list is being truncated to the data set size.";

						String recommendation = "Verify that the configuration paths are selecting the right values. Recheck that the configuration has the right key values and the right data set";
						SolutionLogger.warn(log, warningMessage, recommendation);

						// Same in-place trimming as for ROWS, down to the first row's value count.
						while (keyLists.get(keyListName).getKeys().size() > nRowValues) {
							keyLists.get(keyListName).getKeys().remove(keyLists.get(keyListName).getKeys().size() - 1);
						}
					}

					if (log.isDebugEnabled()) {
						log.debug("Adjusted the column size based on key list [" + keyListName + "]");
					}
				}
			}
		}
	}

	/**
	 * Produces 1 + lrValues.length rows, each built from a single value: upper-left "A" and
	 * lower-right ["B", "C"] give three rows in that order.
	 */
	protected Data createDataSet(SourceMapping sourceMapping, String ulValue, String[] lrValues)
			throws ConfigurationException {
		if (log.isDebugEnabled()) {
			log.debug("Adding rows to data set");
		}

		Data data = new Data();

		DataRow firstRow = getDataRow(sourceMapping, ulValue);
		data.addRow(firstRow);

		for (String currentValue : lrValues) {

			DataRow row = getDataRow(sourceMapping, currentValue);
			data.addRow(row);
		}

		return data;
	}

	/**
	 * Converts one value by the mapping's value type. A null or empty value becomes an empty
	 * string flagged true for every type, so blank cells never fail. The second argument to
	 * addValue is true for a converted value and false when raw text is kept after a failed
	 * conversion.
	 */
	private DataRow getDataRow(SourceMapping sourceMapping, String value) throws ConfigurationException {
		DataRow dataRow = new DataRow();

		if (value != null && value.length() > 0) {
			try {
				if (sourceMapping.getValueType().equalsIgnoreCase("DATE")) {
					Calendar c = toCalendar(value);

					dataRow.addValue(c.getTime(), true);
				} else if (sourceMapping.getValueType().equalsIgnoreCase("NUMBER")) {
					dataRow.addValue(toDouble(value), true);
				} else if (sourceMapping.getValueType().equalsIgnoreCase("STRING")) {
					dataRow.addValue(value, true);
				} else {
					String errorMessage = "Set of mappings contains illegal value type: "
							+ sourceMapping.getValueType();
					String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";

					SolutionLogger.error(log, errorMessage, recommendation);
					throw new ConfigurationException(errorMessage);
				}

			} catch (ClassCastException e) {
				String errorMessage = "Set of mappings contains illegal value type: " + sourceMapping.getValueType()
						+ ".";
				String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";

				SolutionLogger.error(log, errorMessage, recommendation, e);
				throw new ConfigurationException(errorMessage);
			} catch (ParseException e) {
				// JOB transactions stop on the first bad date; other transactions log it, record
				// the message in statusMessages and keep the raw text flagged false so the rest of
				// the data set still loads.
				if ("JOB".equalsIgnoreCase(sourceMapping.getTransactionType())) {
					String errorMessage = "Could not convert date " + value + " based on the date format " + dateFormat
							+ ".";
					String recommendation = "Please change date format in configuration to match the value read in the file. The date format can be set as a job action parameter.";

					SolutionLogger.error(log, errorMessage, recommendation, e);
					throw new ConfigurationException(errorMessage);
				} else {
					String errorMessage = "Could not convert date " + value + " based on the date format " + dateFormat
							+ ".";
					String recommendation = "Please change date format in configuration to match the value read in the file. The date format can be set as a job action parameter.";

					log.warn("Error thrown while parsing date: ", e);
					SolutionLogger.warn(log, errorMessage, recommendation);

					statusMessages.add(errorMessage);
					
					dataRow.addValue(value, false);
				}
			} catch (NumberFormatException e) {
				// Number failures follow the same split: JOB transactions throw, the others keep
				// the raw text flagged false and record a status message.
				if ("JOB".equalsIgnoreCase(sourceMapping.getTransactionType())) {
					String errorMessage = "Could not convert date " + value + " based on the date format " + dateFormat
							+ ".";
					String recommendation = "Please change date format in configuration to match the value read in the file. The date format can be set as a job action parameter.";

					SolutionLogger.error(log, errorMessage, recommendation, e);
					throw new ConfigurationException(errorMessage);
				} else {
					String errorMessage = "Could not convert '" + value + "' to NUMBER.";
					String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";

					log.warn("Error thrown while parsing date: ", e);
					SolutionLogger.warn(log, errorMessage, recommendation);

					statusMessages.add(errorMessage);
					
					dataRow.addValue(value, false);
				}
			}
		}
		else {
			// Blank cells still produce a row with one value so the row count keeps matching the
			// number of values read.
			dataRow.addValue("", true);
		}

		return dataRow;
	}

	/**
	 * Converts one key by the mapping's value type with no empty-value shortcut and no tolerance:
	 * any conversion failure throws, so an empty string is accepted only for STRING.
	 */
	protected Object getKeyListValue(SourceMapping sourceMapping, String value) throws ConfigurationException {
		Object returnValue = null;
		try {
			if (sourceMapping.getValueType().equalsIgnoreCase("DATE")) {
				Calendar c = toCalendar(value);

				returnValue = c.getTime();
			} else if (sourceMapping.getValueType().equalsIgnoreCase("NUMBER")) {
				returnValue = toDouble(value);
			} else if (sourceMapping.getValueType().equalsIgnoreCase("STRING")) {
				returnValue = value;
			} else {
				String errorMessage = "Set of mappings contains illegal value type: " + sourceMapping.getValueType();
				String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";

				SolutionLogger.error(log, errorMessage, recommendation);
				throw new ConfigurationException(errorMessage);
			}

			return returnValue;

		} catch (ClassCastException e) {
			String errorMessage = "Set of mappings contains illegal value type: " + sourceMapping.getValueType() + ".";
			String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";

			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new ConfigurationException(errorMessage);
		} catch (ParseException e) {
			String errorMessage = "Could not convert date " + value + " based on the date format " + dateFormat + ".";
			String recommendation = "Please change date format in configuration to match the value read in the file. The date format can be set as a job action parameter.";

			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new ConfigurationException(errorMessage);
		} catch (NumberFormatException e) {
			String errorMessage = "Could not convert '" + value + "' to NUMBER.";
			String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";

			SolutionLogger.error(log, errorMessage, recommendation, e);
			throw new ConfigurationException(errorMessage);
		}
	}

	/**
	 * Builds Move(0, n - 1) below the upper-left cell for a ROWS key list of n keys. Because the
	 * move starts on the line after the upper-left, it reads n - 1 lines. With n = 5 and the
	 * upper-left on line 3, lines 4 to 7 are read and the data set gets 5 rows. A size of 0 or 1
	 * gives no lower-right values and a single-row data set.
	 */
	protected String[] getLowerRightValuesByVirtualCommand(SourceMapping sourceMapping, TextPosition position)
			throws ConfigurationException {
		String[] lrValues = new String[0];

		// Taken from the first ROWS: key list named in the EC keys, which must already be stored
		// in keyLists.
		int keyListSize = getReferencedKeyListsSize(sourceMapping);

		if (keyListSize > 1) {
			SourceMappingPath virtualPath = new SourceMappingPath();
			virtualPath.setPath("Move");
			virtualPath.setType("LOWER_RIGHT");
			virtualPath.setPathParam1("0");
			virtualPath.setPathParam2("" + (keyListSize - 1));
			virtualPath.setPathParam3("" + position.currentColumnSize);

			// Uses the shared cursor, so the reading starts on the line after the one the
			// upper-left path stopped on and leaves the cursor on the last line read.
			lrValues = getLowerRightValuesByCommand(fileRows, position, virtualPath, sourceMapping);
		}

		return lrValues;
	}

	/**
	 * Returns the size of the first ROWS: key list among the EC keys; any later ROWS: reference is
	 * ignored. For ["COLUMNS:months", "ROWS:sites"] the result is the size of sites. If there are
	 * EC keys but none is a ROWS: reference it returns 0, meaning a single value; with no EC keys
	 * at all it throws.
	 */
	private int getReferencedKeyListsSize(SourceMapping sourceMapping) throws ConfigurationException {
		List<String> ecKeyValues = sourceMapping.getEcKeys();
		Integer keySetSize = null;

		for (String keyValue : ecKeyValues) {
			String keyListName;
			if (keyValue.contains("ROWS:")) {
				keyListName = keyValue.substring(keyValue.indexOf(":") + 1);
				keySetSize = keyLists.get(keyListName).getKeys().size();
				break;
			}
		}

		if (keySetSize != null) {
			return keySetSize;
		}

		if (ecKeyValues.size() > 0) { // no referenced key list - coded EC key
			if (log.isDebugEnabled()) {
				log.debug("Could not find any key set referenced, but did a key. Assuming its a single data value. ");
			}

			return 0;
		}

		String errorMessage = "Could not find any key set or key referenced.";
		String recommendation = "Please ensure that there exists a matching key set referenced as ROWS at one of the keys, or a key value if its a single value.";

		SolutionLogger.error(log, errorMessage, recommendation);
		throw new ConfigurationException(errorMessage);

	}

	/**
	 * Reads the whole stream only when nothing is cached; InputStreamReader without a charset
	 * decodes with the platform default. Tabs are only warned about and kept, and each tab counts
	 * as one character, so column offsets after it shift. The line number in the warning is
	 * one-based while yPos is zero-based.
	 */
	protected void readFileRows(InputStream fileStream) throws ConfigurationException {
		if (fileRows == null) {
			BufferedReader br = new BufferedReader(new InputStreamReader(fileStream));

			ArrayList<String> stringArray = new ArrayList<String>();
			String line = "";
			int lineNumber = 1;
			try {
				while ((line = br.readLine()) != null) {
					if (line.contains("\t")) {
						String warningMessage = "The text file contains tabs at line number " + lineNumber
								+ ". A typical fixed width file should contain spaces as place holders.";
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

			// The array is indexed directly by yPos in every command.
			fileRows = stringArray.toArray(new String[stringArray.size()]);
		}
	}

	/**
	 * Parses "x.y" into a cursor: "4.2" gives xPos 4 and yPos 2, the third line. Anything other
	 * than exactly two dot-separated parts throws ConfigurationException, while non-numeric parts
	 * throw NumberFormatException unchanged. The width starts at 0 until a command sets it.
	 */
	protected TextPosition setOrigin(String origin) throws ConfigurationException {
		String[] split = origin.split("\\.");

		if (split.length != 2) {
			String errorMessage = "The given origin path is not valid.";
			String recommendation = "Correct the given origin path to match the format <column number>.<line number>";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}

		return new TextPosition(Integer.parseInt(split[0]), Integer.parseInt(split[1]), 0);
	}

	/**
	 * Parses through the shared non-lenient sdf; DateFormat.parse(String) need not consume the
	 * whole string, so text after a complete date is ignored, while a mismatch at the start throws
	 * ParseException.
	 */
	private Calendar toCalendar(String value) throws ParseException {
		Calendar c = Calendar.getInstance();
		Date date = sdf.parse(value);
		c.setTime(date);
		return c;
	}

	/**
	 * Throws NumberFormatException for non-numeric text, which every caller turns into its own
	 * error or status message.
	 */
	private Double toDouble(String value) {
		return Double.parseDouble(value);
	}

	private static String findStringInColumn(String[] strFile, TextPosition textPosition, String matchString,
			Integer columnSize, List<String> valuesAlongPath) throws ConfigurationException {
		String currentValue;
		String valueFound = null;
		String lastValidValue = null;

		// check only from the current yPosition to the end
		for (int y = textPosition.yPos; y < strFile.length; y++) {

			String line = strFile[y];
			// The width is clamped per line: line length 6, xPos 4, width 5 reads 2 characters;
			// with xPos 8 the width clamps to 0 and the line is skipped with a warning.
			int tempColSize = columnSize;

			// if the current line length cannot be used for extract the right
			// number of characters
			if (line.length() < textPosition.xPos + tempColSize) {
				// changing the NChars to reflect the line length
				tempColSize = line.length() - textPosition.xPos;

				if (tempColSize < 0) {
					tempColSize = 0;
				}

				String warningMessage = "Reduced the column size to not exceed the line width";

				String recommendation = "Ignore";

				SolutionLogger.warn(log, warningMessage, recommendation);
			}

			// extract the value only if the line is wide enough
			if (line.length() >= textPosition.xPos + tempColSize) {
				// When xPos equals the line length the slice is an empty string and still counts
				// as a value read.
				currentValue = line.substring(textPosition.xPos, textPosition.xPos + tempColSize).trim();

				if (valuesAlongPath != null) {
					valuesAlongPath.add(currentValue);

					lastValidValue = currentValue;
				}

				// indexOf is a substring test, so match "TOT" also hits "TOTAL 12".
				int match = currentValue.indexOf(matchString);
				if (match > -1) {
					// if value is found, stop looking and
					// use this current value and yPos
					valueFound = currentValue;

					break;
				}
			} else {
				String warningMessage = "Value " + matchString
						+ " was not found in the current line because the current horizontal position is larger than the line witdh.";

				String recommendation = "Ignore";

				SolutionLogger.warn(log, warningMessage, recommendation);
			}

			// Advanced only for lines that did not match; after a full scan without a match yPos
			// equals strFile.length.
			textPosition.yPos++;
		}

		// fall back to the last value read if there is no or empty criteria
		if (matchString == null || ("\"\"".equals(matchString) && valueFound == null)) {
			// The literal two-quote criterion survives because quotes are stripped only from
			// parameters longer than two characters, and it means "take the last value read", that
			// is, read down to the end of the file. lastValidValue is recorded only when a list is
			// given, so in single-value mode this criterion still ends in an error.
			valueFound = lastValidValue;
		}

		if (valueFound == null) {
			String errorMessage = "Could not find the expected value in the searched column";
			String recommendation = "Please recheck the current source file and the configuration.";

			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}

		return valueFound;
	}

	/**
	 * Works only on line yPos and, unlike the column search, never throws; a null result is turned
	 * into an error by the callers. With a list it walks fixed-width cells; without one it
	 * searches the raw line text.
	 */
	private static String findStringInRow(String[] strFile, TextPosition textPosition, String matchString,
			Integer colSize, List<String> valuesAlongPath) {
		String valueFound = null;
		String lastValidValue = null;

		if (textPosition.yPos < strFile.length) {
			String currentLine = strFile[textPosition.yPos];
			String currentValue = null;

			if (valuesAlongPath != null) {
				// Cuts the line into consecutive colSize-wide cells from xPos rightwards and stops
				// at the first cell containing matchString; a trailing piece narrower than colSize
				// is not read. Line "AB  CD  EF  " with xPos 0, width 4 and match "CD" gives [AB,
				// CD] and xPos 4.
				while ((textPosition.xPos + colSize) <= currentLine.length()) {
					currentValue = currentLine.substring(textPosition.xPos, textPosition.xPos + colSize).trim();

					valuesAlongPath.add(currentValue);

					lastValidValue = currentValue;

					int match = currentValue.indexOf(matchString);
					if (match > -1) {
						valueFound = currentValue;

						break;
					}

					// xPos moves only past non-matching cells, so on a match it stays on that
					// cell's start.
					textPosition.xPos = textPosition.xPos + colSize;

				}
			} else {
				// Searches the whole line from column 0, not from xPos, sets xPos to the first
				// occurrence and returns the match text itself rather than a cell: "  Total 5"
				// with match "Total" gives xPos 2 and the value "Total".
				int match = currentLine.indexOf(matchString);
				if (match > -1) {
					textPosition.xPos = match;
					valueFound = matchString;
				}
			}
		} else {
			// Past the last line only a warning is logged and null is returned, which the callers
			// turn into a ConfigurationException.
			String warningMessage = "End of file has been reached. The find horizontal command cannot be performed at a blank line.";
			String recommendation = "Please change config to perform the find at one of the previous lines.";
			SolutionLogger.warn(log, warningMessage, recommendation);
		}

		// fall back to the last value read if there is no or empty criteria
		if (matchString == null || ("\"\"".equals(matchString) && valueFound == null && lastValidValue != null)) {
			// Unlike the column search this fallback also needs a value to have been read, so a
			// walk that read no cells stays null.
			valueFound = lastValidValue;
		}

		return valueFound;
	}

	/**
	 * Single-value lower-right read used for key values; includeCurrent false makes Move and
	 * FindVertical start on the line below the cursor.
	 */
	private static String getLowerRightValueByCommand(String[] strFile, TextPosition textPosition,
			SourceMappingPath path, SourceMapping sourceMapping) throws ConfigurationException {
		if (log.isDebugEnabled()) {
			log.debug("Navigating to lower right cell based on command " + path.getPath() + "("
					+ path.getPathParam1() + ", " + path.getPathParam2() + ", " + path.getPathParam3() + ")");
		}

		String pathLowerRight = path.getPath();

		String param1 = path.getPathParam1();
		String param2 = path.getPathParam2();
		String param3 = path.getPathParam3();
		String value = getValueByCommand(strFile, textPosition, sourceMapping, pathLowerRight, param1, param2, param3,
				false);

		return value;
	}

	/**
	 * List form of the lower-right read, also starting below the cursor's line; each collected
	 * value becomes one row or key.
	 */
	private static String[] getLowerRightValuesByCommand(String[] strFile, TextPosition textPosition,
			SourceMappingPath path, SourceMapping sourceMapping) throws ConfigurationException {
		if (log.isDebugEnabled()) {
			log.debug("Navigating to lower right value based on command " + path.getPath() + "("
					+ path.getPathParam1() + ", " + path.getPathParam2() + ", " + path.getPathParam3() + ")");
		}

		String pathUpperLeft = path.getPath();

		String param1 = path.getPathParam1();
		String param2 = path.getPathParam2();
		String param3 = path.getPathParam3();
		String[] values = getMultipleValuesByCommand(strFile, textPosition, sourceMapping, pathUpperLeft, param1,
				param2, param3, false);

		return values;
	}

	/**
	 * Dispatches on the command name case-insensitively. The value a command returns only tells
	 * whether it found something; the result is every value collected along the path, in reading
	 * order. Step always throws.
	 */
	private static String[] getMultipleValuesByCommand(String[] strFile, TextPosition textPosition,
			SourceMapping sourceMapping, String path, String param1, String param2, String param3,
			boolean includeCurrent) throws ConfigurationException {
		String[] values = null;
		String value = null;
		List<String> valuesAlongPath = new LinkedList<String>();

		if (path.equalsIgnoreCase("Move")) {
			value = getValueByMove(strFile, textPosition, sourceMapping, param1, param2, param3, valuesAlongPath,
					includeCurrent);
		} else if (path.equalsIgnoreCase("FindVertical")) {
			value = getValueByFindVertical(strFile, textPosition, sourceMapping, param1, param2, valuesAlongPath,
					includeCurrent);
		} else if (path.equalsIgnoreCase("FindHorizontal")) {
			value = getValueByFindHorizontal(strFile, textPosition, sourceMapping, param1, param2, valuesAlongPath);
		} else if (path.equalsIgnoreCase("Step")) {
			getValueByStep();
		} else {
			String errorMessage = "Command not supported yet";
			String recommendation = "Change your configuration to extract the specific data based on the available commands: Move, FindHorizontal & FindVertical.";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}

		if (value == null) {
			String errorMessage = "No cell could be found by running the " + path + " command on code "
					+ sourceMapping.getCode() + ".";
			String recommendation = "Check that your source paths are reflecting the right range in the Excel spreadsheet. Check that the Excel spreadsheet contains the expected content.";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}

		values = valuesAlongPath.toArray(new String[valuesAlongPath.size()]);
		return values;
	}

	/**
	 * includeCurrent true lets Move and FindVertical use the cursor's own line, so the origin line
	 * itself can be the upper-left value.
	 */
	protected static String getUpperLeftValueByCommand(String[] strFile, TextPosition textPosition,
			SourceMappingPath path, SourceMapping sourceMapping) throws ConfigurationException {
		if (log.isDebugEnabled()) {
			log.debug("Navigating to upper left value based on command " + path.getPath() + "("
					+ path.getPathParam1() + ", " + path.getPathParam2() + ", " + path.getPathParam3() + ")");
		}

		String pathUpperLeft = path.getPath();
		String param1 = path.getPathParam1();
		String param2 = path.getPathParam2();
		String param3 = path.getPathParam3();
		String value = getValueByCommand(strFile, textPosition, sourceMapping, pathUpperLeft, param1, param2, param3,
				true);

		return value;
	}

	/**
	 * Same dispatch as getMultipleValuesByCommand without collecting values; only the value at the
	 * end of the path is returned, and null from any command becomes a ConfigurationException
	 * here.
	 */
	private static String getValueByCommand(String[] strFile, TextPosition textPosition, SourceMapping sourceMapping,
			String path, String pathParam1, String pathParam2, String pathParam3, boolean includeCurrent)
					throws ConfigurationException {
		String value = null;

		if (path.equalsIgnoreCase("Move")) {
			value = getValueByMove(strFile, textPosition, sourceMapping, pathParam1, pathParam2, pathParam3, null,
					includeCurrent);
		} else if (path.equalsIgnoreCase("FindVertical")) {
			value = getValueByFindVertical(strFile, textPosition, sourceMapping, pathParam1, pathParam2, null,
					includeCurrent);
		} else if (path.equalsIgnoreCase("FindHorizontal")) {
			value = getValueByFindHorizontal(strFile, textPosition, sourceMapping, pathParam1, pathParam2, null);

		} else if (path.equalsIgnoreCase("Step")) {
			getValueByStep();
		} else {
			String errorMessage = "Command not supported yet";
			String recommendation = "Change your configuration to extract the specific data based on the available commands: Move, FindHorizontal & FindVertical.";

			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}

		if (value == null) {
			String errorMessage = "No value could be found by running the " + path + " command on code "
					+ sourceMapping.getCode() + ".";
			String recommendation = "Check that your source paths are reflecting the right range in the text file. Check that the text file contains the expected content.";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}

		return value;
	}

	private static String getValueByFindHorizontal(String[] strFile, TextPosition textPosition,
			SourceMapping sourceMapping, String pathParam1, String pathParam2, List<String> valuesAlongPath)
					throws ConfigurationException {
		if (pathParam1 == null) {
			String errorMessage = "Find horizontal command needs two parameters for source mapping " + sourceMapping
					+ ".";
			String recommendation = "Correct configuration for mapping " + sourceMapping
					+ " to match a valid move command, FindHorizontal(<match>).";

			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}

		// Quotes are stripped only from parameters longer than two characters, so "\"Total\""
		// becomes Total while the bare two-quote string stays literal for the fallback in
		// findStringInRow.
		if (pathParam1.length() > 2) {
			// removing double quotes
			pathParam1 = removeChar(pathParam1, '\"');
		}

		String value = findStringInRow(strFile, textPosition, pathParam1, sourceMapping.getColumnSize(),
				valuesAlongPath);

		// The width is set after the search so the commands that follow read cells of the
		// mapping's column size.
		textPosition.currentColumnSize = sourceMapping.getColumnSize();

		return value;
	}

	private static String getValueByFindVertical(String[] strFile, TextPosition textPosition,
			SourceMapping sourceMapping, String pathParam1, String pathParam2, List<String> valuesAlongPath,
			boolean includeCurrent) throws ConfigurationException {
		if (pathParam1 == null) {
			String errorMessage = "Find vertical command needs two parameters for source mapping " + sourceMapping
					+ ".";
			String recommendation = "Correct configuration for mapping " + sourceMapping.getColumnSize()
					+ " to match a valid move command, FindVertical(<match>).";

			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}

		// Same quote handling as FindHorizontal, which keeps the two-quote "read to end" criterion
		// intact.
		if (pathParam1.length() > 2) {
			// removing double quotes

			pathParam1 = removeChar(pathParam1, '\"');
		}

		// A lower-right search starts one line below the cursor so the upper-left line is not read
		// or collected again.
		if (!includeCurrent) {
			textPosition.yPos++;
		}

		String value = findStringInColumn(strFile, textPosition, pathParam1, sourceMapping.getColumnSize(),
				valuesAlongPath);

		textPosition.currentColumnSize = sourceMapping.getColumnSize();
		return value;
	}

	/**
	 * param1 shifts the cursor right by that many characters and param2 down by that many lines;
	 * the width read on each line is the mapping's column size. Every line from the start line to
	 * the target is read, and the value from the last one is returned.
	 */
	private static String getValueByMove(String[] strFile, TextPosition textPosition, SourceMapping sourceMapping,
			String pathParam1, String pathParam2, String param3, List<String> valuesAlongPath, boolean includeCurrent)
					throws ConfigurationException {
		String value = null;
		int paramMoveX = 0;
		int paramMoveY = 0;
		int paramNChars = 0;

		if (pathParam1 == null || pathParam2 == null) {
			String errorMessage = "Move command is missing horizontal, vertical or number of characters parameter for source mapping "
					+ sourceMapping.getCode();
			String recommendation = "Correct configuration for mapping " + sourceMapping.getCode()
					+ " to match a valid move command, Move(<horizontal>, <vertical>).";

			SolutionLogger.error(log, errorMessage, recommendation);
			if (log.isDebugEnabled()) {
				log.debug(errorMessage);
			}
			throw new ConfigurationException(errorMessage);
		} else {
			try {
				paramMoveX = Integer.parseInt(pathParam1);
				paramMoveY = Integer.parseInt(pathParam2);
				paramNChars = sourceMapping.getColumnSize();
			} catch (NumberFormatException e) {
				String errorMessage = "Parameters for source mapping with command Move must be integers. Mapping: "
						+ sourceMapping.getCode();
				String recommendation = "Correct configuration for mapping " + sourceMapping.getCode()
						+ " to match a valid move command, Move(<horizontal number>, <vertical number>).";

				SolutionLogger.error(log, errorMessage, recommendation);
				throw new ConfigurationException(errorMessage);
			}
		}

		// The horizontal shift is applied before the check below, so it affects every line read.
		textPosition.xPos += paramMoveX;

		// Middle right move returns a single value though. Hence a list of
		// values is not supported and this must then not appear as part of a
		// lower right path, where the X plays a part
		if (paramMoveX > 0 && valuesAlongPath != null) {
			// A list read takes one value per line at a fixed column, so only vertical moves are
			// accepted for lower-right values.
			String errorMessage = "FixedWidthNavigator does not support Horizontal Move as a part of lower right values. Mapping: "
					+ sourceMapping.getCode();
			String recommendation = "Correct configuration for mapping " + sourceMapping.getCode()
					+ " to match a valid move command, Move(0, <vertical number>).";

			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}

		// Then do the move
		int startY = textPosition.yPos;

		if (!includeCurrent) {
			startY++;
		}
		int endY = textPosition.yPos + paramMoveY;

		// The target line must exist, otherwise nothing is read and the move throws. When endY is
		// below startY, as with a negative move or a lower-right Move of 0 lines, the loop does
		// not run, value stays null and the caller reports that nothing was found.
		if (endY <= strFile.length - 1) {
			for (int y = startY; y <= endY; y++) {
				int tempParamNChars = paramNChars;
				value = strFile[y];
				// Clamps the width to what the line holds: line length 10, xPos 8 and width 5
				// reads 2 characters.
				if (textPosition.xPos + tempParamNChars > value.length()) {

					// changing the NChars to reflect the line length
					tempParamNChars = value.length() - textPosition.xPos;

					if (tempParamNChars < 0) {
						tempParamNChars = 0;
					}

					String warningMessage = "The source path Move for mapping "
							+ sourceMapping.getCode()
							+ " is configured to read more characters than available at the line (" + value + ").";

					String recommendation = "Please change the configuration and reduce the number of characters to column size.";

					SolutionLogger.warn(log, warningMessage, recommendation);
				}

				// A line that ends at or before xPos yields an empty string but still adds an
				// entry, keeping exactly one value per line read.
				if (textPosition.xPos < value.length()) {

					value = value.substring(textPosition.xPos, textPosition.xPos + tempParamNChars).trim();

					if (valuesAlongPath != null) {
						valuesAlongPath.add(value);
					}
				} else {
					value = "";

					if (valuesAlongPath != null) {
						valuesAlongPath.add(value);
					}
				}
				// The cursor follows the loop, so after the move it sits on endY.
				textPosition.yPos = y;
			}

			textPosition.currentColumnSize = paramNChars;
			return value;
		} else {
			String errorMessage = "The move exceeded the number of lines in the source file.";
			String recommendation = "Please recheck source file and configuration paths. When moving horizontally in the source file, "
					+ "ensure that the characters are present, even empty / spaces, for the number of horosontal steps.";

			SolutionLogger.error(log, errorMessage, recommendation);

			throw new ConfigurationException(errorMessage);
		}

	}

	/**
	 * Always throws; both dispatchers call it for the Step command, so the error reaches the
	 * caller unchanged.
	 */
	protected static void getValueByStep() throws ConfigurationException {
		String errorMessage = "Step command not supported yet";
		String recommendation = "Change your configuration to extract the specific data based on the available commands: Move, FindHorizontal & FindVertical.";
		SolutionLogger.error(log, errorMessage, recommendation);
		throw new ConfigurationException(errorMessage);
	}

	/**
	 * Drops every occurrence of c, not just the outer pair: "\"a\"b\"" becomes "ab".
	 */
	protected static String removeChar(String s, char c) {
		String r = "";
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != c) {
				r += s.charAt(i);
			}
		}

		return r;
	}

	/**
	 * Reruns getData only to refresh the position fields and discards the data; its side effects,
	 * such as shortening stored key lists, still happen.
	 */
	@Override
	public Set<Position> getDataPositions(InputStream stream, SourceMapping sourceMapping)
			throws ConfigurationException {
		getData(stream, sourceMapping);

		Set<Position> positions = new HashSet<Position>();
		positions.add(currentUpperLeftPosition);
		positions.add(currentLowerRightPosition);

		return positions;
	}

	/**
	 * Reruns getKeyList, which also stores the list again, then returns both recorded positions.
	 */
	@Override
	public Set<Position> getKeyListPositions(InputStream stream, SourceMapping sourceMapping)
			throws ConfigurationException {
		getKeyList(stream, sourceMapping);

		Set<Position> positions = new HashSet<Position>();
		positions.add(currentUpperLeftPosition);
		positions.add(currentLowerRightPosition);

		return positions;
	}

	@Override
	public Position getKeyValuePosition(InputStream stream, SourceMapping sourceMapping)
			throws ConfigurationException {
		// A key value has a single location, so only the upper-left position is returned, even
		// when the value came from a LOWER_RIGHT path.
		getKeyValue(stream, sourceMapping);

		return currentUpperLeftPosition;
	}

	/**
	 * Starts empty sorted maps and drops the cached lines so the next get call reads its own
	 * stream; needed before switching to another file.
	 */
	@Override
	public void flush() {
		keyLists = new TreeMap<String, KeyList>();
		keyValues = new TreeMap<String, KeyValue>();
		fileRows = null;
	}

}
