package com.ec.frmw.is.core.model;

import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;

import java.io.Serializable;
import java.util.Iterator;

/**
 * <p>Implementations of this interface will be transfered through the <code>TransferQueue</code> to the
 * steps in the configured process</p>
 *
 * <p>The data object come with the ability to inspect and manipulate 2d grid of data and a bag of name values pair objects <code>metaMap<code></p>
 *
 */
public interface IDataTransferObject extends Cloneable, Serializable {
	/**<p>Use to determin if this dto is ready meaning it has been successfully processed
	 * <code><b>int</b></code>
	 */
    public static int STATUS_TOKEN_COMPLETE=1;
	/**
     * <p>Use to determin if this dto is still being processed
     * <code><b>int</b></code>
     */
    public static int STATUS_TOKEN_RUNNING=0;

	/**
	 * <p>This method adds a sampler to the two dimensional grid of data.
	 * This sample thus represents a row in a table with the the columns described by the
	 * <code>sampleTypes</code> method.
	 * <pre>
     * <p>The index of each field value must match the sample classes types in the
     * same index position.
     * {@link setSampleTypes(String[] sampleNames, Class[] sampleClasses)} method.</p>
	 * </pre>
     *
     * @param sampleValues an array of <b>values</b> in the order the pattern demands
	 * @throws <code>ExecutionException</code> if the values object array is not the same size and type as the configured sample types
	 * specified by {@link IDataTransferObject#setSampleTypes(String[] sampleNames, Class[] sampleClasses)}
	 */
	public void addSample(Object[] sampleValues) throws ExecutionException; 

	/**
	 * Answers the value identified by the sample and attribute name specified
	 * @param sample The row number in the sample table
	 * @param attributeName The column name
	 * @return value of the sample and attribute
	 */
	public Object getAttribute(int sample, String attributeName);
	
	/**
	 * <p>Answers a misc object registered with this data object through a key</p>
	 * @param key
	 * @return
	 */
	public Object getMetaAttribute(String key);
	
	/**
	 * <p>Use this routine to iterate through the samples.</p>
	 * 
	 * <pre>
	 * Iterator iter = getSampleIterator();
        while (iter.hasNext()) {
            Object[] sampleAry = (Object[]) iter.next();
            ...
        }
	 * </pre>
	 * @return
	 */
	public Iterator getSampleIterator();
	
	/**
	 * <p>Answers all field names for each sample
	 * @return
	 */
	public String[] getSampleNames();
	
	/**
	 * <p>Answers number of samples in sample list</p>
	 * @return <code><b>int</b></code>
	 */
	public int getSampleSize();
	
	/**
	 * <p>add sample pattern</p>
     * <pre>
     * <p>The index of each sampleName matches the sampleClasses types in the
     * same index position.
     * while sampleTypes specify the naming pattern of the sample data, there
     * should be the same number of names as classes.  This is because sampleNames
     * aer associated with sampleClasses based on index position.</p>
     * <p>This method adds a sampler to the two dimensional grid of data.
     * This sample thus represents a row in a table with the the columns described by the
     * <code>sampleTypes</code> method.
     * Each type dictates what stored representation their values can be.</p>
     *
     * <pre>
     * public void setSampleTypes(String[] sampleNames, Class[] sampleClasses)
     * {
     *
     * </pre>
     * @param sampleNames a array of names associated with the attribute index reflected in the index of
     * <code>sampleClasses</code>
     * @param sampleClasses a array of classes associated with the attribute index reflected in the index of
     * <code>sampleNames</code>
     * @throws <code>ConfigurationException</code> all types and names must be associated with same index or an exception is thrown
     * to prevent errors that are hard to track in in samples in the future
     */
    public void setSampleTypes(String[] sampleNames, Class[] sampleClasses) throws ConfigurationException;

	/**
	 * <p>This method gets the tracking token set by the process so that
	 * threads can coordinate their activity via this objects.  All status token above zero are defined
	 * by the developer.  A status of less than zero is considered terminated & corrupted.</p>
	 * @return <code><b>int</b></code>
	 */
	public int getStatusTokenValue();
	
	/**
	 * This method sets the tracking token used by the process so that
	 * threads can coordinate their activity via this objects.  All status token above zero are defined
	 * by the developer.  A status of less than zero is considered terminated & corrupted.
	 * @param statusTokenValue
	 */
	public void setStatusTokenValue(int statusTokenValue);

	/**
	 * <pre>
	 * Answers the index of the field name
	 * </pre>
	 * @param fieldName
	 * @return index position
	 */
	public int getFieldIndex(String fieldName);
	
	/**
	 * <pre>
	 * Answers all the data types of this sample
	 * </pre>
	 * @return class array
	 */
	public Class[] getSampleTypes();
    
	/**
	 * <pre>
	 * This method creates a new field, fill the new field with empty data.
	 * <table border="1" width="50%" cellpadding="2" cellspacing="0">
    <tr>
     <td><div align="center"><strong>ID</strong></div></td>
     <td><div align="center"><strong>AGEINDAYS</strong></div></td>
     <td><div align="center"><strong>HEIGHTINCM</strong></div></td>
     <td><div align="center"><strong>BODYTEMP </strong></div></td>
     <td><div align="center"><strong>PERCENTIL</strong></div></td>
     <td><div align="center"><strong>DOB      * NEW FIELD</strong></div></td>
   </tr>
   <tr>
     <td><div align="center">Record One </div></td>
     <td><div align="center">50</div></td>
     <td><div align="center">3.2</div></td>
     <td><div align="center">96.3</div></td>
     <td><div align="center">150</div></td>
     <td><div align="center">&quot;&quot;</div></td>
   </tr>
   <tr>
     <td><div align="center">Record Two </div></td>
     <td><div align="center">55</div></td>
     <td><div align="center">3.4</div></td>
     <td><div align="center">97.2</div></td>
     <td><div align="center">155</div></td>
     <td><div align="center">&quot;&quot;</div></td>
   </tr>
   <tr>
     <td><div align="center">Record Three </div></td>
     <td><div align="center">60</div></td>
     <td><div align="center">3.5</div></td>
     <td><div align="center">97.4</div></td>
     <td><div align="center">165</div></td>
     <td><div align="center">&quot;&quot;</div></td>
   </tr>
 </table>
	 * </pre> 
	 * @param fieldName
	 * @param type 
	 */
	public void addAttribute(String fieldName, Class<String> type);
	
	/**
	 * <p>Answers the first sample in the list
	 * @return Object[]
	 */
	public Object[] getFirstSample();
	

	
	/**
	 * @param key
	 * @param metaData
	 */
	public void setMetaAttribute(String key, Object metaData);
}
