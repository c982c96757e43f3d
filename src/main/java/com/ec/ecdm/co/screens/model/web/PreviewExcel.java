/*
 * Builds an annotated copy of an uploaded spreadsheet that shows where each database-stored
 * mapping of an interface lands. processFile opens a connection and passes the streams to
 * mergeMapping. mergeMapping loads the workbook, reads the interface's mappings through
 * PreviewExcelDAO and replays each mapping's commands with move, findVertical and findHorizontal,
 * all of which use the worksheet's active cell as a shared cursor. The area between the collected
 * corners is coloured and given a visible note, and the workbook is saved to the output stream.
 * The interfaceCode field must be set before mergeMapping runs, because the DAO lookups read it.
 */
package com.ec.ecdm.co.screens.model.web;

import com.aspose.cells.Cell;
import com.aspose.cells.CellsHelper;
import com.aspose.cells.Comment;
import com.aspose.cells.DateTime;
import com.aspose.cells.Style;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.xls.common.AsposeException;
import com.ec.frmw.bs.xls.common.LicensedWorkbook;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class PreviewExcel  {

    private final static Logger log = Logger.getLogger(PreviewExcel.class.getName());
    
    /**
     * Set by processFile and read by mergeMapping and getCellFromKey when they query the DAO;
     * calling mergeMapping directly without setting it passes null as the interface code to the
     * queries.
     */
    public String interfaceCode = null;
    
    
    /**
     * Runs the whole preview on one connection. The finally block releases the connection even
     * when mergeMapping throws, but the output stream is flushed and closed only when mergeMapping
     * returns normally, so after a failure the stream is left open for the caller.
     */
    public void processFile(String interfaceCode, InputStream is, OutputStream os)
            throws IOException, SQLException, NamingException, AsposeException {
        this.interfaceCode = interfaceCode;
        Connection conn = null;

        log.debug("Sending results to the client");

        try {
            //obtain database connection
            conn = ConnectionFactory.getConnection();
            // The connection is used for the mapping read and for every key lookup during the
            // merge; mergeMapping never closes it itself.
            mergeMapping(is, os, conn);

        } finally {
            //close database connection
            ConnectionFactory.cleanUp(conn);

        }
        os.flush();
        os.close();
    }
    
    /**
     * Consumes is and writes the marked workbook to os without closing it. The working variables
     * declared here outlive each mapping: upperLeftCell, ws and lowerRightCell keep their last
     * values into the next mapping until they are reassigned.
     */
    public void mergeMapping(InputStream is, OutputStream os, Connection conn) throws AsposeException, IOException {

        String param1 = null, param2 = null, param3 = null;
        String type = null;
        String mappingType = null;
        String key1 = null, key2 = null, key3 = null, key4 = null, ecKey = null;
        String comment = null;
        Cell upperLeftCell = null, lowerRightCell = null;
        Worksheet ws = null;
        String lastType = "UPPER_LEFT";
        String lastWorksheet = null;
        
        // A single EcColors instance serves the whole workbook; each marked mapping reports the
        // upper-left cell's current colour to it before asking for the colour to apply.
        EcColors ecColors = new EcColors();
        
        //Initialize Aspose workbook
        Workbook wb = null;
        try {
            // Any failure while loading, such as an unreadable stream, surfaces as
            // AsposeException.
            wb = new LicensedWorkbook(is);
        } catch (Exception e) {
            throw new AsposeException("Exception caught from Aspose: ", e);
        }
        log.debug("Workbook sheets: " + wb.getWorksheets().getCount());
        
        //get available mappings for this interface
        PreviewExcelDAO piMappings = new PreviewExcelDAO();
        // Fills both piMappings.mappingNoSet and the DAO's row map; getMappings below only finds
        // commands that this call loaded.
        piMappings.readMappings(interfaceCode, conn);

        // With no mapping rows, nothing is marked, but the workbook still goes through comment
        // ordering and is saved to os.
        if (!piMappings.mappingNoSet.isEmpty()) {
            // mappingNoSet is a HashSet, so mappings are processed in no defined order; that order
            // decides which note gets which placement row, because mappingCounter grows as each
            // note is drawn.
            Iterator<String> iter = piMappings.mappingNoSet.iterator();
            int mappingCounter = 0;
            //For each "mapping" 
            while (iter.hasNext()) {                
                String key = iter.next();
                //get every command for this "mapping" in a sorted order
                PreviewExcelDAO.SortedHashMap commandSet = piMappings.getMappings(new Integer(key).intValue());
                
                log.debug("Mapping no :" + key);

                // Only the first command of a mapping positions the cursor on the mapping origin
                // and writes the note header; every later command continues from wherever the
                // previous one left the active cell.
                boolean originIsSet = false;
                lastType = "UPPER_LEFT";
                if (!commandSet.isEmpty()) {
                    // The counts of UPPER_LEFT and LOWER_RIGHT commands size the note, and
                    // lwCommands also decides below whether the lower-right corner comes from
                    // navigation or from the keys.
                    int ulCommands = 0;
                    int lwCommands = 0;
                    comment = "";
                    
                    // commentLine counts header lines only; command lines enter the height through
                    // ulCommands and lwCommands.
                    int commentLine = 0;
                    Iterator<Object> commandIter = commandSet.iterator();
                    //For each "command" 
                    while (commandIter.hasNext()) {
                        //get Mapping object
                        Mapping mapping = (Mapping) commandSet.get(commandIter.next());
                        String command = null;
                        //get worksheet name
                        String wsName = mapping.getWorksheet();
                        //get command - ex. Move, FindVertical, FindHorizontal, etc
                        command = mapping.getPath();
                        //get parameters for command
                        param1 = mapping.getPathParam1();
                        param2 = mapping.getPathParam2();
                        param3 = mapping.getPathParam3();
                        //get type - ex. UPPER_LEFT, LOWER_RIGHT, etc
                        type = mapping.getType();
                        //get mapping type
                        mappingType = mapping.getMappingType();

                        //keys
                        key1 = mapping.getKey1();
                        key2 = mapping.getKey2();
                        key3 = mapping.getKey3();
                        key4 = mapping.getKey4();
                        ecKey = mapping.getEcKey();

                        log.debug(">>>...mapping no: " + mapping.getSourceMappingNo());
                        log.debug("...code: " + mapping.getCode());
                        
                        log.debug("...path: " + command);
                        log.debug("...worksheet: " + wsName);
                        
                        log.debug("...param1: " + param1);
                        log.debug("...param2: " + param2);
                        log.debug("...param3: " + param3);
                        
                        log.debug("...type: " + type);
                        log.debug("...mapping type: " + mappingType);
                        log.debug("...lasttype: " + lastType);

                        log.debug("...key1: " + key1);
                        log.debug("...key2: " + key2);
                        log.debug("...key3: " + key3);
                        log.debug("...key4: " + key4);
                        
                        if ("UPPER_LEFT".equalsIgnoreCase(type))
                            ulCommands++;
                        if ("LOWER_RIGHT".equalsIgnoreCase(type))
                            lwCommands++;
                        
                        //get worksheet
                        log.debug("Get worksheet " + wsName);
                        // The worksheet is looked up per command, so after the loop ws is the
                        // sheet of the last command, and that is the sheet where the area is
                        // marked.
                        ws = wb.getWorksheets().get(wsName);                        
                        
                        if (!originIsSet) {                            
                            // The header is written from the first command: Type, Origin and
                            // interface.code lines always, then one line for each non-null EC key
                            // and key, each counted in commentLine. setActiveCell then resolves
                            // the origin cell name, e.g. A1, as the cursor for the whole mapping.
                            log.debug("Get cell " + mapping.getOrigin());
                                                        
                            //prepare comment
                            
                            //mapping type
                            comment += "Type: " + mapping.getMappingType() + "\n";
                            commentLine++;
                            //origin
                            comment += "Origin: " + mapping.getWorksheet() + "." + mapping.getOrigin() + "\n";
                            commentLine++;
                            //Interface code
                            comment += interfaceCode + "." + mapping.getCode() + "\n";
                            commentLine++;
                            
                            //EC key and others
                            if (ecKey != null) {
                                comment += "EC Key: " + ecKey + "\n";
                                commentLine++;
                            }
                            if (key1 != null) {
                                comment += "Key1: " + mapping.getKey1() + "\n";
                                commentLine++;
                            }
                            if (key2 != null) {
                                comment += "Key2: " + mapping.getKey2() + "\n";
                                commentLine++;
                            }
                            if (key3 != null) {
                                comment += "Key3: " + mapping.getKey3() + "\n";
                                commentLine++;
                            }
                            if (key4 != null) {
                                comment += "Key4: " + mapping.getKey4() + "\n";
                                commentLine++;
                            }
                                                        
                            //Set the origin according to the first command
                            ws.setActiveCell(mapping.getOrigin());
                            originIsSet = true;
                        }

                        lastWorksheet = wsName;
                        
                        // The upper-left corner is taken when the type changes away from
                        // UPPER_LEFT, before the new command moves, so it is the cell the last
                        // UPPER_LEFT step reached. lastType is reset to UPPER_LEFT for each
                        // mapping, so a mapping starting with LOWER_RIGHT takes its origin.
                        if (!lastType.equals(type) && "UPPER_LEFT".equals(lastType)) {
                            log.debug("UPPER_LEFT is found");
                            upperLeftCell = ws.getCells().get(ws.getActiveCell());                        
                        }
                        
                        //navigate                                                    
                        if ("Move".equalsIgnoreCase(command)) {
                            log.debug("Move..");
                            move(ws, param1, param2);
                        }
                        else if ("FindVertical".equalsIgnoreCase(command)) {
                            log.debug("FindVertical...");
                            findVertical(ws, param1);
                        }
                        else if ("FindHorizontal".equalsIgnoreCase(command)) {
                            log.debug("FindHorizontal");
                            findHorizontal(ws, param1);
                        }

                        //prepare comment
                        if (param1 == null)
                            param1 = "";
                        if (param2 == null)
                            param2 = "";
                        // Appends one line per command, e.g. "UPPER_LEFT: Move  1  2", with null
                        // parameters printed as empty and param3 never shown. The blanking happens
                        // after navigation, so move and the finders received the original values.
                        comment += type + ": " + command + "  " + param1 + "  " + param2 + "\n";


                        //------------------------------------------------------------------------------
                        /*
                         * Update last type for next iteration
                         */
                        lastType = type;
                    }//end while command
                    
                    //------------------------------------------------------------------
                    //Mark UL - LW area
                    log.debug("UL Commands: " + ulCommands);
                    log.debug("LW Commands: " + lwCommands);
                    log.debug("Comment: " + comment);
                                                            
                    // With no LOWER_RIGHT commands, the cursor's final cell becomes the upper-left
                    // corner and replaces any earlier capture. getLowerRightCellFromKey may then
                    // derive the lower-right corner from key1 and key2; otherwise it returns this
                    // same cell and the marked area is one cell.
                    if (lwCommands == 0) {
                        upperLeftCell = ws.getCells().get(ws.getActiveCell());
                    }
                    if (upperLeftCell != null) {                        
                        
                        //computed height for the comment
                        int commentHeight = ulCommands + lwCommands + commentLine;                          
                        
                        // The upper-left cell's style object is reused below for every cell of the
                        // area, so the whole rectangle takes that cell's formatting with the new
                        // colour and loses each cell's own style.
                        Style style = upperLeftCell.getStyle();                        
                        ecColors.setPreviousColor(style.getForegroundColor());                        
                        style.setForegroundColor(ecColors.getNewColor());
                        style.setPattern(1);//solid to show the color
                                            
                        //add comment
                        int commentIndex = ws.getComments().add(upperLeftCell.getName());
                        // The note is anchored to the upper-left cell by its name, e.g. B4, even
                        // though it is drawn elsewhere.
                        Comment commentCell = ws.getComments().get(commentIndex);
                        //set comment text
                        commentCell.setNote(comment);                       
                        // The note is 350 wide and 18 per counted line tall. Example: Type,
                        // Origin, code and Key1 give commentLine 4; with 2 UPPER_LEFT commands and
                        // 1 LOWER_RIGHT command, commentHeight is 7 and the height is 126.
                        // Commands of any other type add a text line but no height.
                        commentCell.getCommentShape().setWidth(350);
                        //computed according to number of command lines
                        commentCell.getCommentShape().setHeight(commentHeight * 18);                        
                        //show comment
                        commentCell.setVisible(true);

                        //place comment in specific location
                        short left = 10;
                        // Every note is drawn from column index 10 and stacked vertically, while
                        // each stays anchored to its own upper-left cell.
                        commentCell.getCommentShape().setUpperLeftColumn(left);
                        log.debug("mappingCounter: " + mappingCounter);
                        // mappingCounter tracks the next free row. Example: starting at 0, a note
                        // of height 7 is placed at row 1 and the counter becomes 8, so the next
                        // note starts at row 9, one row lower than back to back.
                        commentCell.getCommentShape().setUpperLeftRow(mappingCounter + 1);
                        //for the next comment
                        mappingCounter += commentHeight + 1;

                                                                        
                        int r0 = upperLeftCell.getRow();
                        int c0 = upperLeftCell.getColumn();


                        // Runs after the note is placed; the active cell left by the last command
                        // is the fallback lower-right corner.
                        lowerRightCell = getLowerRightCellFromKey(conn, ws, lwCommands, key1, key2);

                        int r1 = lowerRightCell.getRow();
                        int c1 = lowerRightCell.getColumn();
                        
                        // Clamping the column keeps at least the upper-left column in the area.
                        // Rows are not clamped, so a lower-right row above r0 makes the loop below
                        // mark nothing.
                        if (c1 < c0)
                            c1 = c0;
                        

                        log.debug("Marking area: (" + r0 + "," + c0 + ") - (" + r1 + "," + c1 + ")");
                        // Marks the inclusive rectangle; for example, corners (2,1) and (4,3) give
                        // 3 rows by 3 columns, 9 cells.
                        for (int r = r0; r <= r1; r++) {
                            for (int c = c0; c <= c1; c++) {
                                //mark area
                                ws.getCells().get(r, c).setStyle(style);
                            }
                        }
                    }                    
                    
                    //------------------------------------------------------------------

                }//end if command set is empty
            } //end while there are more mappings
        } //end if set is not empty

        //Reorder comments in spreadsheet
        ExcelCommentHandler xlsCommentHandler = new ExcelCommentHandler();
        // Every worksheet is passed to the handler, including sheets that no mapping touched.
        for (int i=0; i<wb.getWorksheets().getCount(); i++) {
            xlsCommentHandler.orderComments(wb.getWorksheets().get(i));
        }

        //Save modifications to output stream
        try {
            //keep the xlsx format, otherwise save as Excel 97-2003
            if (wb.getFileFormat() == 6)            
                wb.save(os, 6);
            else
                wb.save(os, 5);
        } catch (Exception e) {
            // Save failures are wrapped just like load failures, so callers see AsposeException
            // for both.
            throw new AsposeException("Exception while saving workbook: ", e);
        }

    }//end merge mapping
    
    /**
     * The corner is derived from keys only when the mapping navigated no LOWER_RIGHT command and
     * both key1 and key2 are set; otherwise it is the active cell as it stands. The key path moves
     * the cursor through two lookups and then puts it back on the cell captured at entry, so the
     * caller sees an unchanged active cell either way.
     */
    private Cell getLowerRightCellFromKey(Connection conn, Worksheet ws, int lwCommands, String key1, String key2) {
        
        Cell lowerRightCell = null;
        Cell upperRightKeyCell = null, lowerRightKeyCell = null;

        // Captured before getCellFromKey moves the cursor, since each key lookup restarts from its
        // own mapping's origin.
        Cell ulCurrentPosition = ws.getCells().get(ws.getActiveCell());

        //------------------------------------------------------------------------------
        /*
         * Attempt to determine where the lower right position
         * is, based upon key1 and key2
         */
        if (lwCommands <= 0 && key1 != null && key2 != null) {
            
            //find the upper right of the anchor that determines the key column
            upperRightKeyCell = getCellFromKey(conn, ws, key2);
            //get the lower left of the anchor that determines the key row
            lowerRightKeyCell = getCellFromKey(conn, ws, key1);
            
            //lower right is the row of key1 and the column of key2
            ws.setActiveCell(CellsHelper.cellIndexToName(lowerRightKeyCell.getRow(), upperRightKeyCell.getColumn()));
            // Example: key1 resolves to C10 and key2 to F3, so the corner takes row 10 from key1
            // and column F from key2, giving F10.
            lowerRightCell = ws.getCells().get(ws.getActiveCell());
            
            
            //restore current position
            int r0 = ulCurrentPosition.getRow();
            int c0 = ulCurrentPosition.getColumn();
            ws.setActiveCell(CellsHelper.cellIndexToName(r0, c0));
            
                        
        } else {
        //------------------------------------------------------------------------------
            lowerRightCell = ws.getCells().get(ws.getActiveCell());
        }
        return lowerRightCell;
    }
    
    
    /**
     * Resolves a key of the form prefix:code by replaying, on ws, the stored commands of the
     * mapping with that code. Only the text after the first colon is used; a null key, no colon,
     * or a colon at index 0 skips the lookup and returns the current active cell. The cursor is
     * left where the replay ends, and getLowerRightCellFromKey restores it afterwards.
     */
    private Cell getCellFromKey(Connection conn, Worksheet ws, String key) {    
        
        String command = null;
        String type = null;
        String code = null;
        Mapping mapping = null;
        boolean originSet = false;
        
        HashMap<String, Mapping> commandHash = new HashMap<String, Mapping>();
 
        if (key != null) {
            int i = key.indexOf(':');
            if (i > 0) {
                code = key.substring(i+1, key.length());

                PreviewExcelDAO piMappings = new PreviewExcelDAO();
                commandHash = piMappings.readCommands(interfaceCode, code, conn);
                
                // readCommands keys its rows by ROWNUM, which counts from 1 in path sort order, so
                // fetching "1" to size replays the commands in that order; the null check covers
                // any missing key.
                for (int c=0; c < commandHash.size(); c++) {
                    command = Integer.toString(c + 1);
                    mapping = commandHash.get(command);
                    if (mapping != null) {
                        // The first command found sets the origin, and later commands continue
                        // from the cursor.
                        if (!originSet) {
                            //Set the origin according to the first command
                            ws.setActiveCell(mapping.getOrigin());
                            originSet = true;
                        }
                        type = mapping.getPath();

                        //navigate                                                    
                        if ("Move".equalsIgnoreCase(type)) {
                            log.debug("Move..");
                            move(ws, mapping.getPathParam1(), mapping.getPathParam2());
                        }
                        else if ("FindVertical".equalsIgnoreCase(type)) {
                            log.debug("FindVertical...");
                            findVertical(ws, mapping.getPathParam1());
                        }
                        else if ("FindHorizontal".equalsIgnoreCase(type)) {
                            log.debug("FindHorizontal");
                            findHorizontal(ws, mapping.getPathParam1());
                        }

                    }
                }

            } 
        }

        return ws.getCells().get(ws.getActiveCell());
    }
    
    /** find the data matching the given parameter in the vertical direction 
     * of the current worksheet and set the cell as active  
     * @param ws
     * @param param1
     */
    private void findVertical(Worksheet ws, String param1) {

        Cell cell = null;
        String stringConvertedValue = null;
        // Scans down the current column from the active row, inclusive, to the last row holding
        // data, comparing each cell's text with param1 without regard to case.
        int maxDataRow = ws.getCells().getMaxDataRow();
        log.debug("findVertical: " + param1);
        
        int rowIndex = ws.getCells().get(ws.getActiveCell()).getRow();
        int previousRowIndex = rowIndex;
        int columnIndex = ws.getCells().get(ws.getActiveCell()).getColumn();
        log.debug("Current position: (" + rowIndex + "," + columnIndex + ")");

        // i is kept outside the loop so the no-match check after it can tell that the scan ran
        // past maxDataRow. Example: from row 5 with maxDataRow 20 and no match, the cursor ends on
        // row 20.
        int i = ws.getCells().get(ws.getActiveCell()).getRow();
        for (; i <= maxDataRow; i++) {
            cell = ws.getCells().get(i, columnIndex);
            //convert it to string
            Object value = cell.getValue();
            if (value != null) {
                // A date becomes yyyy-MM-ddTHH:mm:ss and a number its Java string form, so a
                // Double value of 5 reads 5.0 and only matches a parameter written that way. Text
                // is used as it stands, and an empty cell becomes the empty string. Any other cell
                // type keeps the text of the previous row.
                switch (cell.getType()) {
                    case 1 : //date/time
                        DateTime c = (DateTime) value;
                        
                        SimpleDateFormat sdf = 
                                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        stringConvertedValue = sdf.format(c.toDate());
                        break;
                    case 4 : //numeric
                        stringConvertedValue = value + "";
                        break;
                    case 5 : //string
                        stringConvertedValue = (String) value;
                        break;
                    default:                        
                        break;
                }
            } else {
                stringConvertedValue = "";
            }
            // Surrounding double quotes are removed, so "Total" and Total search for the same
            // text.
            if (param1.startsWith("\""))
                param1 = param1.substring(1, param1.length());
            if (param1.endsWith("\""))
                param1 = param1.substring(0, param1.length() - 1);

            // An empty parameter matches the first empty cell and stops on the row above it, which
            // is the last row of the filled block. Example: starting on row 3 with rows 3 to 7
            // filled, it stops on row 7. If the starting cell is empty, it stops above the start,
            // or on the start in the first row.
            if (param1.equals("") && param1.equalsIgnoreCase(stringConvertedValue)) {
                rowIndex = (i > 0 ? (i - 1) : i);
                break;
            }
            // A non-empty match stops on the matching row itself.
            if (param1.equalsIgnoreCase(stringConvertedValue)) {
                rowIndex = i;
                break;
            }
        }
        
        //nothing matched: stop at the last data row
        if (i == (maxDataRow + 1) && rowIndex == previousRowIndex)
            rowIndex = i - 1;
        
        //make the cell active to show marching ants
        ws.setActiveCell(CellsHelper.cellIndexToName(rowIndex, columnIndex));
                
        //get selected rowIndex and columnIndex
        rowIndex = ws.getCells().get(ws.getActiveCell()).getRow();
        // The indices are read back from the active cell only for the log line.
        columnIndex = ws.getCells().get(ws.getActiveCell()).getColumn();
        log.debug("findVertical --> moved to: (" + rowIndex + "," + columnIndex + ")");

    }

    /** find the data matching the given parameter in the horizontal direction 
     * of the current worksheet and set the cell as active
     * 
     * @param ws
     * @param param1
     */
    private void findHorizontal(Worksheet ws, String param1) {

        String stringConvertedValue = null;
        Cell cell = null;
        log.debug("findHorizontal: " + param1);

        // Scans right along the active row, from the active column inclusive to the last column
        // holding data, with the same text conversion and quote stripping as findVertical.
        int rowIndex = ws.getCells().get(ws.getActiveCell()).getRow();
        int columnIndex = ws.getCells().get(ws.getActiveCell()).getColumn();
        log.debug("Current position: (" + rowIndex + "," + columnIndex + ")");

        // Unlike findVertical, a search with no match leaves the cursor on its starting column.
        for (int i = ws.getCells().get(ws.getActiveCell()).getColumn(); i <= ws.getCells().getMaxDataColumn(); i++) {
            cell = ws.getCells().get(rowIndex, i);
            //convert it to string
            Object value = cell.getValue();
            if (value != null) {
                switch (cell.getType()) {
                    case 1 : //date/time
                        DateTime c = (DateTime) value;
                        
                        SimpleDateFormat sdf = 
                                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        stringConvertedValue = sdf.format(c.toDate());
                        break;
                    case 4 : //numeric
                        stringConvertedValue = value + "";
                        break;
                    case 5 : //string
                        stringConvertedValue = (String) value;
                        break;
                    default:                        
                        break;
                }
            } else {
                stringConvertedValue = "";
            }
            if (param1.startsWith("\""))
                param1 = param1.substring(1, param1.length());
            if (param1.endsWith("\""))
                param1 = param1.substring(0, param1.length() - 1);
            if (param1 != null && param1.equalsIgnoreCase(stringConvertedValue)) {
                // A match on an empty cell, which is what an empty param1 finds, stops one column
                // to the left, on the last filled cell. Example: from column 2 with columns 2 to 5
                // filled, it stops on column 5. A match on a cell with a value stops on that cell,
                // and column 0 never moves left.
                columnIndex = (value == null ? (i > 0 ? (i - 1) : i) : i);                
                break;
            }
        }

        //make the cell active to show marching ants
        ws.setActiveCell(CellsHelper.cellIndexToName(rowIndex, columnIndex));

        //get selected rowIndex and columnIndex
        rowIndex = ws.getCells().get(ws.getActiveCell()).getRow();
        columnIndex = ws.getCells().get(ws.getActiveCell()).getColumn();
        log.debug("findHorizontal --> moved to: (" + rowIndex + "," + columnIndex + ")");

    }

    /** move the specified columns and rows from the currently   
     * selected cell in the worksheet
     * @param ws
     * @param param1
     * @param param2
     */
    private void move(Worksheet ws, String param1, String param2) {

        if (ws != null) {
            int selectedRow = ws.getCells().get(ws.getActiveCell()).getRow();
            int selectedColumn = ws.getCells().get(ws.getActiveCell()).getColumn();
            log.debug("Current position: (" + selectedRow + "," + selectedColumn + ")");
            // param1 is the column offset and param2 the row offset, both relative to the active
            // cell and possibly negative. Example: at row 3, column 2, Move 1 -2 goes to row 1,
            // column 3. A null or non-numeric parameter makes Integer.valueOf throw
            // NumberFormatException, which ends the whole merge.
            int col = Integer.valueOf(param1).intValue() + selectedColumn;
            int row = Integer.valueOf(param2).intValue() + selectedRow;
            log.debug("To cell (" + row + "," + col + ")");

            //move
            ws.setActiveCell(CellsHelper.cellIndexToName(row, col));

            selectedRow = ws.getCells().get(ws.getActiveCell()).getRow();
            selectedColumn = ws.getCells().get(ws.getActiveCell()).getColumn();
            log.debug("Move -> moved to: (" + selectedRow + "," + selectedColumn + ")");
        }
    }

}
