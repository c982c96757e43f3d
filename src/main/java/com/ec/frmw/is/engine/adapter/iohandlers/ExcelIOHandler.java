/*
 * Reads the first worksheet of an Excel workbook into a list of row maps, turning each selected
 * cell into a string according to a per-column type. readSamplesFromExcelFile opens the file as a
 * LicensedWorkbook and passes it to readExcelData. readExcelData works out the row range from the
 * startCell, endCell and endRowNumber settings and calls parseRow for each row. These settings
 * must be set before reading and persist across reads on the same instance. Rows rejected by
 * parseRow are recorded by worksheet index in errorRows, which each read recreates and which
 * isErrorRows and writeErrorListToFile use afterwards.
 */
package com.ec.frmw.is.engine.adapter.iohandlers;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.Row;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.ec.frmw.bs.xls.common.AsposeException;
import com.ec.frmw.bs.xls.common.LicensedWorkbook;
import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.exception.InvalidRowException;
import com.ec.frmw.is.engine.util.DateHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Excel file import to system 
 *
 */
public class ExcelIOHandler {

    /**
     * Name of a cell whose row is the last one read; null means the worksheet's maximum row.
     */
    private String endCell = null;
    /**
     * Explicit last row index that overrides endCell; -1 means not set.
     */
    private int endRowNumber = -1;
    /**
     * Worksheet row indices, as strings, of the rows rejected in the last read; null before any
     * read.
     */
    private List<String> errorRows;
    private final Logger log = Logger.getLogger(this.getClass());
    /**
     * Name of the top-left cell of the data; null means the worksheet's minimum row and column 0.
     */
    private String startCell = null;

    /**
     * @return end cell
     */
    public String getEndCell() {
        return endCell;
    }

    /**
     * @return end row number
     */
    public int getEndRowNumber() {
        return endRowNumber;
    }
    
    /**
     * @return list of invalid rows
     */
    public List<String> getErrorRows() {
        return errorRows;
    }

    /**
     * @return start cell
     */
    public String getStartCell() {
        return startCell;
    }

    /**
     * @return true if resource has error rows
     */
    public boolean isErrorRows() {
        // Returns false both before any read, while the list is null, and after a read that
        // rejected no rows.
        if ((errorRows != null) && (errorRows.size() > 0)) {
            return true;
        }
        return false;
    }

