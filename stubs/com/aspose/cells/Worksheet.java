// Stand-in for the spreadsheet library the code is written for (not served): only the members the
// code calls, handing on to Apache POI.
package com.aspose.cells;

import org.apache.poi.ss.util.CellAddress;

public class Worksheet {

    final Workbook workbook;
    final org.apache.poi.ss.usermodel.Sheet sheet;

    Worksheet(Workbook workbook, org.apache.poi.ss.usermodel.Sheet sheet) {
        this.workbook = workbook;
        this.sheet = sheet;
    }

    public Cells getCells() {
        return new Cells(this);
    }

    public String getName() {
        return sheet.getSheetName();
    }

    /** The active cell's name, A1 when the file names none. */
    public String getActiveCell() {
        CellAddress address = sheet.getActiveCell();
        return address == null ? "A1" : address.formatAsString();
    }

    public void setActiveCell(String cellName) {
        sheet.setActiveCell(new CellAddress(cellName));
    }

    public CommentCollection getComments() {
        return new CommentCollection(this);
    }

    public void clearComments() {
        for (CellAddress address : new java.util.ArrayList<CellAddress>(sheet.getCellComments().keySet())) {
            org.apache.poi.ss.usermodel.Row row = sheet.getRow(address.getRow());
            if (row == null) {
                row = sheet.createRow(address.getRow());
            }
            // Any row or cell that does not exist yet is created here only so that its comment can
            // be removed, so a commented empty cell is left as a blank cell. Aspose only removes
            // the comments.
            org.apache.poi.ss.usermodel.Cell cell = row.getCell(address.getColumn());
            (cell == null ? row.createCell(address.getColumn()) : cell).removeCellComment();
        }
    }

    public void setRowColumnHeadersVisible(boolean visible) {
        sheet.setDisplayRowColHeadings(visible);
    }

    public void setZoom(int percent) {
        sheet.setZoom(percent);
    }

    public void autoFitColumns() throws Exception {
        for (int column = 0; column <= getCells().getMaxDataColumn(); column++) {
            sheet.autoSizeColumn(column);
        }
    }
}
