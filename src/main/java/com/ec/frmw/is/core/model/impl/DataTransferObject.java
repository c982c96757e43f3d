package com.ec.frmw.is.core.model.impl;

import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IDataTransferObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A row-and-column container. Names and classes describe each column by index, each sample is one
 * Object[] row, and metaMap carries extra keyed values. No method synchronizes, so concurrent use
 * needs outside locking.
 */
public class DataTransferObject implements IDataTransferObject {

	private static final long serialVersionUID = -8194526819455297832L;
	
	/**
	 * New objects report RUNNING (0) until a caller sets another token.
	 */
	private int statusTokenValue = IDataTransferObject.STATUS_TOKEN_RUNNING;
    private static Logger log=Logger.getLogger(DataTransferObject.class);

    /**
     * <p>Map of static metadata that gets attached to <code>DataTransferObject</code> </p>
     */
    Map<String, Object> metaMap = new HashMap<String,Object>();
    /**
     * <p>The sample pattern describes the class of each sampler at the index level</p>
     */
    Class[] sampleClasses=null;
    /**
     * <p>Collection of samples</p>
     */
    List<Object[]> sampleList=null;
    /**
     * <p>Info about the samples attributes</p>
     */
    String[] sampleNames=null;

	/**
     * <p>Empty constructor used to instantiate data transfer object
     */
	public DataTransferObject(){
	}
	/**
     * <p>Constructor used to instantiate data transfer object
     * will set the sample patterns of the names and classes</p>
	 * @param sampleNames
	 * @param classes
	 */
	public DataTransferObject(String[] sampleNames, Class[] classes) throws ConfigurationException{
		setSampleTypes(sampleNames, classes);
	}
	/**
	 * <p>Add this attribute to the meta map</p>
	 * @param key
	 * @param value
	 */
	public void addMetaAttribute(String key, Object value){
		metaMap.put(key, value);
	}
	/**
	 * <p>Adds a sample whose values match the configured sample classes</p>
	 * @param sampleValues
	 * @throws ExecutionException if the sample does not match the sample types
	 */
	public void addSample(Object[] sampleValues) throws ExecutionException{
        // setSampleTypes must run first. The no-arg constructor leaves the classes and the sample
        // list null, so adding a sample then throws.
        if (this.sampleClasses!=null) {
            // Types match by exact class name. A subclass value is rejected, so an Integer in a
            // Number column fails, and a null value passes any column. The loop stops at the
            // shorter array, and the length check below covers the rest.
            for(int i =0 ; i<this.sampleClasses.length && i<sampleValues.length ; i++){
                String sampleClassName = this.sampleClasses[i].getName();
                String valueClassName = null;
                if(sampleValues[i]!=null){
                    valueClassName = sampleValues[i].getClass().getName();
                    if(!sampleClassName.equals(valueClassName)){
                        throw new ExecutionException("Sample does not match sample types");
                    }
                }
            }
            if (sampleValues.length != this.sampleClasses.length) {
                throw new ExecutionException("Sample length does not match sample types");
            }

            // The caller's array is stored as is, so later writes to it show up in this DTO.
            sampleList.add(sampleValues);
        } else {
            throw new ExecutionException("Samples classes must be set before you add samples");
        }
	}
	
	/**
	 * 
	 * @param sample
	 * @param attributeindex
	 * @return
	 */
	public Object getAttribute(int sample, int attributeindex){
		// An out-of-range row or column index throws from the list or the array.
		return getSample(sample)[attributeindex];
	}	
	
	/**
	 * Answers the value identified by the sample and attribute name specified
	 * @param sample The row number in the sample table
	 * @param attributeName The column name
	 * @return value of the sample and attribute
	 */
	public Object getAttribute(int sample, String attributeName) {
		// An unknown name gives index -1, which throws ArrayIndexOutOfBoundsException.
		return getAttribute(sample, getAttributeIndex(attributeName));
	}
	
