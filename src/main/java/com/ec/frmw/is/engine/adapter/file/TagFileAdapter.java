package com.ec.frmw.is.engine.adapter.file;

import com.ec.frmw.bs.xls.common.AsposeException;
import com.ec.frmw.is.engine.adapter.A_TagAdapter;
import com.ec.frmw.is.engine.adapter.I_TagAdapter;
import com.ec.frmw.is.engine.adapter.iohandlers.CSVIOHandler;
import com.ec.frmw.is.engine.adapter.iohandlers.ExcelIOHandler;
import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.InvalidRowException;
import com.ec.frmw.is.engine.model.I_CommandObject;
import com.ec.frmw.is.engine.model.I_Sample;
import com.ec.frmw.is.engine.model.I_Tag;
import com.ec.frmw.is.engine.model.I_TagStatus;
import com.ec.frmw.is.engine.model.I_TagValue;
import com.ec.frmw.is.engine.model.impl.Sample;
import com.ec.frmw.is.engine.model.impl.Tag;
import com.ec.frmw.is.engine.model.impl.TagStatus;
import com.ec.frmw.is.engine.model.impl.TagValue;
import com.ec.frmw.is.engine.util.DateHelper;
import com.ec.frmw.is.engine.util.FileOperations;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * This adapter reads tag samples from CSV and Excel files in a drop folder and serves them
 * through the I_TagAdapter interface.
 */
public class TagFileAdapter extends A_TagAdapter implements I_TagAdapter {
	/**
	 * Parameter FileFilter, gives the fileFilter of the drop folder, to make sure that only
	 * relevant files are processed.
	 */
	public static final String PARAMETER_FILE_FILTER = "FileFilter";

	/**
	 * The deafult value of quality, used if no quality column found and when converting value to
	 * samples.
	 */
	private static final String DEFAULT_QUALITY_VALUE = "0";

	/**
	 * Parameter for setting the bad folder
	 */
	public static final String PARAMETER_BAD_FOLDER = "BadFolder";

	/**
	 * Parameter for setting the completed folder
	 */
	public static final String PARAMETER_COMPLETED_FOLDER = "CompletedFolder";

	/**
	 * Parameter that gives the date format of the samples read from the files.
	 */
	public static final String PARAMETER_DATE_FORMAT = "DateFormat";

	/**
	 * Parameter used to set the decimal separator in case it is something else than default (".")
	 */
	public static final String PARAMETER_DECIMAL_SEPARATOR = "DecimalSeparator";

	/**
	 * Parameter to set the override drop folder.
	 */
	public static final String PARAMETER_DROP_FOLDER = "DropFolder";

	/**
	 * Optional parameter for ending cell path to Excel-file. It has to be in the format aa1244.
	 */
	public static final String PARAMETER_END_CELL = "EndCell";

	/**
	 * Optional parameter for ending row number for Excel-file.
	 */
	public static final String PARAMETER_END_ROW = "EndRow";

	/**
	 * Parameter for setting the error folder
	 */
	public static final String PARAMETER_ERROR_FOLDER = "ErrorFolder";

	/**
	 * Parameter to set the field separator character
	 */
	public static final String PARAMETER_FIELD_SEPARATOR = "FieldSeparator";

	/**
	 * A parameter stating if the csv-file the header row or not. Possible values are now "Y",
	 * "True", and "YES"
	 */
	public static final String PARAMETER_HEADER_ROW = "HeaderRow";

	/**
	 * Parameter for setting the column where the quality should be read
	 */
	public static final String PARAMETER_QUALITY_COLUMN_INDEX = "QualityColumnIndex";

	/**
	 * Optional parameter for starting cell path to Excel-file. It has to be in the format aa1244.
	 */
	public static final String PARAMETER_START_CELL = "StartCell";

	/**
	 * Parameter for setting the column where the tag name should be read
	 */
	public static final String PARAMETER_TAG_COLUMN_INDEX = "TagColumnIndex";

	/**
	 * Parameter for setting the column where the time stamp should be read
	 */
	public static final String PARAMETER_TIME_COLUMN_INDEX = "TimeColumnIndex";

	/**
	 * Parameter for setting the column where the value should be read
	 */
	public static final String PARAMETER_VALUE_COLUMN_INDEX = "ValueColumnIndex";

	/**
	 * Parameter to set the DST zone (ex UTC) of the samples read from the files. Can be used to change the samples times 
	 * into UTC
	 */
	public static final String PARAMETER_SAMPLE_DST = "SamplesDSTZone";

	/**
	 * Folder where bad files are moved.
	 */
	private static final String DEFAULT_BAD_FOLDER = "/bad/";

	/**
	 * Folder where processed files are moved.
	 */
	private static final String DEFAULT_COMPLETED_FOLDER = "/completed/";

	/**
	 * ECISDateFormat is the default date format setting.
	 */
	private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * The default decimal separation is ".". Can be overwritten with configuration option
	 * DecimalSeparator.
	 */
	private static final String DEFAULT_DECIMAL_SEPARATOR = ".";

	/**
	 * The base folder used as default.
	 */
	private static final String DEFAULT_DROP_FOLDER = ".";

	/**
	 * Folder where files with error are moved.
	 */
	private static final String DEFAULT_ERROR_FOLDER = "/error/";

	/**
	 * The default field separator.
	 */
	private static final String DEFAULT_FIELD_SEPARATOR = ";";

	/**
	 * Default value for quality column is -1.
	 */
	private static final String DEFAULT_QUALITY_INDEX = "-1";

	/**
	 * Default value for tag column is 0.
	 */
	private static final String DEFAULT_TAG_INDEX = "0";

	/**
	 * Default value for time column is 1.
	 */
	private static final String DEFAULT_TIME_INDEX = "1";

	/**
	 * Default value for value column is 2.
	 */
	private static final String DEFAULT_VALUE_INDEX = "2";

	private String adapterId;

	/**
	 * A variable used to store information about if and how the samples should be converted to
	 * some other DST zone.
	 */
	private String samplesDSTZone = "UTC";

