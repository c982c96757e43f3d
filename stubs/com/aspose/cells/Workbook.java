// Stand-in for the spreadsheet library the code is written for (not served): only the members the
// code calls, handing on to Apache POI.
package com.aspose.cells;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.WorkbookFactory;

public class Workbook {

    final org.apache.poi.ss.usermodel.Workbook poi;
    private final WorksheetCollection worksheets;

    /** Opens an xls or xlsx workbook. */
    public Workbook(InputStream in) throws Exception {
        poi = WorkbookFactory.create(in);
        worksheets = new WorksheetCollection(this);
    }

    public WorksheetCollection getWorksheets() {
        return worksheets;
    }

    /** 6 for xlsx, 5 for xls. */
    public int getFileFormat() {
        return poi instanceof org.apache.poi.xssf.usermodel.XSSFWorkbook ? 6 : 5;
    }

    /** Writes the workbook in the format it was read in. */
    public void save(OutputStream out, int format) throws Exception {
        poi.write(out);
    }
}
