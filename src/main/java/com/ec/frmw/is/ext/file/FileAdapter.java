package com.ec.frmw.is.ext.file;

import com.ec.frmw.is.core.adapter.ITagReader;
import com.ec.frmw.is.core.config.IConfig;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IDataTransferObject;
import com.ec.frmw.is.core.model.impl.DataTransferObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Implements an adapter to a text file in which columns are delimited by String "separator"
 */
public class FileAdapter implements ITagReader {

    /**
     * The adapter only reads this buffer and closes it in finalizeAdapter.
     */
    private IConfig config;
    private BufferedReader fileInputBuffer = null;

    // keeps information about column position ==> specified column name
    private Map headingColumns = null;

    // column names expected in the heading row of the file
    private String column1;

    private String column2;

    private String column3;

    private String column4;

    private String column5;

    private int nColumns;

    // String value specified in the configuration that separates values between columns...
    private String separator;

    /**
     * Public constructor.
     *
     */
    public FileAdapter(IConfig config) throws ExecutionException, ConfigurationException {
        // initialization of wrapper parameters
        this.config = config;
        initializeWrapper();
    }

    /**
     * Does nothing for this adapter.
     *
     */
    public void initializeAdapter() throws ConfigurationException, ExecutionException {};

    /**
     * Closes the input file, if one is open.
     *
     */
    public void finalizeAdapter() throws ExecutionException, ConfigurationException{

        try {

            if (fileInputBuffer != null){

                fileInputBuffer.close();
            }
        }
        catch (IOException e) {
            throw new ConfigurationException("Failed to close fileInputBuffer file", e);
        }
    };

    public List getTagList() throws ExecutionException, ConfigurationException {

        //not supported by this implementation
        throw new ConfigurationException("Method is not supported by this class");
    }

    /**
     * Not supported by this implementation; always returns null.
     */
    public DataTransferObject getTagValues(String id, Calendar fromDaytime, Calendar toDaytime, String resolution, int requestType) throws ExecutionException, ConfigurationException{

        //not supported by this implementation
        return null;
    }

    public IDataTransferObject getTagValues(String id, String fromDaytime, String toDaytime, String resolution, int requestType) throws ExecutionException, ConfigurationException{

        IDataTransferObject dto = null;
        String line = null;

        // create empty DTO
        dto = new DataTransferObject();
        line = null;

        try {

            // configure Column Heading Names
            // read only once... if we are able to read it multiple times... we have a bug!
            if (headingColumns == null){

                // read the first line parsing the column names (this shall be present in the extracted files)
                if ((line = fileInputBuffer.readLine()) != null){

                    // The heading is parsed only while headingColumns is null. An empty file
                    // leaves it null, and the row loop below then reads nothing, giving a DTO with
                    // sample types but no samples.
                    headingColumns = readHeadingColumns(line);

                    // Only heading tokens that match a configured name are counted. A heading with
                    // more columns still passes if at least nColumns of them match.
                    if (headingColumns.size() < nColumns){
                        throw new ConfigurationException("Mismatch column specification between file and source configuration");
                    }
                }
            }

            // Create DTO matrix based on required readings
            String[] names = {"DTO_FIELD_TAG_ID", "DTO_FIELD.TAG_VALUE", "DTO_FIELD.TAG_TIMESTAMP", "DTO_FIELD.TAG_QUALITY"};

            // Each class pairs with the name at the same index and with the token positions 1 to 4
            // in the switch below.
            Class[] classes = {String.class, Double.class, String.class, Integer.class};

            // propagate DTO Sample Types up in the processing chain
            dto.setSampleTypes(names, classes);

            // fill the other lines
            while((line = fileInputBuffer.readLine()) != null){

                // parse the line
                StringTokenizer sTokenizer = new StringTokenizer(line, separator);

                // reset counter
                int index = 1;

                // values of the current row
                List values = new ArrayList();

                // Tokens are taken by position, not by the heading map. Token 1 is the id, 2 the
                // value, 3 the timestamp and 4 the quality; later tokens are dropped.
                // StringTokenizer treats each character of separator as a delimiter and yields no
                // empty tokens. So "A;;5" gives only "A" and "5", and a row with fewer tokens adds
                // a shorter sample.
                while (sTokenizer.hasMoreTokens()) {

                    String columnValue = sTokenizer.nextToken();

                    switch(index){

                        case 1:

                            values.add(columnValue);
                            break;

                        case 2:

                            // A decimal comma is accepted, so "10,5" becomes 10.5. A non-numeric
                            // value throws NumberFormatException, which the IOException handler
                            // does not catch.
                            columnValue = columnValue.replace(',', '.');

                            values.add(new Double(columnValue));
                            break;

                        case 3:

                            values.add(columnValue);
                            break;

                        case 4:

                            // try to parse
                            Integer.parseInt(columnValue);

                            // A quality such as "1.0" throws NumberFormatException here and ends
                            // the whole read.
                            values.add(new Integer(columnValue));
                            break;

                        default:
                            break;
                    }

                    index++;

                } // End WHILE Tokenizer

                // adds the sample to the Data Transfer Object
                dto.addSample(values.toArray());

            } // End WHILE Reader

            // return established DTO
            return (dto);
        }
        catch (IOException e) {
            // Read failures are reported as ConfigurationException, as in finalizeAdapter.
            throw new ConfigurationException("Could not read the content of the opened file", e);
        }
    }

    public boolean isValid(String id) throws ConfigurationException{

        //not supported by this implementation
        throw new ConfigurationException("Method is not supported by this class");
    }

    /**
     * Currently does nothing.
     */
    private void initializeWrapper() throws ExecutionException, ConfigurationException{}

    /**
     * Maps the positions of the configured column names found in the heading row.
     */
    private Map readHeadingColumns(final String headingRow){

        // column index ==> column name
        Map headingColumns = new HashMap();

        // parse the line
        StringTokenizer sTokenizer = new StringTokenizer(headingRow, separator);

        // reset counter
        int index = 1;
        // Positions start at 1 to match the token index used in getTagValues. For the heading
        // "id;value;x" with id and value configured, the map is {1=id, 2=value}.
        Integer indexWrapper = new Integer(index);

        while (sTokenizer.hasMoreTokens()) {

            String columnName = sTokenizer.nextToken();

            if (column1.equals(columnName)
                    || column2.equals(columnName)
                    || column3.equals(columnName)
                    || column4.equals(columnName)
                    || column5.equals(columnName)){
                // The position advances for every token, matched or not, so each key is the
                // column's position in the row.
                headingColumns.put(indexWrapper, columnName);
            }

            // increment the index
            indexWrapper = new Integer(++index);
        }

        return (headingColumns);
    }
}