	/**
	 * The map of samples. Key is tagId.
	 */
	private Map<String, List<I_Sample>> allSamples = null;

	private String badFolder = DEFAULT_BAD_FOLDER;

	private String completedFolder = DEFAULT_COMPLETED_FOLDER;

	private String dateFormat = DEFAULT_DATE_FORMAT;

	private String decimalSeparator = DEFAULT_DECIMAL_SEPARATOR;

	private String dropFolder = DEFAULT_DROP_FOLDER;

	private String endCell = null;

	/**
	 * -1 means no end row is passed to the Excel handler.
	 */
	private int endRowNumber = -1;

	private String errorFolder = DEFAULT_ERROR_FOLDER;

	/**
	 * The excel files to read
	 */
	private File[] excelFilesToRead = null;

	private String fieldSeparator = DEFAULT_FIELD_SEPARATOR;

	private String fileFilter;

	/**
	 * The files to read
	 */
	private File[] filesToRead = null;

	private boolean headerRow = false;

	protected final Logger log = Logger.getLogger(this.getClass());

	private String qualityColumnIndex = DEFAULT_QUALITY_INDEX;

	/**
	 * The SimpleDateFormat instance used to parse the date and time from the input files
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

	private String startCell = null;

	private I_TagStatus statusObject = new TagStatus();

	private String tagColumnIndex = DEFAULT_TAG_INDEX;

	/**
	 * The integer column indexes are parsed from their string fields in initializeAdapter and used
	 * when reading rows.
	 */
	private int tagColumnIndexInteger;

	private int timeColumnIndexInteger;

	private int valueColumnIndexInteger;

	private int qualityColumnIndexInteger;

	/**
	 * The tagNames, used by for instance a Security adapter to get all tag names for which it
	 * should apply roles/privileges to.
	 */
	private List<String> tagNames = null;

	private String timeColumnIndex = DEFAULT_TIME_INDEX;

	/**
	 * Used to store the value type of each column
	 */
	private Map<Integer, String> typeMap = null;

	private String valueColumnIndex = DEFAULT_VALUE_INDEX;

	/**
	 * Method converting the rows in to Sample-objects. At the same time, adds the samples to the
	 * allSamples-variable so the data can be used later.
	 * 
	 * @param rowList the rows to convert
	 * @param rowContentOrNumberFirst if true, uses the row contents (key -1) as the identifier of
	 *            an erroneous row. Otherwise null is recorded.
	 * @return a list of erroneous rows, empty if no erroneous rows
	 */
	private List<String> convertRowsToSample(List<Map<Integer, String>> rowList,
			boolean rowContentOrNumberFirst) {
		/**
		 * The errorList will contain lines/rows that should be printed to file as problematic
		 */
		List<String> errorList = new LinkedList<String>();
		String rowContentOrNumber;
		// The largest of the four column indexes. A row must have more entries than that. With the
		// defaults (0, 1, 2, -1) that means at least three.
		int minNumberOfColumns = qualityColumnIndexInteger;
		if (minNumberOfColumns < valueColumnIndexInteger) {
			minNumberOfColumns = valueColumnIndexInteger;
		}
		if (minNumberOfColumns < tagColumnIndexInteger) {
			minNumberOfColumns = tagColumnIndexInteger;
		}
		if (minNumberOfColumns < timeColumnIndexInteger) {
			minNumberOfColumns = timeColumnIndexInteger;
		}
		for (Map<Integer, String> row : rowList) {
			rowContentOrNumber = null;
			try {
				if (rowContentOrNumberFirst) {
					rowContentOrNumber = row.get(-1);
				}
				if (row.size() - (row.containsKey(-1) ? 1 : 0) > minNumberOfColumns) {
					String tagId = row.get(tagColumnIndexInteger);
					String time = row.get(timeColumnIndexInteger);
					String value = row.get(valueColumnIndexInteger);
					String quality = DEFAULT_QUALITY_VALUE;
					// The check compares the configured text with "-1", not the parsed number.
					// Otherwise every sample gets quality "0".
					if (!DEFAULT_QUALITY_INDEX.equals(qualityColumnIndex)) {
						quality = row.get(qualityColumnIndexInteger);
					}
					Date dateTime = null;
					double doubleValue = -1;
					double doubleQuality = -1;
					try {
						dateTime = sdf.parse(time);
					} catch (ParseException e) {
						throw new InvalidRowException("Cannot parse date");
					}
					// Only the first character of DecimalSeparator is used. The value is
					// normalised to '.' but kept as a string in the TagValue.
					char decimalSep = decimalSeparator.toCharArray()[0];
					value = value.replace(decimalSep, '.');
					try {
						doubleQuality = Double.parseDouble(quality);
					} catch (NumberFormatException e) {
						throw new InvalidRowException("Cannot convert quality to int");
					}
					// The time is reformatted with DateHelper's format. All later queries parse
					// time stamps with that format, not with DateFormat.
					I_Sample sample = new Sample(tagId, DateHelper.getSimpleDateFormater().format(
							dateTime), new TagValue(value));
					// The cast truncates toward zero, so quality "2.7" becomes 2 and "-0.5"
					// becomes 0.
					sample.setQuality((int) doubleQuality);
					// The sample is built before this check, but it is added only when a tag id is
					// present. Samples for one tag keep file order.
					if (tagId != null) {
						if (allSamples.containsKey(tagId)) {
							List<I_Sample> tmpList = allSamples.get(tagId);
							tmpList.add(sample);
							allSamples.put(tagId, tmpList);
						} else {
							List<I_Sample> tmpList = new LinkedList<I_Sample>();
							tmpList.add(sample);
							allSamples.put(tagId, tmpList);
						}
					} else {
						throw new InvalidRowException("Error in row");
					}
				} else {
					throw new InvalidRowException("Not enough columns");
				}
			} catch (InvalidRowException e) {
				// The row is recorded as its content under key -1, or as null when
				// rowContentOrNumberFirst is false. Its other columns are dropped.
				errorList.add(rowContentOrNumber);
			}
		}

		return errorList;
	}

