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
}
