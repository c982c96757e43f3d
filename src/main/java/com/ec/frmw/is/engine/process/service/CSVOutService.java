/*
 * Writes transfer rows or sample lists as delimited text files. process reads the output file,
 * overwrite flag and delimiter from the DTO's meta attributes and takes the row from each sample
 * entry. It then passes the rows to writeRows, which opens the file and calls printVar for each
 * field. The filePath field carries state between process calls: the first call resolves the name,
 * adding a timestamp unless overwriting is requested, and truncates the file. Later calls append
 * to that resolved path.
 */
package com.ec.frmw.is.engine.process.service;

import com.ec.eccore.controller.event.ErrorObject;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.model.I_DataTransferObject;
import com.ec.frmw.is.engine.model.I_Row;
import com.ec.frmw.is.engine.model.I_RowValue;
import com.ec.frmw.is.engine.model.I_Sample;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class CSVOutService implements RowWriter {

	protected final Logger log = Logger.getLogger(CSVOutService.class);
	/**
	 * Resolved output path; null until the first process call, after which it holds any
	 * timestamped name so later calls reach the same file.
	 */
	private String filePath = null;
	boolean appendDateToFile = false;
	boolean appendData = true;

	@Override
	public List<I_Row> process(I_DataTransferObject dto, ErrorObject errorObject) throws ConfigurationException{

		
		// Only the first call reads the file settings; OVERWRITE_OUTFILE is compared
		// case-insensitively, so TRUE or True also keep the plain name without a timestamp.
		if (filePath == null) {
			String isStatic = (String) dto
			.getMetaAttribute("OVERWRITE_OUTFILE");
			if (isStatic == null)
				isStatic = "false";
			this.filePath = (String) dto.getMetaAttribute("CSV_OUTFILE");
			if ("true".equals(isStatic.toLowerCase())) {
				appendDateToFile = false;
			} else {
				appendDateToFile = true;
			}
			this.appendData = false;
		} else {
			// Later calls add no new timestamp and append to the stored path.
			appendDateToFile = false;
			appendData = true;
		}
		String delimiter = (String) dto
				.getMetaAttribute("CSV_DELIMITER");
		
		if (delimiter == null || ("").equals(delimiter))
			delimiter = ";";

		List<I_Row> rows = new ArrayList<I_Row>();
		Iterator sampleIter = dto.getSampleIterator();
		while (sampleIter.hasNext()) {
			// Each sample entry is an Object array whose first element is the row; other elements
			// are not used here.
			Object[] temp = (Object[])sampleIter.next();
			I_Row row = (I_Row) temp[0];

			rows.add(row);
		}
		return writeRows(rows, filePath, appendDateToFile, delimiter,
				errorObject, appendData);
	}

	/**
	 * This overload appends to an existing file rather than truncating it.
	 */
	public List<I_Row> writeRows(List<I_Row> rows, String fileP,
			boolean appendDateToFile, String delimiter, ErrorObject errorObject)
			throws ConfigurationException {
		return writeRows(rows, fileP, appendDateToFile, delimiter,
				errorObject, true);
	}

	public List<I_Row> writeRows(List<I_Row> rows, String fileP,
			boolean appendDateToFile, String delimiter, ErrorObject errorObject, boolean appendData)
			throws ConfigurationException {

		if (delimiter == null || ("").equals(delimiter))
			delimiter = ";";

		String path = fileP;
		// The timestamp goes before the last dot, or at the end when there is none: out.csv
		// becomes out, then a yyyy-MM-dd'T'HH-mm-ss stamp, then .csv. When the caller passed the
		// stored path, that path is updated so later appends find the stamped file.
		if (appendDateToFile) {
			int lastIndexOf = fileP.lastIndexOf(".");
			if (lastIndexOf == -1){
				lastIndexOf = fileP.length();
			}
			path = fileP.substring(0, lastIndexOf)
				+ new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss")
						.format(new Date())
				+ fileP.substring(lastIndexOf);
			if (fileP.equals(this.filePath))
				this.filePath = path;
		}

		File outFile = new File(path);
		List<I_Row> errors = new ArrayList<I_Row>();
		if (outFile.isDirectory()) {
			throw new ConfigurationException(
					"Cannot write to a directory, please specify a file");
		}
		outFile.getAbsoluteFile().getParentFile().mkdirs();
		PrintWriter printWriter = null;
		try {
			// With appendData false the file is truncated; otherwise rows are added at its end.
			printWriter = new PrintWriter(new FileOutputStream(outFile, appendData));
		} catch (FileNotFoundException e) {
			throw new ConfigurationException(
					"Cannot open PrintWriter on file: "
							+ outFile.getAbsolutePath());
		}
		String tokenizer = null;
		// A delimiter of two or more characters is split: the first becomes the quote written
		// around each value, the second the separator, and any further characters are ignored.
		// Example: with the characters " and ; the value a, not last in its row, is written by
		// printVar as "a";.
		if (delimiter.length() > 1) {
			tokenizer = delimiter.substring(0, 1);
			delimiter = delimiter.substring(1, 2);
		}
		Iterator<I_Row> rowIter = rows.iterator();
		while (rowIter.hasNext()) {
			I_Row row = rowIter.next();
			if (tokenizer != null)
				printWriter.print(tokenizer);
			Map<Integer, I_RowValue> values = row
					.getValues();
			Set<Integer> keySet = values
					.keySet();
			Iterator<Integer> iterator = keySet.iterator();
			// Iterate through the values of the current row
			int index = 0;
			while (iterator.hasNext()) {
				Object value = null;
				I_RowValue val = row
						.getValue(iterator.next());
				value = val.getValue();

				// The line end depends on comparing the position with getNumberOfValues(), so that
				// count must equal the number of keys in getValues(); with three values,
				// separators follow the first two and CRLF follows the third.
				boolean notLast = (row.getNumberOfValues() != (index + 1));
				printVar(delimiter, printWriter, tokenizer, value, notLast);
				index++;
			}

		}
		if (printWriter != null)
			printWriter.close();
		log.info("wrote " + rows.size() + " rows to file: "
				+ outFile.getAbsolutePath());
		return errors;

	}

	private void printVar(String delimiter, PrintWriter printWriter,
			String tokenizer, Object value2, boolean notLast) {

		// Null values become empty fields so the column count stays the same.
		if (value2 == null)
			value2 = "";
		
		if (tokenizer != null)
			printWriter.print(tokenizer);
		printWriter.print(value2);
		if (tokenizer != null)
			printWriter.print(tokenizer);
		if (notLast)
			printWriter.print(delimiter);
		else {
			// Add newline after each row to make it
			// more readable in text files
			printWriter.print("\r\n");
		}
	
	}

	/**
	 * This overload truncates the file instead of appending.
	 */
	public void writeSamples(List<I_Sample> samples, String fileP,
			String sourceDescription, boolean appendDateToFile,
			String delimiter) {
		writeSamples(samples,fileP, sourceDescription,appendDateToFile,delimiter, false);
	}

	public void writeSamples(List<I_Sample> samples, String fileP,
			String sourceDescription, boolean appendDateToFile,
			String delimiter, boolean appendData) {
		if (delimiter == null || ("").equals(delimiter)) {
			delimiter = ";";
		}
		if (fileP == null || fileP.equals("")) {
			fileP = "/temp/ecis_output";
		}
		File outFile = new File(fileP);
		// if a directory is specified, write to sample_dump inside it
		if (outFile.isDirectory()) {
			fileP += "/sample_dump";
		}
		// insert source description and current timestamp before the file ending
		if (appendDateToFile) {
			int lastIndexOf = fileP.lastIndexOf(".");
			String ending = "";
			if (lastIndexOf == -1){
				lastIndexOf = fileP.length();
			}else{
				ending = fileP.substring(lastIndexOf);
			}
			// Unlike writeRows, the stamp here uses hh, the 12-hour clock field, and the source
			// description is placed before it.
			fileP = fileP.substring(0, lastIndexOf)
			 + sourceDescription +
			new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss").format(new Date())+ending;
		}
		outFile = new File(fileP);
		try {
			outFile.getParentFile().mkdirs();
			PrintWriter printWriter = null;
			printWriter = new PrintWriter(new FileOutputStream(outFile, appendData));
			String tokenizer = null;
			if (delimiter.length() > 1) {
				tokenizer = delimiter.substring(0, 1);
				delimiter = delimiter.substring(1, 2);
			}
			Iterator<I_Sample> sampleIter = samples.iterator();
			while (sampleIter.hasNext()) {
				I_Sample row = sampleIter.next();
				// Each sample is one line of tag id, timestamp, value and quality; only quality
				// ends the line with CRLF.
				printVar(delimiter, printWriter, tokenizer, row.getTagId(),
						true);
				printVar(delimiter, printWriter, tokenizer, row.getTimeStamp(),
						true);
				printVar(delimiter, printWriter, tokenizer, row.getValue()
						.getValue(), true);
				printVar(delimiter, printWriter, tokenizer, row.getQuality(),
						false);
			}
			if (printWriter != null)
				printWriter.close();
		} catch (IOException e) {
			log.error("Cannot write to file: " + outFile.getAbsolutePath(), e);
		}
		log.info("wrote " + samples.size() + " samples to file: "
				+ outFile.getAbsolutePath());
	}

}