	/**
	 * Utility method to create the filelist if it is not available.
	 * 
	 * @throws AdapterException in case cannot be listed
	 */
	private void createFileList() throws AdapterException {
		File startFolder = new File(dropFolder);
		if (startFolder.exists()) {
			if (startFolder.isDirectory()) {
				File[] filesAtDumpDirectory = startFolder.listFiles();
				List<File> filesToReadList = new LinkedList<File>();
				List<File> excelFilesToReadList = new LinkedList<File>();
				// Subdirectories are skipped.
				for (File file : filesAtDumpDirectory) {
					if (file.isFile()) {
						String fileName = file.getName();
						if (fileFilter != null) {
							// Plain substring match on the file name; no wildcards.
							if (fileName.indexOf(fileFilter) != -1) {
								// Case sensitive and without a dot, so "a.XLS" is read as CSV and
								// "dataxls" as Excel.
								if (fileName.endsWith("xls") || fileName.endsWith("xlsx")) {
									excelFilesToReadList.add(file);
								} else {
									filesToReadList.add(file);
								}
							}
						} else {
							if (fileName.endsWith("xls") || fileName.endsWith("xlsx")) {
								excelFilesToReadList.add(file);
							} else {
								filesToReadList.add(file);
							}
						}
					}
				}
				filesToRead = filesToReadList.toArray(new File[filesToReadList.size()]);
				excelFilesToRead = excelFilesToReadList.toArray(new File[excelFilesToReadList
						.size()]);
			} else {
				// The drop folder may also name a single file, sorted into the Excel or CSV list
				// by the same suffix rule.
				log.debug("Single file found and activated");
				String fileName = startFolder.getName();
				if (!fileName.endsWith("xls") && !fileName.endsWith("xlsx")) {
					filesToRead = new File[1];
					filesToRead[0] = startFolder;
					excelFilesToRead = new File[0];
				} else {
					excelFilesToRead = new File[1];
					excelFilesToRead[0] = startFolder;
					filesToRead = new File[0];
				}
			}

			// Having no files only logs a warning; the queries then return nothing.
			if ((filesToRead.length == 0) && (excelFilesToRead.length == 0)) {
				log.warn("No files matched the given filter. fileFilter: " + fileFilter);
			}
		} else {
			log.error("Cannot find specified path: " + startFolder);
			throw new AdapterException("Cannot find specified path " + startFolder);
		}
	}

	/**
	 * @see com.ec.frmw.is.engine.adapter.I_Adapter#finalizeAdapter()
	 */
	@Override
	public void finalizeAdapter() throws ConfigurationException, AdapterException {

	}

	/**
	 * @see com.ec.frmw.is.engine.adapter.I_Adapter#getAdapterId()
	 */
	@Override
	public String getAdapterId() {
		return adapterId;
	}

