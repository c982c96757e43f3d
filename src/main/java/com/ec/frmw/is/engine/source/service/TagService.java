/*
 * Reads tag data through an I_TagAdapter (raw samples, aggregates, latest values and values at
 * period boundaries) and packs it into data transfer objects for the engine. Each public read
 * follows the same path: it queries the adapter, one tag at a time when a key carries a "-COPY-"
 * suffix, and merges the adapter's status into the caller's tag status. It then runs the
 * configured mapper classes, optionally writes trace CSV files and shifts timestamps, and hands
 * the samples to createDTOs, which validates, rounds and batches them and sets next-read times and
 * missing-period warnings. Behaviour depends on the shared parameters map from setParameters. The
 * adapter must be set before any read, and the request interval service must be set before an
 * end-style shift meets a sample stamped at the start date.
 */
package com.ec.frmw.is.engine.source.service;

import com.ec.frmw.is.engine.adapter.I_AdapterManager;
import com.ec.frmw.is.engine.adapter.I_TagAdapter;
import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.TagValueCastException;
import com.ec.frmw.is.engine.model.I_CommandObject;
import com.ec.frmw.is.engine.model.I_DataTransferObject;
import com.ec.frmw.is.engine.model.I_RequestInterval;
import com.ec.frmw.is.engine.model.I_Sample;
import com.ec.frmw.is.engine.model.I_SourceTag;
import com.ec.frmw.is.engine.model.I_Tag;
import com.ec.frmw.is.engine.model.I_TagStatus;
import com.ec.frmw.is.engine.model.I_TagValue;
import com.ec.frmw.is.engine.model.impl.DataTransferObject;
import com.ec.frmw.is.engine.model.impl.Tag;
import com.ec.frmw.is.engine.process.service.CSVOutService;
import com.ec.frmw.is.engine.source.I_RequestIntervalService;
import com.ec.frmw.is.engine.source.I_TagService;
import com.ec.frmw.is.engine.source.mapper.I_SrcMapper;
import com.ec.frmw.is.engine.util.DateHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Besides its collaborators and the parameters map, the only state kept between calls is the
 * lazily built date-value parser.
 */
public class TagService implements I_TagService {

	/**
	 * Every read and finalizeService go through this adapter, so setAdapter must run first.
	 */
	private I_TagAdapter tagAdapter;
	private I_AdapterManager adapterManager;
	private Logger log = Logger.getLogger(this.getClass());
	
	/**
	 * Starts empty so that every parameter lookup falls back to its default until setParameters
	 * replaces the whole map; keys are looked up with exactly the spelling and case of the
	 * constants below.
	 */
	private Map<String, Object> parameters = new HashMap<String, Object>();
	
	/**
	 * Parser for string values of type-2 tags, built from DateValueFormat on first use in
	 * validateSample and kept afterwards; a later setParameters does not rebuild it.
	 */
	private SimpleDateFormat sdf = null;

	/**
	 * Value lists the functions (SUM, AVG, MIN, MAX, MEAN or ALL) whose aggregate timestamps are
	 * shifted to period start; it is upper-cased before matching.
	 */
	private final String SHIFT_TIME_TO_PERIOD_START_PARAMETER = "ShiftTimeToPeriodStart";
	/**
	 * Value lists the functions for which the first aggregate period without data cuts the result
	 * short; it is matched as given, without upper-casing.
	 */
	private final String HALT_ON_MISSING_DATA_PARAMETER = "HaltOnMissingData";
	/**
	 * Integer number of decimals that type-1 values are rounded to; when absent, no rounding
	 * happens.
	 */
	private final String MAX_NUMBER_OF_DECIMALS_PARAMETER = "maxnumberofdecimals";
	/**
	 * Integer number of periods to step the next-read time back by; when absent, -1 is used, which
	 * moves the next read past the newest sample instead.
	 */
	private final static String RECAPTURERANGE_PARAMETER = "recapturerange";
	/**
	 * Flag that lets invalid samples still move the next-read time forward.
	 */
	private final static String MOVE_NEXT_READ_ON_EMPTY_PARAMETER = "movenextreadonempty";
	/**
	 * Semicolon-separated list of I_SrcMapper class names that are run on every fetched sample
	 * list.
	 */
	private final static String SRC_MAPPER = "srcmapper";
	
	/**
	 * End-of-period probes sit this many milliseconds before the next boundary, so with a 3600 s
	 * period the probe for the period starting 00:00 is at 00:59:59.001.
	 */
	private final static long periodTruncAtEndInMillis = 999;
	
	/**
	 * Parameter holding the SimpleDateFormat pattern for string values of type-2 tags.
	 */
	private final String dateValueFormatParameter = "DateValueFormat";
	
