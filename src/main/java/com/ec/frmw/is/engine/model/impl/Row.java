/*
 * Holds the values of one data row keyed by column index and joins them into one delimited line in
 * index order.
 */
package com.ec.frmw.is.engine.model.impl;

import com.ec.frmw.is.engine.model.I_Row;
import com.ec.frmw.is.engine.model.I_RowValue;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Row is used in connection with data integration.
 */
public class Row implements I_Row {

    private static Logger log = Logger.getLogger(Row.class);

    // Fields .....................................................................................
    private static final long serialVersionUID = 1L;
    /**
     * The TreeMap keeps its keys sorted, so toString outputs the values by ascending index
     * whatever order addValue was called in.
     */
    private Map<Integer, I_RowValue> values = new TreeMap<Integer, I_RowValue>();
    private String valueSeparator;

    // Public methods .............................................................................

    public void addValue(int index, I_RowValue rowValue, String valueSeparator) {
        // Adding at an index already in use replaces the earlier value. Each call also overwrites
        // the separator, so the last separator passed is used between all values.
        values.put(new Integer(index), rowValue);
        this.valueSeparator = valueSeparator;
    }

    public int getNumberOfValues() {
        return values.size();
    }

    public I_RowValue getValue(int index) {
        return values.get(new Integer(index));
    }

    public Map<Integer, I_RowValue> getValues() {
        return values;
    }

    public String toString() {
        StringWriter stWriter = new StringWriter();
        Set<Integer> keySet = values.keySet();
        int numberOfValues = values.size();
        // The counter starts at 1 so a separator follows every value except the last; for example,
        // values {2:"b", 1:"a"} with ";" give "a;b".
        int index = 1;

        for (Integer key : keySet) {
            I_RowValue rowValue = values.get(key);

            stWriter.append(rowValue.getStringValue());
            if (index != numberOfValues) {
                stWriter.append(valueSeparator);
            }
            index++;
        }

        try {
            stWriter.close();
        } catch (IOException e) {
            log.error("IOException while trying to close StringWriter in Row: ", e);
        }
        return stWriter.toString();
    }
}
