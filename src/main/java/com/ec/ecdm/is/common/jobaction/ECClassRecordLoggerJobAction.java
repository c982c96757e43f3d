/*
 * Job action that writes the class records in each incoming DTO to a timestamped file in the
 * directory named by LOGFILE_PATH. It writes one heading line per record and one line per
 * attribute that has a value. It then passes the same DTO on as its only output. isValid checks
 * that the directory exists before processing. Input and output formats are both ECClassFormat, so
 * it can sit between other class-record actions without changing the data.
 */
package com.ec.ecdm.is.common.jobaction;

import com.ec.ecdm.is.common.model.ClassAttributeUOM;
import com.ec.ecdm.is.common.model.ClassRecord;
import com.ec.ecdm.is.common.model.ECClass;
import com.ec.ecdm.is.common.model.ECClassAttribute;
import com.ec.ecdm.is.common.model.ECClassDTOBody;
import com.ec.ecdm.is.common.model.ECClassFormat;
import com.ec.frmw.is.dc.core.data.DTO;
import com.ec.frmw.is.dc.core.data.DTOBodyFormat;
import com.ec.frmw.is.dc.core.exception.DataProcessException;
import com.ec.frmw.is.dc.core.job.JobActionTarget;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ECClassRecordLoggerJobAction extends JobActionTarget {

	private static final String LOGFILE_PATH = "LOGFILE_PATH";
	private String logFilePath = null;
	private static final Logger log = Logger.getLogger(ECClassRecordLoggerJobAction.class);

	/**
	 * Second-resolution stamp used in the log file name.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

	public ECClassRecordLoggerJobAction(Map<String, Object> configParameters) {
		super(configParameters);
		// May be null here; isValid reports that case rather than the constructor.
		logFilePath = (String) configParameters.get(LOGFILE_PATH);
	}

	@Override
	public DTOBodyFormat getInputFormat() {
		return new ECClassFormat();
	}

	@Override
	public Iterator<DTO> processData(DTO dto) throws DataProcessException {
		ECClassDTOBody body = (ECClassDTOBody)dto.getBody();
		List<ClassRecord> classRecords = body.getClassRecords();
		
		FileOutputStream fos = null;
		PrintWriter pw = null;
		
		// Calls made within the same second resolve to the same file name, so their output lands
		// in one file.
		try {
			// The file is ECClassRecordLog_ followed by the yyyyMMdd_HHmmss timestamp, inside the path.
			File logFile = new File(logFilePath, "ECClassRecordLog_" + sdf.format(new Date()));
			// Creates the file, or appends to it if it already exists.
			fos = new FileOutputStream(logFile, true);		
			// The PrintWriter buffers output; closing it in finally flushes it and closes the
			// underlying stream as well.
			pw = new PrintWriter(fos);
			
			for (ClassRecord classRecord : classRecords) {
				writeRecord(classRecord, pw);
			}
			
		} catch (FileNotFoundException e) {
			// Raised when the directory is missing or the file cannot be opened for writing.
			throw new DataProcessException(this, dto, "Could not find log file path", e);
		} finally {
			if (pw != null)
				pw.close();
		}
		
		// Output is the input DTO itself, not a copy, wrapped in a single-element iterator.
		List<DTO> dtos = new LinkedList<DTO>();
		dtos.add(dto);			
		return dtos.iterator();
	}

	private void writeRecord(ClassRecord classRecord, PrintWriter pw) {
		ECClass ecClass = classRecord.getEcClass();
		String className = ecClass.getName();
		Object classType = ecClass.getType();
			
		// Example: a class named WELL of type T prints "ClassRecord for class: WELL(T)".
		pw.println("ClassRecord for class: " + className + "("+classType+")");
		// An attribute whose value is null is printed as "null".
		for(ECClassAttribute attribute : classRecord.getAttributesWithValue()) {
			ClassAttributeUOM attributeUOM = classRecord.getAttributeUOM(attribute);
			
			String uomString = "";
			// The conversion note is added only when a source UOM is known; a missing target UOM
			// still prints as "null".
			if (attributeUOM != null && attributeUOM.getFromUOM() != null) {
				uomString = "(" + attributeUOM.getFromUOM() + " will be converted to " 
					+ attributeUOM.getToUOM() + ")";
			} 
				
			pw.println("\t\tAttribute " + attribute.getName() + ": " + 
				(classRecord.getAttributeValue(attribute) == null ? "null"
					: classRecord.getAttributeValue(attribute).getAsString()) + " " + uomString);
		}
	}
	
	@Override
	public String getName() {
		return "EC Class Logger";
	}

	@Override
	public DTOBodyFormat getOutputFormat() {
		return new ECClassFormat();
	}

	@Override
	public void initializeJobAction() {
		// Does nothing
	}

	@Override
	public void finalizeJobAction() {
		// Does nothing
	}

	@Override
	public boolean isValid() {
		boolean isValid = false;
		
		// A path that does not exist or names a file fails without a log entry; only a null path
		// is logged.
		if (logFilePath != null) {
			File f = new File(logFilePath);
			if ( f.exists() && f.isDirectory() ) {
				isValid = true;
			}
		} else {
			log.error("LOGFILE_PATH config parameter was not set for "
					+ "ECCLassRecordLogger JobAction. Check that the log file path exists");
		}
		
		return isValid;
	}

}
