// Stand-in for the spreadsheet library the code is written for (not served): only the members the
// code calls, handing on to Apache POI.
package com.aspose.cells;

public class WorksheetCollection {

    private final Workbook workbook;

    WorksheetCollection(Workbook workbook) {
        this.workbook = workbook;
    }

    public Worksheet get(int index) {
        return new Worksheet(workbook, workbook.poi.getSheetAt(index));
    }

    /** Null when there is no sheet of that name. */
    public Worksheet get(String name) {
        org.apache.poi.ss.usermodel.Sheet sheet = workbook.poi.getSheet(name);
        return sheet == null ? null : new Worksheet(workbook, sheet);
    }

    public int getCount() {
        return workbook.poi.getNumberOfSheets();
    }

    public void setActiveSheetIndex(int index) {
        workbook.poi.setActiveSheet(index);
    }
}
