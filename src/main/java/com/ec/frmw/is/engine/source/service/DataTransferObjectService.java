/*
 * Merges the sample rows of an incoming DTO into an aggregated DTO and hands back full copies
 * whenever the row count reaches maxRowsInDTO. createTransferableDTO first asks isMergable, which
 * compares sample classes by name and then metadata through the isSameMetaAttribute overloads. It
 * then adds any missing meta attributes and appends samples, copying and emptying the aggregate at
 * each limit. The aggregated DTO is mutable state shared with the caller: rows below the limit
 * stay in it after the call returns.
 */
package com.ec.frmw.is.engine.source.service;

import com.ec.frmw.is.engine.adapter.jdbc.connect.I_ECJdbcAdapterConnector;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.MergeException;
import com.ec.frmw.is.engine.model.I_DataTransferObject;
import com.ec.frmw.is.engine.model.impl.DataTransferObject;
import com.ec.frmw.is.engine.source.I_DataTransferObjectService;
import com.ec.frmw.is.engine.util.DateHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The implementation of the DTO service.
 */
public class DataTransferObjectService implements I_DataTransferObjectService {

	/* max_Rows_in_DTO */
	private int maxRowsInDTO = 5000;
	
	/* (non-Javadoc)
	 * @see com.ec.frmw.is.engine.source.I_DataTransferObjectService#createTransferableDTO(com.ec.frmw.is.engine.model.I_DataTransferObject, com.ec.frmw.is.engine.model.I_DataTransferObject)
	 */
	public List<I_DataTransferObject> createTransferableDTO(I_DataTransferObject aggregatedDTO, I_DataTransferObject dto) throws MergeException {
		// May come back empty when the aggregate stays below the limit; those rows remain in
		// aggregatedDTO for a later call.
		List<I_DataTransferObject> transferableDTOs = new LinkedList<I_DataTransferObject>();
		
		// Are the DTO:s compatible
		if(isMergable(aggregatedDTO, dto) == true) {
			try {
				// Runs before any sample is added, so every copy made below carries the meta
				// attributes of both DTOs.
				checkAllAttributesPresent(aggregatedDTO, dto);
				
				Iterator sampleIterator = dto.getSampleIterator();
				// Counting starts from the rows already aggregated: with 4998 existing rows and a
				// limit of 5000, the second incoming sample triggers a copy.
				int currentSampleSize = aggregatedDTO.getSampleSize();
				
				// Add samples to the aggregated DTO and split up if sample size exceeds limit.
				while(sampleIterator.hasNext()) {
					Object[] sample = (Object[]) sampleIterator.next();
					aggregatedDTO.addSample(sample);
					currentSampleSize++;
					
					// The test uses >=, so a copy is made exactly at the limit; with a limit of 1
					// each sample becomes its own one-row DTO.
					if(currentSampleSize >= maxRowsInDTO) {
						// Copy DTO and add it to transferableDTOs
						I_DataTransferObject transferableDTO = copyDTO(aggregatedDTO);
						transferableDTOs.add(transferableDTO);
						
						// The copy is taken first and the aggregate cleared afterwards; without
						// the clear, the next copy would repeat rows already emitted.
						aggregatedDTO.removeAllSamples();
						currentSampleSize = 0;
					}
				}
				
				return transferableDTOs;
			}
			catch (ConfigurationException e) {
				// Wrapped so callers only deal with MergeException.
				throw new MergeException("Could not merge DTO into aggregated DTO ", e);
			}
		}
		else {
			// Incompatible DTOs are rejected before aggregatedDTO is changed in any way.
			throw new MergeException("Could not merge DTO into aggregated DTO ");
		}
	}
	
