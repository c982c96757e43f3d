package com.ec.frmw.is.ext.fat;

import com.ec.frmw.is.core.adapter.IAdapter;
import com.ec.frmw.is.core.config.IConfig;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IDataTransferObject;
import com.ec.frmw.is.core.model.IDataTransferObjectQueue;
import com.ec.frmw.is.core.model.IProcessListener;
import com.ec.frmw.is.core.model.IStatusListener;
import com.ec.frmw.is.core.service.ISourceService;
import com.ec.frmw.is.core.util.DateHelper;
import com.ec.frmw.is.ext.ec.model.I_SourceTag;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class FATService implements ISourceService {

	private class TargetFileWriter {
		BufferedWriter bWriter = null;

		/**
		 * Creates an object for outputting tag information to a file.
		 * 
		 * @throws ConfigurationException
		 *             Could not create logging file
		 */
		public TargetFileWriter(String dataFile) throws ConfigurationException {
			File targetFile = new File(dataFile);
			try {
				// An existing file is deleted and recreated, so each run starts with an empty
				// file.
				if (!targetFile.exists()) {
					targetFile.createNewFile();
					log.debug("DataFile created at: " + dataFile);
				} else {
					targetFile.delete();
					targetFile.createNewFile();
				}
				this.bWriter = new BufferedWriter(new FileWriter(targetFile));

			} catch (IOException e) {
				throw new ConfigurationException(
						"Could not create new data file " + e.getMessage());
			}
		}

		/**
		 * Outputs a DataTransferObject to the data file, one line per sample.
		 * 
		 * @param dto
		 *            The data to write
		 * @throws IOException
		 *             Could not write.
		 */
		public void putObject(IDataTransferObject dto) throws IOException {
			// Indexes are looked up by field name, so DTO field order does not matter. The quality
			// field is not written. Each line is "tag;timestamp;value".
			int tagIndex = dto.getFieldIndex("DTO_FIELD.TAG_ID");
			int timeIndex = dto
					.getFieldIndex("DTO_FIELD.TAG_TIMESTAMP");
			int valueIndex = dto
					.getFieldIndex("DTO_FIELD.TAG_VALUE");
			Iterator sampleIter = dto.getSampleIterator();
			while (sampleIter.hasNext()) {
				Object[] sample = (Object[]) sampleIter.next();
				this.bWriter.write(sample[tagIndex] + ";");
				this.bWriter.write(sample[timeIndex] + ";");
				// Always "\n", regardless of platform.
				this.bWriter.write(sample[valueIndex] + "\n");
			}
		}

		/**
		 * Cleans up the object. The BufferedWriter will be closed and the file
		 * save on disk.
		 * 
		 * @throws ExecutionException
		 *             The file could not be saved
		 */
		public void finalizeObject() throws ExecutionException {
			// Closing flushes the buffer. Until then written lines may not be on disk.
			if (this.bWriter != null) {
				try {
					this.bWriter.close();
				} catch (IOException e) {
					throw new ExecutionException(
							"Cannot write to additional log file");
				}
			}
		}
	}

	private IDataTransferObjectQueue targetQueue;
	private FATAdapter adapter;
	private List<IProcessListener> processListeners = new LinkedList<IProcessListener>();
	private List<IStatusListener> statusListeners = new LinkedList<IStatusListener>();
	private String elementId;
	private IConfig config;
	private TargetFileWriter targetFileWriter = null;

	private static Logger log = Logger.getLogger(FATService.class);

	@Override
	public void finalizeService() throws ExecutionException,
			ConfigurationException {
		// Requires initializeService to have run, otherwise targetFileWriter is null.
		this.targetFileWriter.finalizeObject();

	}

	@Override
	public void initializeService() throws ExecutionException,
			ConfigurationException {
		/** Set maximum elements for all process listeners */
		for (IProcessListener processListener : this.processListeners) {
			// The adapter must be set before initialization.
			processListener.setMaximumElements(this.adapter.getElementCount());
		}

		// If the property is absent, the adapter keeps its percentage of 0.
		String missingValuesPercentage = this.config
				.getServiceProperty("service.fat." + "MISSING_VALUES_PERCENTAGE");
		if (missingValuesPercentage != null) {
			int percentage = 0;
			try {
				percentage = Integer.parseInt(missingValuesPercentage);
			} catch (NumberFormatException e) {
				throw new ExecutionException(
						"Could not interpret missing values percentage parameter. It must be an integer.");
			}
			this.adapter.setMissingValuesPercentage(percentage);
		}

		String dataFile = this.config.getServiceProperty("service.fat."
				+ "DATA_FILE");
		log.debug("service.fat."
				+ "DATA_FILE was " + dataFile);
		// If PROPERTY_FILE_LOCATION is also missing, string concatenation yields the path
		// "null/FATData.csv".
		if (dataFile == null) {
			dataFile = this.config.getSystemProperty("PROPERTY_FILE_LOCATION");
			dataFile += "/FATData.csv";
			log.debug("Datafile will be located at: " + dataFile);
		}
		this.targetFileWriter = new TargetFileWriter(dataFile);
	}

	@Override
	public void process() throws ExecutionException, ConfigurationException {
		try {
			
			/** Get the list of tags that need to be read */
			List<I_SourceTag> sourceTags = (List<I_SourceTag>) this.config
					.getJobObjectProperty("SOURCE_TAGS");

			/** Set the tags to the adapter */
			List<String> tagList = this.findUniqueTags(sourceTags);
			// setTagList appends, so repeated process calls accumulate tags in the adapter.
			this.adapter.setTagList(tagList);

			/** Get tag values from data source and do transfer */
			for (I_SourceTag sourceTag : sourceTags) {
				// Each entry is fetched separately, so repeated tag ids produce repeated rows in
				// the file and the queue.
				int sourceFunction = sourceTag.getSourceFunctionValue();
				String sourceInterval = sourceTag.getSourceInterval();
				String startTime = sourceTag.getStartDate();
				String endTime = sourceTag.getEndDate();
				String tagId = sourceTag.getTagId();

				/** Convert the start and end time */
				Calendar cStart = DateHelper.toCalendar(startTime);
				// A missing end date is passed as null, so the adapter generates values up to now.
				Calendar cEnd = endTime != null ? DateHelper
						.toCalendar(endTime) : null;

				/** Get the tag values from the source system */
				IDataTransferObject dto = this.adapter.getTagValues(tagId,
						cStart, cEnd, sourceInterval, sourceFunction);
				
				/**Add data to files and to target queue. */
				this.targetFileWriter.putObject(dto);				
				// The file is written first. An IOException there stops processing before this DTO
				// reaches the queue.
				this.targetQueue.putObject(dto);
			}
				
			/** Notify status listeners that process is complete.*/
			this.notifyStatusListeners();
			
			
		} catch (ParseException e) {
			throw new ConfigurationException(
					"Could not interpret start or end date");
		} catch (InterruptedException e) {
			throw new ExecutionException("Could not retrieve data from adapter");
		} catch (IOException e) {
			throw new ExecutionException("Could not write target data to file");
		}
	}

	/**
	 * Finds all unique tags in the given list.
	 * 
	 * @param sourceTags
	 *            The list of tags
	 * @return The unique list of tags
	 */
	private List<String> findUniqueTags(List<I_SourceTag> sourceTags) {
		// Linear contains keeps first-seen order. Cost grows quadratically with the number of
		// tags.
		List<String> tagList = new LinkedList<String>();
		for (I_SourceTag sourceTag : sourceTags) {
			String tagId = sourceTag.getTagId();
			if (!tagList.contains(tagId)) {
				tagList.add(tagId);
			}
		}
		return tagList;
	}

	/**
	 * Notifies all status listeners that the process is now complete and
	 * marks the target queue as finished.
	 */
	private void notifyStatusListeners() {
		// Listeners are told first, then the queue is marked finished.
		if (this.statusListeners != null) {
			for (IStatusListener statusListener : this.statusListeners) {
				statusListener.complete(this);
			}
		}

		/**
		 * Set target queue to finished.
		 */
		this.targetQueue.setFinished();
	}

	/**
	 * Checked exceptions become RuntimeException with the message only, since run cannot declare
	 * them.
	 */
	@Override
	public void run() {
		try {
			this.process();
		} catch (ExecutionException e) {
			throw new RuntimeException(e.getMessage());
		} catch (ConfigurationException e) {
			throw new RuntimeException(e.getMessage());
		}

	}

	public void setAdapter(IAdapter adapter) {
		// Any adapter other than FATAdapter throws ClassCastException here.
		this.adapter = (FATAdapter) adapter;
	}

	@Override
	public void setServiceId(String id) {
		this.elementId = id;
	}

	@Override
	public String getServiceId() {
		return this.elementId;
	}

	@Override
	public void addStatusListener(IStatusListener statusListener) {
		this.statusListeners.add(statusListener);

	}

	@Override
	public void setOutputQueue(IDataTransferObjectQueue queue) {
		this.targetQueue = queue;
	}

	@Override
	public void setConfig(IConfig processConfig) {
		this.config = processConfig;
	}

}