    /**
     * Key -1 holds the row index when addRowNumber is set; the other keys are column offsets from
     * startColumn. Only offsets present in typeMap appear, and a missing cell gives an empty
     * string. A cell error or an unreadable value rejects the row with InvalidRowException. A type
     * name other than String, Double or Date raises AdapterException, which readExcelData does not
     * catch, so it aborts the whole read.
     */
    private Map<Integer, String> parseRow(int startColumn, Row row, boolean addRowNumber, Map<Integer, String> typeMap)
            throws InvalidRowException, AdapterException {

        Map<Integer, String> currentRow = new TreeMap<Integer, String>();

        if (row != null) {

            if (addRowNumber) {
                String rowNumber = Integer.toString(row.getIndex());
                currentRow.put(-1, rowNumber);
            }

            // A row with no cells gives a map holding at most the row number.
            if (row.getLastCell() != null) {
                for (int currentColumn = startColumn; currentColumn <= row.getLastCell().getColumn(); currentColumn++) {
                    
                    // Offsets make keys independent of where the data starts: with startColumn 2,
                    // column 2 is key 0 and column 4 is key 2.
                    Integer currentIntColumn = new Integer(currentColumn - startColumn);
                    if (typeMap.containsKey(currentIntColumn)) {
                        String type = typeMap.get(currentIntColumn);

                        String value = "";
                        Cell cell = row.get(currentColumn);
                        if (cell != null) {
                            String cellName = cell.getName();

                            // Aspose cell value types: 1 = date/time, 2 = error, 3 = blank, 4 = numeric, 5 = string
                            int cellType = cell.getType();
                            // Blank cells are only logged here; in the String and Double branches
                            // no case matches type 3, so the value stays empty.
                            if (cellType == 3
                                    && log.isDebugEnabled()) {
                                log.debug("Blank cell " + cellName + ", will send empty string");
                            }

                            // An error cell rejects the whole row rather than just emptying the
                            // field.
                            if (cellType == 2) {
                                throw new InvalidRowException("Cell " + cellName + " contains error, discarding row");
                            }


                            // String columns accept numeric, text and date cells; any other cell
                            // type keeps the empty value.
                            if ("String".equalsIgnoreCase(type)) {

                                try {
                                    if (cellType == 4) {
                                        Double d = cell.getDoubleValue();
                                        if (d == null) {
                                            value = "";
                                        } else {
                                            // BigDecimal.valueOf uses the double's shortest
                                            // decimal form and toPlainString drops the exponent,
                                            // so 1.0E7 becomes "10000000" while 12.5 stays "12.5".
                                            BigDecimal bd = BigDecimal.valueOf((double) d);
                                            value = bd.toPlainString();
                                        }
                                    } else if (cellType == 5) {
                                        value = cell.getStringValue();
                                    } else if (cellType == 1) {
                                        value = DateHelper.getSimpleDateFormater()
                                                .format(cell.getDateTimeValue().toDate());
                                    }
                                } catch (Exception e) {
                                    // TODO: Fail due to discard row?
                                    throw new InvalidRowException("Cannot get String from cell " + cellName + ": ", e);
                                }
                            } else if ("Double".equalsIgnoreCase(type)) {
                                try {
                                    // Text is passed on unchecked, so a Double column can carry
                                    // non-numeric strings onward.
                                    if (cellType == 5) {
                                        value = cell.getStringValue();
                                    } else if (cellType == 4) {
                                        Double d = cell.getDoubleValue();

                                        if (d == null) {
                                            value = "";
                                        } else {
                                            BigDecimal bd = BigDecimal.valueOf((double) d);
                                            value = bd.toPlainString();
                                        }

                                    } else if (cellType == 1) {
                                        // Dates are refused for Double columns; whether or not the
                                        // surrounding catch rewraps it, the row is rejected.
                                        throw new InvalidRowException("Invalid type of double cell in " + cellName
                                                + " , cannot convert from a date to a double value.");
                                    }
                                } catch (Exception e) {
                                    //TODO: Fail due to discard row?                                      
                                    throw new InvalidRowException("Cannot get double from cell "
                                            + cellName + ": ", e);
                                }
                            } else if ("Date".equalsIgnoreCase(type)) {
                                try {
                                    // Date cells are formatted with DateHelper's formatter. If
                                    // reading a date value throws, the cell's string value is used
                                    // instead, and the row is rejected only if that also fails.
                                    value = DateHelper.getSimpleDateFormater().format(cell.getDateTimeValue().toDate());
                                } catch (Exception e) {
                                        try {
                                            value = cell.getStringValue(); // fall back to the string value
                                        } catch (Exception ex) {
                                            //TODO: Fail due to discard row?    
                                            throw new InvalidRowException("Cannot get date from cell " + cellName + ": ", e);
                                        }
                                }
                            } else {
                                throw new AdapterException("Wrong type given for column, type given: " + type);
                            }
                        }
                        // The put runs for every typed column, so an absent cell still yields an
                        // entry holding an empty string.
                        currentRow.put(currentIntColumn, value);
                    }
                }
            }
        } else {
            // A null row is rejected, so readExcelData records it in errorRows instead of
            // returning an empty map.
            throw new InvalidRowException("Row is null.");
        }
        return currentRow;
    }

