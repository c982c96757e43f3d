/*
 * Console adapter whose only real output is writeTag, which logs each sample of a data transfer
 * object as one info line pairing column names with values. The read methods return null or false,
 * writeRecord logs a fixed message, and initialization has no body, so no setup step is needed
 * before writing.
 */
package com.ec.frmw.is.ext.console;

import com.ec.frmw.is.core.adapter.IRecordReader;
import com.ec.frmw.is.core.adapter.IRecordWriter;
import com.ec.frmw.is.core.adapter.ITagReader;
import com.ec.frmw.is.core.adapter.ITagWriter;
import com.ec.frmw.is.core.config.IConfig;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IDataTransferObject;
import com.ec.frmw.is.core.model.IRecord;

import java.io.BufferedWriter;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ConsoleAdapter implements ITagReader, ITagWriter, IRecordReader, IRecordWriter {
	
	static Logger log = Logger.getLogger(ConsoleAdapter.class);
	private IConfig config;

    String fileName = null;
    
    BufferedWriter fileOutputBuffer = null;
    
	/**
	 * Both constructors run initializeWrapper, which has no body here.
	 */
	public ConsoleAdapter(IConfig config)  
    							throws ConfigurationException, ExecutionException {
    	this.config = config;
    	initializeWrapper();
    }
    
	public ConsoleAdapter()  
			throws ConfigurationException, ExecutionException {
		initializeWrapper();
	}
    
	private void initializeWrapper() 
    		throws ConfigurationException, ExecutionException {
    }

	@Override
	public void initializeAdapter()
			throws ConfigurationException, ExecutionException {
    }

	@Override
	public void finalizeAdapter() 
    		throws ConfigurationException, ExecutionException {
		log.info("Interface Target Wrapper for Console is being finalized");
	}


	@Override
	public List<String> getTagList() throws ConfigurationException, ExecutionException {
		return null;
	}

	@Override
	public IDataTransferObject getTagValues(String id, Calendar fromDaytime,
			Calendar toDaytime, String resolution, int requestType)
			throws ConfigurationException, ExecutionException {
		return null;
	}

	@Override
	public boolean isValid(String id)
			throws ConfigurationException, ExecutionException {
		return false;
	}

	@Override
	public IRecord readRecord() throws ExecutionException,
			ConfigurationException {
		return null;
	}

	@Override
	public void writeRecord(IRecord record) throws ExecutionException,
			ConfigurationException {
		log.info("No content stored in record");
	}

	@Override
	public void writeTag(IDataTransferObject dto) throws ExecutionException, ConfigurationException {
		// Names are indexed in step with sample positions, so a sample longer than this array
		// throws ArrayIndexOutOfBoundsException.
		String[] columnNames=dto.getSampleNames();
		
		// One-based number shown at the start of each logged line.
		int sampleCount=0;
		Iterator iter = dto.getSampleIterator();
		while (iter.hasNext()) {
			// The raw iterator's elements are cast to Object[]; any other element type throws
			// ClassCastException.
			Object[] sample = (Object[])iter.next();
			sampleCount++;
			StringBuffer msg = new StringBuffer();
			msg.append("-> Sample#:" + sampleCount + ": ");
			for (int i=0;i<sample.length;i++){
				// Calendars print as year.month.dateThour:minute with no zero padding; month adds
				// 1 because Calendar.MONTH starts at 0, so a MONTH of 2 prints as 3 and minute 5
				// prints as 5.
				if (sample[i] instanceof Calendar) {
					Calendar c = (Calendar)sample[i];
					msg.append(columnNames[i]+"="+c.get(Calendar.YEAR)+"."+(c.get(Calendar.MONTH)+1)+"."+c.get(Calendar.DATE)+"T"+c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE)+", ");
				}
				else {
					// Other values use string concatenation, so null prints as "null"; every pair,
					// the last included, ends with ", ".
					msg.append(columnNames[i]+"="+sample[i]+", ");
				}
			}
			// One log line per sample; a DTO without samples logs nothing.
			log.info(msg);
		}
	}

}