	/**
	 * Used only when an end-style shift meets a sample stamped exactly at fromDate.
	 */
	private I_RequestIntervalService requestIntervalService;
	
	
	/**
	 * True when any key contains "-COPY-" after its first character; a key that starts with it is
	 * not counted, which matches the indexOf > 0 test used where the suffix is stripped.
	 */
	private static boolean containsCopyTags( Map<String, Integer> tags )
	{
		boolean containsCopyTag = false;
		Iterator<String> tagt = tags.keySet().iterator();
		while ( tagt.hasNext() )
		{
			String tag = tagt.next();
			if ( tag.indexOf("-COPY-") > 0 )
				containsCopyTag = true;
		}
		
		return containsCopyTag;
	}
	
	
	/**
	 * Relabels every sample with the full copy tag id, so that createDTOs finds the samples under
	 * the key the caller asked for and not under the stripped source id.
	 */
	private static void restoreCopyPostfix( List<I_Sample> subSamples,
			String tag )
	{
		Iterator<I_Sample> subsampleI = subSamples.iterator();
		while ( subsampleI.hasNext() )
		{
			I_Sample sample = subsampleI.next();
			sample.setTagId(tag);
		}
	}
	
	
	/**
	 * Copies prev and stamps the copy at currTS plus the adjustment; copying lets one source
	 * sample serve several periods. For example, probe 00:59:59.001 with adjustment 999 - 3600000
	 * ms gives 00:00:00.000.
	 */
	private void addSampleToReturn( long timeStampAdjustment, List<I_Sample> retur,
			I_Sample prev, long currTS )
	{
			
		I_Sample next = prev.copy();
		next.setTimeStamp(DateHelper.getISODate(currTS + timeStampAdjustment));
		retur.add(next);
	}
	
	
	/**
	 * Turns validated samples into DTOs of at most 1000 samples each. Along the way it rounds
	 * numeric values, fills in the default record status and sets each DTO's next read through
	 * setNextRead. For aggregate functions it also strikes every period that received a sample
	 * from the list of expected periods. The periods still left over can cut the result short
	 * (HaltOnMissingData), and each one becomes a warning in tagStatus. A sample whose tag id is
	 * not in tags throws ConfigurationException, as does a type-2 string value when no
	 * DateValueFormat is configured.
	 */
	private List<I_DataTransferObject> createDTOs(List<I_Sample> sampleList, Map<String, Integer> tags,
			String defaultRecordStatus, int function, int resolution,
			Date fromDate, Date toDate, int recaptureRange, I_TagStatus tagStatus) throws ConfigurationException
	{
		List<I_DataTransferObject> dtos = new LinkedList<I_DataTransferObject>();
		I_DataTransferObject dto = new DataTransferObject();
		String[] names = new String[] { "Sample" };
		Class[] types = new Class[] { I_Sample.class };
		dto.setSampleTypes(names, types);
		// Number of samples in the current DTO; reaching 1000 closes it.
		int i = 0;
		// Newest parsed timestamp in the current DTO; it is reset when a DTO is closed, so each
		// DTO's next read reflects only its own samples.
		long highestTs = 0;
		
		if(sampleList == null)
			throw new IllegalStateException("Trying to create DTO but samples are missing");
		
		// Resolution arrives in seconds; this millisecond value drives both the period flooring
		// below and setNextRead.
		int resolutionMillis = resolution * 1000;
		List<Long> missingTimeStamps = new ArrayList<Long>(); 
		// Gap tracking needs an aggregate function and a positive resolution; getLatest passes -1,
		// so it never reports gaps.
		// Expected periods start at fromDate and step by the resolution while still before toDate.
		if ( function != 0 && resolutionMillis > 0 )
			missingTimeStamps = getTimestamps( resolutionMillis, fromDate.getTime(), toDate.getTime(), true); 
		
		int numberOfDecimals = getNumberOfDecimals();
		
		boolean highestTSChanged = false;
		
		boolean moveNextReadOnEmpty = getMoveNextReadOnEmpty();
		boolean updateNextReadDueToEmpty = false;
		
		// 1. iterate over samples
		for (I_Sample sample : sampleList) {
			Object[] sampleObject = new Object[] { sample };
			// Stays 0 when the timestamp is missing, empty or unparseable, so such a sample never
			// raises highestTs.
			long ts = 0;
			// look up the configured data type of the tag
			Integer dataType = tags.get(sample.getTagId().trim());
			// The sample's tag id is trimmed for this lookup; a tag the caller did not ask for
			// stops the whole conversion with an exception instead of being skipped.
			if(dataType == null)
			{
				log.error("Error in configuration, please check that tag_id in mapping match the tag_id in the SCADA-system. Case must also match. Tag which is failing: " + sample.getTagId());
				throw new ConfigurationException("Error in configuration, please check that tag_id in mapping match the tag_id in the SCADA-system. Case must also match. Tag which is failing: " + sample.getTagId());
			}
			try {
				//parse the timestamp according to the required format. 
				if(sample.getTimeStamp() != null && !"".equals(sample.getTimeStamp()))
					ts = DateHelper.parse(sample.getTimeStamp()).getTime();
			} catch (ParseException e) {}
			
			// Validation may rewrite the value, for example replacing a date string with the
			// parsed date, before the sample is added.
			if(validateSample(sample, dataType))
			{
				// The DTO holds the same sample object, so the record status and rounding applied
				// below still reach it.
				dto.addSample(sampleObject);
				i++;
				if(sample.getRecordStatus() == null)
					sample.setRecordStatus(defaultRecordStatus);
				// -1 means maxnumberofdecimals is absent and nothing is rounded. Rounding applies
				// to type-1 tags only, and a string value that does not parse is left as it is;
				// with 2 decimals, 3.14159 is stored as 3.14.
				if ( numberOfDecimals > -1 )
				{
					String tagId = sample.getTagId();
					if ( tags.get(tagId).intValue() == 1 )
					{
						I_TagValue tagValue = sample.getValue();
						Double doubleValue = null;
						
						if ( !tagValue.isDouble() ) {
							try {
								doubleValue = Double.parseDouble(tagValue.getString());
							} catch ( NumberFormatException e ) {
							}
						}
						else
							doubleValue = tagValue.getDouble();
						
						if ( doubleValue != null ) {
							BigDecimal tagValueBigDecimal = new BigDecimal( doubleValue.doubleValue() );
							tagValueBigDecimal = tagValueBigDecimal.setScale(numberOfDecimals, BigDecimal.ROUND_HALF_UP);
							tagValue.setDouble(tagValueBigDecimal.doubleValue());
						}
					}
				}
				// 1B. check if we are aggregating and thus must check if a value
				// is missing for some period 
				if ( function != 0 &&
						resolutionMillis > 0 )
				{
					// Floors ts to the start of its period, counted from fromDate. With fromDate
					// 00:00 and resolution 3600 s, a sample at 01:30 gives an offset of 1800000 ms
					// and a period start of 01:00, which is then removed from the missing list.
					long outOfSynchWithPeriodStart = (ts - fromDate.getTime()) % resolutionMillis;
					
					Long periodStart =
						new Long( ts - outOfSynchWithPeriodStart );
					
					if ( missingTimeStamps.contains(periodStart) )
						missingTimeStamps.remove(periodStart);
				}

				// 2. get highest timestamp for each sample and set as next read for the DTO
				if (ts > highestTs)
					highestTs = ts;
				
				if(tags.containsKey(sample.getTagId()) == false)
				{
					throw new ConfigurationException("Tag " + sample.getTagId() + " does probably not have the same name in the source system and in the configuration. Please correct this. ");
				}
				// The DTO is closed at 1000 samples: its next read is fixed from its own newest
				// sample before highestTs is reset and a fresh DTO is started.
				if (i == 1000) {
					setNextRead(function, dto, fromDate, highestTs,
							resolutionMillis, recaptureRange);
					highestTs = 0;
					dtos.add(dto);
					dto = null;
					i = 0;
				}
				if (dto == null) {
					dto = new DataTransferObject();
					dto.setSampleTypes(names, types);
				}
			} else {
				
				// With movenextreadonempty set, an invalid sample still counts towards the
				// next-read time, and the flag forces the last DTO to be emitted even when it is
				// empty, so the next read moves past the discarded data.
				if(moveNextReadOnEmpty)
				{
					if (ts > highestTs)
					{
						highestTs = ts;
						updateNextReadDueToEmpty = true;
					}
					log.warn("Sample not valid, discarding it, but updating next_read: " + sample.toString());
				}
				else
				{
					String sampleAsString = null;
					// The catch stops a NullPointerException from toString on a partly empty
					// sample from aborting the loop; the sample is still discarded.
					try
					{
						sampleAsString = sample.toString();
					}
					catch (NullPointerException npe)
					{
						log.debug("Nullpointer when discarding sample");
						sampleAsString = "";
					}
					log.warn("Sample not valid, discarding it: " + sampleAsString);
				}
			}
		}
		// The trailing DTO is emitted only if it holds samples or invalid samples moved the next
		// read; when no sample is valid and the flag is off, the result list is empty.
		if (dto.getSampleSize() > 0 || updateNextReadDueToEmpty) {
			setNextRead(function, dto, fromDate, highestTs, resolutionMillis,
						recaptureRange);
			dtos.add(dto);
		}
		
		// 3. if periods are missing values, halt at the first missing period
		// when configured, and add a special warning for each missing period
		if ( missingTimeStamps.size() != 0 )
		{
			boolean haltOnMissing = false;
			if ( parameters != null &&
					parameters.containsKey(HALT_ON_MISSING_DATA_PARAMETER) )
			{
				String haltFunctionsParameter = (String)parameters.get(HALT_ON_MISSING_DATA_PARAMETER);
				haltOnMissing = isHaltActivated(haltFunctionsParameter, function);
			}
			
			if ( haltOnMissing ) 
			{
				List<I_DataTransferObject> dtoList = new LinkedList<I_DataTransferObject>();
				I_DataTransferObject splittedDTO = null;
				// The list is built in ascending order and only loses elements, so its first
				// element is the earliest period without data.
				long firstMissing = missingTimeStamps.get(0).longValue();
				boolean removeAfter = false;
				// DTOs whose next read falls before the first missing period are kept whole. Every
				// other DTO is replaced by a copy that holds only its samples stamped before that
				// period, with the next read set to the period start and
				// META_ATTR_HALT_ENCOUNTERED set to "true"; the copy is dropped if it is empty.
				for ( int f = 0; f < dtos.size() && !removeAfter; f++ ) {
					I_DataTransferObject idto = dtos.get(f);
					
					if ( ((Date)idto.getMetaAttribute( "META_ATTR_NEXT_READ" )).getTime() <
							firstMissing )
						dtoList.add( idto );
					else
					{
						int t = 0;
						splittedDTO = new DataTransferObject();
						splittedDTO.setSampleTypes(names, types);
						splittedDTO.setMetaAttribute("META_ATTR_NEXT_READ", new Date( firstMissing ));
						splittedDTO.setMetaAttribute("META_ATTR_HALT_ENCOUNTERED", "true");
						for ( ; t < idto.getSampleSize(); t++ ) {
							I_Sample sample = (I_Sample)idto.getSample(t)[0];
							long ts = 0;
							try {
								ts = DateHelper.parse(sample.getTimeStamp()).getTime();
							} catch (ParseException e) {}
							if ( ts < firstMissing )
								splittedDTO.addSample(idto.getSample(t));
						}
						if ( splittedDTO.getSamples().length > 0 )
							dtoList.add(splittedDTO);
					}
				}
				
				dtos = dtoList;
				// When no data lies before the gap, one empty DTO still carries the halt flag and
				// a next read at the first missing period, so the next read starts there.
				if ( dtos.size() == 0 ) {
					splittedDTO = new DataTransferObject();
					splittedDTO.setSampleTypes(names, types);
					splittedDTO.setMetaAttribute("META_ATTR_NEXT_READ", new Date( firstMissing ));
					splittedDTO.setMetaAttribute("META_ATTR_HALT_ENCOUNTERED", "true");
					dtos.add(splittedDTO);
				}
			}
			
			// Each missing period gets its own warning under a special tag that embeds the period
			// start; the message names only whichever tag the map yields first.
			if ( function != 0 )
			{
				Iterator<Long> tsI = missingTimeStamps.iterator();
				while ( tsI.hasNext() )
				{
					Long l = tsI.next();
					String date = DateHelper.getISODate(l);
					tagStatus.addWarning(new Tag("SPECIAL_TAG_WARNING_MISSINGVALUE_FOR_PERIOD_" + date),
							"No values found for period starting at " + date + " (TAG: " + tags.keySet().iterator().next() + ")");
				}
			}
		}
	
		return dtos;
	}
	
