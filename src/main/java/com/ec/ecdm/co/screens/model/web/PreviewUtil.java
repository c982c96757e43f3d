/*
 * Lays a text stream onto a jxl sheet, one character per cell, and returns its lines split on
 * commas so callers can convert field indexes to character offsets. writeTemplateDataToSheet reads
 * line by line, shortens overlong lines, records each split and hands the line to addLine, which
 * writes the cells.
 */
package com.ec.ecdm.co.screens.model.web;

import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.apache.log4j.Logger;

public class PreviewUtil {

	private Logger log = Logger.getLogger(PreviewUtil.class.getName());
	/**
	 * Matches the 256 columns of an .xls sheet, since each character takes one column.
	 */
	private static int MAX_LINE_WIDTH = 256;
	private static String MAX_LINE_WIDTH_WARNING_MESSAGE = "WARNING: Line contains more then 256 characters!";

	/**
	 * Writes the text of the stream to the sheet, one character per cell,
	 * and returns its lines split on commas.
	 * 
	 * @param sheet
	 * @param is
	 * @throws RowsExceededException
	 * @throws WriteException
	 * @throws ConfigurationException
	 */
	public ArrayList<ArrayList<String>> writeTemplateDataToSheet(
			WritableSheet sheet, InputStream is) throws RowsExceededException,
			WriteException, ConfigurationException {

		WritableFont wfhead = new WritableFont(WritableFont.ARIAL, 10,
				WritableFont.NO_BOLD);
		WritableCellFormat cfhead = new WritableCellFormat(wfhead);

		// Uses the platform default charset and is never closed, so the caller's stream stays open
		// for PreviewText to reset and read again.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		ArrayList<ArrayList<String>> list = new ArrayList<ArrayList<String>>();
		String line;
		String[] csvRow = null;
		line = null;
		// The first line goes to sheet row 1, leaving row 0 empty, an offset PreviewText relies
		// on.
		int lineNumber = 1;
		try {
			while ((line = reader.readLine()) != null) {
				// A longer line keeps its first 208 characters and ends with the 48-character
				// warning, 256 in all.
				if (line != null && line.length() > MAX_LINE_WIDTH) {
					line = line.substring(0, MAX_LINE_WIDTH
							- MAX_LINE_WIDTH_WARNING_MESSAGE.length())
							+ MAX_LINE_WIDTH_WARNING_MESSAGE;
				}
				// tokenize set of comma-separated words 
				if(line != null){
					// split drops trailing empty fields and ignores quoting, so a,b,, gives two
					// fields.
					csvRow= line.split(",");
					ArrayList<String> row = new ArrayList<String>();
					for (int c = 0; c < csvRow.length; c++)
						row.add(csvRow[c]);
					list.add(row);
				}
				addLine(line, sheet, cfhead, lineNumber++);
			}

			return list;
		} catch (IOException e) {
			String errorMessage = "Unable to read file. " + e.getMessage();
			String recommendation = "";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			// The IOException's text goes into the message but is not attached as cause.
			throw new ConfigurationException(errorMessage);
		}

	}

	/**
	 * @param line
	 * @param sheet
	 * @param cfhead
	 * @param lineNumber
	 * @throws RowsExceededException
	 * @throws WriteException
	 */
	private void addLine(String line, WritableSheet sheet,
			WritableCellFormat cfhead, int lineNumber)
			throws RowsExceededException, WriteException {
		// Character i goes to column i of row lineNumber, and an empty line adds no cells.
		char[] chars = line.toCharArray();

		for (int i = 0; i < chars.length; i++) {
			// Digits become Number cells without the Arial format, other characters become labels
			// in it, and each used column is set to width 2.
			if (chars[i] > '/' && chars[i] < ':') { // If is a number force a
													// NumberCell
				jxl.write.Number number = new jxl.write.Number(i, lineNumber, new Double(""
						+ chars[i]));
				sheet.addCell(number);
			} else {
				Label label = new Label(i, lineNumber, "" + chars[i], cfhead);
				sheet.addCell(label);
			}
			sheet.setColumnView(i, 2);
		}
	}
}
