// Stand-in for the spreadsheet library the code is written for (not served): only the members the
// code calls, handing on to Apache POI.
package com.aspose.cells;

public class RowCollection {

    private final Worksheet worksheet;

    RowCollection(Worksheet worksheet) {
        this.worksheet = worksheet;
    }

    public Row get(int index) {
        return new Row(worksheet, index);
    }
}
