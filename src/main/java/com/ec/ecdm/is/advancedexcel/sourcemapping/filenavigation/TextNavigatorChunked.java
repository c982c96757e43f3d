/*
 * Chunked counterpart of the text navigator: it reads a CSV or fixed width text file into memory
 * once and passes each query, usually with a file position, to a chunked CSV or chunked fixed
 * width navigator picked by the source mapping's navigation method. Both sub-navigators share this
 * object's key maps and the same row array, so all queries on one file see the same rows and keys.
 * Row counts and the maximum rows per chunk come from the sub-navigators, which lets a caller step
 * through a large file one chunk at a time. Call flush() before reading another file.
 */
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
 * Responsible for navigating a text file (CSV or fixed width columns) in
 * chunks to find relevant source mappings information.
 */
public class TextNavigatorChunked extends FileNavigator implements Previewable, IFileNavigatorChunked {

	/** The log. */
	private static Logger log = Logger.getLogger(TextNavigatorChunked.class);

	/** The csv navigator. */
	private CSVNavigatorChunked csvNavigator = null;

	/** The file rows. */
	private String[] fileRows = null;

	/** The fixed navigator. */
	private FixedWidthNavigatorChunked fixedNavigator = null;

	/**
	 * The caller's status message set, also passed to both sub-navigators through the factory when
	 * they are created.
	 */
	private Set<String> statusMessages;

	/**
	 * Instantiates a new TextNavigatorChunked
	 * 
	 * @param dateFormat text data formats
	 * @param delimiter delimiter for CSV
	 * @param textQualifier the text qualifier for CSV files
	 */
	public TextNavigatorChunked(String dateFormat, String delimiter,
			String textQualifier, Set<String> statusMessages) {
		super();
		csvNavigator = NavigatorFactory.createCSVNavigatorChunked(dateFormat,
				delimiter, textQualifier, statusMessages);
		fixedNavigator = NavigatorFactory.createFixedWidthNavigatorChunked(dateFormat, statusMessages);
		// The chunked navigators are passed where CSVNavigator and FixedWidthNavigator are
		// expected, so they are subtypes of those classes and get the same shared key map objects.
		createKeyValueShares(csvNavigator, fixedNavigator);
		this.statusMessages = statusMessages;
	}

	@Override
	public Data getData(InputStream fileStream, SourceMapping sourceMapping, int filePosition)
			throws ConfigurationException {
		// Reads the rows on the first call only; after that the stream argument is ignored until
		// flush() clears the cached rows.
		readFileRows(fileStream);
		// Concatenating with "" turns a null navigation method into "null", which reaches the
		// error branch instead of throwing NullPointerException.
		String navigationMethod = ""+sourceMapping.getNavigationMethod();
		if (navigationMethod.equalsIgnoreCase("CSV")) {
			// filePosition goes to the sub-navigator unchanged; this class does no chunk
			// arithmetic of its own.
			return csvNavigator.getData(fileStream, sourceMapping, filePosition);
		} else if (navigationMethod.equalsIgnoreCase("FIXED_WIDTH")) {
			return fixedNavigator.getData(fileStream, sourceMapping, filePosition);
		} else {
			// Any method other than CSV or FIXED_WIDTH (compared ignoring case) is logged with a
			// recommendation and raised as ConfigurationException.
			String errorMessage = "It was not possible to determine which kind of navigation method to run for the source mapping " +
					sourceMapping.getCode() + ".";
			String recommendation = "Please specify a naviagtion method for the source mapping (CSV or FIXED_WIDTH)";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}

	}

	@Override
	public Data getData(InputStream fileStream, SourceMapping sourceMapping)
			throws ConfigurationException {
		return null;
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
			SourceMapping sourceMapping, int filePosition) throws ConfigurationException {
		// Same read-then-dispatch order as getData; the sub-navigator gets the rows through
		// setFileRows, because by now the stream has been read to its end.
		readFileRows(fileStream);
		String navigationMethod = ""+sourceMapping.getNavigationMethod();
		if (navigationMethod.equalsIgnoreCase("CSV")) {
			return csvNavigator.getKeyList(fileStream, sourceMapping, filePosition);
		} else if (navigationMethod
				.equalsIgnoreCase("FIXED_WIDTH")) {
			return fixedNavigator.getKeyList(fileStream, sourceMapping, filePosition);
		} else {
			String errorMessage = "It was not possible to determine which kind of navigation method to run for the source mapping " +
					sourceMapping.getCode() + ".";
			String recommendation = "Please specify a naviagtion method for the source mapping (CSV or FIXED_WIDTH)";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}
	}

