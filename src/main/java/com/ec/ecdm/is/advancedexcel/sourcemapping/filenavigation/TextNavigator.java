package com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation;

import com.ec.ecdm.is.advancedexcel.factory.NavigatorFactory;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.Data;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.KeyList;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.KeyValue;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.Position;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMapping;
import com.ec.ecdm.is.advancedexcel.sourcemapping.preview.Previewable;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Responsible for navigating a text file (CSV or fixed width columns) to find
 * relevant source mappings information.
 */
public class TextNavigator extends FileNavigator implements Previewable {

	/** The log. */
	private static Logger log = Logger.getLogger(TextNavigator.class);

	/** The csv navigator. */
	private CSVNavigator csvNavigator = null;

	/** The file rows. */
	private String[] fileRows = null;

	/** The fixed navigator. */
	private FixedWidthNavigator fixedNavigator = null;

	/**
	 * The same set is passed to both navigators by the factory calls in the constructor.
	 */
	private Set<String> statusMessages;

	/**
	 * Instantiates a new TextNavigator
	 * 
	 * @param dateFormat text data formats
	 * @param delimiter delimiter for CSV
	 * @param textQualifier the text qualifier for CSV files
	 */
	public TextNavigator(String dateFormat, String delimiter,
			String textQualifier, Set<String> statusMessages) {
		super();
		csvNavigator = NavigatorFactory.createCSVNavigator(dateFormat,
				delimiter, textQualifier, statusMessages);
		fixedNavigator = NavigatorFactory.createFixedWidthNavigator(dateFormat, statusMessages);
		// Both navigators receive the same keyValues and keyLists maps inherited from
		// FileNavigator. Entries recorded by one are seen by the other and by this class.
		createKeyValueShares(csvNavigator, fixedNavigator);
		this.statusMessages = statusMessages;
	}

	/**
	 * Get the data from a file for the {@link SourceMapping}
	 */
	@Override
	public Data getData(InputStream fileStream, SourceMapping sourceMapping)
			throws ConfigurationException {
		readFileRows(fileStream);
		// Concatenating with "" turns a null navigation method into "null", which reaches the
		// configuration error instead of a NullPointerException. Matching ignores case, so "csv"
		// or "fixed_width" also select a navigator.
		String navigationMethod = ""+sourceMapping.getNavigationMethod();
		if (navigationMethod.equalsIgnoreCase("CSV")) {
			return csvNavigator.getData(fileStream, sourceMapping);
		} else if (navigationMethod.equalsIgnoreCase("FIXED_WIDTH")) {
			return fixedNavigator.getData(fileStream, sourceMapping);
		} else {
			String errorMessage = "It was not possible to determine which kind of navigation method to run for the source mapping " +
					sourceMapping.getCode() + ".";
			String recommendation = "Please specify a naviagtion method for the source mapping (CSV or FIXED_WIDTH)";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}

	}

	/**
	 * Get KeyList from the file
	 * 
	 * @param fileStream
	 *            the file
	 * @param sourceMapping
	 *            the source mapping
	 * @return the key list
	 * @throws ConfigurationException
	 *             the configuration exception
	 */
	@Override
	public KeyList getKeyList(InputStream fileStream,
			SourceMapping sourceMapping) throws ConfigurationException {
		readFileRows(fileStream);
		String navigationMethod = ""+sourceMapping.getNavigationMethod();
		if (navigationMethod.equalsIgnoreCase("CSV")) {
			return csvNavigator.getKeyList(fileStream, sourceMapping);
		} else if (navigationMethod
				.equalsIgnoreCase("FIXED_WIDTH")) {
			return fixedNavigator.getKeyList(fileStream, sourceMapping);
		} else {
			String errorMessage = "It was not possible to determine which kind of navigation method to run for the source mapping " +
					sourceMapping.getCode() + ".";
			String recommendation = "Please specify a naviagtion method for the source mapping (CSV or FIXED_WIDTH)";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}
	}

	/**
	 * Get key value for the source mapping
	 * 
	 * @param fileStream
	 *            the file stream
	 * @param sourceMapping
	 *            the source mapping
	 * @return the key value
	 * @throws ConfigurationException
	 *             the configuration exception
	 */
	@Override
	public KeyValue getKeyValue(InputStream fileStream,
			SourceMapping sourceMapping) throws ConfigurationException {
		readFileRows(fileStream);
		String navigationMethod = ""+sourceMapping.getNavigationMethod();
		if (navigationMethod.equalsIgnoreCase("CSV")) {
			return csvNavigator.getKeyValue(fileStream, sourceMapping);
		} else if (navigationMethod
				.equalsIgnoreCase("FIXED_WIDTH")) {
			return fixedNavigator.getKeyValue(fileStream, sourceMapping);
		} else {
			String errorMessage = "It was not possible to determine which kind of navigation method to run for the source mapping " +
					sourceMapping.getCode() + ".";
			String recommendation = "Please specify a naviagtion method for the source mapping (CSV or FIXED_WIDTH)";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}

	}

	/**
	 * Sets the csv navigator.
	 */
	public void setCsvNavigator(CSVNavigator csvNavigator) {
		// A navigator set here is not given the shared key maps. It receives rows only on the next
		// read, which happens only while fileRows is null.
		this.csvNavigator = csvNavigator;
	}

	/**
	 * Sets the fixed navigator.
	 */
	public void setFixedNavigator(FixedWidthNavigator fixedNavigator) {
		this.fixedNavigator = fixedNavigator;
	}