	/**
	 * @see com.ec.frmw.is.engine.adapter.I_TagAdapter#getAggregation(java.util.Map,
	 *      java.lang.String, java.lang.String, int, int)
	 */
	@Override
	public List<I_Sample> getAggregation(Map<String, Integer> tagsMap, String fromDate,
			String toDate, int resolution, int function) throws AdapterException {
		List<String> tags = new LinkedList<String>();
		tags.addAll(tagsMap.keySet());
		if (allSamples == null) {
			readSamples();
		}
		Date fromTime = null;
		Date toTime = null;
		I_Tag tagObject;
		int countOfErrors = 0;
		List<I_Sample> returnSamples = new ArrayList<I_Sample>();
		try {
			fromTime = DateHelper.getSimpleDateFormater().parse(fromDate);
			toTime = DateHelper.getSimpleDateFormater().parse(toDate);
		} catch (ParseException e1) {
			log.error("Could not parse from or to date");
			throw new AdapterException("Could not parse from or to date", e1);
		}

		for (String tag : tags) {
			countOfErrors = 0;
			tagObject = new Tag();
			tagObject.setTagId(tag);
			// A TreeMap, so buckets are produced in ascending time order.
			Map<Long, List<I_Sample>> aggValues = new TreeMap<Long, List<I_Sample>>();
			List<I_Sample> samples = allSamples.get(tag);
			if (samples != null) {
				for (I_Sample sample : samples) {
					try {
						Date sampleDate = DateHelper.getSimpleDateFormater().parse(
								sample.getTimeStamp());
						// Half-open interval: samples exactly at toDate are excluded here, while
						// getSamples includes them.
						if (sampleDate.getTime() >= fromTime.getTime()
								&& sampleDate.getTime() < toTime.getTime()) {
							// get values from the time period
							// the resolution is given in seconds, and time in millis
							int nPeriods = ((int) ((sampleDate.getTime() - fromTime.getTime()) / 1000L))
									/ (resolution);
							// The key is a second offset from fromTime, not an epoch time. The
							// output time stamps add it back to fromTime.
							Long instanceTime = new Long(nPeriods * resolution);
							List<I_Sample> instanceValues = aggValues.get(instanceTime);
							if (instanceValues == null) {
								instanceValues = new LinkedList<I_Sample>();
								aggValues.put(instanceTime, instanceValues);
							}
							instanceValues.add(sample);
						}
					} catch (ParseException e) {
						statusObject.addError(tagObject,
								"Error occured when parsing the sample date");
					}
				}
			}
			// Function codes: 1 sum, 2 time weighted average, 3 minimum, 4 maximum, 5 average. Any
			// other code returns no samples for the tag, yet the tag is still reported successful.
			if (function == 5) {
				// average
				for (Long timeInstance : aggValues.keySet()) {
					List<I_Sample> sampleList = aggValues.get(timeInstance);
					if (sampleList != null) {
						I_Sample newSample = new Sample();
						newSample.setTagId(tag);
						newSample.setTimeStamp(DateHelper.getISODate(fromTime.getTime() + (1000L * timeInstance)));
						newSample.setQuality(0);
						double sum = 0;
						double dValue = 0;
						int valuesInCalculation = 0;
						for (I_Sample sample : sampleList) {
							try {
								if (sample.getValue().isDouble()) {
									dValue = sample.getValue().getDouble();
								} else {
									dValue = Double.parseDouble(sample.getValue().getString());
								}
								sum += dValue;
								valuesInCalculation++;
							} catch (NumberFormatException e) {
								statusObject.addError(tagObject,
										"Error occured when trying to convert sample value");
								countOfErrors++;
							}
						}
						// A bucket whose values all failed to convert produces no output sample.
						if (valuesInCalculation > 0) {
							I_TagValue tagValue = new TagValue();
							tagValue.setDouble(sum / valuesInCalculation);
							newSample.setValue(tagValue);
							returnSamples.add(newSample);
						}
					}
				}
			} else if (function == 4) {
				// maximum value
				for (Long timeInstance : aggValues.keySet()) {
					List<I_Sample> sampleList = aggValues.get(timeInstance);
					if (sampleList != null) {
						I_Sample newSample = new Sample();
						newSample.setTagId(tag);
						newSample.setTimeStamp(DateHelper.getISODate(fromTime.getTime() + (1000L * timeInstance)));
						newSample.setQuality(0);
						// The value stays null until the first value converts, so a failing first
						// value does not block the rest.
						Double maxValue = null;
						int valuesInCalculation = 0;
						for (I_Sample sample : sampleList) {
							try {
								if (maxValue == null) {
									if (sample.getValue().isDouble()) {
										maxValue = sample.getValue().getDouble();
									} else {
										maxValue = Double.parseDouble(sample.getValue().getString());
									}
								} else {
									if (sample.getValue().isDouble()) {
										if (maxValue < sample.getValue().getDouble()) {
											maxValue = sample.getValue().getDouble();
										}
									} else {
										double doubleValue = Double.parseDouble(sample.getValue()
												.getString());
										if (maxValue < doubleValue) {
											maxValue = doubleValue;
										}
									}
								}
								valuesInCalculation++;
							} catch (NumberFormatException e) {
								statusObject.addError(tagObject,
										"Error occured when trying to convert sample value");
								countOfErrors++;
							}
						}
						if (valuesInCalculation > 0) {
							I_TagValue tagValue = new TagValue();
							tagValue.setDouble(maxValue);
							newSample.setValue(tagValue);
							returnSamples.add(newSample);
						}
					}
				}
			} else if (function == 3) {
				// minimum value
				for (Long timeInstance : aggValues.keySet()) {
					List<I_Sample> sampleList = aggValues.get(timeInstance);
					if (sampleList != null) {
						I_Sample newSample = new Sample();
						newSample.setTagId(tag);
						newSample.setTimeStamp(DateHelper.getISODate(fromTime.getTime() + (1000L * timeInstance)));
						newSample.setQuality(0);
						Double minValue = null;
						int valuesInCalculation = 0;
						for (I_Sample sample : sampleList) {
							try {
								if (minValue == null) {
									if (sample.getValue().isDouble()) {
										minValue = sample.getValue().getDouble();
									} else {
										minValue = Double.parseDouble(sample.getValue().getString());
									}
								} else {
									if (sample.getValue().isDouble()) {
										if (minValue > sample.getValue().getDouble()) {
											minValue = sample.getValue().getDouble();
										}
									} else {
										double doubleValue = Double.parseDouble(sample.getValue()
												.getString());
										if (minValue > doubleValue) {
											minValue = doubleValue;
										}
									}
								}
								valuesInCalculation++;
							} catch (NumberFormatException e) {
								statusObject.addError(tagObject,
										"Error occured when trying to convert sample value");
								countOfErrors++;
							}
						}
						if (valuesInCalculation > 0) {
							I_TagValue tagValue = new TagValue();
							tagValue.setDouble(minValue);
							newSample.setValue(tagValue);
							returnSamples.add(newSample);
						}
					}
				}
			} else if (function == 2) {
				// time weighted average
				for (Long timeInstance : aggValues.keySet()) {
					List<I_Sample> sampleList = aggValues.get(timeInstance);
					// The list is sorted by I_Sample's own ordering before weighting. The weights
					// are only non-negative if that ordering follows the time stamps.
					Collections.sort(sampleList);
					if (sampleList != null) {
						I_Sample newSample = new Sample();
						newSample.setTagId(tag);
						newSample.setTimeStamp(DateHelper.getISODate(fromTime.getTime() + (1000L * timeInstance)));
						newSample.setQuality(0);
						Double avgValue = new Double(0);
						Date previousDate = null;
						long millis = 0;
						I_Sample previousSample = null;
						Double valueContribution = new Double(0);
						int valuesInCalculation = 0;

						try {
							long millisWeight;
							for (I_Sample sample : sampleList) {
								// Each sample's value is weighted by the time until the next
								// sample, and the last one by the time until the bucket end.
								// Example for a 300 s bucket at 00:00:00: value 10 at 00:00:00 and
								// 20 at 00:02:00 give (10*120000 + 20*180000) / 300000 = 16.
								if (previousSample != null) {
									Date currentDate = DateHelper.getSimpleDateFormater().parse(
											sample.getTimeStamp());
									millisWeight = currentDate.getTime() - previousDate.getTime();
									try {
										if (sample.getValue().isDouble()) {
											valueContribution = previousSample.getValue()
													.getDouble() * millisWeight;
										} else {
											valueContribution = Double.parseDouble(previousSample
													.getValue().getString())
													* millisWeight;
										}
										millis += millisWeight;
										avgValue += valueContribution;
										// previousDate only advances when the value converts.
										// After a failure, the next weight also spans the skipped
										// interval.
										previousDate = currentDate;
										valuesInCalculation++;
									} catch (NumberFormatException e) {
										statusObject
												.addError(tagObject,
														"Error occured as the input string value cannot be parsed as number.");
										countOfErrors++;
									}
								} else {
									previousDate = DateHelper.getSimpleDateFormater().parse(
											sample.getTimeStamp());
									valuesInCalculation++;
								}
								previousSample = sample;
							}

							// The last values contribution
							millisWeight = fromTime.getTime() + (1000L * (timeInstance + resolution))
									- previousDate.getTime();
							try {
								if (previousSample.getValue().isDouble()) {
									valueContribution = previousSample.getValue().getDouble()
											* millisWeight;
								} else {
									valueContribution = Double.parseDouble(previousSample
											.getValue().getString())
											* millisWeight;
								}
								avgValue += valueContribution;
								millis += millisWeight;
								// The divisor runs from the first sample in the bucket to the
								// bucket end, not from the bucket start. A bucket whose first
								// sample is at 00:01:00 divides by 240000 ms when resolution is
								// 300.
								avgValue = avgValue / millis;
								valuesInCalculation++;
							} catch (NumberFormatException e) {
								statusObject.addError(tagObject,
										"Error occured when trying to convert sample value");
								countOfErrors++;
								if (millis > 0) {
									avgValue = avgValue / millis;
								} else {
									valuesInCalculation = 0;
								}
							}
						} catch (ParseException e) {
							// Unlike the other functions, a date that cannot be parsed here aborts
							// the whole call rather than being recorded per tag.
							throw new AdapterException("Could not interpret date", e);
						}
						if (valuesInCalculation > 0) {
							I_TagValue tagValue = new TagValue();
							tagValue.setDouble(avgValue);
							newSample.setValue(tagValue);
							returnSamples.add(newSample);
						}
					}
				}
			} else if (function == 1) {
				// sum
				for (Long timeInstance : aggValues.keySet()) {
					List<I_Sample> sampleList = aggValues.get(timeInstance);
					if (sampleList != null) {
						I_Sample newSample = new Sample();
						newSample.setTagId(tag);
						newSample.setTimeStamp(DateHelper.getISODate(fromTime.getTime() + (1000L * timeInstance)));
						newSample.setQuality(0);
						Double sumValue = new Double(0);
						int valuesInCalculation = 0;
						for (I_Sample sample : sampleList) {
							try {
								if (sample.getValue().isDouble()) {
									sumValue += sample.getValue().getDouble();
								} else {
									sumValue += Double.parseDouble(sample.getValue().getString());
								}
								valuesInCalculation++;
							} catch (NumberFormatException e) {
								statusObject.addError(tagObject,
										"Error occured when trying to convert sample value");
								countOfErrors++;
							}
						}
						if (valuesInCalculation > 0) {
							I_TagValue tagValue = new TagValue();
							tagValue.setDouble(sumValue);
							newSample.setValue(tagValue);
							returnSamples.add(newSample);
						}
					}
				}
			}
			// countOfErrors is reset per tag, and a tag is reported successful only if none of its
			// values failed.
			if (countOfErrors == 0) {
				statusObject.addSuccessful(tagObject);
			}
		}
		return returnSamples;
	}