	/**
	 * Runs each class named in srcmapper on the sample list, in list order. Each mapper sees the
	 * output of the one before, because every result is written back into the same list object. If
	 * a class cannot be loaded, has no public no-argument constructor, or fails while being
	 * constructed, the run ends with a ConfigurationException and the remaining mappers are
	 * skipped.
	 */
	private void executeMappers( List<I_Sample> sampleList ) throws ConfigurationException
	{
		if ( parameters.containsKey(SRC_MAPPER) )
		{
		
			String value = (String)parameters.get(SRC_MAPPER);
			log.debug("Found list of mappers: " + value);
			StringTokenizer st = new StringTokenizer(value, ";");
		
			while ( st.hasMoreTokens() )
			{
				String mapperClass = st.nextToken();
				log.info("About to execute mapper: " + mapperClass);
				try
				{
					Class classObject = Class.forName(mapperClass);
					Constructor c = classObject.getConstructor();
					I_SrcMapper mapper = (I_SrcMapper)c.newInstance();
					// The mapper's result is copied back into the caller's list, so callers see it
					// whether the mapper changes the list in place or returns a new one.
					List<I_Sample> converted = mapper.convert(sampleList);
					if ( converted != sampleList && converted != null && sampleList != null )
					{
						// Copying first keeps the result intact if it shares storage with
						// sampleList, which clear() would otherwise empty.
						converted = new ArrayList<I_Sample>(converted);
						sampleList.clear();
						sampleList.addAll(converted);
					}
					log.info("Mapper executed ok");
				}
				catch (ClassNotFoundException e)
				{
					log.error("Got ClassNotFoundException while trying to create mapper. Please check parameter " + SRC_MAPPER + " in your configuration. Error on mapper: " + mapperClass, e);
					throw new ConfigurationException("Got ClassNotFoundException while trying to create mapper. Please check parameter " + SRC_MAPPER + " in your configuration. Error on mapper: " + mapperClass, e);
				}
				catch (SecurityException e)
				{
					log.error("Got SecurityException while trying to create mapper. Please check parameter " + SRC_MAPPER + " in your configuration. Error on mapper: " + mapperClass, e);
					throw new ConfigurationException("Got SecurityException while trying to create mapper. Please check parameter " + SRC_MAPPER + " in your configuration. Error on mapper: " + mapperClass, e);
				}
				catch (NoSuchMethodException e)
				{
					log.error("Got NoSuchMethodException while trying to create mapper. Please check parameter " + SRC_MAPPER + " in your configuration. Error on mapper: " + mapperClass, e);
					throw new ConfigurationException("Got NoSuchMethodException while trying to create mapper. Please check parameter " + SRC_MAPPER + " in your configuration. Error on mapper: " + mapperClass, e);
				}
				catch (InvocationTargetException e)
				{
					log.error("Got InvocationTargetException while trying to create mapper. Please check parameter " + SRC_MAPPER + " in your configuration. Error on mapper: " + mapperClass, e);
					throw new ConfigurationException("Got InvocationTargetException while trying to create mapper. Please check parameter " + SRC_MAPPER + " in your configuration. Error on mapper: " + mapperClass, e);
				}
				catch (IllegalAccessException e)
				{
					log.error("Got IllegalAccessException while trying to create mapper. Please check parameter " + SRC_MAPPER + " in your configuration. Error on mapper: " + mapperClass, e);
					throw new ConfigurationException("Got IllegalAccessException while trying to create mapper. Please check parameter " + SRC_MAPPER + " in your configuration. Error on mapper: " + mapperClass, e);
				}			
				catch (InstantiationException e)
				{
					log.error("Got InstantiationException while trying to create mapper. Please check parameter " + SRC_MAPPER + " in your configuration. Error on mapper: " + mapperClass, e);
					throw new ConfigurationException("Got InstantiationException while trying to create mapper. Please check parameter " + SRC_MAPPER + " in your configuration. Error on mapper: " + mapperClass, e);
				}			
			}
		}
	}
	
	/**
	 * When the parameter is absent, invalid samples leave the next-read time alone.
	 */
	private boolean getMoveNextReadOnEmpty() throws ConfigurationException
	{
		if ( parameters.containsKey(MOVE_NEXT_READ_ON_EMPTY_PARAMETER) )
		{
			
			String value = (String)parameters.get(MOVE_NEXT_READ_ON_EMPTY_PARAMETER);
			try
			{
				// values starting with y or t count as true
				if ( value.toLowerCase().startsWith("y") || value.toLowerCase().startsWith("t") )
					return true;
				else
					return false;
			}
			catch (NumberFormatException e)
			{
				throw new ConfigurationException("Could not parse parameter: " + MOVE_NEXT_READ_ON_EMPTY_PARAMETER + " to an integervalue, value was: " + value);
			}
		}
		else
		{
			return false;
		}
	}	
	
	/**
	 * Returns the configured number of decimals, or -1 when absent; a value that is not an integer
	 * raises ConfigurationException instead of falling back to the default.
	 */
	private int getNumberOfDecimals() throws ConfigurationException
	{
		if ( parameters.containsKey(MAX_NUMBER_OF_DECIMALS_PARAMETER) )
		{
			
			String value = (String)parameters.get(MAX_NUMBER_OF_DECIMALS_PARAMETER);
			try
			{
				return Integer.parseInt(value);
			}
			catch (NumberFormatException e)
			{
				throw new ConfigurationException("Could not parse parameter: " + MAX_NUMBER_OF_DECIMALS_PARAMETER + " to an integervalue, value was: " + value);
			}
		}
		else
		{
			return -1;
		}
	}
	
	
	/**
	 * Matches function codes against substrings of the configured text: 1 with SUM, 2 with AVG, 3
	 * with MIN, 4 with MAX and 5 with MEAN, while ALL matches any function. So "AVG;MAX" halts
	 * functions 2 and 4, and any other code halts only with ALL. The match is case-sensitive here.
	 */
	private boolean isHaltActivated(String haltFunctions, int function) {
		boolean haltActivated = false;
		
		if (function == 2 && haltFunctions.indexOf("AVG") != -1) {
				haltActivated = true;
				if(log.isDebugEnabled())
					log.debug("Average function will be halted if data is missing");
		}
		if (function == 3 && haltFunctions.indexOf("MIN") != -1) {
				haltActivated = true;
				if(log.isDebugEnabled())
					log.debug("Minimum function will be halted if data is missing");
		}
		if (function == 4 && haltFunctions.indexOf("MAX") != -1) {
				haltActivated = true;
				if(log.isDebugEnabled())
					log.debug("Max function will be halted if data is missing");
		}
		if (function == 5 && haltFunctions.indexOf("MEAN") != -1) {
				haltActivated = true;
				if(log.isDebugEnabled())
					log.debug("Mean function will be halted if data is missing");
		}
		if (function == 1 && haltFunctions.indexOf("SUM") != -1) {
			haltActivated = true;
			if(log.isDebugEnabled())
				log.debug("Sum function will be halted if data is missing");
		}
		if (haltFunctions.indexOf("ALL") != -1) {
				haltActivated = true;
				if(log.isDebugEnabled())
					log.debug("All functions will be halted if data is missing");
		}		
		
		return haltActivated;
	}
	
	
	/**
	 * Derives the DTO's META_ATTR_NEXT_READ from its newest sample time. With a positive
	 * resolution and recaptureRange below 0, raw reads (function 0) resume one second after the
	 * newest sample, while other functions resume at the start of the next period: from 00:00 with
	 * 3600 s, a newest sample at 02:00 or at 02:30 gives 03:00. A positive range steps back that
	 * many periods, so range 2 from 05:00 gives 03:00. A range of 0 or a non-positive resolution
	 * keeps the newest time unchanged.
	 */
	private void setNextRead(int function, I_DataTransferObject dto,
			Date fromDate, long highestTs, long resolutionMillis,
			long recaptureRange) {
		if (resolutionMillis > 0) {
			if (recaptureRange < 0) {
				if (function == 0)
					highestTs += 1000;
				else {
					highestTs -= (highestTs - fromDate.getTime())
							% resolutionMillis;
					highestTs += resolutionMillis;
				}
			} else if (recaptureRange > 0) {
				highestTs -= resolutionMillis * recaptureRange;
			}
		}
		dto.setMetaAttribute("META_ATTR_NEXT_READ", new Date(
				highestTs));
	}
	
