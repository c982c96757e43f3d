// Stand-in for the spreadsheet library the code is written for (not served): only the members the
// code calls, handing on to Apache POI.
package com.aspose.cells;

public class Comment {

    private final Worksheet worksheet;
    private final org.apache.poi.ss.usermodel.Comment poi;

    Comment(Worksheet worksheet, org.apache.poi.ss.usermodel.Comment poi) {
        this.worksheet = worksheet;
        this.poi = poi;
    }

    public String getNote() {
        return poi.getString() == null ? "" : poi.getString().getString();
    }

    public void setNote(String note) {
        poi.setString(worksheet.workbook.poi.getCreationHelper().createRichTextString(note));
    }

    public int getRow() {
        return poi.getRow();
    }

    public int getColumn() {
        return poi.getColumn();
    }

    public void setVisible(boolean visible) {
        poi.setVisible(visible);
    }

    public CommentShape getCommentShape() {
        return new CommentShape(poi.getClientAnchor());
    }
}
