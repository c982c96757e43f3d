/*
 * Reads delimited, fixed-position and spreadsheet files from a drop path and turns each read line
 * into a typed row. initializeAdapter reads the folder, format and Col_* column parameters into
 * typeMap, fieldMap and packageIndexMap, creates missing output folders and lists the files, so it
 * must run before getRows. getRows reads the plain files first, then the .xls/.xlsx files, and
 * passes every read row through parseRow, which converts and checks values against typeMap.
 * Rejected rows go to an error file, and each processed file is moved to the completed folder with
 * a timestamp prefix. Files that cannot be read are moved to the bad folder instead.
 */
package com.ec.frmw.is.engine.adapter.file;

import com.ec.frmw.bs.xls.common.AsposeException;
import com.ec.frmw.is.engine.adapter.I_RowAdapter;
import com.ec.frmw.is.engine.adapter.iohandlers.CSVIOHandler;
import com.ec.frmw.is.engine.adapter.iohandlers.ExcelIOHandler;
import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.InvalidRowException;
import com.ec.frmw.is.engine.model.I_Row;
import com.ec.frmw.is.engine.model.I_RowValue;
import com.ec.frmw.is.engine.model.impl.Row;
import com.ec.frmw.is.engine.model.impl.RowValue;
import com.ec.frmw.is.engine.util.DateHelper;
import com.ec.frmw.is.engine.util.FileOperations;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class RowFileAdapter implements I_RowAdapter
{
	private String adapterId;
	/**
	 * Rebuilt at the start of every getRows call and filled by parseRow, so it only holds rows
	 * accepted in the latest call.
	 */
	private List<I_Row> allRows = null;
	/**
	 * initializeAdapter replaces the folder defaults and throws when the drop, bad, error or
	 * completed folder is not given.
	 */
	private String badFolder = DEFAULT_BAD_FOLDER;
	private String completedFolder = DEFAULT_COMPLETED_FOLDER;
	private String dateFormat = DEFAULT_DATE_FORMAT;
	private String decimalSeparator = DEFAULT_DECIMAL_SEPARATOR;
	private String dropFolder = DEFAULT_DROP_FOLDER;
	private String endCell = null;
	/**
	 * -1 means no end row was configured, so getRows leaves the spreadsheet handler's end row
	 * untouched.
	 */
	private int endRowNumber = -1;
	private String errorFolder = DEFAULT_ERROR_FOLDER;
	/**
	 * Both file arrays stay null until createFileList runs; afterwards each is non-null, possibly
	 * empty, which the loops in getRows rely on.
	 */
	private File[] excelFilesToRead = null;
	/**
	 * Maps column index to {startPosition, endPosition}; only columns with a startPosition land
	 * here, and a non-empty map makes getRows read plain files by position instead of by
	 * separator.
	 */
	private Map<Integer, Integer[]> fieldMap = null;
	private String fieldSeparator = DEFAULT_FIELD_SEPARATOR;
	private String fileFilter;
	private File[] filesToRead = null;
	private boolean headerRow = false;
	/**
	 * When true, files of rejected rows are written to the bad folder instead of the error folder.
	 */
	private boolean separateErrorfile = false;
	protected final Logger log = Logger.getLogger(getClass());
	/**
	 * Maps column index to packageIndex; it stays empty when no column sets packageIndex, and
	 * parseRow then numbers values in the order it meets them.
	 */
	private Map<Integer, Integer> packageIndexMap = null;
	/**
	 * Built here from the default pattern and rebuilt in initializeAdapter when DateFormat is
	 * given, since changing dateFormat alone would not affect this formatter.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
	private String startCell = null;
	/**
	 * Maps column index to type name; its keys decide which entries of a read row become values,
	 * and its size is the count a row must reach to be accepted.
	 */
	private Map<Integer, String> typeMap = null;

	/**
	 * Only the first character of decimalSeparator is used, and every occurrence is replaced: with
	 * separator "," the Double value "1,5" becomes "1.5", while String columns keep their commas.
	 */
	private String checkDecimalSepForDouble(int columnIndex, String value)
	{
		/*for the columns with type "double", the configured decimal separator is replaced
		 * with ".". Is to ensure that the value can be changed with Double.valueOf
		 * later on */
		if ("Double".equalsIgnoreCase(typeMap.get(columnIndex)))
		{
			char decimalSep = decimalSeparator.toCharArray()[0];
			value = value.replace(decimalSep, '.');
		}

		return value;
	}

	/**
	 * dropFolder may name a directory, whose direct child files are split by extension, or a
	 * single file; a path that does not exist throws.
	 */
	private void createFileList() throws AdapterException
	{
		File startFolder = new File(dropFolder);

		if (startFolder.exists())
		{
			if (startFolder.isDirectory())
			{
				File[] filesAtDumpDirectory = startFolder.listFiles();
				List<File> filesToReadList = new LinkedList<File>();
				List<File> excelFilesToReadList = new LinkedList<File>();
				String fileName = null;

				// Subdirectories are skipped, so nothing below the first level is read.
				for (File file : filesAtDumpDirectory)
				{
					if (file.isFile())
					{
						fileName = file.getName();

						// The filter is a plain substring test on the name, not a wildcard: filter
						// "sales" matches both "daily_sales.csv" and "sales.xlsx".
						if (fileFilter != null)
						{
							if (fileName.indexOf(fileFilter) != -1)
							{
								// Names ending in "xls" or "xlsx" go to the spreadsheet list;
								// every other name, whatever its extension, is read as plain text.
								if (fileName.endsWith("xls") || fileName.endsWith("xlsx"))
								{
									excelFilesToReadList.add(file);
								}
								else
								{
									filesToReadList.add(file);
								}
							}
						}
						else if (fileName.endsWith("xls") || fileName.endsWith("xlsx"))
						{
							excelFilesToReadList.add(file);
						}
						else
						{
							filesToReadList.add(file);
						}
					}
				}

				filesToRead = filesToReadList.toArray(new File[filesToReadList.size()]);
				excelFilesToRead = excelFilesToReadList.toArray(new File[excelFilesToReadList.size()]);
			}
			else
			{
				// The drop path is itself a file, so only that file is read, sorted by the same
				// extension rule.
				log.debug("Single file found and activated");
				String fileName = startFolder.getName();

				if (fileName.endsWith("xls") || fileName.endsWith("xlsx"))
				{
					excelFilesToRead = new File[1];
					excelFilesToRead[0] = startFolder;
					filesToRead = new File[0];
				}
				else
				{
					filesToRead = new File[1];
					filesToRead[0] = startFolder;
					excelFilesToRead = new File[0];
				}
			}

			// An empty listing is only logged; getRows then returns an empty list.
			if ((filesToRead.length == 0) && (excelFilesToRead.length == 0))
			{
				log.warn("No files matched the given filter. fileFilter: " + fileFilter);
			}
		}
		else
		{
			log.error("Cannot find specified path: " + startFolder);
			throw new AdapterException("Cannot find specified path " + startFolder);
		}
	}

	@Override
	public void finalizeAdapter() throws ConfigurationException, AdapterException
	{
	}

	@Override
	public String getAdapterId()
	{
		return adapterId;
	}

	/**
	 * Returns the rows accepted from all listed files; a failed move to the completed or bad
	 * folder throws AdapterException and stops the remaining files, and rows gathered so far are
	 * not returned.
	 */
	@Override
	public List<I_Row> getRows() throws AdapterException
	{
		ExcelIOHandler exHandler = new ExcelIOHandler();
		CSVIOHandler csvHandler = new CSVIOHandler();

		// collects all valid rows read from the files
		allRows = new LinkedList<I_Row>();

		// Cell range and end row are only passed on when configured, leaving the handler's own
		// settings otherwise.
		if (startCell != null)
		{
			exHandler.setStartCell(startCell);
		}

		if (endCell != null)
		{
			exHandler.setEndCell(endCell);
		}

		if (endRowNumber != -1)
		{
			exHandler.setEndRowNumber(endRowNumber);
		}
		// Handle all the CSV files
		for (File file : filesToRead)
		{
			log.info("Processing file: " + file.getAbsolutePath());

			List<String> errorRows = new LinkedList<String>();
			List<Map<Integer, String>> rows = null;

			try
			{
				// A single column with startPosition makes every plain file be read with the
				// position map; this depends on initializeAdapter having filled fieldMap and the
				// file arrays.
				if (fieldMap.size() > 0)
				{
					rows = csvHandler.readSamplesFromFile(file, headerRow, fieldSeparator, fieldMap);
					// The handler's error list becomes the list parseRow appends to, so read
					// errors and type errors end up in one error file.
					errorRows = csvHandler.getErrorRows();
				}
				else
				{
					rows = csvHandler.readSamplesFromFile(file, headerRow, fieldSeparator);
					errorRows = csvHandler.getErrorRows();
				}
			}
			catch (IOException e)
			{
				// An unreadable file is moved to the bad folder and skipped; none of its rows are
				// added.
				handleException(file);
				continue;
			}

			if (rows != null)
			{
				for (Map<Integer, String> row : rows)
				{
					parseRow(errorRows, row);
				}
			}

			// The error file name is the formatted current time with colons turned into
			// underscores, followed by the source name, so a time part 12:30:05 becomes 12_30_05,
			// since Windows file names cannot contain colons.
			if (errorRows.size() > 0)
			{
				Date currentTime = new Date(System.currentTimeMillis());
				String currTime = DateHelper.getSimpleDateFormater().format(currentTime);
				currTime = currTime.replace(':', '_');
				String errorFileName = "";

				if (separateErrorfile)
				{
					errorFileName = badFolder + File.separator + currTime + file.getName();
				}
				else
				{
					errorFileName = errorFolder + File.separator + currTime + file.getName();
				}

				File errorFile = new File(errorFileName);
				csvHandler.writeErrorListToFile(errorFile, errorRows);
			}

			// The source file is moved to the completed folder whether or not some of its rows
			// were rejected.
			try
			{
				Date currentTime = new Date(System.currentTimeMillis());
				String currTime = DateHelper.getSimpleDateFormater().format(currentTime);
				currTime = currTime.replace(':', '_');

				String fileName = currTime + file.getName();
				File completedFile = new File(completedFolder + File.separator + fileName);
				FileOperations.moveFile(file, completedFile);
			}
			catch (Exception ex)
			{
				// Wrapping the move failure into AdapterException ends the loop here, leaving
				// later files in the drop path.
				throw new AdapterException("Error when trying to copy file to completedFiles: "
						+ file.getName(), ex);
			}
		}

		// Handle all the Excel files
		for (File file : excelFilesToRead)
		{
			log.info("Processing file: " + file.getAbsolutePath());

			List<String> errorRows = new LinkedList<String>();

			try
			{
				// Unlike the plain-file path, fieldMap is not used here; the spreadsheet handler
				// gets typeMap and headerRow.
				List<Map<Integer, String>> rows = exHandler.readSamplesFromExcelFile(file, true, typeMap, headerRow);
				errorRows = exHandler.getErrorRows();
				for (Map<Integer, String> row : rows)
				{
					parseRow(errorRows, row);
				}
			}
			catch (IOException e)
			{
				handleException(file);
				continue;
			}
			catch (AsposeException e)
			{
				handleException(file);
				continue;
			}

			if (errorRows.size() > 0)
			{
				Date currentTime = new Date(System.currentTimeMillis());
				String currTime = DateHelper.getSimpleDateFormater().format(currentTime);
				currTime = currTime.replace(':', '_');
				String errorFileName = "";

				if (separateErrorfile)
				{
					errorFileName = badFolder + File.separator + currTime + file.getName();
				}
				else
				{
					errorFileName = errorFolder + File.separator + currTime + file.getName();
				}

				File errorFile = new File(errorFileName);
				// Rejected spreadsheet rows are written through the CSV handler, so both file
				// kinds produce error files the same way.
				csvHandler.writeErrorListToFile(errorFile, errorRows);
			}

			try
			{
				Date currentTime = new Date(System.currentTimeMillis());
				String currTime = DateHelper.getSimpleDateFormater().format(currentTime);
				currTime = currTime.replace(':', '_');

				String fileName = currTime + file.getName();
				File completedFile = new File(completedFolder + File.separator + fileName);
				FileOperations.moveFile(file, completedFile);
			}
			catch (Exception ex)
			{
				throw new AdapterException("Error when trying to copy file to completedFiles: "
						+ file.getName(), ex);
			}
		}

		return allRows;
	}

	/**
	 * Keeps the original file name, without the timestamp prefix used for completed and error
	 * files, and turns any move failure into AdapterException.
	 */
	private void handleException(File file) throws AdapterException
	{
		try
		{
			String fileName = file.getName();
			File badFile = new File(badFolder + File.separator + fileName);
			FileOperations.moveFile(file, badFile);
		}
		catch (Exception ex)
		{
			throw new AdapterException("Error when trying to copy file to badFiles: " + file.getName(),
					ex);
		}
	}

	/**
	 * Missing required folder parameters throw ConfigurationException before any column is looked
	 * at; the method ends by creating output folders and listing the files that getRows reads.
	 */
	@Override
	public void initializeAdapter(Map<String, Object> parameters,
			Map<String, Object> adapterAttributes) throws ConfigurationException, AdapterException
	{
		//sort the parameters so that the columns are always read in the same way
		//each column has the subparameters {columnIndex, columnType, startPosition, endPosition, packageIndex}
		parameters = sortColumns(parameters);

		// column index -> column type
		typeMap = new TreeMap<Integer, String>();

		// column index -> start and end position of the field within the line
		fieldMap = new TreeMap<Integer, Integer[]>();

		// used to know what fields that should be in the same packageIndex. eg. packageIndex = 1 =>
		// all fields with index 1 goes into one package
		packageIndexMap = new TreeMap<Integer, Integer>();

		// -1 means no column checked yet, -2 means a column without packageIndex was seen, and any
		// other value is the last packageIndex read; these drive the all-or-none rule below.
		Integer NO_PACKAGE_INDEX = -2;
		Integer packageIndexAsInteger = -1;

		if (parameters.containsKey(PARAMETER_FILE_FILTER))
		{
			fileFilter = (String) parameters.get(PARAMETER_FILE_FILTER);
		}

		if (parameters.containsKey(PARAMETER_DROP_FOLDER))
		{
			dropFolder = (String) parameters.get(PARAMETER_DROP_FOLDER);
		}
		else
		{
			throw new ConfigurationException("Parameter: " + PARAMETER_DROP_FOLDER + " needs to be set");
		}

		if (parameters.containsKey(PARAMETER_BAD_FOLDER))
		{
			badFolder = (String) parameters.get(PARAMETER_BAD_FOLDER);
		}
		else
		{
			throw new ConfigurationException("Parameter: " + PARAMETER_BAD_FOLDER + " needs to be set");
		}

		if (parameters.containsKey(PARAMETER_ERROR_FOLDER))
		{
			errorFolder = (String) parameters.get(PARAMETER_ERROR_FOLDER);
		}
		else
		{
			throw new ConfigurationException("Parameter: " + PARAMETER_ERROR_FOLDER + " needs to be set");
		}

		if (parameters.containsKey(PARAMETER_COMPLETED_FOLDER))
		{
			completedFolder = (String) parameters.get(PARAMETER_COMPLETED_FOLDER);
		}
		else
		{
			throw new ConfigurationException("Parameter: " + PARAMETER_COMPLETED_FOLDER
					+ " needs to be set");
		}

		// The decimal separator is read before the field separator so the clash check below
		// compares against the configured value.
		if (parameters.containsKey(PARAMETER_DECIMAL_SEPARATOR))
		{
			decimalSeparator = (String) parameters.get(PARAMETER_DECIMAL_SEPARATOR);
		}

		if (parameters.containsKey(PARAMETER_DATE_FORMAT))
		{
			dateFormat = (String) parameters.get(PARAMETER_DATE_FORMAT);
			 sdf = new SimpleDateFormat(dateFormat);
		}

		// Any value other than Y, True or Yes, in any case, turns the header row off.
		if (parameters.containsKey(PARAMETER_HEADER_ROW))
		{
			String value = (String) parameters.get(PARAMETER_HEADER_ROW);

			if (("Y".equalsIgnoreCase(value)) || ("True".equalsIgnoreCase(value))
					|| ("Yes".equalsIgnoreCase(value)))
			{
				headerRow = true;
			}
			else
			{
				headerRow = false;
			}
		}

		// Only a yes value changes this; anything else leaves the default false.
		if (parameters.containsKey(PARAMETER_SEPARATE_ERRORFILES))
		{
			String value = (String) parameters.get(PARAMETER_SEPARATE_ERRORFILES);

			if (("Y".equalsIgnoreCase(value)) || ("True".equalsIgnoreCase(value))
					|| ("Yes".equalsIgnoreCase(value)))
			{
				separateErrorfile = true;
			}
		}

		if (parameters.containsKey(PARAMETER_FIELD_SEPARATOR))
		{
			fieldSeparator = (String) parameters.get(PARAMETER_FIELD_SEPARATOR);

			if ((fieldSeparator.equals(decimalSeparator)))
			{
				String errMessage = "The field separator cannot be the same as the decimal separator";
				log.error(errMessage);
				throw new ConfigurationException(errMessage);
			}
		}

		if (parameters.containsKey(PARAMETER_START_CELL))
		{
			startCell = (String) parameters.get(PARAMETER_START_CELL);
		}

		if (parameters.containsKey(PARAMETER_END_CELL))
		{
			endCell = (String) parameters.get(PARAMETER_END_CELL);
		}

		if (parameters.containsKey(PARAMETER_END_ROW))
		{
			try
			{
				// Non-numeric EndRow text is reported as a configuration error; the number itself
				// is not range-checked.
				endRowNumber = Integer.parseInt((String) parameters.get(PARAMETER_END_ROW));
			}
			catch (NumberFormatException e)
			{
				throw new ConfigurationException("End row has wrong format, please give as a integer");
			}
		}

		Set<String> keySet = parameters.keySet();
		//only the Col_* parameters describe columns
		for (String key : keySet)
		{
			// Column keys match here in any case, while sortColumns orders only keys starting with
			// exactly "Col_"; other spellings keep their place among the plain parameters.
			if (key.toLowerCase().startsWith("col_"))
			{
				// each Col_* parameter holds a map of subparameters for that column
				@SuppressWarnings("unchecked")
				Map<String, Object> subParameters = (Map<String, Object>) parameters.get(key);

				// retrieving the subparameters
				subParameters.keySet();
				String columnType = null;
				String startCharacter = null;
				String stopCharacter = null;
				// A fresh array per column is needed because the array itself is stored in
				// fieldMap; one shared array would give every column the last positions read.
				Integer[] fields =
				{-1, -1};
				Integer columnIndexAsInteger = -1;

				if (subParameters.containsKey(SUBPARAMETER_COLUMN_INDEX))
				{
					try
					{
						columnIndexAsInteger = Integer.parseInt((String) subParameters.get(SUBPARAMETER_COLUMN_INDEX));
					}
					catch (NumberFormatException e)
					{
						throw new ConfigurationException("columnIndex has wrong value for key: " + key);
					}

					if (subParameters.containsKey(SUBPARAMETER_COLUMN_TYPE))
					{
						columnType = (String) subParameters.get(SUBPARAMETER_COLUMN_TYPE);

						// startPosition without endPosition is an error, while endPosition without
						// startPosition is ignored.
						if (subParameters.containsKey(SUBPARAMETER_START_POSITION))
						{
							try
							{
								Integer tmpEndPosition = -1;
								Integer tmpStartPosition = Integer.parseInt((String) subParameters.get(SUBPARAMETER_START_POSITION));

								if (subParameters.containsKey(SUBPARAMETER_END_POSITION))
								{
									tmpEndPosition = Integer.parseInt((String) subParameters.get(SUBPARAMETER_END_POSITION));
								}
								else
								{
									throw new ConfigurationException("Found startPosition but not endPosition for key: "
											+ key);
								}

								/*No need to store the start and stop positions at separate lists ->
								 * since it's strictly passed onward */
								fields[0] = tmpStartPosition;
								fields[1] = tmpEndPosition;
							}
							catch (NumberFormatException e)
							{
								throw new ConfigurationException("startPosition has wrong value for key: " + key);
							}
						}

						if (subParameters.containsKey(SUBPARAMETER_PACKAGE_INDEX))
						{
							// has to be either not set or set for all
							// we don't know if this is the first column to check
							try
							{
								// Example: Col_1 without packageIndex sets -2, so Col_2 with
								// packageIndex 1 throws here; if Col_1 has packageIndex 1 instead,
								// Col_2 without one throws below because 1 is neither -1 nor -2.
								if (packageIndexAsInteger == NO_PACKAGE_INDEX)
								{
									String message = "Either packageIndex has to be set for all columns or none";
									throw new ConfigurationException(message);
								}

								packageIndexAsInteger = Integer.parseInt((String) subParameters.get(SUBPARAMETER_PACKAGE_INDEX));
							}
							catch (NumberFormatException e)
							{
								throw new ConfigurationException("packageIndex has wrong value for key: "
										+ key);
							}
						}
						else
						{
							if ((packageIndexAsInteger == -1) || (packageIndexAsInteger == NO_PACKAGE_INDEX))
							{
								// this is the first time the check is made
								packageIndexAsInteger = NO_PACKAGE_INDEX;
							}
							else
							{
								throw new ConfigurationException("Either packageIndex has to be set for all columns or none.");
							}
						}

						// add the splitpositions, packageindex and type
						if (fields[0] != -1)
						{
							typeMap.put(columnIndexAsInteger, columnType);
							fieldMap.put(columnIndexAsInteger, fields);

							if ((packageIndexAsInteger != NO_PACKAGE_INDEX))
							{
								packageIndexMap.put(columnIndexAsInteger, packageIndexAsInteger);
							}
						}
						else
						{
							typeMap.put(columnIndexAsInteger, columnType);

							if ((packageIndexAsInteger != NO_PACKAGE_INDEX))
							{
								packageIndexMap.put(columnIndexAsInteger, packageIndexAsInteger);
							}
						}
					}
					else
					{
						throw new ConfigurationException("Subparameter: " + SUBPARAMETER_COLUMN_TYPE
								+ " needs to be set for key: " + key);
					}
				}
				else
				{
					throw new ConfigurationException("Subparameter: " + SUBPARAMETER_COLUMN_INDEX
							+ " needs to be set for key: " + key);
				}
			}
		}

		// Output folders are created before listing so the moves in getRows have targets; the drop
		// path must already exist.
		validateFolders();
		createFileList();
	}

	/**
	 * Returns the parameters with the Col_* entries placed last, ordered by their column number.
	 */
	Map<String, Object> sortColumns(Map<String, Object> adapterParameters)
			throws ConfigurationException
	{
		// Both maps keep insertion order, so plain parameters come out as the input yields them
		// and Col_* keys follow in numeric order: Col_10, Col_2, Col_1 become Col_1, Col_2,
		// Col_10.
		Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
		Map<String, Object> colMap = new LinkedHashMap<String, Object>();
		// separate the adapter parameters from the column parameters
		Set<String> keySet = adapterParameters.keySet();
		for (String key : keySet)
		{
			if (key.startsWith("Col_"))
			{
				colMap.put(key, adapterParameters.get(key));
			}
			else
			{
				resultMap.put(key, adapterParameters.get(key));
			}
		}
		//sort
		List<String> colHeaderList = new LinkedList<String>(colMap.keySet());
		try
		{
			Collections.sort(colHeaderList, new ColumnHeaderComparator());
		}
		catch (ClassCastException e)
		{
			// A key like "Col_A" makes the comparator throw, which is reported as a configuration
			// error.
			throw new ConfigurationException("Column names not properly set: ", e);
		}

		// add to result in the right order
		for (String key : colHeaderList)
		{
			resultMap.put(key, adapterParameters.get(key));
		}

		return resultMap;
	}

	/**
	 * Orders "Col_<n>" keys by n as an integer rather than as text, so "Col_9" sorts before
	 * "Col_10".
	 */
	class ColumnHeaderComparator implements Comparator
	{
		@Override
		public int compare(Object arg0, Object arg1)
		{
			try
			{
				String col1 = (String) arg0;
				String col2 = (String) arg1;

				String col1Number = col1.substring(4); // start after "Col_"
				String col2Number = col2.substring(4); // start after "Col_"

				// Any failure, such as a non-numeric suffix or a key shorter than four characters,
				// is rethrown as ClassCastException, which Collections.sort passes up to
				// sortColumns.
				return new Integer(Integer.parseInt(col1Number)).compareTo(new Integer(Integer.parseInt(col2Number)));
			}
			catch (Exception e)
			{
				throw new ClassCastException("columns does not have correct format: " + arg0 + ", "
						+ arg1);
			}
		}
	}

	/**
	 * Builds one Row per read row and appends it to allRows, or adds the row's entry under key -1
	 * to errorRows when a value fails its type check or the count is wrong; exceptions other than
	 * InvalidRowException propagate out of getRows.
	 */
	private void parseRow(List<String> errorRows, Map<Integer, String> row)
	{
		try
		{
			I_Row rowObject = new Row();
			Set<Integer> keySet = row.keySet();
			//index used when packageIndexMap is 0, meaning packageIndex was not set
			int index = 0;

			for (Integer key : keySet)
			{
				// Entries whose key is not a configured column, such as the -1 entry, are skipped.
				if (typeMap.containsKey(key))
				{
					String value = row.get(key);
					// The separator is normalised before verifyType so Double.valueOf sees ".";
					// the normalised text is also what the RowValue stores.
					value = checkDecimalSepForDouble(key, value);
					verifyType(value, key);
					I_RowValue rowvalue = new RowValue(value, typeMap.get(key));
					// With package indexes a value goes to its configured package; without them,
					// values get 0, 1, 2 in key order, so typeMap keys {1,3} and row keys {-1,1,3}
					// put column 1 at 0 and column 3 at 1.
					if (packageIndexMap.size() != 0)
					{
						rowObject.addValue(packageIndexMap.get(key).intValue(), rowvalue,
								fieldSeparator);
					}
					else
					{
						rowObject.addValue(new Integer(index), rowvalue, fieldSeparator);
						index++;
					}
				}
			}

			// If there are not a set of columns in a row, that row will be thrown out altogether
			if (rowObject.getNumberOfValues() == typeMap.size())
			{
				allRows.add(rowObject);
			}
			else
			{
				throw new InvalidRowException("Invalid number of columns in row.");
			}
		}
		catch (InvalidRowException e)
		{
			// The entry under key -1 is the text recorded in the error file for this row.
			errorRows.add(row.get(-1));
		}
	}

	@Override
	public void setAdapterId(String adapterId)
	{
		this.adapterId = adapterId;
	}

	/**
	 * Creates the completed, bad and error folders when missing, failing if mkdirs returns false;
	 * the drop folder is only checked, because it must already hold the input.
	 */
	private void validateFolders() throws ConfigurationException
	{
		// Only check and potentially create folders if parameters are present
		if (completedFolder != null)
		{
			File tmpFolder = new File(completedFolder);
			if (!tmpFolder.exists())
			{
				if (!tmpFolder.mkdirs())
				{
					throw new ConfigurationException("completedFolder: " + completedFolder
							+ " does not exist and could not be created");
				}
			}
		}

		if (badFolder != null)
		{
			File tmpFolder = new File(badFolder);
			if (!tmpFolder.exists())
			{
				if (!tmpFolder.mkdirs())
				{
					throw new ConfigurationException("badFolder: " + badFolder
							+ " does not exist and could not be created");
				}
			}
		}

		if (errorFolder != null)
		{
			File tmpFolder = new File(errorFolder);
			if (!tmpFolder.exists())
			{
				if (!tmpFolder.mkdirs())
				{
					throw new ConfigurationException("errorFolder: " + errorFolder
							+ " does not exist and could not be created");
				}
			}
		}

		if (dropFolder != null)
		{
			File tmpFolder = new File(dropFolder);
			if (!tmpFolder.exists())
			{
				throw new ConfigurationException("dropFolder: " + dropFolder
						+ " does not exist. Please give a valid dropFolder");
			}
		}
	}

	/**
	 * verifyType is used when a value shall be set to be of a specific type. If it fails it will
	 * get an InvalidRowException and that row will be skipped
	 */
	private void verifyType(String value, int index) throws InvalidRowException
	{
		// Negative column indexes are rejected before the type lookup.
		if (index < 0)
		{
			throw new InvalidRowException("Wrong index given");
		}

		String type;

		try
		{
			type = typeMap.get(index);
		}
		catch (IndexOutOfBoundsException e)
		{
			throw new InvalidRowException("Index out of bounds when verifying type");
		}

		// Types match ignoring case; a type other than String, Double or Date is accepted without
		// any check.
		if (type.equalsIgnoreCase("String"))
		{
			return;
		}
		else if (type.equalsIgnoreCase("Double"))
		{
			try
			{
				// Empty Double values are allowed, so a blank numeric cell does not reject the
				// row.
				if (!"".equals(value))
				{
					Double.valueOf(value);
				}
			}
			catch (NumberFormatException e)
			{
				throw new InvalidRowException("Invalid double: " + value);
			}
		}
		else if (type.equalsIgnoreCase("Date"))
		{
			try
			{
				// Dates are parsed with sdf, which uses the configured pattern or
				// yyyy-MM-dd'T'HH:mm:ss; an empty value fails to parse and rejects the row.
				sdf.parse(value);
			}
			catch (ParseException e)
			{
				throw new InvalidRowException("Invalid date or date pattern: " + value);
			}
		}
	}

	@Override
	public boolean isAvailable()
	{
		// always available
		return true;
	}
	

	@Override
	public void setUserEventParameters(Map<String, String> nameByValue) {
	}
	
	/**
	 * Keys of the top-level parameters map read by initializeAdapter; values are cast to String,
	 * and EndRow must hold an integer.
	 */
	public static final String PARAMETER_FILE_FILTER = "FileFilter";

	public static final String PARAMETER_DROP_FOLDER = "DropFolder";

	public static final String PARAMETER_BAD_FOLDER = "BadFolder";

	public static final String PARAMETER_ERROR_FOLDER = "ErrorFolder";

	public static final String PARAMETER_COMPLETED_FOLDER = "CompletedFolder";

	public static final String PARAMETER_DECIMAL_SEPARATOR = "DecimalSeparator";

	public static final String PARAMETER_DATE_FORMAT = "DateFormat";

	public static final String PARAMETER_HEADER_ROW = "HeaderRow";

	public static final String PARAMETER_SEPARATE_ERRORFILES = "SeparateErrorfiles";

	public static final String PARAMETER_FIELD_SEPARATOR = "FieldSeparator";

	public static final String PARAMETER_END_CELL = "EndCell";

	public static final String PARAMETER_START_CELL = "StartCell";

	public static final String PARAMETER_END_ROW = "EndRow";

	// Subparameters
	public static final String SUBPARAMETER_COLUMN_INDEX = "columnIndex";

	/**
	 * Keys inside each Col_* sub-map; columnIndex, startPosition, endPosition and packageIndex
	 * must be integer strings, and columnIndex and columnType are required.
	 */
	public static final String SUBPARAMETER_COLUMN_TYPE = "columnType";

	public static final String SUBPARAMETER_START_POSITION = "startPosition";

	public static final String SUBPARAMETER_END_POSITION = "endPosition";

	public static final String SUBPARAMETER_PACKAGE_INDEX = "packageIndex";

	// Default values
	private static final String DEFAULT_DROP_FOLDER = ".";

	/**
	 * The four folder defaults are always replaced, because initializeAdapter requires those
	 * parameters; only the separator and date format defaults can take effect.
	 */
	private static final String DEFAULT_BAD_FOLDER = "/bad/";

	private static final String DEFAULT_ERROR_FOLDER = "/error/";

	private static final String DEFAULT_COMPLETED_FOLDER = "/completed/";

	private static final String DEFAULT_DECIMAL_SEPARATOR = ".";

	private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	private static final String DEFAULT_FIELD_SEPARATOR = ";";
}