	/**
	 * Releases the adapter; an AdapterException from it is rethrown as ConfigurationException.
	 */
	@Override
	public void finalizeService() throws ConfigurationException {
	
		try {
			if(log.isDebugEnabled())
				log.debug("Finalizing tag adapter");
			tagAdapter.finalizeAdapter();
		} catch (AdapterException e) {
			throw new ConfigurationException("Could not finalize adapter", e);
		}		
	}
	
	
	/**
	 * Gives each requested tag exactly one status, with error taking precedence over warning and
	 * warning over success, by looking up the adapter's results under a Tag built from the id.
	 * Adapter errors whose ids start with SPECIAL_TAG_FILE_ERROR and warnings whose ids start with
	 * SPECIAL_TAG_WARNING are also copied over, because they belong to no requested tag.
	 */
	private void updateTagStatus( Map<String, Integer> tags,
			I_TagStatus adapterStatus, I_TagStatus tagStatus )
	{
		Map<I_Tag, String> adapterErrors = adapterStatus.getErrors();
		Map<I_Tag, String> adapterWarnings = adapterStatus.getWarnings();
		
		Set<String> keySet = tags.keySet();
		Iterator<String> keyI = keySet.iterator();
		
		while ( keyI.hasNext() )
		{
			String tag = keyI.next();
			I_Tag tmpTag = new Tag(tag);
			
			if ( adapterErrors.containsKey(tmpTag) )
				tagStatus.addError(tmpTag,
						adapterErrors.get(tmpTag));
			else if ( adapterWarnings.containsKey(tmpTag) )
				tagStatus.addWarning(tmpTag,
						adapterWarnings.get(tmpTag));
			else
				tagStatus.addSuccessful(tmpTag);
		}
		
		Iterator<I_Tag> adapterI = adapterErrors.keySet().iterator();
		while ( adapterI.hasNext() )
		{
			I_Tag tag = adapterI.next();
			if ( tag.getTagId().startsWith("SPECIAL_TAG_FILE_ERROR") )
				tagStatus.addError(tag,
						adapterErrors.get(tag));
		}
		
		adapterI = adapterWarnings.keySet().iterator();
		while ( adapterI.hasNext() )
		{
			I_Tag tag = adapterI.next();
			if ( tag.getTagId().startsWith("SPECIAL_TAG_WARNING") )
				tagStatus.addWarning(tag,
						adapterWarnings.get(tag));
		}
	}
	
	
	/**
	 * Works like updateTagStatus for a single copy tag: the adapter reports under the stripped
	 * source id, and the result is recorded under the copy id. The special file-error and warning
	 * entries are passed to tagStatus again on every call.
	 */
	private void updateTagStatusCOPYTag( I_Tag copyTag, I_Tag strippedTag,
			I_TagStatus adapterStatus, I_TagStatus tagStatus )
	{
		Map<I_Tag, String> adapterErrors = adapterStatus.getErrors();
		Map<I_Tag, String> adapterWarnings = adapterStatus.getWarnings();
		
		if ( adapterErrors.containsKey(strippedTag) )
			tagStatus.addError(copyTag,
					adapterErrors.get(strippedTag));
		else if ( adapterWarnings.containsKey(strippedTag) )
			tagStatus.addWarning(copyTag,
					adapterWarnings.get(strippedTag));
		else
			tagStatus.addSuccessful(copyTag);
		
		Iterator<I_Tag> adapterI = adapterErrors.keySet().iterator();
		while ( adapterI.hasNext() )
		{
			I_Tag tag = adapterI.next();
			if ( tag.getTagId().startsWith("SPECIAL_TAG_FILE_ERROR") )
				tagStatus.addError(tag,
						adapterErrors.get(tag));
		}
		
		adapterI = adapterWarnings.keySet().iterator();
		while ( adapterI.hasNext() )
		{
			I_Tag tag = adapterI.next();
			if ( tag.getTagId().startsWith("SPECIAL_TAG_WARNING") )
				tagStatus.addWarning(tag,
						adapterWarnings.get(tag));
		}
	}
	
	
	
	/**
	 * Fetches aggregated values for fromDate to toDate at resolution seconds with the given
	 * function, then runs the mappers, writes trace files, applies the timestamp shifts and builds
	 * DTOs with gap tracking. The adapter receives both dates formatted by DateHelper's simple
	 * formatter, and mapper and DTO failures surface as AdapterException.
	 */
	@Override
	public List<I_DataTransferObject> getAggregation(Map<String, Integer> tags, Date fromDate,
			Date toDate, int resolution, int function, String shiftTimeToPeriodStart, String dstRegion, I_TagStatus tagStatus)
			throws AdapterException 
	{
		List<I_Sample> samples = null;
		// With copy tags, each key is fetched on its own under its stripped id, e.g. "FLOW-COPY-2"
		// as "FLOW", so two keys can read the same source tag and keep separate results; plain
		// keys in the same map are also fetched one by one.
		if ( containsCopyTags(tags) )
		{
			samples = new LinkedList<I_Sample>();
			Iterator<String> tagt = tags.keySet().iterator();
			while ( tagt.hasNext() )
			{
				Map<String, Integer> subTags = new HashMap<String, Integer>();
				String tag = tagt.next();
				String requestTag = tag;
				if ( tag.indexOf("-COPY-") > 0 )
					requestTag = tag.substring(0, tag.indexOf("-COPY-") );
					// This runs for every key, copy or not; only the requested id differs.
					subTags.put(requestTag, tags.get(tag) );
					List<I_Sample> subSamples =
						tagAdapter.getAggregation(subTags, DateHelper
								.getSimpleDateFormater().format(fromDate), DateHelper
								.getSimpleDateFormater().format(toDate), resolution,
								function);
					updateTagStatusCOPYTag(new Tag(tag), new Tag(requestTag),
							tagAdapter.getStatus(), tagStatus);
					restoreCopyPostfix(subSamples, tag);
					samples.addAll(subSamples);
			}
		}
		else
		{
			samples =
				tagAdapter.getAggregation(tags, DateHelper
					.getSimpleDateFormater().format(fromDate), DateHelper
					.getSimpleDateFormater().format(toDate), resolution,
					function);
			updateTagStatus(tags, tagAdapter.getStatus(), tagStatus);
		}

		try
		{
			// Mappers run before tracing, shifting and validation, so all of those steps see the
			// mapped samples.
			executeMappers(samples);
		}
		catch (ConfigurationException e)
		{
			throw new AdapterException("Could not execute mapper on samples: ", e);
		}
		
		
		if(samples != null)
		{
			if(log.isDebugEnabled())
				log.debug("Retrieved " + samples.size()
						+ " aggregated samples from tag adapter");
			
			if ( parameters != null &&
					parameters.containsKey("TRACE_FILE_PATH") ) 
			{
				// The file name varies with the function code and the current millisecond modulo
				// 1000; samples are written with ";" as separator.
				new CSVOutService().writeSamples( samples,
						(String)parameters.get("TRACE_FILE_PATH"),
						"_getAgg(" + function + ")_" + System.currentTimeMillis() % 1000 + "_",
						true,
						";");
			}
		}
		else if(log.isDebugEnabled())
			log.debug("Sample list retrieved from adapter was null");
		
		try
		{
			boolean shiftPerformed = false;
			
			// shift timestamps to the start of their period when requested or configured
			if ( "END_INCLUDED".equals(shiftTimeToPeriodStart) )
			{
				shiftTimeToBeginningOfPeriod(samples, resolution, fromDate, false, dstRegion);
				shiftPerformed = true;
			}
			else if ( parameters != null &&
					parameters.containsKey(SHIFT_TIME_TO_PERIOD_START_PARAMETER) )
			{
				String shiftFunctionsParameter = (String)parameters.get(SHIFT_TIME_TO_PERIOD_START_PARAMETER);
				if ( isShiftNeeded(function, shiftFunctionsParameter.toUpperCase() ) )
				{
					shiftTimeToBeginningOfPeriod(samples, resolution, fromDate, false, dstRegion);
					shiftPerformed = true;
				}
			}
			
			// This is checked on its own: if the argument is START_INCLUDED and the parameter also
			// selects this function, the end-style shift runs first and the start-style shift then
			// runs on its output.
			if ( "START_INCLUDED".equals(shiftTimeToPeriodStart) )
			{
				shiftTimeToBeginningOfPeriod(samples, resolution, fromDate, true, dstRegion);
				shiftPerformed = true;
			}
			
			// A second trace, with "_shifted_" in its name, is written only when some shift ran.
			if ( shiftPerformed &&
				samples != null &&
				parameters != null &&
				parameters.containsKey("TRACE_FILE_PATH") )
			{
				new CSVOutService().writeSamples( samples,
					(String)parameters.get("TRACE_FILE_PATH"),
					"_getAgg(" + function + ")_" + System.currentTimeMillis() % 1000 + "_shifted_" ,
					true,
					";");
			}
		}
		catch (ConfigurationException e)
		{
			throw new AdapterException("Exception when shifting timestamps: ", e);
		}

		
		try {
			// recapturerange is read on each call, so a new parameters map takes effect on the
			// next read.
			int recaptureRange = getRecaptureRange();
			List<I_DataTransferObject> dtos = createDTOs(samples, tags,
					tagAdapter.getDefaultRecordStatus(), function, resolution,
					fromDate, toDate, recaptureRange, tagStatus);
			return dtos;
		} catch (ConfigurationException e) {
			throw new AdapterException("Could not create Data Transfer Object", e);
		}
	}

