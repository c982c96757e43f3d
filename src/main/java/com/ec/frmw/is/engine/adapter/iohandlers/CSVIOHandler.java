/*
 * Reads a text file line by line into a list of row maps, and writes plain text lists back out.
 * Each line is either split on a separator or cut into fixed-width fields by character positions.
 * Every row map is a TreeMap: key -1 holds the raw line and keys 0, 1, 2… hold the field values.
 * readSamplesFromFile resets errorRows and stores the separator on each call, so getErrorRows and
 * getFieldSeparator reflect the latest read. writeErrorListToFile replaces its target file while
 * writeObjectsToFile appends to it.
 */
package com.ec.frmw.is.engine.adapter.iohandlers;

import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.InvalidRowException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Data import to system from CSV file
 */
public class CSVIOHandler {

    /**
     * Raw text of the lines rejected during the most recent read; null until the first read.
     */
    private List<String> errorRows;
    /**
     * Used as a regular expression by String.split, so a separator such as "|" or "." must be
     * escaped to be matched literally.
     */
    private String fieldSeparator;
    private Logger log = Logger.getLogger(this.getClass());
    
    /**
     * @return List of all error rows
     */
    public List<String> getErrorRows() {
        return errorRows;
    }

    /**
     * @return field separator
     */
    public String getFieldSeparator() {
        return fieldSeparator;
    }

    /**
     * Splits on the separator and trims each value; with separator ";" the line "a; b;" yields
     * {-1="a; b;", 0="a", 1="b", 2=""}.
     */
    private Map<Integer, String> parseLine(String line) throws InvalidRowException {
        // The negative limit keeps trailing empty fields, so a line ending in the separator still
        // produces a final empty value.
        String[] fieldValues = line.split(fieldSeparator, -2); //Do not discard trailing empty strings
        Map<Integer, String> currentRow = new TreeMap<Integer, String>();
        currentRow.put(-1, line);
        for (int i = 0; i < fieldValues.length; i++) {
            currentRow.put(new Integer(i), fieldValues[i].trim());
        }
        return currentRow;
    }

    /**
     * Each fieldMap value is {start, end} in 1-based positions with the end exclusive, so {1, 4}
     * takes the first three characters. Values are not trimmed, and they are numbered 0, 1, 2… in
     * the key set's iteration order rather than by the fieldMap keys themselves.
     */
    private Map<Integer, String> parseLine(String line, Map<Integer, Integer[]> fieldMap) throws InvalidRowException {
        Set<Integer> keys = fieldMap.keySet();

        Map<Integer, String> row = new TreeMap<Integer, String>();
        row.put(-1, line);

        int i = 0;
        Integer[] positions;
        for (Integer key : keys) {
            positions = fieldMap.get(key);
            String tmpString = "";
            // A line too short for a field's end, or a start placed after its end, makes substring
            // throw; this turns that into a rejection of the row instead of aborting the file.
            try {
                tmpString = line.substring((positions[0] - 1), (positions[1] - 1));
            } catch (IndexOutOfBoundsException e) {
                throw new InvalidRowException("Wrong field positions");
            }
            row.put(new Integer(i), tmpString);
            i++;
        }
        return row;
    }

    /**
     * Parses samples from CSV file.
     * 
     * @param file
     * @param headerRow 
     * @param fieldSeparator 
     * @return
     * @throws AdapterException
     * 
     * @throws IOException
     */
    public List<Map<Integer, String>> readSamplesFromFile(File file, boolean headerRow, String fieldSeparator) 
            throws AdapterException, IOException {
        // Passing a null field map selects separator-based splitting.
        return readSamplesFromFile(file, headerRow, fieldSeparator, null);
    }
    
    
    /**
     * With headerRow true the first line is skipped. A line whose parsing throws
     * InvalidRowException is logged and its raw text kept in errorRows, and reading continues with
     * the next line.
     */
    public List<Map<Integer, String>> readSamplesFromFile(File file, boolean headerRow, 
            String fieldSeparator, Map<Integer, Integer[]> fieldMap) throws AdapterException, IOException {


        List<Map<Integer, String>> rowList = new LinkedList<Map<Integer, String>>();
        errorRows = new LinkedList<String>();

        BufferedReader br = null;

        PrintWriter errorWriter = null;

        this.fieldSeparator = fieldSeparator;

        try {
            br = new BufferedReader(new FileReader(file));

            String line = null;
            int lineCounter = 0;
            while ((line = br.readLine()) != null) {
                if (!headerRow || lineCounter != 0) {
                    Map<Integer, String> rowContent = null;
                    try {
                        if (fieldMap == null) {
                        	rowContent = parseLine(line);
                        } else {
                        	rowContent = parseLine(line, fieldMap);
                        }
                        rowList.add(rowContent);
                    } catch (InvalidRowException e) {
                        log.warn("Row recjected: " + e.getMessage());
                        errorRows.add(line);
                    }
                }
                lineCounter++;
            }
            br.close();
            if (errorWriter != null) {
                errorWriter.close();
            }

        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so it has to be caught before the general
            // handler; it is wrapped in AdapterException, while other read errors are rethrown as
            // IOException.
            log.error("Could not find file: " + file.getName());
            throw new AdapterException("Could not find file: " + file.getName(), e);
        } catch (IOException e) {
            log.error("Error during reading file: " + file.getName());
            throw e;
        } finally {
            // The finally block closes the reader on every path; a second close after the normal
            // close has no effect on a BufferedReader.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    log.error("Could not close file: " + file.getName());
                    throw new AdapterException("Could not close file: " + file.getName(), e);
                }
            }
        }

        return rowList;
    }

    /**
     * @param fieldSeparator
     */
    public void setFieldSeparator(String fieldSeparator) {
        this.fieldSeparator = fieldSeparator;
    }

    /**
     * @param errorFile
     * @param errorList
     * @throws AdapterException
     */
    public void writeErrorListToFile(File errorFile, List<String> errorList)
            throws AdapterException {
        PrintWriter errorWriter = null;
        try {
            // A PrintWriter on a File creates the file or truncates its content, so an earlier
            // error list is replaced.
            errorWriter = new PrintWriter(errorFile);
        } catch (FileNotFoundException e) {
            throw new AdapterException("Cannot open PrintWriter on file: " + errorFile.getAbsolutePath(), e);
        }
        // Each entry is written as given on its own line; with getErrorRows() as input these are
        // the rejected raw lines.
        for (String rowNumber : errorList) {
            errorWriter.println(rowNumber);
        }
        errorWriter.close();
    }

    /**
     * @param objectList
     * @param file
     * @throws ConfigurationException
     */
    public void writeObjectsToFile(List<Object> objectList, String file)
            throws ConfigurationException {
        // A path naming an existing directory is refused before anything is opened.
        File logFile = new File(file);
        if (logFile.isDirectory()) {
            throw new ConfigurationException("Cannot write to a directory, please specify a file");
        }
        PrintWriter objectWriter = null;
        try {
            // Append mode, so each call adds to the end of the file instead of replacing it.
            objectWriter = new PrintWriter(new FileOutputStream(logFile, true));
        } catch (FileNotFoundException e) {
            throw new ConfigurationException("Cannot open PrintWriter on file: " + logFile.getAbsolutePath());
        }
        for (Object obj : objectList) {
            // Each object's toString result becomes one line.
            objectWriter.println(obj.toString());
        }
        objectWriter.close();
    }
}
