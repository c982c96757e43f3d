/*
 * Extracts key lists and typed data ranges from CSV content in chunks, so a large range can be
 * read one slice at a time. Each public call reads the stream into the inherited csvData buffer
 * and, when the mapping has an origin, resets the inherited currentPosition to it. It then
 * resolves the UPPER_LEFT and LOWER_RIGHT path commands in order, each relative to the previous
 * result. getKeyList shifts the range start by the chunk offset, stops once max_rows_at_once keys
 * are collected, and stores the keys in keyLists under the mapping code. getData later sizes its
 * own range from those stored key lists, so the referenced key lists must be built first.
 * getNumberOfRowsInfile counts every key in the unshifted range.
 */
package com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation;

import com.ec.ecdm.is.advancedexcel.sourcemapping.model.Data;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.DataRow;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.KeyList;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.Position;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMapping;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMappingPath;
import com.ec.ecdm.is.advancedexcel.sourcemapping.preview.Previewable;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;

import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Adds chunk offsets to the inherited CSV navigation. The buffer, key lists, limit and positions
 * it uses are all inherited fields, so successive calls on one instance share them.
 */
public class CSVNavigatorChunked extends CSVNavigator implements Previewable, IFileNavigatorChunked {

    /**
     * Shared by all instances; used both directly and through SolutionLogger for the error and
     * warning paths.
     */
    private static Logger log = Logger.getLogger(CSVNavigatorChunked.class);


    /**
     * All parsing settings and the status message set go to CSVNavigator; this subclass keeps no
     * instance state of its own.
     */
    public CSVNavigatorChunked(String dateFormat, String delimiter, String textQualifier, Set<String> statusMessages) {
        super(dateFormat, delimiter, textQualifier, statusMessages);
    }