	/**
	 * Returns recapturerange, or -1 when absent, which setNextRead treats as moving past the
	 * newest sample; a value that is not an integer raises ConfigurationException.
	 */
	private int getRecaptureRange() throws ConfigurationException
	{
		if ( parameters.containsKey(RECAPTURERANGE_PARAMETER) )
		{
			
			String value = (String)parameters.get(RECAPTURERANGE_PARAMETER);
			try
			{
				return Integer.parseInt(value);
			}
			catch (NumberFormatException e)
			{
				throw new ConfigurationException("Could not parse parameter: " + RECAPTURERANGE_PARAMETER + " to an integervalue, value was: " + value);
			}
		}
		else
		{
			return -1;
		}
	}

	/**
	 * No commands are produced; each call returns a new empty list.
	 */
	@Override
	public List<I_CommandObject> getCommands() {
		List<I_CommandObject> commands = new LinkedList<I_CommandObject>();
		
		return commands;
	}

	/**
	 * Reads the newest value of each tag before beforeTime and passes function and resolution -1
	 * to createDTOs, so setNextRead leaves each DTO's next read at its newest sample time.
	 */
	@Override
	public List<I_DataTransferObject> getLatest(Map<String, Integer> tags, Date beforeTime, I_TagStatus tagStatus) throws AdapterException {
		
		List<I_Sample> samples = null;
		if ( containsCopyTags(tags) )
		{
			samples = new LinkedList<I_Sample>();
			Iterator<String> tagt = tags.keySet().iterator();
			while ( tagt.hasNext() )
			{
				Map<String, Integer> subTags = new HashMap<String, Integer>();
				String tag = tagt.next();
				String requestTag = tag;
				if ( tag.indexOf("-COPY-") > 0 )
					requestTag = tag.substring(0, tag.indexOf("-COPY-") );
					subTags.put(requestTag, tags.get(tag) );
					List<I_Sample> subSamples =
						tagAdapter.getLatest(subTags, DateHelper
								.getSimpleDateFormater().format(beforeTime));
					updateTagStatusCOPYTag(new Tag(tag), new Tag(requestTag),
							tagAdapter.getStatus(), tagStatus);
					restoreCopyPostfix(subSamples, tag);
					samples.addAll(subSamples);
			}
		}
		else
		{
			samples = tagAdapter.getLatest(tags, DateHelper.getSimpleDateFormater().format(beforeTime));
			updateTagStatus(tags, tagAdapter.getStatus(), tagStatus);
		}

		try
		{
			executeMappers(samples);
		}
		catch (ConfigurationException e)
		{
			throw new AdapterException("Could not execute mapper on samples: ", e);
		}
		
		if(samples != null)
		{
			if(log.isDebugEnabled())
				log.debug("Retrieved " + samples.size()
						+ " 'last' samples from tag adapter");
			
			if ( parameters != null &&
					parameters.containsKey("TRACE_FILE_PATH") ) 
			{
				new CSVOutService().writeSamples( samples,
						(String)parameters.get("TRACE_FILE_PATH"),
						"_getLatest_" + System.currentTimeMillis() % 1000 + "_",
						true,
						";");
			}
		}
		else if(log.isDebugEnabled())
			log.debug("Sample list retrieved from adapter was null");

		try {
			int recaptureRange = getRecaptureRange();
			List<I_DataTransferObject> dtos = createDTOs(samples, tags,
					tagAdapter.getDefaultRecordStatus(), -1, -1,
					beforeTime, beforeTime, recaptureRange, tagStatus);
			return dtos;
		} catch (ConfigurationException e) {
			throw new AdapterException("Could not create Data Transfer Object", e);
		}
		
	}

	

	
	/**
	 * Reads raw samples from fromDate to toDate and packs them with function 0, so no missing
	 * periods are tracked; with a positive srcIntervall and no recapturerange, the next read is
	 * one second past the newest sample.
	 */
	@Override
	public List<I_DataTransferObject> getSamples(Map<String, Integer> tags, Date fromDate,
			Date toDate, int srcIntervall, I_TagStatus tagStatus) throws AdapterException {
		
		List<I_Sample> samples = null;
		if ( containsCopyTags(tags) )
		{
			samples = new LinkedList<I_Sample>();
			Iterator<String> tagt = tags.keySet().iterator();
			while ( tagt.hasNext() )
			{
				Map<String, Integer> subTags = new HashMap<String, Integer>();
				String tag = tagt.next();
				String requestTag = tag;
				if ( tag.indexOf("-COPY-") > 0 )
					requestTag = tag.substring(0, tag.indexOf("-COPY-") );
					subTags.put(requestTag, tags.get(tag) );
					List<I_Sample> subSamples =
						tagAdapter.getSamples(subTags, DateHelper
							.getSimpleDateFormater().format(fromDate), DateHelper
							.getSimpleDateFormater().format(toDate));
					updateTagStatusCOPYTag(new Tag(tag), new Tag(requestTag),
							tagAdapter.getStatus(), tagStatus);
					restoreCopyPostfix(subSamples, tag);
					samples.addAll(subSamples);
			}
		}
		else
		{
			samples =
				tagAdapter.getSamples(tags, DateHelper
						.getSimpleDateFormater().format(fromDate), DateHelper
						.getSimpleDateFormater().format(toDate));
			updateTagStatus(tags, tagAdapter.getStatus(), tagStatus);
		}
		
		try
		{
			executeMappers(samples);
		}
		catch (ConfigurationException e)
		{
			throw new AdapterException("Could not execute mapper on samples: ", e);
		}
		
		if(samples != null)
		{
			if(log.isDebugEnabled())
				log.debug("Retrieved " + samples.size()
						+ " samples from adapter");
			
			if ( parameters != null &&
					parameters.containsKey("TRACE_FILE_PATH") ) 
			{
				new CSVOutService().writeSamples( samples,
						(String)parameters.get("TRACE_FILE_PATH"),
						"_getSamples_" + System.currentTimeMillis() % 1000 + "_",
						true,
						";");
			}
			
			if(log.isDebugEnabled())
				log.debug("Retrieved " + samples.size()
						+ " samples from adapter");
		}
		else if(log.isDebugEnabled())
			log.debug("Sample list returned from adapter was null");
		
		
		try {
			int recaptureRange = getRecaptureRange();
			List<I_DataTransferObject> dtos = createDTOs(samples, tags,
					tagAdapter.getDefaultRecordStatus(), 0, srcIntervall,
					fromDate, toDate, recaptureRange, tagStatus);
			return dtos;
		} catch (ConfigurationException e) {
			throw new AdapterException("Could not create Data Transfer Object", e);
		}
	}

