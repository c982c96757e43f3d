/*
 * Rebuilds the comments of a preview workbook so they show as a visible stacked list rather than
 * as notes tied to individual cells. fixComments loads the stream through LicensedWorkbook,
 * adjusts the first worksheet's display, snapshots every non-blank comment, clears them all, and
 * re-adds them in row order. The re-added shapes are placed one under another from near the top
 * before the workbook is saved to os. orderComments applies the same layout to a worksheet already
 * in memory and does not save. Ordering rests on the padded keys from getFormattedKey and the
 * key-sorting iterator of SortedHashMap.
 */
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

public class XMLCommentHandler {
        private Logger log = Logger.getLogger(XMLCommentHandler.class.getName());

        /**
         * Copy of a comment's note and cell, kept because clearComments discards the originals
         * before they are re-added.
         */
        class PreviewTextComments {
                String note = null;
                int row;
                int column;
                PreviewTextComments(String note, int row, int column) {
                        this.note = note;
                        this.row = row;
                        this.column = column;
                }
        }

        class SortedHashMap extends HashMap<Object, Object> {
		private static final long serialVersionUID = 1L;

                /**
                 * Iterates the keys in natural order rather than hash order; the keys here are
                 * strings, so the order is lexicographic.
                 */
                public Iterator<Object> iterator() {
                        Collection<Object> collection = this.keySet();
                        Object array[] = collection.toArray();
                        Arrays.sort(array);
                        return Arrays.asList(array).iterator();
                }
        }

	public void fixComments(InputStream is, OutputStream os) throws IOException, AsposeException {
               
		int commentsCount = 0;
                short commentLeft = 1;
                int commentWidth = 300;
                int commentSpace = 1;
                short commentOffset = 0;
                int commentLines = 0;
                int lastCommentTop = 0;

                String  [] commentLinesArray = null;
                SortedHashMap commentMap = new SortedHashMap();

                Workbook wb = null;

                try {
                        wb = new LicensedWorkbook(is);
                } catch (Exception e) {
                        // Any failure while loading the stream is wrapped as AsposeException.
                        throw new AsposeException("Caught Exception from aspose when creating Workbook from inputstream: ", e);
                }

                Worksheet ws = wb.getWorksheets().get(0);

                ws.setRowColumnHeadersVisible(false);
                ws.setZoom(100);

				// Columns 1 to 99 are made narrow (width 3); column 0 keeps its width.
				for (int c=1; c < 100 ; c++) {
                	ws.getCells().setColumnWidth(c, 3);
                }


                CommentCollection comments= ws.getComments();

                commentsCount = comments.getCount();

                log.debug("Number of comments found: " + commentsCount);

                for (int c = 0; c < commentsCount; c++ )  {
                        Comment comment = comments.get(c);
                        // Comments whose note is blank after trimming are dropped.
                        if (! "".equals(comment.getNote().trim())) {
                                String key = getFormattedKey("" + comment.getRow(), c);
                                log.debug("key: " + key);
                                commentMap.put(key, new PreviewTextComments(comment.getNote(), comment.getRow(), comment.getColumn()));
                        }
                }

                ws.clearComments();

                Iterator<Object> itr = commentMap.iterator();
                while (itr.hasNext()) {
                        PreviewTextComments ptc =	(PreviewTextComments) commentMap.get(itr.next());
                        int commentIndex = ws.getComments().add(ptc.row, ptc.column);
                        Comment comment = ws.getComments().get(commentIndex);
                        comment.setNote(ptc.note);

                        if (ptc.note!=null) {
                                commentLinesArray = ptc.note.split("\n");
                                if (commentLinesArray!=null) {
                                        commentLines = commentLinesArray.length;
                                }
                        }

                        comment.setVisible(true);
                        comment.getCommentShape().setWidth(commentWidth);
                        // Shapes stack: each starts one row below the previous one's last line and
                        // is 18 units tall per line. A 2-line note placed first starts at row 1
                        // and moves the next top to row 4.
                        comment.getCommentShape().setHeight(commentLines * 18);
                        comment.getCommentShape().setUpperLeftRow(commentSpace + lastCommentTop);
                        comment.getCommentShape().setUpperLeftColumn(commentLeft);

                        lastCommentTop = lastCommentTop + commentSpace + commentLines;
                }

                try {
                        wb.save(os, 5);
                } catch (Exception e) {
                        throw new AsposeException("Exception while saving workbook: ", e);
                }




        }


	/**
	 * Same snapshot, clear and stacking as fixComments, but with left column 10 and width 350,
	 * applied to the given worksheet in place; nothing here saves it.
	 */
	public Worksheet orderComments(Worksheet ws) throws IOException {

		int commentsCount = 0;
		short commentLeft = 10;
		int commentWidth = 350;
		int commentSpace = 1;
		short commentOffset = 0;
		int commentLines = 0;
		int lastCommentTop = 0;

		String  [] commentLinesArray = null;
		SortedHashMap commentMap = new SortedHashMap();

		CommentCollection comments= ws.getComments();

		commentsCount = comments.getCount();

		log.debug("Number of comments found: " + commentsCount);

		for (int c = 0; c < commentsCount; c++ )  {
			Comment comment = comments.get(c);
			String key = "";
			if (! "".equals(comment.getNote().trim())) {
				key = getFormattedKey("" + comment.getRow(), c);
				log.debug("key: " + key);
				commentMap.put(key, new PreviewTextComments(comment.getNote(), comment.getRow(), comment.getColumn()));
			}
		}

		ws.clearComments();
		Iterator<Object> itr = commentMap.iterator();
		while (itr.hasNext()) {
			PreviewTextComments ptc =	(PreviewTextComments) commentMap.get(itr.next());
			int commentIndex = ws.getComments().add(ptc.row, ptc.column);
			Comment comment = ws.getComments().get(commentIndex);
			comment.setNote(ptc.note);

			if (ptc.note!=null) {
				commentLinesArray = ptc.note.split("\n");
				if (commentLinesArray!=null) {
					commentLines = commentLinesArray.length;
				}
			}

	comment.setVisible(true);
	comment.getCommentShape().setWidth(commentWidth);
	comment.getCommentShape().setHeight(commentLines * 18);
	comment.getCommentShape().setUpperLeftRow(commentSpace + lastCommentTop);
	comment.getCommentShape().setUpperLeftColumn(commentLeft);

	lastCommentTop = lastCommentTop + commentSpace + commentLines;
		}
		return ws;
		}


	/**
	 * Pads the row number to four digits so string order matches numeric order up to row 9999,
	 * then appends the comment's index: row 7 with index 12 gives "000712".
	 */
	private String getFormattedKey(String row,int index) {
			String key = "" + row;
		if (key.length() == 1) {
			key = "000" + key;
		} else if (key.length() == 2) {
			key = "00" + key;
		} else if (key.length() == 3) {
			key = "0" + key;
		}

		key = key + index;
		return key;
	}

}
