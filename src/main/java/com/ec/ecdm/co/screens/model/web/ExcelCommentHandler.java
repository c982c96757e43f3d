package com.ec.ecdm.co.screens.model.web;

import com.aspose.cells.Comment;
import com.aspose.cells.CommentCollection;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.ec.frmw.bs.xls.common.AsposeException;
import com.ec.frmw.bs.xls.common.LicensedWorkbook;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/******************************************************************************
 * This class handles the Comments in an Excel file.
 * <p>
 * <p>
 *******************************************************************************/
public class ExcelCommentHandler{

  /*******************************************************************************************
   * Logger for this class.
   *************************************************************************************************/
  private Logger log = Logger.getLogger(ExcelCommentHandler.class.getName());

  /********************************************************************************************
   *Class to store the Text and the row, column of the comment.
   **********************************************************************************************/
  class PreviewTextComments{
    String note = null;
    int row;
    int column;

    PreviewTextComments(String note, int row, int column){
      this.note = note;
      this.row = row;
      this.column = column;
    }
  }

  /********************************************************************************************
   *Class to store the Comments sorted by row.
   **********************************************************************************************/
  class SortedHashMap extends HashMap<Object, Object>{
    private static final long serialVersionUID = 1L;

    /** Returns an iterator over the keys in sorted order. */
    public Iterator<Object> iterator(){
      Collection<Object> collection = null;

      collection = keySet();
      Object[] array = collection.toArray();
      // Keys must be mutually comparable or the sort throws; all keys here are Strings from
      // getFormattedKey, so the order is lexicographic.
      Arrays.sort(array);

      return Arrays.asList(array).iterator();
    }
  }

  public void fixComments(InputStream is, OutputStream os) throws AsposeException{
    int commentsCount = 0;
    // Every rebuilt comment is placed at column 80, stacked down from row 1 with a one-row gap.
    short commentLeft = 80;
    int commentWidth = 350;
    int commentSpace = 1;
    short commentOffset = 0;
    int commentLines = 0;
    int lastCommentTop = 0;
    String[] commentLinesArray = null;
    SortedHashMap commentMap = new SortedHashMap();
    Workbook wb = null;

    // create workbook
    try{
      // Only the first worksheet is changed; other sheets are written back as they were read.
      wb = new LicensedWorkbook(is);
    }catch(Exception e){
      throw new AsposeException("Exception while creating workbook: ", e);
    }

    // Get the first worksheet.
    Worksheet ws = wb.getWorksheets().get(0);

    // Disable row column headers.
    ws.setRowColumnHeadersVisible(false);

    // Autofit the columns to prepare for bigger Comments.
    try{
      ws.autoFitColumns();
    }catch(Exception e){
      throw new AsposeException("Exception while autoFit Columns: ", e);
    }

    // Zoom to 80%.
    ws.setZoom(80);

    // Get the Comments.
    CommentCollection comments = ws.getComments();
    commentsCount = comments.getCount();
    log.debug("Number of comments found: " + commentsCount);

    for(int c = 0; c < commentsCount; c++){
      Comment comment = comments.get(c);
      // Comments with a blank note are dropped when the sheet's comments are cleared and rebuilt.
      if("".equals(comment.getNote().trim())){
        // ignored
      }else{
        // add comment to Map
        String key = getFormattedKey("" + comment.getRow(), c);
        log.debug("key: " + key);

        commentMap.put(key, new PreviewTextComments(comment.getNote(),
            comment.getRow(), comment.getColumn()));
      }
    }

    // Remove all Comments.
    ws.clearComments();

    // Add the Comments (batch).
    Iterator<Object> itr = commentMap.iterator();
    while(itr.hasNext()){
      // Each comment goes below the previous one, at row 1 + sum of (1 + lines) of those before
      // it; e.g. notes of 2 and 3 lines start at rows 1 and 4, with heights 36 and 54.
      PreviewTextComments ptc = (PreviewTextComments)commentMap.get(itr.next());

      // create comment
      int commentIndex = ws.getComments().add(ptc.row, ptc.column);
      Comment comment = ws.getComments().get(commentIndex);

      comment.setNote(ptc.note);

      if(ptc.note != null){
        // split drops trailing empty strings, so a trailing newline adds no height; a null note
        // keeps the previous comment's line count.
        commentLinesArray = ptc.note.split("\n");
        if(commentLinesArray != null){
          commentLines = commentLinesArray.length;
        }
      }

      comment.setVisible(true);
      comment.getCommentShape().setWidth(commentWidth);
      comment.getCommentShape().setHeight(commentLines * 18);
      comment.getCommentShape().setUpperLeftRow(commentSpace + lastCommentTop);
      comment.getCommentShape().setUpperLeftColumn(commentLeft);

      // prepare next comment
      lastCommentTop += commentSpace + commentLines;
    }

    try{
      wb.save(os, 5);
    }catch(Exception e){
      throw new AsposeException("Exception while saving workbook: ", e);
    }
  }