    @Override
    public KeyList getKeyList(InputStream fileStream, SourceMapping sourceMapping, int filePosition) throws ConfigurationException {
        // The stream is read and the buffer refreshed on every call, and the navigation below
        // works only on the csvData that these two calls prepare.
        readFileRows(fileStream);

        updateCSVBuffer();

        if (log.isDebugEnabled()) {
            log.debug("Building key list " + sourceMapping.getCode());
            log.debug("Number of lines in csvData " + csvData.getNumberLines());
        }

        List<SourceMappingPath> paths = sourceMapping.getPaths();
        KeyList keyList = new KeyList();
        CSVPosition currentUpperLeftPosition = null;
        CSVPosition currentLowerRightPosition = null;
        CSVPosition originalUpperLeftPosition = null;

        String origin = sourceMapping.getPathOrigin();
        // Without an origin, navigation starts from whatever currentPosition an earlier call left,
        // because this inherited field is not reset here.
        if (origin != null) {
            currentPosition = setOrigin(origin);
        }

        // Paths are applied in list order, each command relative to the last resolved cell, so a
        // later UPPER_LEFT or LOWER_RIGHT replaces an earlier one of the same type.
        for (SourceMappingPath path : paths) {
            if ("UPPER_LEFT".equals(path.getType())) {
                currentUpperLeftPosition = getUpperLeftPositionByCommand(path, sourceMapping.getCode(), currentPosition);
                currentPosition = currentUpperLeftPosition;
            }
            if ("LOWER_RIGHT".equals(path.getType())) {
                // The upper-left in effect when the lower-right is resolved is kept as the base
                // for the chunk shift, since currentPosition is about to move away from it.
                originalUpperLeftPosition = currentUpperLeftPosition;
                currentLowerRightPosition = getLowerRightPositionByCommand(path, sourceMapping.getCode(), currentPosition);
                currentPosition = currentLowerRightPosition;
            }
        }

        boolean rowList = true;

        // Both corners are required; if either is missing, control falls through to the
        // ConfigurationException below.
        if (currentUpperLeftPosition != null && currentLowerRightPosition != null) {
            int upperRowIndex = currentUpperLeftPosition.line;
            int upperColumnIndex = currentUpperLeftPosition.column;
            int lowerRowIndex = currentLowerRightPosition.line;
            int lowerColumnIndex = currentLowerRightPosition.column;


            // Shift the start of the range by the chunk offset along the key direction
            currentPosition = originalUpperLeftPosition;
            // A range wider than one column is read as keys across a single line. Equal columns,
            // or an upper column past the lower one, mean keys down a single column. The offset
            // goes in the first MOVE argument for the across case and in the second for the down
            // case.
            if (upperColumnIndex < lowerColumnIndex) {
                rowList = false;
                currentUpperLeftPosition = getCellByCommand(sourceMapping.getCode(), "MOVE", "" + filePosition, "0", "", currentPosition);
            } else {
                currentUpperLeftPosition = getCellByCommand(sourceMapping.getCode(), "MOVE", "0", "" + filePosition, "", currentPosition);
            }
            // Only the start moves and the lower bounds stay at the path's lower-right, so later
            // chunks read a shorter remainder of the same range.
            upperRowIndex = currentUpperLeftPosition.line;
            upperColumnIndex = currentUpperLeftPosition.column;


            // Only cells present in the line map are counted, so gaps in the range don't use up
            // the chunk size.
            int count = 0;
            if (rowList) {
                for (int i = upperRowIndex; i <= lowerRowIndex; i++) {
                    Map<Integer, String> values = csvData.getValues(i);

                    if (values != null) {
                        String keyValue = values.get(upperColumnIndex);
                        if (keyValue != null) {
                            addToKeyList(keyList, keyValue, sourceMapping.getValueType());
                            count++;
                            // The increment comes before the >= test, so a limit of zero or less
                            // still yields one key before stopping.
                            if (count >= max_rows_at_once) {
                                break;
                            }
                        }
                    }
                }
            } else {
                // In the across case only the shifted start line is read, and a missing line gives
                // an empty key list.
                Map<Integer, String> values = csvData.getValues(upperRowIndex);
                if (values != null) {
                    for (int i = upperColumnIndex; i <= lowerColumnIndex; i++) {
                        String keyValue = values.get(i);
                        if (keyValue != null) {
                            addToKeyList(keyList, keyValue, sourceMapping.getValueType());
                            count++;
                            if (count >= max_rows_at_once) {
                                break;
                            }
                        }
                    }
                }
            }
            // Stored under the mapping code so that getData can find it when an EC key names this
            // code after ROWS: or COLUMNS:.
            keyLists.put(sourceMapping.getCode(), keyList);
            // The stored upper-left is the shifted start, while the stored lower-right is the
            // corner resolved from the paths.
            this.currentUpperLeftPosition = new Position(currentUpperLeftPosition.line, currentUpperLeftPosition.column);
            this.currentLowerRightPosition = new Position(currentLowerRightPosition.line, currentLowerRightPosition.column);

            return keyList;
        }

        String errorMessage = "Cannot extract key list due to missing upper left or lower right position.";
        String recommendation = "Please check that the configuration contains a valid range (upper left - lower right) due to the source file content.";

        SolutionLogger.error(log, errorMessage, recommendation);

        throw new ConfigurationException(errorMessage);
    }


    @Override
    public KeyList getKeyList(InputStream fileStream, SourceMapping sourceMapping) throws ConfigurationException {
        // Returns no key list; only the overload that takes a file position builds one.
        return null;
    }

