package com.ec.frmw.is.engine.model;

import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.model.impl.DataTransferObjectContext;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

/**
 * Extends Cloneable, so Object.clone works without CloneNotSupportedException, and Serializable,
 * so every non-transient field of an implementation, such as stored meta attribute values or the
 * context, must itself be serializable or writing the object fails.
 */
public interface I_DataTransferObject extends Cloneable, Serializable {

    // Constants for defining a data token status.

    public static final int STATUS_TOKEN_RUNNING = 0;
    /**
     * setStatusTokenValue takes a plain int and accepts any value, so only these two constants
     * carry a defined meaning here.
     */
    public static final int STATUS_TOKEN_COMPLETE = 1;

    /**
     * Adds a new Attribute to the underlying data model. This means that the Class[] size is increased by
     * one and the name array too.
     *
     * @param the name as String
     * @param the class of this attribute
     *
     */
    public void addAttribute(String attributeName, Class<String> attributeClass);

    /**
     * Returns the position of a field with a given name.
     *
     * @param the name which is used for search
     * @return the index of the field
     *
     */
    public int getFieldIndex(String name);

    /**
     * Returns the currently valid number of samples included in the data structure.
     *
     * @return the sample size
     *
     */
    public int getSampleSize();

    /**
     * Returns the names of all samples (attributes) included in the data structure.
     *
     * @return the array with the column names
     *
     */
    public String[] getSampleNames();

    /**
     * Returns all sample types of the attributes included in the data structure.
     *
     * @return the array of the classes of the data
     *
     */
    public Class[] getSampleTypes();

    /**
     * Returns all classes which are currently valid in the data structure.
     *
     * @return the array with the classes of the attributes
     *
     */
    public Class[] getSampleClasses();

    /**
     * Returns all samples holding the relevant data.
     *
     * @return the array with the samples
     *
     */
    public Object[] getSamples();

    /**
     * Returns the sample at the given index.
     *
     * @return the array with the values of the sample
     *
     */
    public Object[] getSample(int index);
    
    /**
     * Takes no index and declares no checked exception, so an empty structure cannot be signalled
     * through one.
     */
    public Object[] getFirstSample();
   

    /**
     * Returns one particular element of the data structure.
     *
     * @param the number of the actual row
     * @param the number of the column
     *
     * @return the actual element
     *
     */
    public Object getAttribute(int row, int col);
    
    
    /**
     * Name-based variant of getAttribute(int, int); it declares no checked exception, so an
     * unknown identifier cannot be reported through one.
     */
    public Object getAttribute(int row, String identifier);

    
    /**
     * Separate from getFieldIndex(String); the interface does not require both lookups to return
     * the same position.
     */
    public int getAttributeIndex(String identifier);
    
    /**
     * Returns the number of the attributes included in the value matrix of the data model.
     *
     * @return the size of the attributes
     *
     */
    public int getAttributeSize();

    /**
     * Returns the defined sample iterator over the valid sample set without the included meta data.
     *
     * @return the sample iterator
     *
     */
    public Iterator getSampleIterator();

    /**
     * Sets the names for the sample column names and the regarding attribute types.
     *
     * @param the String array containing the names of the attributes
     * @param the Class array with the actual attributes
     *
     */
    public void setSampleTypes(String[] names, Class[] types) throws ConfigurationException;

    /**
     * Adds a new sample to the underlying data model. The internal structure is extended by one row.
     *
     * @param the Object array holding the additional attributes
     *
     */
    public void addSample(Object[] row) throws ConfigurationException;

    /**
     * Takes an extra line argument beyond addSample(Object[]); both variants may throw
     * ConfigurationException, which callers must handle.
     */
    public void addSample(Object[] row, int line) throws ConfigurationException;
    
    /**
     * Declares no checked exception, unlike both addSample methods, so clearing cannot be rejected
     * through ConfigurationException.
     */
    public void removeAllSamples();

    /**
     * Sets the status of the token currently valid.
     *
     */
    public void setStatusTokenValue(int statusToken);

    /**
     * Gets the status of the token currently valid.
     *
     */
    public int getStatusTokenValue();

    /**
     * Returns the status of the sequential data arrangement. If true the element are arranged for sequential access.
     *
     */
    public boolean isDataSequential();

    /**
     * Sets the status of the sequential data arrangement.
     *
     */
    public void setDataSequential(boolean dataSequential);


    /**
     * Adds a new meta attribute and its value to the underlying data model.
     *
     * @param the String holding the name of the attribute
     * @param the Object holding the actual value
     *
     */
    public void addMetaAttribute(String key, Object value);

    /**
     * Gets a meta attribute value from the underlying data model with regarding the key.
     *
     * @param the String holding the name of the attribute
     * @return the Object holding the actual value
     *
     */
    public Object getMetaAttribute(String key);

    /**
     * Returns all names of the meta attributes as String array.
     *
     * @return the String array with the meta attribute names
     *
     */
    public String[] getMetaAttributeNames ();

    /**
     * Sets a meta attribute value from the underlying data model to the defined object.
     *
     * @param the String holding the name of the attribute
     * @param the Object holding the actual value
     *
     */
    public void setMetaAttribute(String key, Object value);


    /**
     * Returns the context of the actual object.
     *
     * @return the context of the operation
     *
     */
    public DataTransferObjectContext getContext();

    /**
     * Sets the context of the actual object.
     *
     * @param the context of the operation
     *
     */
    public void setContext(DataTransferObjectContext context);

	/**
	 * Returns a raw Map, so keys and values are untyped and callers must cast them;
	 * getMetaAttributeNames gives the names as a String array instead.
	 */
	public Map getMetaAtrributes();
}