  /**
   * Same rebuild as fixComments, but at column 10, on the given sheet, without autofit, zoom or
   * saving; the same worksheet object is returned.
   */
  public Worksheet orderComments(Worksheet ws) throws IOException{
    int commentsCount = 0;
    short commentLeft = 10;
    int commentWidth = 350;
    int commentSpace = 1;
    short commentOffset = 0;
    int commentLines = 0;
    int lastCommentTop = 0;
    String[] commentLinesArray = null;
    SortedHashMap commentMap = new SortedHashMap();

    // Get the Comments.
    CommentCollection comments = ws.getComments();
    commentsCount = comments.getCount();
    log.debug("Number of comments found: " + commentsCount);

    for(int c = 0; c < commentsCount; c++){
      Comment comment = comments.get(c);
      String key = "";
      if("".equals(comment.getNote().trim())){
        // ignored
      }else{
        // add comment to Map
        key = getFormattedKey("" + comment.getRow(), c);
        log.debug("key: " + key);

        commentMap.put(key, new PreviewTextComments(comment.getNote(),
            comment.getRow(), comment.getColumn()));
      }
    }

    // Remove all Comments.
    ws.clearComments();

    // Add the Comments (batch).
    Iterator<Object> itr = commentMap.iterator();
    while(itr.hasNext()){
      PreviewTextComments ptc = (PreviewTextComments)commentMap.get(itr.next());

      // create comment
      int commentIndex = ws.getComments().add(ptc.row, ptc.column);
      Comment comment = ws.getComments().get(commentIndex);

      comment.setNote(ptc.note);

      if(ptc.note != null){
        commentLinesArray = ptc.note.split("\n");
        if(commentLinesArray != null){
          commentLines = commentLinesArray.length;
        }
      }

      comment.setVisible(true);
      comment.getCommentShape().setWidth(commentWidth);
      comment.getCommentShape().setHeight(commentLines * 18);
      comment.getCommentShape().setUpperLeftRow(commentSpace + lastCommentTop);
      comment.getCommentShape().setUpperLeftColumn(commentLeft);

      // prepare next comment
      lastCommentTop += commentSpace + commentLines;
    }

    return ws;
  }

  /********************************************************************************************
   * Returns a formatedKey for the Comment Hashmap (makes sure that there are no Duplicates in the
   * Hashmap and that is is always sorted by row).
   * 
   * @param row
   *          The Row to be formated
   * @param index
   *          The unique Index of the Comment
   * @return Key
   ************************************************************************************************/
  private String getFormattedKey(String row, int index){
    // The row is left-padded with zeros to four digits and the index is appended unpadded; e.g.
    // row 7 with index 12 gives "000712", and a row of four or more digits is kept as it is.
    String key = "" + row;
    if(key.length() == 1){
      key = "000" + key;
    }else if(key.length() == 2){
      key = "00" + key;
    }else if(key.length() == 3){
      key = "0" + key;
    }
    key = key + index;
    return key;
  }

}