    private List<Map<Integer, String>> readExcelData(Workbook wb, String fileName, boolean addRowNumber, Map<Integer, String> typeMap, 
    		boolean headerRow) throws AdapterException {
        
    	List<Map<Integer, String>> rowList = new LinkedList<Map<Integer, String>>();

        // Only the first worksheet is activated and read.
        wb.getWorksheets().setActiveSheetIndex(0);
        // TODO: don't always use first sheet
        // TODO: figure out what to do with bottom rows, ex. Trailerrad : SUMMA:	             5
        Worksheet worksheet = wb.getWorksheets().get(0);
        Cells worksheetCells = worksheet.getCells();

        int startRow;
        int startColumn;
        // Without startCell, reading starts at the first used row and at column 0.
        if (startCell == null) {
            startRow = worksheetCells.getMinRow();
            startColumn = 0;
        } else {
            // The worksheet resolves startCell by name; its row sets the first row and its column
            // sets the offset parseRow subtracts.
            Cell startC = worksheetCells.get(startCell);
            startRow = startC.getRow();
            startColumn = startC.getColumn();
        }
        int endRow;
        if (endCell == null) {
            endRow = worksheetCells.getMaxRow();
        } else {
            // Only the row of endCell is used; columns run to each row's last cell.
            Cell startC = worksheetCells.get(endCell);
            endRow = startC.getRow();
        }
        
        
        // endRowNumber is a worksheet row index and takes precedence over both endCell and the
        // maximum row.
        if (endRowNumber != -1) {
        	endRow = endRowNumber;
        }
        
        
        // The header is taken to be the first row of the range, so skipping it moves the start
        // down by one.
        if (headerRow) {
        	startRow++;
        }
        
        // Both ends are inclusive: start row 2 becomes 3 with a header, and with end row 10 the
        // rows 3 to 10, eight in all, are parsed.
        for (int currentRow = startRow; currentRow <= endRow; currentRow++) {
            Row row = worksheetCells.getRows().get(currentRow);
            try {
                Map<Integer, String> rowContent = parseRow(startColumn, row, addRowNumber, typeMap);
                rowList.add(rowContent);
            } catch (InvalidRowException e) { // TODO: handle exception?
                // A rejected row is left out of the result and recorded by its worksheet index,
                // and reading continues with the next row.
                errorRows.add(Integer.toString(currentRow));
            }
        }
        return rowList;
    }

    /**
     * Parses samples from Excel file using a column type map
     *
     * @param file
     * @param addRowNumber
     * @param typeMap
     * @param headerRow 
     * @return
     * @throws com.ec.frmw.is.engine.exception.AdapterException
     * @throws java.io.IOException
     * @throws com.ec.frmw.bs.xls.common.AsposeException
     */
    public List<Map<Integer, String>> readSamplesFromExcelFile(File file, boolean addRowNumber, 
    		Map<Integer, String> typeMap, boolean headerRow)
            throws AdapterException, IOException, AsposeException {

        FileInputStream in = null;
        List<Map<Integer, String>> rowList = null;
        // Recreated before reading because readExcelData appends to it; otherwise it would be null
        // or still hold the previous file's rejections.
        errorRows = new LinkedList<String>();

        try {

            in = new FileInputStream(file);
            Workbook wb;
            
            try {
                // Any exception while building the workbook is wrapped as AsposeException.
                wb = new LicensedWorkbook(in);
            } catch (Exception e) {
                throw new AsposeException("Exception from Aspose: ", e);
            }

            rowList = readExcelData(wb, file.getName(), addRowNumber, typeMap, headerRow);

            in.close();

        } catch (IOException e) {
            // Read errors are logged with their cause and rethrown unchanged; an AdapterException
            // from readExcelData passes through without being logged here.
            log.log(Level.ERROR, "Error during reading file: " + file.getName(), e);
            throw e;
        } finally {
            // Closing again in finally has no effect after the normal close; a close failure here
            // is only logged at debug level and does not replace the result.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.debug("Could not close Excel file");
                }
            }

        }
        return rowList;
    }

    /**
     * @param endCell
     */
    public void setEndCell(String endCell) {
        this.endCell = endCell;
    }

    /**
     * @param endRowNumber
     */
    public void setEndRowNumber(int endRowNumber) {
        this.endRowNumber = endRowNumber;
    }

    /**
     * @param startCell
     */
    public void setStartCell(String startCell) {
        this.startCell = startCell;
    }

    /**
     * @param errorFile
     * @param errorList
     * @throws AdapterException
     */
    public void writeErrorListToFile(File errorFile, List<String> errorList)
            throws AdapterException {
        PrintWriter errorWriter = null;
        try {
            // Creates the file or truncates its content.
            errorWriter = new PrintWriter(errorFile);
        } catch (FileNotFoundException e) {
            throw new AdapterException("Cannot open PrintWriter on file: " + errorFile.getAbsolutePath(), e);
        }
        // A heading line comes before the row indices, which are written one per line as stored in
        // errorRows.
        errorWriter.println("Error in row number: ");
        for (String rowNumber : errorList) {
            errorWriter.println(rowNumber);
        }
        errorWriter.close();
    }
}