	/**
	 * Passes the filter to the adapter and returns its list unchanged, null included.
	 */
	@Override
	public List<String> getTagList(String tagFilter) throws AdapterException {
		List<String> tagList = tagAdapter.getTagList(tagFilter);
		if(tagList != null)
		{
			if(log.isDebugEnabled())
				log.debug("Retrieved " + tagList.size() + " tags from adapter");
		}
		else
			if(log.isDebugEnabled())
				log.debug("Tag list returner from adapter was null");
		
		return tagList;
	}

	/**
	 * Lists probe times that step by resolution from startTime while staying below endTime; for
	 * end of period, each probe sits 999 ms before the next boundary. With start 00:00, resolution
	 * 3600000 and end 03:00, this gives 00:00, 01:00 and 02:00, or 00:59:59.001, 01:59:59.001 and
	 * 02:59:59.001 at period end. Equal start and end times give no probes.
	 */
	private List<Long> getTimestamps( long resolution, long startTime,
			long endTime, boolean startOfPeriod )
	{
		List<Long> retur = new ArrayList<Long>();
		long start = startTime;
		if ( !startOfPeriod )
			start = startTime + resolution - periodTruncAtEndInMillis;
		
		while ( start < endTime )
		{
			retur.add( new Long( start ) );
			start = start + resolution;
		}
		return retur;
	}
	
	
	/**
	 * Used when the span is not a whole number of periods: a single probe 999 ms before endTime.
	 */
	private List<Long> getTimestampsDstInterval( long endTime )
	{
		List<Long> retur = new ArrayList<Long>();
		retur.add( endTime - periodTruncAtEndInMillis );
		return retur;
	}
	
	

	/**
	 * Values at the end of each period. With startOfPeriod false, getValueAtTimes probes just
	 * before each boundary and stamps every result at its period start; status is merged as in the
	 * read methods, with one adapter call per copy tag.
	 */
	protected List<I_Sample> getValueAtEndOfPeriod(
		Map<String, Integer> tags, int periodLength, long startTime,
		long endTime, I_TagStatus tagStatus) throws ParseException, AdapterException
	{
		boolean startOfPeriod = false;
		List<I_Sample> resultList = null;
		if ( containsCopyTags(tags) )
		{
			resultList = new LinkedList<I_Sample>();
			Iterator<String> tagt = tags.keySet().iterator();
			while ( tagt.hasNext() )
			{
				Map<String, Integer> subTags = new HashMap<String, Integer>();
				String tag = tagt.next();
				String requestTag = tag;
				if ( tag.indexOf("-COPY-") > 0 )
					requestTag = tag.substring(0, tag.indexOf("-COPY-") );
					subTags.put(requestTag, tags.get(tag) );
					List<I_Sample> subSamples =
						getValueAtTimes(
								subTags, periodLength, startTime,
								endTime, startOfPeriod, false);
					updateTagStatusCOPYTag(new Tag(tag), new Tag(requestTag),
							tagAdapter.getStatus(), tagStatus);
					restoreCopyPostfix(subSamples, tag);
					resultList.addAll(subSamples);
			}
		}
		else
		{
			resultList =
				getValueAtTimes(
						tags, periodLength, startTime,
						endTime, startOfPeriod, false);
			updateTagStatus(tags, tagAdapter.getStatus(), tagStatus);
		}
		
		return resultList;
	}
	
	
	/**
	 * Like getValueAtEndOfPeriod, but it probes at each period's start, so the value reported is
	 * the last one at or before that instant, stamped with that instant.
	 */
	protected List<I_Sample> getValueAtStartOfPeriod(
			Map<String, Integer> tags, int periodLength, long startTime,
			long endTime, I_TagStatus tagStatus) throws ParseException, AdapterException
		{
			boolean startOfPeriod = true;
			List<I_Sample> resultList = null;
			if ( containsCopyTags(tags) )
			{
				resultList = new LinkedList<I_Sample>();
				Iterator<String> tagt = tags.keySet().iterator();
				while ( tagt.hasNext() )
				{
					Map<String, Integer> subTags = new HashMap<String, Integer>();
					String tag = tagt.next();
					String requestTag = tag;
					if ( tag.indexOf("-COPY-") > 0 )
						requestTag = tag.substring(0, tag.indexOf("-COPY-") );
						subTags.put(requestTag, tags.get(tag) );
						List<I_Sample> subSamples =
							getValueAtTimes(
									subTags, periodLength, startTime,
									endTime, startOfPeriod, false);
						updateTagStatusCOPYTag(new Tag(tag), new Tag(requestTag),
								tagAdapter.getStatus(), tagStatus);
						restoreCopyPostfix(subSamples, tag);
						resultList.addAll(subSamples);
				}
			}
			else
			{
				resultList =
					getValueAtTimes(
							tags, periodLength, startTime,
							endTime, startOfPeriod, false);
				updateTagStatus(tags, tagAdapter.getStatus(), tagStatus);
			}
		
			return resultList;
		}
	
	
	/**
	 * Like getValueAtEndOfPeriod, but when the adapter lacks readAtTimes the values come from
	 * function-2 aggregation at the period length instead of from raw samples.
	 */
	protected List<I_Sample> geAverageAtEndOfPeriod(
			Map<String, Integer> tags, int periodLength, long startTime,
			long endTime, I_TagStatus tagStatus) throws ParseException, AdapterException
		{
			boolean startOfPeriod = false;
			List<I_Sample> resultList = null;
			if ( containsCopyTags(tags) )
			{
				resultList = new LinkedList<I_Sample>();
				Iterator<String> tagt = tags.keySet().iterator();
				while ( tagt.hasNext() )
				{
					Map<String, Integer> subTags = new HashMap<String, Integer>();
					String tag = tagt.next();
					String requestTag = tag;
					if ( tag.indexOf("-COPY-") > 0 )
						requestTag = tag.substring(0, tag.indexOf("-COPY-") );
						subTags.put(requestTag, tags.get(tag) );
						List<I_Sample> subSamples =
							getValueAtTimes(
									subTags, periodLength, startTime,
									endTime, startOfPeriod, true);
						updateTagStatusCOPYTag(new Tag(tag), new Tag(requestTag),
								tagAdapter.getStatus(), tagStatus);
						restoreCopyPostfix(subSamples, tag);
						resultList.addAll(subSamples);
				}
			}
			else
			{
				resultList =
					getValueAtTimes(
							tags, periodLength, startTime,
							endTime, startOfPeriod, true);
				updateTagStatus(tags, tagAdapter.getStatus(), tagStatus);
			}
			
			return resultList;
		}



/**
 * Derives one value per period. periodLength is sourceInterval in milliseconds. When endTime -
 * startTime is not a whole multiple of it (e.g. a 90000 s span with an 86400 s interval), a single
 * probe at endTime - 999 ms is used and its result is stamped startTime. Otherwise getTimestamps
 * gives one probe per period, and each result is stamped at its probe plus timeStampAdjustment.
 */
private List<I_Sample> getValueAtTimes(
	Map<String, Integer> tags, int sourceInterval, long startTime,
	long endTime, boolean startOfPeriod, boolean useAverage)
	throws AdapterException, ParseException {

	long periodLength = new Long(sourceInterval * 1000);
	boolean dstInterval = false;
	if ((endTime - startTime) % periodLength != 0)
		dstInterval = true;

	long timeStampAdjustment = 0;
	// With 3600 s periods the adjustment is 999 - 3600000 = -3599001 ms, which takes probe
	// 00:59:59.001 back to 00:00:00.000; at period start it stays 0.
	if (!startOfPeriod)
		timeStampAdjustment = periodTruncAtEndInMillis - periodLength;

	List<Long> timestamps = null;
	if (dstInterval)
		timestamps =
			getTimestampsDstInterval(endTime);
	else
		timestamps =
			getTimestamps(periodLength, startTime,
					endTime, startOfPeriod);

	// The adapter receives the probes and the adjustment, and its result is returned as is,
	// without mappers or sorting.
	if (tagAdapter.supportReadAtTimes())
		return tagAdapter
				.readAtTimes(tags, timestamps, timeStampAdjustment);
	else {
		// potential problem: if a tagvalue exists both in latest and
		// getSamples, the last one retrieved is used, although the
		// other one might be more correct.
		List<I_Sample> latestSample =
			tagAdapter.getLatest(tags, DateHelper
					.getISODate(startTime));
		List<I_Sample> outSamples = null;
		if (useAverage) {
			outSamples =
				tagAdapter.getAggregation(tags, DateHelper
						.getISODate(startTime), DateHelper
						.getISODate(endTime), sourceInterval,
						2);
			log.info("getValueAtTimes retrieved "
					+ latestSample.size()
					+ " last samlpes and "
					+ outSamples.size()
					+ " samples from getAggregation for the period "
					+ DateHelper.getISODate(startTime)
					+ " to "
					+ DateHelper.getISODate(endTime)
					+ ". Will now calculate periods based on this. ");
		} else {
			outSamples =
				tagAdapter.getSamples(tags, DateHelper
						.getISODate(startTime), DateHelper
						.getISODate(endTime));
			log
					.info("getValueAtTimes retrieved "
							+ latestSample.size()
							+ " last samples and "
							+ outSamples.size()
							+ " samples from getSamples for the period "
							+ DateHelper.getISODate(startTime)
							+ " to "
							+ DateHelper.getISODate(endTime)
							+ ". Will now calculate periods based on this. ");
		}

		// The latest value before startTime is added so that an early probe still has a value to
		// hold when no sample falls before it inside the range.
		outSamples.addAll(latestSample);

		try {
			executeMappers(outSamples);
		} catch (ConfigurationException e) {
			throw new AdapterException("Could not execute mapper on samples: ", e);
		}
		
		// The walk below assumes ascending times; when times are equal, the latest value, which
		// was appended last, stays after the range sample and so wins.
		outSamples = orderSamplesByTime(outSamples);

		List<I_Sample> retur = new ArrayList<I_Sample>();

		// move through the list
		Iterator<I_Sample> sampleI = outSamples.iterator();
		// sample stays null only when outSamples is empty, in which case no probe gets a value.
		I_Sample sample = null;
		if (sampleI.hasNext())
			sample = sampleI.next();
		
		I_Sample toAdd = null;
		Iterator<Long> tsIterator = timestamps.iterator();
		
		// For each probe, the walk advances while the current sample is at or before it and
		// remembers the last such sample in toAdd. toAdd carries over, so a probe with no newer
		// sample repeats the previous value. With samples 00:10 = 5 and 01:30 = 7 and end probes
		// 00:59:59.001, 01:59:59.001 and 02:59:59.001, the results are 5 at 00:00, 7 at 01:00 and
		// 7 at 02:00.
		while (tsIterator.hasNext() && sample != null)
		{
			long ts = tsIterator.next().longValue();
			while ( sampleI.hasNext() &&
					DateHelper.parse(sample.getTimeStamp()).getTime() <= ts )
			{
				toAdd = sample;
				sample = sampleI.next();
			}
			
			// The inner loop never takes the final sample, because it needs a next one to move to;
			// this test takes it once the iterator is exhausted and the probe has reached its
			// time.
			boolean b = !sampleI.hasNext() &&
				DateHelper.parse(sample.getTimeStamp()).getTime() <= ts;
				
			if ( sample != null  )
			{
				if ( b )
					toAdd = sample;
			}
			
			// Probes before the first sample get no value, so the result can have fewer entries
			// than there are probes.
			if  (toAdd != null) {
				if ( dstInterval )
				{
					I_Sample next = toAdd.copy();
					next.setTimeStamp(DateHelper.getISODate(startTime));
					retur.add(next);
				} else
					addSampleToReturn(timeStampAdjustment, retur, toAdd, ts);
			}
		}
		
		return retur;
	}
}
	
	
	/**
	 * Insertion sort by parsed timestamp in ascending order, working from the last sample to the
	 * first, so samples with equal times keep their input order. A sample stops at the first
	 * comparison where either timestamp fails to parse and is inserted there. The cost grows with
	 * the square of the list size.
	 */
	private List<I_Sample> orderSamplesByTime( List<I_Sample> outSamples )
	{
		List<I_Sample> retur = new ArrayList<I_Sample>();
		
		for ( int i = outSamples.size()-1; i >= 0; i-- )
		{
			int pos = 0;
			boolean insertBefore = false;
			while ( pos < retur.size() && !insertBefore )
			{
				try
				{
					long timeAtPos = DateHelper.parse(retur.get(pos).getTimeStamp()).getTime();
					long timeToInsert = DateHelper.parse(outSamples.get(i).getTimeStamp()).getTime();
					insertBefore = (timeToInsert <= timeAtPos);
					if ( !insertBefore )
						pos++;
				}
				catch (ParseException e)
				{
					insertBefore = true;
				}
			}
			retur.add( pos, outSamples.get(i) );
		}
		
		return retur;
	}
	