	/**
	 * Not implemented in this adapter
	 */
	@Override
	public I_CommandObject[] getCommands() {
		return null;
	}

	/**
	 * @see com.ec.frmw.is.engine.adapter.I_TagAdapter#getLatest(java.util.Map, java.lang.String)
	 */
	@Override
	public List<I_Sample> getLatest(Map<String, Integer> tagsMap, String beforeTime)
			throws AdapterException {
		List<String> tags = new LinkedList<String>();
		tags.addAll(tagsMap.keySet());
		if (allSamples == null) {
			readSamples();
		}
		Date beforeDate = null;
		try {
			beforeDate = DateHelper.getSimpleDateFormater().parse(beforeTime);
		} catch (ParseException e1) {
			log.error("Could not parse from or to date");
			throw new AdapterException("Could not parse from or to date", e1);
		}
		// Reset for each requested tag, so one sample at most is returned per tag: the latest
		// strictly before beforeTime. On equal times the first one found is kept.
		List<I_Sample> latestSamples = new LinkedList<I_Sample>();
		I_Sample beforeSample = null;
		Date currentBeforeDate = null;
		for (String tag : tags) {
			beforeSample = null;
			currentBeforeDate = null;
			I_Tag tagObject;
			List<I_Sample> samples = allSamples.get(tag);
			if (samples != null) {
				for (I_Sample sample : samples) {
					try {
						Date sampleDate = DateHelper.getSimpleDateFormater().parse(
								sample.getTimeStamp());
						if (sampleDate.getTime() < beforeDate.getTime()) {
							if (currentBeforeDate != null) {
								if (sampleDate.after(currentBeforeDate)) {
									beforeSample = sample;
									currentBeforeDate = sampleDate;
								}
							} else {
								currentBeforeDate = sampleDate;
								beforeSample = sample;
							}
						}
					} catch (ParseException e) {
						tagObject = new Tag();
						tagObject.setTagId(tag);
						statusObject.addError(tagObject, "Error occured when parsing the sample date");
					} catch (NumberFormatException e) {
						tagObject = new Tag();
						tagObject.setTagId(tag);
						statusObject.addError(tagObject, "Error occured when parsing the sample date");
					}
				}
			}
			if (beforeSample != null) {
				latestSamples.add(beforeSample);
			}
		}
		return latestSamples;
	}

	/**
	 * @see com.ec.frmw.is.engine.adapter.I_TagAdapter#getSamples(java.util.Map,
	 *      java.lang.String, java.lang.String)
	 */
	@Override
	public List<I_Sample> getSamples(Map<String, Integer> tagsMap, String fromDate, String toDate)
			throws AdapterException {
		List<String> tags = new LinkedList<String>();
		tags.addAll(tagsMap.keySet());
		if (allSamples == null) {
			readSamples();
		}
		List<I_Sample> filteredSamples = new ArrayList<I_Sample>();
		Date fromTime = null;
		Date toTime = null;
		I_Tag tagObject;
		int countOfErrors = 0;
		try {
			fromTime = DateHelper.getSimpleDateFormater().parse(fromDate);
			toTime = DateHelper.getSimpleDateFormater().parse(toDate);
		} catch (ParseException e1) {
			log.error("Could not parse from or to date");
			throw new AdapterException("Could not parse from or to date", e1);
		}

		for (String tag : tags) {
			countOfErrors = 0;
			tagObject = new Tag();
			tagObject.setTagId(tag);
			List<I_Sample> samples = allSamples.get(tag);
			if (samples != null) {
				for (I_Sample sample : samples) {
					try {
						// The per-tag list only holds samples keyed by that tag id, so this check
						// does not exclude any of them.
						if (tags.contains(sample.getTagId())) {
							Date sampleDate = DateHelper.getSimpleDateFormater().parse(
									sample.getTimeStamp());
							// Both ends are inclusive here.
							if (sampleDate.getTime() >= fromTime.getTime()
									&& sampleDate.getTime() <= toTime.getTime()) {
								filteredSamples.add(sample);
							}
						}
					} catch (ParseException e2) {
						statusObject.addError(tagObject, "Error occured when parsing the sample date");
						countOfErrors++;
					}
				}
			}
			if (countOfErrors == 0) {
				statusObject.addSuccessful(tagObject);
			}
		}

		return filteredSamples;
	}

