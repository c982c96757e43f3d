package com.ec.frmw.is.ext.fat;

import com.ec.frmw.is.core.adapter.ITagReader;
import com.ec.frmw.is.core.config.IConfig;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.impl.DataTransferObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * FAT tag adapter.
 * 
 * Generates random sample values for the requested tags over a time period,
 * optionally leaving out a percentage of the values.
 * 
 */
public class FATAdapter implements ITagReader {
	static Logger log = Logger.getLogger(FATAdapter.class);

	private IConfig config = null;
	private List<String> tagList = new ArrayList<String>();
	private int missingValuesPercentage = 0;

	public FATAdapter(IConfig config) throws ConfigurationException,
			ExecutionException {
		this.config = config;
		initializeWrapper();
	}

	/**
	 * Checked exceptions become RuntimeException carrying only the message. The config stays null.
	 */
	public FATAdapter() {
		try {
			initializeWrapper();
		} catch (ConfigurationException e) {
			throw new RuntimeException(e.getMessage());
		} catch (ExecutionException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Afterwards getTagList returns null, and isValid and setTagList throw NullPointerException.
	 */
	@Override
	public void finalizeAdapter() throws ConfigurationException,
			ExecutionException {
		this.tagList.clear();
		this.tagList = null;
	}

	@Override
	public List<String> getTagList() throws ConfigurationException,
			ExecutionException {
		return this.tagList;
	}

	@Override
	public DataTransferObject getTagValues(String tagId, Calendar fromDaytime,
			Calendar toDaytime, String resolution, int requestType)
			throws ConfigurationException, ExecutionException {
		/** Initialize DTO */
		DataTransferObject dto = new DataTransferObject();
		// Field order fixes the layout of each sample array built below: id, timestamp, quality,
		// value.
		dto.setSampleTypes(new String[] { "DTO_FIELD.TAG_ID",
				"DTO_FIELD.TAG_TIMESTAMP",
				"DTO_FIELD.TAG_QUALITY",
				"DTO_FIELD.TAG_VALUE" }, new Class[] {
				String.class, String.class, Integer.class, Double.class });

		/** Create samples in time period */
		Calendar startTime = Calendar.getInstance();
		// Works on a copy, so the caller's fromDaytime is not advanced.
		startTime.setTimeInMillis(fromDaytime.getTimeInMillis());
		Random rnd = new Random(System.currentTimeMillis());
		Calendar endTime = null;
		// A null end time means the current time.
		if (toDaytime == null) {
			endTime = Calendar.getInstance();
		} else {
			endTime = toDaytime;
		}
		this.log.debug("Retrieving tag values from period: "
				+ startTime.getTime() + " - " + endTime.getTime());
		int missingValues = 0;
		// The start is inclusive and the end exclusive. If from is not before the end, the DTO is
		// empty.
		while (startTime.getTimeInMillis() < endTime.getTimeInMillis()) {
			/** Include limit value random */
			int includeLimit = 0;
			if (this.missingValuesPercentage > 0) {
				includeLimit = (int) (rnd.nextDouble() * 100);
			}
			// includeLimit is 0..99, so with a percentage of 10 values 0..89 pass. That keeps
			// about 90 of 100 samples (10% missing). Any value of 100 or more drops every
			// sample. A value of 0 or below skips the draw and keeps every sample.
			if (includeLimit < (100 - this.missingValuesPercentage)) {
				/** Set the dynamic values */
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss");
				// Formatted in the JVM default time zone, without zone or milliseconds.
				String timeValue = sdf.format(startTime.getTime());
				Double randValue = (rnd.nextDouble() * 100d);

				Object sample[] = new Object[] { tagId, timeValue,
						new Integer(0), randValue };
				/** Add the given sample to the final DTO */
				dto.addSample(sample);
			} else {
				missingValues++;
			}

			/** Advance the time by resolution property */
			startTime.add(Calendar.SECOND, Integer.parseInt(resolution));
		}
		this.log.info("Total samples for tag " + tagId + ": #"
				+ dto.getSampleSize() + " with " + dto.getAttributeSize()
				+ " attributes each. (" + missingValues + " values missing)");
		return dto;
	}

	@Override
	public boolean isValid(String id) throws ConfigurationException,
			ExecutionException {
		return this.tagList.contains(id);
	}

	private void initializeWrapper() throws ConfigurationException,
			ExecutionException {
	}

	/**
	 * Appends, so duplicates are kept and repeated calls accumulate.
	 */
	public void setTagList(List<String> tags) {
		for (String tag : tags) {
			this.tagList.add(tag);
		}
	}

	@Override
	public void initializeAdapter() throws ConfigurationException,
			ExecutionException {
	}

	/**
	 * Always 0, which becomes the maximum reported to process listeners.
	 */
	public int getElementCount() {
		return 0;
	}

	public void setMissingValuesPercentage(int missingValuesPercentage) {
		this.missingValuesPercentage = missingValuesPercentage;
	}

}