	/**
	 * Creates the key value shares.
	 * 
	 * @param csvNavigator
	 *            the csv navigator
	 * @param fixedNavigator
	 *            the fixed navigator
	 */
	private void createKeyValueShares(CSVNavigator csvNavigator,
			FixedWidthNavigator fixedNavigator) {
		csvNavigator.setKeyValues(keyValues);
		csvNavigator.setKeyLists(keyLists);
		fixedNavigator.setKeyValues(keyValues);
		fixedNavigator.setKeyLists(keyLists);
	}

	/**
	 * Read the file rows into fileRows
	 * 
	 * @param fileStream
	 *            the file
	 * @throws ConfigurationException
	 *             if the file cannot be read
	 */
	private void readFileRows(InputStream fileStream)
			throws ConfigurationException {

		// Rows are read only once per instance. While fileRows is set, later calls ignore the
		// stream they are given, so another file needs flush() first. The stream is read to its
		// end here, and the same stream is then passed to the delegate navigators.
		if (fileRows == null) {
			// Without a charset, InputStreamReader decodes with the platform default encoding.
			BufferedReader br = new BufferedReader(new InputStreamReader(
					fileStream));
			ArrayList<String> stringArray = new ArrayList<String>();
			String line = "";
			int lineNumber = 1;
			try {
				// readLine drops line terminators. An empty stream gives a zero-length array,
				// which is not null, so it is not read again until flush().
				while ((line = br.readLine()) != null) {
					// A tab only causes a warning for that line. The line is kept unchanged.
					if (line.contains("\t")) {
						String warningMessage = "The text file contains tabs at line number " + lineNumber +
								". A typical fixed width file should contain spaces as place holders.";
						String recommendation = "Check the file and substitute the tab with spaces.";
						SolutionLogger.warn(log, warningMessage, recommendation);
					}
					// Progress is logged every 100th line. lineNumber starts at 1, so line 100
					// logs "100 lines read" just before it is added.
					if (lineNumber % 100 == 0) {
						log.debug(lineNumber + " lines read");
					}
					stringArray.add(line);
					lineNumber++;
				}
			} catch (IOException e) {
				String errorMessage = "Failed to read text file.";
				String recommendation = "Please check that file is formatted as a plain text file.";
				SolutionLogger.error(log, errorMessage, recommendation, e);
				// fileRows stays null on failure, so the next call reads again from its own
				// stream. Lines read before the error are dropped.
				throw new ConfigurationException(errorMessage, e);
			}

			// Both navigators are given the same array instance.
			fileRows = stringArray.toArray(new String[stringArray.size()]);
			csvNavigator.setFileRows(fileRows);
			fixedNavigator.setFileRows(fileRows);
		}
	}

	/**
	 * Like the other lookups, this reads and caches the rows first, then dispatches on the
	 * navigation method.
	 */
	@Override
	public Set<Position> getDataPositions(InputStream stream,
			SourceMapping sourceMapping) throws ConfigurationException {
		readFileRows(stream);
		String navigationMethod = ""+sourceMapping.getNavigationMethod();
		if (navigationMethod.equalsIgnoreCase("CSV")) {
			return csvNavigator.getDataPositions(stream, sourceMapping);
		} else if (navigationMethod.equalsIgnoreCase("FIXED_WIDTH")) {
			return fixedNavigator.getDataPositions(stream, sourceMapping);
		} else {
			String errorMessage = "It was not possible to determine which kind of navigation method to run for the source mapping " +
					sourceMapping.getCode() + ".";
			String recommendation = "Please specify a naviagtion method for the source mapping (CSV or FIXED_WIDTH)";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}
	}

	@Override
	public Set<Position> getKeyListPositions(InputStream stream,
			SourceMapping sourceMapping) throws ConfigurationException {
		readFileRows(stream);
		String navigationMethod = ""+sourceMapping.getNavigationMethod();
		if (navigationMethod.equalsIgnoreCase("CSV")) {
			return csvNavigator.getKeyListPositions(stream, sourceMapping);
		} else if (navigationMethod.equalsIgnoreCase("FIXED_WIDTH")) {
			return fixedNavigator.getKeyListPositions(stream, sourceMapping);
		} else {
			String errorMessage = "It was not possible to determine which kind of navigation method to run for the source mapping " +
					sourceMapping.getCode() + ".";
			String recommendation = "Please specify a naviagtion method for the source mapping (CSV or FIXED_WIDTH)";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}
	}

	@Override
	public Position getKeyValuePosition(InputStream stream,
			SourceMapping sourceMapping) throws ConfigurationException {
		readFileRows(stream);
		String navigationMethod = ""+sourceMapping.getNavigationMethod();
		if (navigationMethod.equalsIgnoreCase("CSV")) {
			return csvNavigator.getKeyValuePosition(stream, sourceMapping);
		} else if (navigationMethod.equalsIgnoreCase("FIXED_WIDTH")) {
			return fixedNavigator.getKeyValuePosition(stream, sourceMapping);
		} else {
			String errorMessage = "It was not possible to determine which kind of navigation method to run for the source mapping " +
					sourceMapping.getCode() + ".";
			String recommendation = "Please specify a naviagtion method for the source mapping (CSV or FIXED_WIDTH)";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}
	}
	
	@Override
	public void flush() {
		// A null fileRows makes the next call read its stream again. The fresh maps start with no
		// recorded keys.
		this.keyLists = new TreeMap<String, KeyList>();
		this.keyValues = new TreeMap<String, KeyValue>();
		this.fileRows = null;
		csvNavigator.flush();
		fixedNavigator.flush();
	}
}