	/**
	 * @see com.ec.frmw.is.engine.adapter.I_Adapter#getStatus()
	 */
	@Override
	public I_TagStatus getStatus() {
		// The collected status is handed over once and a fresh one started, so each error is
		// reported only once.
		I_TagStatus resultStatus = statusObject;
		statusObject = new TagStatus();
		return resultStatus;
	}

	/**
	 * The tagNames, used by for instance a Security adapter to get all tag names for which it
	 * should apply roles/privileges to.
	 * 
	 * @see com.ec.frmw.is.engine.adapter.I_TagAdapter#getTagList(String) Returns all tags read
	 *      from the files if the filter is null, tags containing the filter text if the filter
	 *      has wildcards ("%", "?", "*"), and otherwise only the tag equal to the filter
	 */
	@Override
	public List<String> getTagList(String tagFilter) throws AdapterException {
		if (allSamples == null) {
			readSamples();
		}
		// The list is rebuilt on every call. Keys come from a TreeMap, so names are returned
		// sorted.
		tagNames = new ArrayList<String>();
		for (String tagName : allSamples.keySet()) {
			if (tagFilter != null) {
				if (tagFilter.indexOf("%") != -1 || tagFilter.indexOf("?") != -1
						|| tagFilter.indexOf("*") != -1) {
					// All wildcard characters are removed and the rest is matched as a substring.
					// "ab*cd" matches any name containing "abcd", whatever the wildcard's
					// position.
					String manipulatedTagFilter = tagFilter.replace("*", "");
					manipulatedTagFilter = manipulatedTagFilter.replace("?", "");
					manipulatedTagFilter = manipulatedTagFilter.replace("%", "");
					if (tagName.indexOf(manipulatedTagFilter) != -1) {
						if (!tagNames.contains(tagName)) {
							tagNames.add(tagName);
						}
					}
				} else {
					if (tagName.equals(tagFilter)) {
						if (!tagNames.contains(tagName)) {
							tagNames.add(tagName);
						}
					}
				}
			} else {
				if (!tagNames.contains(tagName)) {
					tagNames.add(tagName);
				}
			}
		}
		return tagNames;
	}