    /**
     * Counts keys over the whole resolved range. Unlike getKeyList, it does not shift the start,
     * does not cap the count by max_rows_at_once, and leaves keyLists and the stored corner
     * positions untouched.
     */
    @Override
    public int getNumberOfRowsInfile(InputStream fileStream, SourceMapping sourceMapping) throws ConfigurationException {

        readFileRows(fileStream);

        updateCSVBuffer();

        if (log.isDebugEnabled()) {
            log.debug("Building key list " + sourceMapping.getCode());
            log.debug("Number of lines in csvData " + csvData.getNumberLines());
        }

        List<SourceMappingPath> paths = sourceMapping.getPaths();
        CSVPosition currentUpperLeftPosition = null;
        CSVPosition currentLowerRightPosition = null;

        String origin = sourceMapping.getPathOrigin();
        if (origin != null) {
            currentPosition = setOrigin(origin);
        }

        for (SourceMappingPath path : paths) {
            if ("UPPER_LEFT".equals(path.getType())) {
                currentUpperLeftPosition = getUpperLeftPositionByCommand(path, sourceMapping.getCode(), currentPosition);
                currentPosition = currentUpperLeftPosition;
            }
            if ("LOWER_RIGHT".equals(path.getType())) {
                currentLowerRightPosition = getLowerRightPositionByCommand(path, sourceMapping.getCode(), currentPosition);
                currentPosition = currentLowerRightPosition;
            }
        }

        boolean rowList = true;

        if (currentUpperLeftPosition != null && currentLowerRightPosition != null) {
            int upperRowIndex = currentUpperLeftPosition.line;
            int upperColumnIndex = currentUpperLeftPosition.column;
            int lowerRowIndex = currentLowerRightPosition.line;
            int lowerColumnIndex = currentLowerRightPosition.column;


            // Uses the same direction rule as getKeyList, so the count runs along the axis the
            // chunks are read from.
            if (upperColumnIndex < lowerColumnIndex) {
                rowList = false;
            }


            int count = 0;
            if (rowList) {
                for (int i = upperRowIndex; i <= lowerRowIndex; i++) {
                    Map<Integer, String> values = csvData.getValues(i);
                    if (values != null) {
                        String keyValue = values.get(upperColumnIndex);
                        if (keyValue != null) {
                            count++;
                        }
                    }
                }
            } else {
                Map<Integer, String> values = csvData.getValues(upperRowIndex);
                if (values != null) {
                    for (int i = upperColumnIndex; i <= lowerColumnIndex; i++) {
                        String keyValue = values.get(i);
                        if (keyValue != null) {
                            count++;
                        }
                    }
                }
            }
            return count;
        } else {
            String errorMessage = "Cannot extract key list due to missing upper left or lower right position.";
            String recommendation = "Please check that the configuration contains a valid range (upper left - lower right) due to the source file content.";

            SolutionLogger.error(log, errorMessage, recommendation);
            throw new ConfigurationException(errorMessage);
        }
    }

