// Stand-in for the spreadsheet library the code is written for (not served): only the members the
// code calls, handing on to Apache POI.
package com.aspose.cells;

import org.apache.poi.ss.util.CellReference;

public class Cells {

    private final Worksheet worksheet;

    Cells(Worksheet worksheet) {
        this.worksheet = worksheet;
    }

    public Cell get(int row, int column) {
        return new Cell(worksheet, row, column);
    }

    public Cell get(String cellName) {
        CellReference reference = new CellReference(cellName);
        return get(reference.getRow(), reference.getCol());
    }

    /** Index of the last row that holds a cell, -1 for an empty sheet. */
    public int getMaxDataRow() {
        return worksheet.sheet.getPhysicalNumberOfRows() == 0 ? -1 : worksheet.sheet.getLastRowNum();
    }

    public RowCollection getRows() {
        return new RowCollection(worksheet);
    }

    /** Index of the last column that holds a cell in any row, -1 for an empty sheet. */
    public int getMaxDataColumn() {
        int max = -1;
        for (org.apache.poi.ss.usermodel.Row row : worksheet.sheet) {
            max = Math.max(max, row.getLastCellNum() - 1);
        }
        return max;
    }

    /** Width in characters. */
    public void setColumnWidth(int column, double width) {
        worksheet.sheet.setColumnWidth(column, (int) (width * 256));
    }

    /** Index of the first row that holds a cell. */
    public int getMinRow() {
        return worksheet.sheet.getFirstRowNum();
    }

    /** Index of the last row that holds a cell, -1 for an empty sheet. */
    public int getMaxRow() {
        return getMaxDataRow();
    }
}