	/**
	 * @see com.ec.frmw.is.engine.adapter.I_Adapter#initializeAdapter(java.util.Map, java.util.Map)
	 */
	@Override
	public void initializeAdapter(Map<String, Object> inParameters,
			Map<String, Object> adapterAttributes) throws ConfigurationException, AdapterException {
		typeMap = new HashMap<Integer, String>();
		// Copied into a TreeMap. Lookups below are exact and case sensitive.
		Map<String, Object> parameters = new TreeMap<String, Object>();
		Set<String> keySet = inParameters.keySet();
		for (String key : keySet) {
			parameters.put(key, inParameters.get(key));
		}
		if (parameters.containsKey(PARAMETER_FILE_FILTER)) {
			fileFilter = (String) parameters.get(PARAMETER_FILE_FILTER);
		}
		// Drop, bad, error and completed folders are all required. The DEFAULT_*_FOLDER values are
		// never used once initialisation succeeds.
		if (parameters.containsKey(PARAMETER_DROP_FOLDER)) {
			dropFolder = (String) parameters.get(PARAMETER_DROP_FOLDER);
		} else {
			throw new ConfigurationException("Parameter: " + PARAMETER_DROP_FOLDER
					+ " needs to be set");
		}

		if (parameters.containsKey(PARAMETER_BAD_FOLDER)) {
			badFolder = (String) parameters.get(PARAMETER_BAD_FOLDER);
		} else {
			throw new ConfigurationException("Parameter: " + PARAMETER_BAD_FOLDER
					+ " needs to be set");
		}

		if (parameters.containsKey(PARAMETER_ERROR_FOLDER)) {
			errorFolder = (String) parameters.get(PARAMETER_ERROR_FOLDER);
		} else {
			throw new ConfigurationException("Parameter: " + PARAMETER_ERROR_FOLDER
					+ " needs to be set");
		}

		if (parameters.containsKey(PARAMETER_COMPLETED_FOLDER)) {
			completedFolder = (String) parameters.get(PARAMETER_COMPLETED_FOLDER);
		} else {
			throw new ConfigurationException("Parameter: " + PARAMETER_COMPLETED_FOLDER
					+ " needs to be set");
		}

		if (parameters.containsKey(PARAMETER_DECIMAL_SEPARATOR)) {
			decimalSeparator = (String) parameters.get(PARAMETER_DECIMAL_SEPARATOR);
		}
		if (parameters.containsKey(PARAMETER_VALUE_COLUMN_INDEX)) {
			valueColumnIndex = (String) parameters.get(PARAMETER_VALUE_COLUMN_INDEX);
		}
		if (parameters.containsKey(PARAMETER_TAG_COLUMN_INDEX)) {
			tagColumnIndex = (String) parameters.get(PARAMETER_TAG_COLUMN_INDEX);
		}
		if (parameters.containsKey(PARAMETER_TIME_COLUMN_INDEX)) {
			timeColumnIndex = (String) parameters.get(PARAMETER_TIME_COLUMN_INDEX);
		}
		if (parameters.containsKey(PARAMETER_QUALITY_COLUMN_INDEX)) {
			qualityColumnIndex = (String) parameters.get(PARAMETER_QUALITY_COLUMN_INDEX);
		}
		if (parameters.containsKey(PARAMETER_DATE_FORMAT)) {
			dateFormat = (String) parameters.get(PARAMETER_DATE_FORMAT);
			// The parser is rebuilt only when DateFormat is given; otherwise the default pattern
			// stays.
			sdf = new SimpleDateFormat(dateFormat);
		}
		if (parameters.containsKey(PARAMETER_SAMPLE_DST)) {
			samplesDSTZone = (String) parameters.get(PARAMETER_SAMPLE_DST);
			log.info("Parameter " + PARAMETER_SAMPLE_DST + " is set to "
					+ parameters.get(PARAMETER_SAMPLE_DST)
					+ ". ECIS use java class TimeZone, and this code "
					+ "results in the following timezone getting used: "
					+ TimeZone.getTimeZone(samplesDSTZone)
					+ ". If this is not correct, please check javadoc for TimeZone and enter a valid zone. ");
		}

		if (parameters.containsKey(PARAMETER_HEADER_ROW)) {
			String value = (String) parameters.get(PARAMETER_HEADER_ROW);
			if ("Y".equalsIgnoreCase(value) || "True".equalsIgnoreCase(value)
					|| "Yes".equalsIgnoreCase(value)) {
				headerRow = true;
			} else {
				headerRow = false;
			}
		}

		if (parameters.containsKey(PARAMETER_FIELD_SEPARATOR)) {
			fieldSeparator = (String) parameters.get(PARAMETER_FIELD_SEPARATOR);
			// Compared with the decimal separator already set above, so DecimalSeparator must be
			// handled before this step.
			if (fieldSeparator.equals(decimalSeparator)) {
				log.error("The field separator cannot be the same as the decimal separator");
				throw new ConfigurationException(
						"The field separator cannot be the same as the decimal separator");
			}
		}

		if (parameters.containsKey(PARAMETER_START_CELL)) {
			startCell = (String) parameters.get(PARAMETER_START_CELL);
		}
		if (parameters.containsKey(PARAMETER_END_CELL)) {
			endCell = (String) parameters.get(PARAMETER_END_CELL);
		}
		if (parameters.containsKey(PARAMETER_END_ROW)) {
			try {
				// -1 is the "not set" value checked before passing the end row to the Excel
				// handler.
				endRowNumber = Integer.parseInt((String) parameters.get(PARAMETER_END_ROW));
			} catch (NumberFormatException e) {
				throw new ConfigurationException("End row has wrong format, please give as a integer");
			}
		}

		try {
			tagColumnIndexInteger = Integer.parseInt(tagColumnIndex);
			timeColumnIndexInteger = Integer.parseInt(timeColumnIndex);
			valueColumnIndexInteger = Integer.parseInt(valueColumnIndex);
			qualityColumnIndexInteger = Integer.parseInt(qualityColumnIndex);
			// If two columns share an index, the later put decides that column's type.
			typeMap.put(new Integer(tagColumnIndexInteger), "String");
			typeMap.put(new Integer(timeColumnIndexInteger), "Date");
			typeMap.put(new Integer(valueColumnIndexInteger), "String");
			typeMap.put(new Integer(qualityColumnIndexInteger), "Double");
		} catch (NumberFormatException e) {
			throw new ConfigurationException("Error in column indexes: ", e);
		}
		// Folders are checked and created before listing. The file list is fixed here, so files
		// dropped later are not seen by this instance.
		validateFolders();
		createFileList();

	}

	/**
	 * Sets all the samples from files to the allSamples-variables. Any previous read samples are
	 * cleared. After this, converts to correct DST
	 */
	private void readSamples() throws AdapterException {
		// Reading moves every listed file out of the drop folder. The result is kept and reused by
		// all later queries until this runs again.
		allSamples = new TreeMap<String, List<I_Sample>>();
		readSamplesFromFile();
		readSamplesFromExcelFile();
		// Conversion is skipped for "UTC" in any letter case.
		if(!"UTC".equalsIgnoreCase(samplesDSTZone)) {
			changeSamplesToUTC();
		}
	}

