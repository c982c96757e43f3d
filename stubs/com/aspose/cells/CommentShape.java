// Stand-in for the spreadsheet library the code is written for (not served): only the members the
// code calls, handing on to Apache POI.
package com.aspose.cells;

import org.apache.poi.ss.usermodel.ClientAnchor;

/** The comment's box, kept in whole cells (a column taken as 64 pixels, a row as 20). */
public class CommentShape {

    private final ClientAnchor anchor;

    CommentShape(ClientAnchor anchor) {
        this.anchor = anchor;
    }

    public void setWidth(int pixels) {
        anchor.setCol2(anchor.getCol1() + Math.max(1, pixels / 64));
    }

    public void setHeight(int pixels) {
        anchor.setRow2(anchor.getRow1() + Math.max(1, pixels / 20));
    }

    public void setUpperLeftRow(int row) {
        int height = anchor.getRow2() - anchor.getRow1();
        anchor.setRow1(row);
        anchor.setRow2(row + height);
    }

    public void setUpperLeftColumn(int column) {
        int width = anchor.getCol2() - anchor.getCol1();
        anchor.setCol1(column);
        anchor.setCol2(column + width);
    }
}