	/**
	 * Copies all attributes not present in the aggregated DTO. 
	 * Aggregated DTO will have all attributes present when the next DTO is from a different connector.   
	 */
	private void checkAllAttributesPresent(I_DataTransferObject aggregatedDTO,
			I_DataTransferObject dto) {
		
		// Names already in the aggregate keep their aggregate value, and names only the aggregate
		// has are left untouched.
		String[] aggMetaAttributeNames = aggregatedDTO.getMetaAttributeNames();
		
		// For all attributes in the DTO
		// check if they are present in the aggregated DTO
		for(String attributeName : dto.getMetaAttributeNames()) {
			boolean found = false;
			
			// A linear scan per name that stops at the first match.
			for(int index = 0; found == false && index < aggMetaAttributeNames.length; index++) {
				String tmpName = aggMetaAttributeNames[index];
				if(tmpName.equals(attributeName)) {
					found = true;
				}
			}
			
			if(found == false) {
				
				Object value = dto.getMetaAttribute(attributeName);
				aggregatedDTO.setMetaAttribute(attributeName, value);
				
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.engine.source.I_DataTransferObjectService#copyDTO(com.ec.frmw.is.engine.model.I_DataTransferObject)
	 */
	public I_DataTransferObject copyDTO(I_DataTransferObject sourceDTO) throws ConfigurationException {
		// The copy gets the names and types, context, sequential flag, every meta attribute and
		// every sample of the source, in iteration order.
		I_DataTransferObject targetDTO = new DataTransferObject();
		targetDTO.setSampleTypes(sourceDTO.getSampleNames(), sourceDTO.getSampleTypes());
		targetDTO.setContext(sourceDTO.getContext());
		targetDTO.setDataSequential(sourceDTO.isDataSequential());
		
		for(String attributeName : sourceDTO.getMetaAttributeNames()) {
			Object value = sourceDTO.getMetaAttribute(attributeName);
			targetDTO.addMetaAttribute(attributeName, value);
		}
		
		Iterator sampleIterator = sourceDTO.getSampleIterator();
		while(sampleIterator.hasNext()) {
			Object[] sample = (Object[]) sampleIterator.next();
			targetDTO.addSample(sample);
		}
		
		return targetDTO;
	}

	/**
	 * Checks if the two DTO:s is mergable.
	 * To be mergable the two DTO:s must be exactly the same, with the exception of the iterator containing the samples.
	 * 
	 * @param aggregatedDTO
	 * @param dto
	 * @return
	 */
	private boolean isMergable(I_DataTransferObject aggregatedDTO, I_DataTransferObject dto) {
		boolean mergable = true;
		
		Class[] sampleClasses = dto.getSampleClasses();
		Class[] aggregatedSampleClasses = aggregatedDTO.getSampleClasses();
		
		// Check sample types
		if(sampleClasses != null && aggregatedSampleClasses != null && sampleClasses.length != aggregatedSampleClasses.length) {
			mergable = false;
		}
		else if(sampleClasses != null && aggregatedSampleClasses != null) {
			for(int i = 0; i < aggregatedSampleClasses.length; i++) {
				// Compared position by position by class name, so the same types in a different
				// order are not mergable.
				if(!aggregatedSampleClasses[i].getName().equals(sampleClasses[i].getName())) {
					mergable = false;
				}
			}
		}
		
		// Check metadata if type is mergable.
		if(mergable && dto.getMetaAtrributes() != null && dto.getMetaAtrributes().size() > 0 && aggregatedDTO.getMetaAtrributes() != null && aggregatedDTO.getMetaAtrributes().size() > 0) {
			mergable = isSameMetaAttribute(aggregatedDTO.getMetaAtrributes(), dto.getMetaAtrributes());
		}
		return mergable;
	}

	/**
	 * Sets the maximum number of rows that
	 * will be returned in one DTO
	 * 
	 * @param maxRowsInDTO
	 */
	public void setMaxRowsInDTO(int maxRowsInDTO) {
        // Takes effect on the next createTransferableDTO call.
        this.maxRowsInDTO = maxRowsInDTO;
    }
	//Compare meta attributes of two dtos
	private boolean isSameMetaAttribute(Map<?, ?> aggregatedDtoMetaAtrributes, Map<?, ?> dtoMetaAtrributes) {
		boolean isSameMetaAttribute = true;
	    //check the same metadata size
		if( dtoMetaAtrributes.size() != aggregatedDtoMetaAtrributes.size() ){
			// Equal sizes let the walk over the aggregate's keys stand for a check of every key in
			// dto as well.
			return false;
		}
		//check keys and values of two
		Iterator<?> iterator = aggregatedDtoMetaAtrributes.entrySet().iterator();
		while (iterator.hasNext()){
			Map.Entry<?, ?> mapEntry = (Map.Entry<?, ?>) iterator.next();
			if(!dtoMetaAtrributes.containsKey(mapEntry.getKey())){
				isSameMetaAttribute=false;
			} else {
				//check values
				//Handle null pointer
				if(mapEntry.getValue()==null && dtoMetaAtrributes.get(mapEntry.getKey())==null){
					// Both values null counts as equal.
					continue;
				}
				if((mapEntry.getValue()==null && dtoMetaAtrributes.get(mapEntry.getKey())!=null) || (mapEntry.getValue()!=null && dtoMetaAtrributes.get(mapEntry.getKey())==null)){
					isSameMetaAttribute=false;
				}
				//check value objects
				else if(mapEntry.getValue() instanceof I_ECJdbcAdapterConnector){
					isSameMetaAttribute = isSameMetaAttribute((I_ECJdbcAdapterConnector)mapEntry.getValue(),(I_ECJdbcAdapterConnector)dtoMetaAtrributes.get(mapEntry.getKey()));
				} else if(mapEntry.getValue() instanceof String){
					isSameMetaAttribute = isSameMetaAttribute((String)mapEntry.getValue(),(String)dtoMetaAtrributes.get(mapEntry.getKey()));
				} else if(mapEntry.getValue() instanceof Number){
					isSameMetaAttribute = isSameMetaAttribute((Number)mapEntry.getValue(),(Number)dtoMetaAtrributes.get(mapEntry.getKey()));
				} else if(mapEntry.getValue() instanceof Date){
					
					// CLEAN-UP THIS IF STATEMENT WHICH COMPARISON IS ONLY VALID FOR PERFORMANCE HASHING FOR I_SAMPLES 
					if("I_SAMPLE".equals((String)dtoMetaAtrributes.get("META_ATTR_CONTENT_TYPE")) && "META_ATTR_NEXT_READ".equals((String)mapEntry.getKey())){
						// For I_SAMPLE content, the next-read date is ignored, so DTOs with
						// different next reads still merge.
						isSameMetaAttribute = true; // Make sure NextRead does not cause DTOs to be non-mergable in the performance hash
					} else {
						isSameMetaAttribute = isSameMetaAttribute((Date)mapEntry.getValue(),(Date)dtoMetaAtrributes.get(mapEntry.getKey()));
					}
					
				} else if(mapEntry.getValue() instanceof String[]){
					isSameMetaAttribute = isSameMetaAttribute((String[])mapEntry.getValue(),(String[])dtoMetaAtrributes.get(mapEntry.getKey()));
				} else if(mapEntry.getValue() instanceof Map){
					isSameMetaAttribute = isSameMetaAttribute((Map<?, ?>)mapEntry.getValue(),(Map<?, ?>)dtoMetaAtrributes.get(mapEntry.getKey()));
				} else if(mapEntry.getValue() instanceof List){
					isSameMetaAttribute = isSameMetaAttribute((List<?>)mapEntry.getValue(),(List<?>)dtoMetaAtrributes.get(mapEntry.getKey()));
				}
			}
			// Stops at the first mismatch, which becomes the result.
			if(!isSameMetaAttribute){
				break;
			}
		}
		return isSameMetaAttribute;
	}
	/**
	 * Order is ignored and only size and containment are checked: [a,a,b] against [a,b,b] has size
	 * 3 on both sides and containsAll holds, so it counts as equal.
	 */
	private boolean isSameMetaAttribute(List<?> value, List<?> list) {
		if(value.size()!=list.size()){
			return false;
		}
		//check contains
		if(value.containsAll(list)){
			return true;
		}
		return false;
	}
	private boolean isSameMetaAttribute(I_ECJdbcAdapterConnector aggregatedDtoMetaAtrribute, I_ECJdbcAdapterConnector dtoMetaAtrribute) {
		return aggregatedDtoMetaAtrribute.equals(dtoMetaAtrribute);
	}
	private boolean isSameMetaAttribute(String aggregatedDtoMetaAtrribute, String dtoMetaAtrribute) {
		// Case-insensitive, so "Tag" and "TAG" match.
		return aggregatedDtoMetaAtrribute.equalsIgnoreCase(dtoMetaAtrribute);
	}
	/**
	 * The branch is chosen by the aggregate value's class and both sides are converted the same
	 * way: Long 5 against Integer 5 is equal. Integer, Byte and other types fall through to
	 * intValue, so Integer 1 against Double 1.5 compares 1 == 1 and is equal.
	 */
	private boolean isSameMetaAttribute(Number aggregatedDtoMetaAtrribute, Number dtoMetaAtrribute) {
		if(aggregatedDtoMetaAtrribute instanceof Short){
			return aggregatedDtoMetaAtrribute.shortValue() == dtoMetaAtrribute.shortValue();
		} else if(aggregatedDtoMetaAtrribute instanceof Long){
			return aggregatedDtoMetaAtrribute.longValue() == dtoMetaAtrribute.longValue();
		} else if(aggregatedDtoMetaAtrribute instanceof Float){
			return aggregatedDtoMetaAtrribute.floatValue() == dtoMetaAtrribute.floatValue();
		} else if(aggregatedDtoMetaAtrribute instanceof Double){
			return aggregatedDtoMetaAtrribute.doubleValue() == dtoMetaAtrribute.doubleValue();
		} else if(aggregatedDtoMetaAtrribute instanceof BigDecimal){
			// compareTo ignores scale, so 1.0 and 1.00 are equal.
			return ((BigDecimal)aggregatedDtoMetaAtrribute).compareTo(((BigDecimal)dtoMetaAtrribute))==0;
		} else if(aggregatedDtoMetaAtrribute instanceof BigInteger){
			return ((BigInteger)aggregatedDtoMetaAtrribute).compareTo(((BigInteger)dtoMetaAtrribute))==0;
		} else {
			return aggregatedDtoMetaAtrribute.intValue() == dtoMetaAtrribute.intValue();
		}
	}
	private boolean isSameMetaAttribute(Date aggregatedDtoMetaAtrribute, Date dtoMetaAtrribute) {
		// Dates are compared as ISO strings from DateHelper, so two times that format to the same
		// string count as equal.
		return DateHelper.getISODate(aggregatedDtoMetaAtrribute.getTime()).equalsIgnoreCase(DateHelper.getISODate(dtoMetaAtrribute.getTime()));
	}
	private boolean isSameMetaAttribute(String[] aggregatedDtoMetaAtrributes, String[] dtoMetaAtrributes) {
		if(aggregatedDtoMetaAtrributes.length!=dtoMetaAtrributes.length){
			return false;
		}
		// Like the list case, order is ignored and only length and containment are checked.
		return Arrays.asList(aggregatedDtoMetaAtrributes).containsAll(Arrays.asList(dtoMetaAtrributes)); 
	}
}