	@Override
	public KeyList getKeyList(InputStream fileStream,
			SourceMapping sourceMapping) throws ConfigurationException {
		return null;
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
		// Unlike getData and getKeyList, the key value query takes no file position, so the
		// sub-navigator looks for the key value without a chunk offset.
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
	public void setCsvNavigator(CSVNavigatorChunked csvNavigator) {
		// A navigator set here does not get the shared key maps, and gets the file rows only on
		// the next read that finds fileRows null, for example after flush().
		this.csvNavigator = csvNavigator;
	}

	/**
	 * Sets the fixed navigator.
	 */
	public void setFixedNavigator(FixedWidthNavigatorChunked fixedNavigator) {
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
		// All four calls pass references, not copies: both navigators write into the same
		// keyValues and keyLists maps.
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

		// Caches the whole file in memory: if fileRows is already set, nothing is read and the
		// stream is left as it is.
		if (fileRows == null) {
			// InputStreamReader without a charset decodes with the platform default charset.
			BufferedReader br = new BufferedReader(new InputStreamReader(
					fileStream));
			ArrayList<String> stringArray = new ArrayList<String>();
			String line = "";
			// Line numbers start at 1 for messages; a debug progress line is logged at each
			// multiple of 100, such as 100 and 200.
			int lineNumber = 1;
			try {
				while ((line = br.readLine()) != null) {
					// Each line that contains a tab logs a warning, but the line is still kept and
					// reading goes on.
					if (line.contains("\t")) {
						String warningMessage = "The text file contains tabs at line number " + lineNumber +
								". A typical fixed width file should contain spaces as place holders.";
						String recommendation = "Check the file and substitute the tab with spaces.";
						SolutionLogger.warn(log, warningMessage, recommendation);
					}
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
				// fileRows stays null after a failure, so the next call tries to read again from
				// the stream it is given.
				throw new ConfigurationException(errorMessage, e);
			}

			// The same array instance goes to both navigators, so the row count seen by each
			// equals the number of lines read.
			fileRows = stringArray.toArray(new String[stringArray.size()]);
			csvNavigator.setFileRows(fileRows);
			fixedNavigator.setFileRows(fileRows);
		}
	}

	@Override
	public Set<Position> getDataPositions(InputStream stream,
			SourceMapping sourceMapping) throws ConfigurationException {
		// The preview position queries use the same read-then-dispatch order and the same rule for
		// the navigation method.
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
		// New empty maps replace this navigator's references, fileRows is cleared so the next call
		// reads a new stream, and each sub-navigator then runs its own flush.
		this.keyLists = new TreeMap<String, KeyList>();
		this.keyValues = new TreeMap<String, KeyValue>();
		this.fileRows = null;
		csvNavigator.flush();
		fixedNavigator.flush();
	}

	@Override
	public int getNumberOfRowsInfile(InputStream stream,
			SourceMapping sourceMapping) throws ConfigurationException {
		// The row count is taken from the sub-navigator after the rows are loaded; a caller can
		// compare it with getMaxRowsAtOnce() to work out how many chunks the file spans.
		readFileRows(stream);
		String navigationMethod = ""+sourceMapping.getNavigationMethod();
		if (navigationMethod.equalsIgnoreCase("CSV")) {
			return csvNavigator.getNumberOfRowsInfile(stream, sourceMapping);
		} else if (navigationMethod.equalsIgnoreCase("FIXED_WIDTH")) {
			return fixedNavigator.getNumberOfRowsInfile(stream, sourceMapping);
		} else {
			String errorMessage = "It was not possible to determine which kind of navigation method to run for the source mapping " +
					sourceMapping.getCode() + ".";
			String recommendation = "Please specify a naviagtion method for the source mapping (CSV or FIXED_WIDTH)";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}
	}

	@Override
	public int getMaxRowsAtOnce() {
		// When the CSV navigator is set, which the constructor always does, its limit is returned.
		if (csvNavigator != null) {
			return this.csvNavigator.getMaxRowsAtOnce();
		}
		if (this.fixedNavigator != null) {
			throw new RuntimeException("FixedWidth not done yet");
		}
		return 0;
	}

	@Override
	public void setMaxRowsAtOnce(int maxRowsAtOnce) {
		// The same limit is given to both sub-navigators, so either navigation method uses it.
		if (csvNavigator != null) {
			this.csvNavigator.setMaxRowsAtOnce(maxRowsAtOnce);
		}
		if (this.fixedNavigator != null) {
			this.fixedNavigator.setMaxRowsAtOnce(maxRowsAtOnce);
		}		
	}
}