	/**
	 * Uses the same matching as isHaltActivated, applied to the upper-cased ShiftTimeToPeriodStart
	 * value, so "avg" selects function 2 and ALL selects every function.
	 */
	private boolean isShiftNeeded(int function, String shiftFunctions) {
		boolean shiftNeeded = false;
		
		if (function == 2 && shiftFunctions.indexOf("AVG") != -1) {
				shiftNeeded = true;
				if(log.isDebugEnabled())
					log.debug("Average function will be timeshifted to beginning of period");
		}
		if (function == 3 && shiftFunctions.indexOf("MIN") != -1) {
				shiftNeeded = true;
				if(log.isDebugEnabled())
					log.debug("Minimum function will be timeshifted to beginning of period");
		}
		if (function == 4 && shiftFunctions.indexOf("MAX") != -1) {
				shiftNeeded = true;
				if(log.isDebugEnabled())
					log.debug("Max function will be timeshifted to beginning of period");
		}
		if (function == 5 && shiftFunctions.indexOf("MEAN") != -1) {
				shiftNeeded = true;
				if(log.isDebugEnabled())
					log.debug("Mean function will be timeshifted to beginning of period");
		}
		if (function == 1 && shiftFunctions.indexOf("SUM") != -1) {
			shiftNeeded = true;
			if(log.isDebugEnabled())
				log.debug("Sum function will be timeshifted to beginning of period");
		}
		if (shiftFunctions.indexOf("ALL") != -1) {
				shiftNeeded = true;
				if(log.isDebugEnabled())
					log.debug("All functions will be timeshifted to beginning of period");
		}		
		
		return shiftNeeded;
	}	
	
	@Override
	public void setAdapter(I_TagAdapter adapter) {
		this.tagAdapter = adapter;
	}
	
	public void setAdapterManager(I_AdapterManager adapterManager)
	{
		this.adapterManager = adapterManager;
	}

