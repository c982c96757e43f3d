// Stand-in for the spreadsheet library the code is written for (not served): only the members the
// code calls, handing on to Apache POI.
package com.aspose.cells;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class Row implements Iterable<Cell> {

    private final Worksheet worksheet;
    private final int index;

    Row(Worksheet worksheet, int index) {
        this.worksheet = worksheet;
        this.index = index;
    }

    public Cell get(int column) {
        return new Cell(worksheet, index, column);
    }

    /** The row's cells from the first column to its last cell, blank ones included. */
    public Iterator<Cell> iterator() {
        org.apache.poi.ss.usermodel.Row row = worksheet.sheet.getRow(index);
        final int end = row == null ? 0 : Math.max(row.getLastCellNum(), 0);
        return new Iterator<Cell>() {
            private int column = 0;

            public boolean hasNext() {
                return column < end;
            }

            public Cell next() {
                if (column >= end) {
                    throw new NoSuchElementException();
                }
                return get(column++);
            }
        };
    }

    public int getIndex() {
        return index;
    }

    /** The row's last cell, or null for an empty row. */
    public Cell getLastCell() {
        org.apache.poi.ss.usermodel.Row row = worksheet.sheet.getRow(index);
        return row == null || row.getLastCellNum() < 1 ? null : get(row.getLastCellNum() - 1);
    }
}
