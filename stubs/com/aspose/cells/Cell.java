// Stand-in for the spreadsheet library the code is written for (not served): only the members the
// code calls, handing on to Apache POI.
package com.aspose.cells;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellReference;

public class Cell {

    /** Value types as getType reports them. */
    static final int TYPE_BOOLEAN = 0, TYPE_DATE = 1, TYPE_ERROR = 2, TYPE_BLANK = 3, TYPE_NUMBER = 4, TYPE_STRING = 5;

    private final Worksheet worksheet;
    private final int row;
    private final int column;

    Cell(Worksheet worksheet, int row, int column) {
        this.worksheet = worksheet;
        this.row = row;
        this.column = column;
    }

    private org.apache.poi.ss.usermodel.Cell poiCell() {
        org.apache.poi.ss.usermodel.Row poiRow = worksheet.sheet.getRow(row);
        return poiRow == null ? null : poiRow.getCell(column);
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    /** The cell's name, such as B3. */
    public String getName() {
        return new CellReference(row, column).formatAsString(false);
    }

    public int getType() {
        org.apache.poi.ss.usermodel.Cell cell = poiCell();
        if (cell == null) {
            return TYPE_BLANK;
        }
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
        case NUMERIC:
            return DateUtil.isCellDateFormatted(cell) ? TYPE_DATE : TYPE_NUMBER;
        case STRING:
            return TYPE_STRING;
        case BOOLEAN:
            return TYPE_BOOLEAN;
        case ERROR:
            return TYPE_ERROR;
        default:
            return TYPE_BLANK;
        }
    }

    /** A Double, a DateTime, a String or a Boolean; null for a blank or error cell. */
    public Object getValue() {
        org.apache.poi.ss.usermodel.Cell cell = poiCell();
        switch (getType()) {
        case TYPE_DATE:
            return new DateTime(cell.getDateCellValue());
        case TYPE_NUMBER:
            return cell.getNumericCellValue();
        case TYPE_STRING:
            return cell.getStringCellValue();
        case TYPE_BOOLEAN:
            return cell.getBooleanCellValue();
        default:
            return null;
        }
    }

    /** The value as the sheet shows it; empty for a blank cell. */
    public String getStringValue() {
        org.apache.poi.ss.usermodel.Cell cell = poiCell();
        return cell == null ? "" : new DataFormatter().formatCellValue(cell);
    }

    /** A copy of the cell's style; setStyle applies it. */
    public Style getStyle() {
        org.apache.poi.ss.usermodel.CellStyle style = worksheet.workbook.poi.createCellStyle();
        org.apache.poi.ss.usermodel.Cell cell = poiCell();
        if (cell != null) {
            style.cloneStyleFrom(cell.getCellStyle());
        }
        return new Style(style);
    }

    public void setStyle(Style style) {
        org.apache.poi.ss.usermodel.Row poiRow = worksheet.sheet.getRow(row);
        if (poiRow == null) {
            poiRow = worksheet.sheet.createRow(row);
        }
        org.apache.poi.ss.usermodel.Cell cell = poiRow.getCell(column);
        (cell == null ? poiRow.createCell(column) : cell).setCellStyle(style.poi);
    }

    public double getDoubleValue() {
        org.apache.poi.ss.usermodel.Cell cell = poiCell();
        return getType() == TYPE_NUMBER || getType() == TYPE_DATE ? cell.getNumericCellValue() : 0;
    }

    public DateTime getDateTimeValue() {
        return getType() == TYPE_DATE ? new DateTime(poiCell().getDateCellValue()) : null;
    }
}