	/**
	 * Answers the <code><b>int</b></code> index or position of sample name, or -1 if not found
	 * @param sampleName
	 */
	public int getAttributeIndex(String sampleName){
		// Names match case-insensitively and the first match wins when names repeat. A null name
		// throws NullPointerException.
		for(int i=0; i< sampleNames.length; i++){
			if (sampleName.equalsIgnoreCase(sampleNames[i])) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Answers the <code><b>int</b></code> number of sample classes
	 */
	
	public int getAttributeSize(){
		return sampleClasses.length;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ec.frmw.is.core.model.IDataTransferObject#getMetaAttribute(java.lang.String)
	 */
	public Object getMetaAttribute(String key) {
		return metaMap.get(key);
	}

	/**
	 * 
	 * @param sampleIndex
	 * @return
	 */
	public Object[] getSample(int sampleIndex){
		return sampleList.get(sampleIndex);
	}

	/**
	 * <pre>
	 * <p>Answers all sample classes
	 * <code>sampleName[0]  = sampleClass[0] <b>aka</b> getSampleClasses()[0]</code>
	 * </pre>
	 * @return
	 */
	public Class[] getSampleClasses(){
		// Returns the stored array itself, so writing to it changes the column types of this DTO.
		return sampleClasses;
	}
	

	/**
	 * <p>Iterates through the samples<p/>
	 * @return
	 */
	public Iterator getSampleIterator(){
		return sampleList.iterator();
	}

	/**
	 * <pre>
	 * <p>Answers all sample field names
	 * <code>sampleName[0]  = sampleClass[0] <b>aka</b> getSampleClasses()[0]</code>
	 * </pre>
	 * @see com.ec.frmw.is.core.model.IDataTransferObject#getSampleNames()
	 */
	public String[] getSampleNames() {
		return sampleNames;
	}

	
	/**
	 * <pre>Returns an <code>Object[]</code> of all the samples
	 * <code>Object[0] = sample number 1 data<p>Object[1] = sample number 2 data / pattern matches it classType of <b>aka</b> getSampleClasses</code>
	 * </pre>
	 * @return all samples of data
	 */
	public Object[] getSamples() {
		// Each element is one row's Object[].
		return sampleList.toArray();
	}

	/**
	 * Answers the number of samples
	 * @return
	 */
	public int getSampleSize(){
		return sampleList.size();
	}

	/**
	 * <p>This method gets the tracking token set by the process so that
	 * threads can coordinate their activity via this objects.  All status token above zero are defined
	 * by the developer.  A status of less than zero is considered terminated & corrupted.</p>
	 * @return <code><b>int</b></code>
	 */
	public int getStatusTokenValue(){
		return statusTokenValue;
	}

    /**
     * <p>Set the samples pattern.  These contracts constrain the data
     * added to DTO samples.</p>
     * <pre>
     * <p>The index of each sampleName matches the sampleClasses types in the
     * same index position.
     * while sampleTypes specify the naming pattern of the sample data, there
     * should be the same number of names as classes.  This is because sampleNames
     * aer associated with sampleClasses based on index position.</p>
     * </pre>
     * @param sampleNames
     * @param sampleClasses
     * @throws ConfigurationException
     */
	public void setSampleTypes(String[] sampleNames, Class[] sampleClasses) throws ConfigurationException {
        // Null arrays throw NullPointerException when their length is read.
        if(sampleNames.length != sampleClasses.length){
            throw new ConfigurationException("Names and Classes configured must have matching number og instances");
        }
		this.sampleClasses = sampleClasses;
		this.sampleNames = sampleNames;
		// Samples already held are discarded, because the schema and an empty list are replaced
		// together.
		this.sampleList = new ArrayList<Object[]>();
	}
	
	/**
	 * <p>This method sets the tracking token used by the process so that
	 * threads can coordinate their activity vi this objects.  All status token above zero are defined
	 * by the developer.  A status of less than zero is considered terminated & corrupted.</p>
	 * @param statusTokenValue
	 */
	public void setStatusTokenValue(int statusTokenValue){
		this.statusTokenValue = statusTokenValue;
	}
	
	
	/**
	 * Prints every sample, so the output grows with the row count. Each item is followed by ", ",
	 * so names {"a","b"} print as [a, b, ].
	 */
	public String toString(){
		String sampleStr = "";
		
		//TODO:Don't print out all samples since you don't know how many are in the DTO
		for(int i=0;sampleList!=null && i<sampleList.size();i++){
			sampleStr += getSampleAsString(i);
		}
		
		return "\n "+getClass()+" HashCode:"+hashCode() +
        "\n SampleTypes: " + (sampleClasses==null ? "null" : getSampleClassesAsString()) + 
        "\n SampleNames: " + (sampleNames==null ? "null" : getSampleNamesAsString()) + 
        "\n samples: " + sampleStr;
	}

	private String getSampleAsString(int index){
		String str = "";
		
		for(Object attr : getSample(index)){
			str+=attr +", ";
		}
		return "["+str+"]";
	}

	
	/**
	 * Answers the sample classes as a like formatted string value
	 * @return "[DTO_1.sampleClasses.getName()[],<br>DTO_1.sampleClasses.getName()[],<br>DTO_1.sampleClasses.getName()[]]"
	 */
	private String getSampleClassesAsString(){
		String str = "";
		
		for(Class name : getSampleClasses()){
			str+=name.getName() +", ";
		}
		return "["+str+"]";
	}

	/**
	 * Answers the sample name as a like formatted string value
	 * @return "[DTO_1.getSampleNames()[],<br>DTO_1.getSampleNames()[],<br>DTO_1.getSampleNames()[]]"
	 */
	private String getSampleNamesAsString(){
		String str = "";
		
		for(Object name : getSampleNames()){
			str+=name +", ";
		}
		return "["+str+"]";
	}
	/* (non-Javadoc)
	 * @see com.ec.frmw.is.core.model.IDataTransferObject#getFieldIndex(java.lang.String)
	 */
	public int getFieldIndex(String attribute) {
		// Exact, case-sensitive match, unlike getAttributeIndex.
		for(int i =0 ; i < this.sampleNames.length ; i++){
			if (this.sampleNames[i].equals(attribute))
				return i;
		}
		return 0;
	}
	
	public Class[] getSampleTypes(){
		return this.sampleClasses;
	}
	/*
	 * (non-Javadoc)
	 * @see com.ec.frmw.is.core.model.IDataTransferObject#addAttribute(java.lang.String, java.lang.Class)
	 */
	public void addAttribute(String fieldName, Class type) {
		// The new column goes last. Every existing row is rebuilt one element longer, with empty
		// data ("") in the new slot.
		String[] newSampleNames = new String[this.sampleNames.length+1];
		Class[] newSampleClasses = new Class[this.sampleClasses.length+1];
		for(int i = 0 ; i < newSampleNames.length ; i++){
			if(i == newSampleNames.length-1){
				newSampleNames[i] = fieldName;
				newSampleClasses[i] = type;
			} else {
				newSampleNames[i] = this.sampleNames[i];
				newSampleClasses[i] = this.sampleClasses[i];
			}
		}
		this.sampleNames = newSampleNames;
		this.sampleClasses = newSampleClasses;
		List<Object[]> newSamples = new LinkedList<Object[]>();
		for(Object[] sampleData : this.sampleList){
			Object[] newSampleData = new Object[sampleData.length+1];
			for(int j = 0 ; j < newSampleData.length ; j++){
				if(j == newSampleData.length-1){
					Object newObject = "";
					newSampleData[j] = newObject;
				} else {
					newSampleData[j] = sampleData[j];
				}
			}
			newSamples.add(newSampleData);
		}
		this.sampleList = newSamples;
	}
	/* (non-Javadoc)
	 * @see com.ec.frmw.is.core.model.IDataTransferObject#getFirstSample()
	 */
	public Object[] getFirstSample() {
		// Throws IndexOutOfBoundsException when no samples exist.
		return this.sampleList.get(0);
	}
	/* (non-Javadoc)
	 * @see com.ec.frmw.is.core.model.IDataTransferObject#setMetaAttribute(java.lang.String, java.lang.Object)
	 */
	public void setMetaAttribute(String key, Object metaData) {
		// Uses the same map as addMetaAttribute, so a repeated key replaces the earlier value.
		metaMap.put(key, metaData);
	}
}