    /**
     * Builds one chunk of typed values. The range start is shifted by filePosition as in
     * getKeyList, and the range's extent in each resized direction comes from the size of the key
     * lists named by the mapping's EC keys.
     */
    @Override
    public Data getData(InputStream fileStream, SourceMapping sourceMapping, int filePosition) throws ConfigurationException {

        readFileRows(fileStream);

        updateCSVBuffer();

        if (log.isDebugEnabled()) {
            log.debug("Getting data for mapping set " + sourceMapping.getCode());
        }

        List<SourceMappingPath> paths = sourceMapping.getPaths();
        Data data = new Data();

        CSVPosition currentUpperLeftPosition = null;
        CSVPosition currentLowerRightPosition = null;
        CSVPosition originalUpperLeftPosition = null;


        String origin = sourceMapping.getPathOrigin();
        if (origin != null) {
            currentPosition = setOrigin(origin);
        }

        for (SourceMappingPath path : paths) {
            if ("UPPER_LEFT".equals(path.getType())) {
                currentUpperLeftPosition = getUpperLeftPositionByCommand(path, sourceMapping.getCode(), currentPosition);
                currentPosition = currentUpperLeftPosition;
            }
            if ("LOWER_RIGHT".equals(path.getType())) {
                originalUpperLeftPosition = currentUpperLeftPosition;
                currentLowerRightPosition = getLowerRightPositionByCommand(path, sourceMapping.getCode(), currentPosition);
                currentPosition = currentLowerRightPosition;
            }
        }

        // Only the upper-left is required here; a missing lower-right makes the range a single
        // cell.
        if (currentUpperLeftPosition != null) {
            // If no LOWER_RIGHT path ran, the current upper-left serves as the base for the shift.
            if (originalUpperLeftPosition == null) {
                originalUpperLeftPosition = currentUpperLeftPosition;
            }

            // These first indices only decide the shift direction and are replaced once the shift
            // has been applied.
            int upperRowIndex = currentUpperLeftPosition.line;
            int upperColumnIndex = currentUpperLeftPosition.column;

            int lowerRowIndex = upperRowIndex;
            int lowerColumnIndex = upperColumnIndex;

            if (currentLowerRightPosition != null) {
                lowerRowIndex = currentLowerRightPosition.line;
                lowerColumnIndex = currentLowerRightPosition.column;
            }


            // Shift the start of the range by the chunk offset
            currentPosition = originalUpperLeftPosition;
            // The direction test uses the corners resolved from the paths, before any resizing
            // from key lists.
            if (upperColumnIndex < lowerColumnIndex) {
                currentUpperLeftPosition = getCellByCommand(sourceMapping.getCode(), "MOVE", "" + filePosition, "0", "", currentPosition);
            } else {
                currentUpperLeftPosition = getCellByCommand(sourceMapping.getCode(), "MOVE", "0", "" + filePosition, "", currentPosition);
            }
            upperRowIndex = currentUpperLeftPosition.line;
            upperColumnIndex = currentUpperLeftPosition.column;

            // An EC key is required because it names the key lists that size the range; without
            // one the method throws.
            if (sourceMapping.getEcKey() != null) {
                List<String> ecKeyValues = sourceMapping.getEcKeys();
                // Resize the range to the size of the referenced key lists
                for (String ecKeyValue : ecKeyValues) {
                    if (ecKeyValue.contains("ROWS:")) {
                        String keyListName = ecKeyValue.substring(ecKeyValue.indexOf(":") + 1);
                        int keySetSize = keyLists.get(keyListName).getKeys().size();
                        if (log.isDebugEnabled()) {
                            log.debug("Adjusted the row size based on key list [" + keyListName + "]");
                        }
                        lowerRowIndex = upperRowIndex + keySetSize - 1;
                    }
                    // COLUMNS: works the same way on the column extent, and both checks run on
                    // every value, so one mapping can resize both directions.
                    if (ecKeyValue.contains("COLUMNS:")) {
                        String keyListName = ecKeyValue.substring(ecKeyValue.indexOf(":") + 1);
                        int keySetSize = keyLists.get(keyListName).getKeys().size();
                        if (log.isDebugEnabled()) {
                            log.debug("Adjusted the column size based on key list [" + keyListName + "]");
                        }
                        lowerColumnIndex = upperColumnIndex + keySetSize - 1;
                    }
                }

                // Every line in the range yields a row with one value per column, so rows stay
                // aligned with the key lists even where the file has gaps.
                for (int i = upperRowIndex; i <= lowerRowIndex; i++) {
                    DataRow row = new DataRow();
                    Map<Integer, String> lineValues = csvData.getValues(i);

                    for (int j = upperColumnIndex; j <= lowerColumnIndex; j++) {
                        if (lineValues != null) {
                            String columnValue = lineValues.get(j);
                            // Null or empty cells become an empty string flagged true, without any
                            // conversion.
                            if (columnValue == null || columnValue.length() <= 0) {
                                row.addValue("", true);
                            } else {
                                try {
                                    // Conversion follows the mapping's value type, compared
                                    // without regard to case. DATE parses with the inherited sdf.
                                    if (sourceMapping.getValueType().equalsIgnoreCase("DATE")) {
                                        Date dateValue = sdf.parse(columnValue);
                                        row.addValue(dateValue, true);
                                    } else if (sourceMapping.getValueType().equalsIgnoreCase("NUMBER")) {
                                        row.addValue(Double.parseDouble(columnValue), true);
                                    } else if (sourceMapping.getValueType().equalsIgnoreCase("STRING")) {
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
                                    // For JOB transactions a bad value aborts the whole
                                    // extraction. Otherwise the raw text is kept with the flag
                                    // false, and the message is added to the shared statusMessages
                                    // set.
                                    if ("JOB".equalsIgnoreCase(sourceMapping.getTransactionType())) {
                                        SolutionLogger.error(log, errorMessage, recommendation, e);
                                        throw new ConfigurationException(errorMessage);
                                    } else {
                                        log.warn("NumberformatException: ", e);
                                        SolutionLogger.warn(log, errorMessage, recommendation);
                                        statusMessages.add(errorMessage);
                                        row.addValue(columnValue, false);
                                    }
                                } catch (ParseException e) {
                                    String errorMessage = "Could not parse value " + columnValue + " due to the date format " + dateFormat + " based on value type " + sourceMapping.getValueType() + " for line: " + i + " - column: " + j + ".";
                                    String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";
                                    if ("JOB".equalsIgnoreCase(sourceMapping.getTransactionType())) {
                                        SolutionLogger.error(log, errorMessage, recommendation, e);
                                        throw new ConfigurationException(errorMessage);
                                    } else {
                                        log.warn("NumberformatException: ", e);
                                        SolutionLogger.warn(log, errorMessage, recommendation);
                                        statusMessages.add(errorMessage);
                                        row.addValue(columnValue, false);
                                    }
                                } catch (NumberFormatException e) {
                                    String errorMessage = "Could not convert value '" + columnValue + "' to " + sourceMapping.getValueType() + " for line: " + i + " - column: " + j + ".";
                                    String recommendation = "Verify that the configuration paths are selecting the right value. Recheck that the configuration has the right value type for the actual content.";
                                    if ("JOB".equalsIgnoreCase(sourceMapping.getTransactionType())) {
                                        SolutionLogger.error(log, errorMessage, recommendation, e);
                                        throw new ConfigurationException(errorMessage);
                                    } else {
                                        log.warn("NumberformatException: ", e);
                                        SolutionLogger.warn(log, errorMessage, recommendation);
                                        statusMessages.add(errorMessage);
                                        row.addValue(columnValue, false);
                                    }
                                }
                            }
                        } else {
                            // A line missing from csvData still produces a full row of empty
                            // values.
                            row.addValue("", true);
                        }
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Adding row to data set");
                    }
                    data.addRow(row);
                }
            } else {
                String errorMessage = "Requested data set is missing a EC key reference";
                String recommendation = "Add a ec key reference to the source mapping " + sourceMapping.getCode();
                SolutionLogger.error(log, errorMessage, recommendation);
                throw new ConfigurationException(errorMessage);
            }
            // An empty data set only logs a warning and is still returned.
            if (data.isEmpty()) {
                String errorMessage = "Source mapping " + sourceMapping.getCode() + " extracts an empty data set from the file.";
                String recommendation = "Verify that the configuration paths are selecting the right values. Recheck that the file contains the actual content.";
                SolutionLogger.warn(log, errorMessage, recommendation);
            }
            // With no lower-right path, the stored lower-right equals the shifted upper-left.
            // Otherwise it is the corner resolved from the paths, not the bound resized from the
            // key lists.
            if (currentLowerRightPosition == null) {
                currentLowerRightPosition = currentUpperLeftPosition;
            }
            this.currentUpperLeftPosition = new Position(currentUpperLeftPosition.line, currentUpperLeftPosition.column);
            this.currentLowerRightPosition = new Position(currentLowerRightPosition.line, currentLowerRightPosition.column);
            return data;
        } else {
            String errorMessage = "Cannot extract data due to missing upper left.";
            String recommendation = "Please check that the configuration contains a valid upper left path due to the source file content.";

            SolutionLogger.error(log, errorMessage, recommendation);

            throw new ConfigurationException(errorMessage);
        }
    }

    @Override
    public Data getData(InputStream fileStream, SourceMapping sourceMapping) throws ConfigurationException {
        // Returns no data; only the overload that takes a file position extracts any.
        return null;
    }

    /**
     * This limit caps how many keys getKeyList collects per chunk, and through the key list sizes
     * it also bounds how far getData reads.
     */
    @Override
    public int getMaxRowsAtOnce() {
        return max_rows_at_once;
    }

    @Override
    public void setMaxRowsAtOnce(int maxRowsAtOnce) {
        // No range check is made; with zero or less, getKeyList still returns one key per call.
        max_rows_at_once = maxRowsAtOnce;
    }


}