	/**
	 * Replaces the whole map; a date-value parser already built from an earlier DateValueFormat is
	 * kept.
	 */
	@Override
	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}

	/**
	 * Rewrites each sample's timestamp string in place, measuring periods from fromDate.
	 * Start-style: a time between boundaries is floored to its period start, and boundary times
	 * stay unchanged. End-style: a time exactly at fromDate moves to the start of the period
	 * before the request, other boundary times move back one period, and times between boundaries
	 * are floored. Null or unparseable timestamps are left as they are.
	 */
	private void shiftTimeToBeginningOfPeriod( List<I_Sample> samples,
			int resolution, Date fromDate, boolean beginningOfPeriodIncluded, String dstRegion )
		throws ConfigurationException
	{
		if(samples == null)
		{
			return;
		}
		Calendar c = Calendar.getInstance();
		long resolutionMilliseconds = resolution * 1000;
		for (I_Sample sample : samples) {
			try
			{
				String timeStamp = sample.getTimeStamp();
				if (timeStamp != null) {
					if (log.isDebugEnabled())
					log.debug("Sample time before shift: " + timeStamp);

					long timeStampLong =
						DateHelper.getSimpleDateFormater().parse(timeStamp)
								.getTime();
					
					if ( beginningOfPeriodIncluded )
					{
						long diff = timeStampLong - fromDate.getTime();
						if ( diff % resolutionMilliseconds != 0L )
						{
							// move to the start of the period the sample falls in
							long nPeriods = diff / ( 1000 ) / resolution;
							c.setTimeInMillis(fromDate.getTime());
							c.add(Calendar.SECOND, (new Long(resolution*nPeriods)).intValue() );
							sample.setTimeStamp(DateHelper.getSimpleDateFormater().format(
									c.getTime()));
						}
					}
					else if ( timeStampLong == fromDate.getTime() )
					{
						// A sample at fromDate closes the period before the request, so that
						// period's start comes from the interval service, which is given
						// dstRegion, instead of from subtracting a fixed resolution.
						I_RequestInterval interval =
							requestIntervalService.getPreviousPeriod(DateHelper.getSimpleDateFormater().parse(timeStamp), resolution, dstRegion);
						sample.setTimeStamp( DateHelper.getSimpleDateFormater().format(interval.getStartTime()) );
					}
					else
					{
						long diff = timeStampLong - fromDate.getTime();
						// A boundary time marks the end of the period before it, so 02:00 with
						// 3600 s becomes 01:00.
						if ( diff % resolutionMilliseconds == 0L )
						{
							// subtract one period
							c.setTimeInMillis(timeStampLong);
							c.add(Calendar.SECOND, -resolution );
						
							sample.setTimeStamp(DateHelper.getSimpleDateFormater().format(
									c.getTime()));
						}
						else
						{
							// move to the start of the period the sample falls in
							long nPeriods = diff / ( 1000 ) / resolution;
							c.setTimeInMillis(fromDate.getTime());
							c.add(Calendar.SECOND, (new Long(resolution*nPeriods)).intValue() );
							sample.setTimeStamp(DateHelper.getSimpleDateFormater().format(
									c.getTime()));
						}
					}
					
					if (log.isDebugEnabled())
						log.debug("Sample time after shift: " + sample.getTimeStamp());
					
				} else {
					if (log.isDebugEnabled())
						log
								.debug("timeStamp is null in shiftTimeToBeginningOfPeriod.");
				}
			}
			catch (ParseException e)
			{
				log.warn("Can not parse sample timestamp");
			}
		}
	}
	
	@Override
	public boolean validate(List<I_SourceTag> sourceTags) {
		// source tags are not validated, all are accepted
		return true;
	}
	
	/**
	 * Checks a sample's value against the tag's configured type and may convert it. Type 1 rejects
	 * null, empty and date values and accepts doubles and strings that parse as doubles. Type 2
	 * accepts dates, and also strings parsed with DateValueFormat, in which case the parsed date
	 * is stored in the value and its string cleared; a missing or unusable pattern throws
	 * ConfigurationException. Type 3 rejects only null values and logs doubtful ones, and any
	 * other type is rejected.
	 */
	private boolean validateSample(I_Sample sample, Integer dataType) throws ConfigurationException 
	{
		boolean accepted = true;
		
		I_TagValue tagvalue = sample.getValue();
		
		if (dataType == 1) {
			if (tagvalue.getValue() == null || "".equals(tagvalue.getValue()))
			{
				// null and empty values are discarded
				return false;
			} 
			else if (!tagvalue.isDouble()) 
			{
				if (tagvalue.isDate())
				{
					log.warn("Value seems to be a date  that cannot be converted to number and so it cannot be passed.");
					accepted = false;
				}
				if (tagvalue.isString())
				{
					String value = tagvalue.getString();
					try {
						Double.valueOf(Double.parseDouble(value));
						accepted = true;
					}
					catch (NumberFormatException  cause)
					{
						//value is an alpha string not a number
						log.warn("Value: " + tagvalue.getString() + " did not qualify as a double value, and the sample is discarded");
						accepted = false;
					}
				}
			}
			//else the value should be valid if it has not entered the other branches
		}
		else if (dataType == 2) {
			if (tagvalue.getValue() == null || "".equals(tagvalue.getValue())) 
			{
				// null and empty values are discarded
				return false;
			} 
			
			Date dateValue = null;
			try
			{
				if (tagvalue.isDate()) {
					dateValue = tagvalue.getDate();
				}
				else if (tagvalue.isString()) {
					// The parser is created once from the parameter and reused for every later
					// type-2 string.
					if (sdf == null) {
						if (!parameters.containsKey(dateValueFormatParameter))
							throw new ConfigurationException("Please give a valid "
									+ dateValueFormatParameter + " describing the "
									+ "format of the given dateValue (not timestamp, but value)");
						String format = (String) parameters.get(dateValueFormatParameter);
						try
						{
							sdf = new SimpleDateFormat(format);
						}
						catch (Exception e)
						{
							throw new ConfigurationException("The format given as the parameter " + dateValueFormatParameter + " is not correct. Error when trying to create SimpleDateFormat: ", e);
						}
					}
					try {
						dateValue = sdf.parse(tagvalue.getString());
						tagvalue.setDate(dateValue);
						tagvalue.setString(null);
					} catch (ParseException e) {
						log.warn("Date value did not meet the required pattern given by the parameter " + dateValueFormatParameter + ". The format was: " + (String)parameters.get(dateValueFormatParameter));
						accepted = false;
					}
				}
				
				// A date value still null here, for example a value that is neither a date nor a
				// string, is rejected.
				if (dateValue == null) {
					accepted = false;
					
					log.warn("Datevalue did not get any datevalue, and is discarded");
				}
			}
			catch (TagValueCastException e)
			{
				log.warn("Value seems to be a number or a string that cannot be converted to a date and so it cannot be passed.");
				accepted = false;
			}
		} else if(dataType == 3) {
			
			if (tagvalue.getValue() == null) {
				return false;
			}
			
			tagvalue.getString();
			
			if (tagvalue.isDate()) {
				log.warn("Value seems to be a date, but source tag is configured as a String. Please check your settings.");
			}
			else
			{
				try {
					if (tagvalue.isDouble())
						log.warn("Value seems to be a double, but source tag is configured as a String. Please check your settings.");
				} 
				catch (NumberFormatException e) {}
			}
			
		} else {
			accepted = false;
			log.warn("Could not parse sample value, discarding it");
		}
	
		return accepted;
	}

	/**
	 * Converts period-end values into DTOs with function code 7 and the interval as resolution, so
	 * missing periods are tracked from startTime, and halting applies only when HaltOnMissingData
	 * contains ALL.
	 */
	@Override
	public List<I_DataTransferObject> getValuesAtEndOfPeriod(
			Map<String, Integer> tags, Date startTime, Date endTime,
			int sourceInterval, I_TagStatus tagStatus) throws ConfigurationException,
			AdapterException {
	
		try {
			int recaptureRange = getRecaptureRange();
			
			return createDTOs(getValueAtEndOfPeriod(tags, sourceInterval, startTime.getTime(),
					endTime.getTime(), tagStatus), tags,
					tagAdapter.getDefaultRecordStatus(),
					7, sourceInterval, startTime, endTime,
					recaptureRange, tagStatus);
		} catch (ParseException e) {
			throw new AdapterException("invalid date input", e);
		}
	}
	
	/**
	 * Same as getValuesAtEndOfPeriod, with values taken at each period's start.
	 */
	@Override
	public List<I_DataTransferObject> getValuesAtStartOfPeriod(
			Map<String, Integer> tags, Date startTime, Date endTime,
			int sourceInterval, I_TagStatus tagStatus) throws ConfigurationException,
			AdapterException {

		try {
			int recaptureRange = getRecaptureRange();
			
			return createDTOs(getValueAtStartOfPeriod(tags, sourceInterval, startTime.getTime(),
					endTime.getTime(), tagStatus), tags,
					tagAdapter.getDefaultRecordStatus(),
					7, sourceInterval, startTime, endTime,
					recaptureRange, tagStatus);
		} catch (ParseException e) {
			throw new AdapterException("invalid date input", e);
		}
	}

	/**
	 * Same as getValuesAtEndOfPeriod, with averaged values; a timestamp that fails to parse during
	 * the walk becomes an AdapterException.
	 */
	@Override
	public List<I_DataTransferObject> getAverageAtEndOfPeriod(
			Map<String, Integer> tags, Date startTime, Date endTime,
			int sourceInterval, I_TagStatus tagStatus) throws ConfigurationException,
			AdapterException {
		
		try {
			int recaptureRange = getRecaptureRange();
			
			return createDTOs(geAverageAtEndOfPeriod(tags, sourceInterval, startTime.getTime(),
					endTime.getTime(), tagStatus), tags,
					tagAdapter.getDefaultRecordStatus(),
					7, sourceInterval, startTime, endTime,
					recaptureRange, tagStatus);
		} catch (ParseException e) {
			throw new AdapterException("invalid date input", e);
		}
	}
	
	
	@Override
	public void setRequestIntervalService(I_RequestIntervalService requestIntervalService)
	{
		this.requestIntervalService = requestIntervalService;
	}

	
}