	/**
	 * Changes the timestamps to UTC
	 */
	private void changeSamplesToUTC() throws AdapterException {
		// This local formatter reads time stamps in the configured zone. TimeZone.getTimeZone
		// falls back to GMT for an unknown id, which is why the id is logged at initialisation.
		SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone(samplesDSTZone));
		// This formatter writes in UTC.
		SimpleDateFormat utcsdf = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
		utcsdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Set<String> keySet = allSamples.keySet();
		for(String key : keySet) {
			List<I_Sample> sampleList = allSamples.get(key);
			for(I_Sample sample : sampleList) {
				String time = sample.getTimeStamp();
				try {
					Date date = new Date(sdf.parse(time).getTime());
					String newTime = utcsdf.format(date);
					sample.setTimeStamp(newTime);
				} catch (ParseException e) {
					log.error("Caught ParseException while trying to adjust timestamps to UTC: ", e);
					throw new AdapterException("Caught ParseException while trying to adjust timestamps to UTC: ", e);
				}
			}
		}
	}

	private void readSamplesFromExcelFile() throws AdapterException {
		ExcelIOHandler exHandler = new ExcelIOHandler();
		if (startCell != null) {
			exHandler.setStartCell(startCell);
		}
		if (endCell != null) {
			exHandler.setEndCell(endCell);
		}
		if (endRowNumber != -1) {
			exHandler.setEndRowNumber(endRowNumber);
		}
		for (File file : excelFilesToRead) {
			log.info("Processing file: " + file.getAbsolutePath());
			try {
				List<Map<Integer, String>> rowList = exHandler.readSamplesFromExcelFile(file, true,
						typeMap, headerRow);
				// Colons from the time stamp are replaced so the name is usable as a file name.
				// The stamp prefix keeps repeated names apart.
				Date currentTime = new Date(System.currentTimeMillis());
				String currTime = DateHelper.getSimpleDateFormater().format(currentTime);
				currTime = currTime.replace(':', '_');
				String errorFileName = errorFolder + File.separator + currTime
						+ file.getName();
				File errorFile = new File(errorFileName);
				/**
				 * Contains the erroneous rows/lines that are converted to sample. The erroneous
				 * rows coming from the exHandler are also added to this list.
				 */
				List<String> errorList = convertRowsToSample(rowList, true);

				/**
				 * Erroneous rows reported by the Excel handler.
				 */
				List<String> tmpErrorList = exHandler.getErrorRows();
				errorList.addAll(tmpErrorList);
				if (errorList.size() > 0) {
					I_Tag tag = new Tag();
					// A per-file pseudo tag, so file-level errors appear in the status next to
					// real tags.
					tag.setTagId("SPECIAL_TAG_FILE_ERROR" + file.getName());
					statusObject.addError(tag, "Errors found in file " + file.getName()
							+ ". Please check error folder for details");
					// An IOException while writing the error file is caught below and moves the
					// file to the bad folder. The samples from its rows are already in allSamples
					// by then.
					exHandler.writeErrorListToFile(errorFile, errorList);
				}
				try {
					String fileName = currTime + file.getName();
					File completedFile = new File(completedFolder + File.separator + fileName);
					// Files with row errors are still moved to the completed folder. Only read
					// failures send a file to the bad folder.
					FileOperations.moveFile(file, completedFile);
				} catch (Exception ex) {
					// A failed move aborts reading the remaining files. Samples already read stay
					// in allSamples.
					throw new AdapterException(
							"Error when trying to copy file to completedFiles: " + file.getName(),
							ex);
				}

			} catch (IOException e) {
				// The file is moved to the bad folder and reading continues with the next file.
				handleException( file);
			} catch (AsposeException e) {
				handleException( file);
			}
		}
	}

	/**
	 * Moves the specified file to bad folder
	 */
	private void handleException( File file) throws AdapterException {
		try {
			Date currentTime = new Date(System.currentTimeMillis());
			String currTime = DateHelper.getSimpleDateFormater().format(currentTime);
			currTime = currTime.replace(':', '_');
			String fileName = currTime + file.getName();
			File badFile = new File(badFolder + File.separator + fileName);
			// The bad name is the current time stamp plus the original file name, as for the
			// completed folder.
			FileOperations.moveFile(file, badFile);				
		} catch (Exception ex) {
			// A failed move ends the whole read, because the exception leaves the file loop.
			throw new AdapterException("Error when trying to copy file to badFiles: "
					+ file.getName(), ex);
		}
	}


	private void readSamplesFromFile() throws AdapterException {
		CSVIOHandler csvHandler = new CSVIOHandler();
		csvHandler.setFieldSeparator(fieldSeparator);
		for (File file : filesToRead) {
			log.info("Processing file: " + file.getAbsolutePath());
			try {
				List<Map<Integer, String>> rowList = csvHandler.readSamplesFromFile(file,
						headerRow, fieldSeparator);
				/**
				 * Contains the erroneous rows/lines that are converted to sample. The erroneous
				 * rows coming from the csvHandler are also added to this list.
				 */
				List<String> errorList = convertRowsToSample(rowList, true);

				/**
				 * Erroneous rows reported by the CSV handler, already formatted as Strings.
				 */
				List<String> tmpErrorList = csvHandler.getErrorRows();

				errorList.addAll(tmpErrorList);
				if (errorList.size() > 0) {
					I_Tag tag = new Tag();
					tag.setTagId("SPECIAL_TAG_FILE_ERROR" + file.getName());
					statusObject.addError(tag, "Errors found in file " + file.getName()
							+ ". Please check error folder for details");
					Date currentTime = new Date(System.currentTimeMillis());
					String currTime = DateHelper.getSimpleDateFormater().format(currentTime);
					currTime = currTime.replace(':', '_');
					String errorFileName = errorFolder + File.separator + currTime
							+ file.getName();
					File errorFile = new File(errorFileName);
					csvHandler.writeErrorListToFile(errorFile, errorList);
				}

				try {
					Date currentTime = new Date(System.currentTimeMillis());
					String currTime = DateHelper.getSimpleDateFormater().format(currentTime);
					currTime = currTime.replace(':', '_');
					String fileName = currTime + file.getName();
					File completedFile = new File(completedFolder + File.separator + fileName);
					FileOperations.moveFile(file, completedFile);
				} catch (Exception ex) {
					throw new AdapterException(
							"Error when trying to copy file to completedFiles: " + file.getName(),
							ex);
				}

			} catch (IOException e) {
				handleException( file);
			}

		}

	}

	/**
	 * @see com.ec.frmw.is.engine.adapter.I_Adapter#setAdapterId(java.lang.String)
	 */
	@Override
	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	/**
	 * Utility method to validate the intputed folders exist.
	 * 
	 * @throws ConfigurationException in case configured paths are not valid.
	 */
	private void validateFolders() throws ConfigurationException {
		// if the folders do not exist create them
		if (completedFolder != null) {
			File tmpFolder = new File(completedFolder);
			if (!tmpFolder.exists()) {
				// mkdir creates only the last level, so the parent directory must already exist.
				if (!tmpFolder.mkdir()) {
					throw new ConfigurationException("completedFolder: " + completedFolder
							+ " does not exist and could not be created");
				}
			}
		}

		if (badFolder != null) {
			File tmpFolder = new File(badFolder);
			if (!tmpFolder.exists()) {
				if (!tmpFolder.mkdir()) {
					throw new ConfigurationException("badFolder: " + badFolder
							+ " does not exist and could not be created");
				}
			}
		}

		if (errorFolder != null) {
			File tmpFolder = new File(errorFolder);
			if (!tmpFolder.exists()) {
				if (!tmpFolder.mkdir()) {
					throw new ConfigurationException("errorFolder: " + errorFolder
							+ " does not exist and could not be created");
				}
			}
		}

		if (dropFolder != null) {
			// The drop folder is never created; it must already exist.
			File tmpFolder = new File(dropFolder);
			if (!tmpFolder.exists()) {
				throw new ConfigurationException("dropFolder: " + dropFolder
						+ " does not exist. Please give a valid dropFolder");
			}
		}
	}
}
