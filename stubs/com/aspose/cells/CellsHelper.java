// Stand-in for the spreadsheet library the code is written for (not served): only the members the
// code calls, handing on to Apache POI.
package com.aspose.cells;

import org.apache.poi.ss.util.CellReference;

public class CellsHelper {

    public static String cellIndexToName(int row, int column) {
        return new CellReference(row, column).formatAsString(false);
    }
}
