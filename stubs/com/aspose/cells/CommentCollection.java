// Stand-in for the spreadsheet library the code is written for (not served): only the members the
// code calls, handing on to Apache POI.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.util.CellAddress;

/** The sheet's comments in cell order. */
public class CommentCollection {

    private final Worksheet worksheet;

    CommentCollection(Worksheet worksheet) {
        this.worksheet = worksheet;
    }

    private List<org.apache.poi.ss.usermodel.Comment> list() {
        return new ArrayList<org.apache.poi.ss.usermodel.Comment>(
                new TreeMap<CellAddress, org.apache.poi.ss.usermodel.Comment>(worksheet.sheet.getCellComments()).values());
    }

    public int getCount() {
        return list().size();
    }

    public Comment get(int index) {
        return new Comment(worksheet, list().get(index));
    }

    /** Adds an empty comment to the cell and returns its index. */
    public int add(int row, int column) {
        Drawing<?> drawing = worksheet.sheet.createDrawingPatriarch();
        ClientAnchor anchor = worksheet.workbook.poi.getCreationHelper().createClientAnchor();
        anchor.setCol1(column + 1);
        anchor.setCol2(column + 4);
        anchor.setRow1(row);
        anchor.setRow2(row + 3);
        org.apache.poi.ss.usermodel.Comment comment = drawing.createCellComment(anchor);
        comment.setString(worksheet.workbook.poi.getCreationHelper().createRichTextString(""));
        comment.setAddress(row, column);
        return new ArrayList<CellAddress>(new TreeMap<CellAddress, Object>(worksheet.sheet.getCellComments()).keySet())
                .indexOf(new CellAddress(row, column));
    }

    public int add(String cellName) {
        CellAddress address = new CellAddress(cellName);
        return add(address.getRow(), address.getColumn());
    }
}
