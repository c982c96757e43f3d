/*
 * Renders a DTO's sample names with their types and the values of every sample, either as a
 * returned string, as debug log lines, or as a file. All three methods draw a number from one
 * shared counter, so each call is tagged with a distinct, increasing count, and writeContent uses
 * that number to keep its output files apart. Each method expects the types array to be at least
 * as long as the names array.
 */
package com.ec.frmw.is.engine.util;

import com.ec.frmw.is.engine.model.I_DataTransferObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class DTOContentWriter {
	
	private static int callCount = 0;
	private static Logger log = Logger.getLogger(DTOContentWriter.class) ;

	/**
	 * Synchronized so that concurrent callers never receive the same number; counting starts at 1.
	 */
	private static synchronized int nextCallCount() {
		return ++DTOContentWriter.callCount;
	}

	/**
	 * Builds a string containing values stored in a Data Transfer Object
	 * @param dto 
	 * @return
	 */
	public static String getContent(I_DataTransferObject dto){
		StringBuffer sb = new StringBuffer();
		String names[] = dto.getSampleNames();
		Class types[] = dto.getSampleTypes();
		int count = nextCallCount();

		sb.append("\n**** Data Transfer Object Status ****\n");
		sb.append("\t - Method call count "+count+"\n");
		sb.append("\t - Attributes\n");
		for(int i=0;i<names.length;i++){
			sb.append("\t\t -"+names[i]+"("+types[i].getName()+")");
		}
		sb.append("\t - Values\n");
		Iterator sampleIter = dto.getSampleIterator();
		while (sampleIter.hasNext()) {
			Object[] sample = (Object[]) sampleIter.next();
			// Each sample is an Object array whose values are printed with their toString, and a
			// null value prints as "null".
			for (Object value : sample) {
				sb.append("\t\t - "+value);
			}
			sb.append("\n");

		}

		return sb.toString();
	}


	public static void showContent(I_DataTransferObject dto){
		String names[] = dto.getSampleNames();
		Class types[] = dto.getSampleTypes();
		int count = nextCallCount();

		DTOContentWriter.log.debug("\n**** Data Transfer Object Status ****\n");
		DTOContentWriter.log.debug("\t - Method call count "+count+"\n");
		DTOContentWriter.log.debug("\t - Attributes\n");
		for(int i=0;i<names.length;i++){
			DTOContentWriter.log.debug("\t\t -"+names[i]+"("+types[i].getName()+")");
		}
		DTOContentWriter.log.debug("\t - Values\n");
		Iterator sampleIter = dto.getSampleIterator();
		while (sampleIter.hasNext()) {
			Object[] sample = (Object[]) sampleIter.next();
			for (Object value : sample) {
				DTOContentWriter.log.debug("\t\t - "+value);
			}
		}
	}

	/**
	 * Writes the DTO contents, including the SUMMERTIME meta attribute, to a file
	 * in the server log directory
	 * @param dto
	 */
	public static void writeContent(I_DataTransferObject dto){
		StringBuffer sb = new StringBuffer();
		String names[] = dto.getSampleNames();
		Class types[] = dto.getSampleTypes();
		int count = nextCallCount();

		String summerTime = (String)dto.getMetaAttribute("SUMMERTIME");
		sb.append("\n SUMMERTIME: "+summerTime);

		sb.append("\n**** Data Transfer Object Status ****\n");
		sb.append("\t - Method call count "+count+"\n");
		sb.append("\t - Attributes\n");
		for(int i=0;i<names.length;i++){
			sb.append("\t\t -"+names[i]+"("+types[i].getName()+")");
		}
		sb.append("\n");
		sb.append("\t - Values\n");
		Iterator sampleIter = dto.getSampleIterator();
		while (sampleIter.hasNext()) {
			Object[] sample = (Object[]) sampleIter.next();
			for (Object value : sample) {
				sb.append(";"+value);
			}
			sb.append("\n");

		}
		// If the property is unset, logPath is null and the concatenation below yields a relative
		// path beginning with "null".
		String logPath = System.getProperty("jboss.server.log.dir");

		// The call count is appended after the extension, for example DTOsContent.dat7 on the
		// seventh call to any method of this class.
		File dtoContent = new File(logPath+File.separator+"DTOsContent.dat"+count);
		log.debug("File written to "+dtoContent.getAbsolutePath());
		try {
			// An existing file is not an error here; the stream below truncates and rewrites it.
			dtoContent.createNewFile();
			FileOutputStream fos = new FileOutputStream(dtoContent);
			try {
				// Encodes with the platform default charset.
				fos.write(sb.toString().getBytes());
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			// Failures are only logged at debug level and never reach the caller.
			DTOContentWriter.log.debug("Could not create file\n"+e.getMessage());
		}
	}
	
}
