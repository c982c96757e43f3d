package com.ec.frmw.is.engine.model.impl;

import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.model.I_DataTransferObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The Data Transfer Object is a simple implementation of I_DataTransferObject<p>
 * <p/>
 */
public class DataTransferObject implements I_DataTransferObject {

    // Fields .....................................................................................

    public static Logger log = Logger.getLogger(DataTransferObject.class);

    private static final long serialVersionUID = -8194526819455297832L;

    public DataTransferObjectContext context = null;

    /**
     * Meta attributes share one map; keys are unique, so a second put with the same key replaces
     * the earlier value.
     */
    public Map<String, Object> metaMap = new HashMap<String, Object>();

    // classes to express the data types of the samples in the sample list
    public Class[] sampleClasses = null;
    // holds the rows of data
    public List<Object[]> sampleList = null;
    // names of attributes for each element (1, 2, 3, etc)
    public String[] sampleNames = null;
    // indicates if the data are delivered sequentially, that is, in time order without "holes"
    public boolean sequentialOrdering = false;

    // A status token, initialized to 0
    public int statusTokenValue = 0;

    // Constructors ...............................................................................

    public DataTransferObject() {
    }

    /**
     * Create a data transfer object with the attribute names and classes.
     */
    public DataTransferObject(String[] names, Class[] classes)
            throws ConfigurationException {
        setSampleTypes(names, classes);
    }

    // Public methods .............................................................................

    public void addAttribute(String name, Class type) {
        // Needs setSampleTypes (or the two-argument constructor) to have run first, since the
        // names, classes and sample list are all dereferenced. The new attribute always goes last:
        // three names become four, with the new one at index 3.
        String[] names = new String[sampleNames.length + 1];
        Class[] types = new Class[sampleClasses.length + 1];
        for (int i = 0; i < names.length; i++) {
            if (i == names.length - 1) {
                names[i] = name;
                types[i] = type;
            } else {
                names[i] = sampleNames[i];
                types[i] = sampleClasses[i];
            }
        }

        sampleNames = names;
        sampleClasses = types;

        // then add the new attribute to all the sample in the sample List
        List<Object[]> sampleNewList = new LinkedList<Object[]>();
        // Every existing row gets one extra slot at the end, so row length keeps matching the
        // attribute count that addSample checks.
        for (Object[] sample : sampleList) {
            Object[] newSample = new Object[sample.length + 1];
            for (int i = 0; i < newSample.length; i++) {
                if (i == newSample.length - 1) {
                    // Existing rows get a fresh placeholder Object in the new column, not null, so
                    // toString still works on them.
                    newSample[i] = new Object();
                } else {
                    newSample[i] = sample[i];
                }
            }
            sampleNewList.add(newSample);
        }
        // The list is now a LinkedList, so getSample(index) from here on walks the list.
        sampleList = sampleNewList;

    }

    public void addMetaAttribute(String key, Object value) {
        this.metaMap.put(key, value);
    }

    public void addSample(Object[] values)
            throws ConfigurationException {

        // Rows are accepted only after the types are set, and only with exactly one value per
        // type. The row array is stored as given, not copied.
        if (sampleClasses != null) {
            if (values.length != sampleClasses.length) {
                throw new ConfigurationException(
                        "Sample length does not match sample types");
            } else {
                sampleList.add(values);
            }
        } else {
            throw new ConfigurationException(
                    "Samples classes must be set before you add samples");
        }
    }

    public void addSample(Object[] values, int index)
            throws ConfigurationException {

        if (sampleClasses != null) {
            if (values.length != sampleClasses.length) {
                throw new ConfigurationException(
                        "Sample length does not match sample types");
            } else {
                // List.add throws IndexOutOfBoundsException when index is negative or greater than
                // the current sample count; index equal to the count appends.
                sampleList.add(index, values);
            }
        } else {
            throw new ConfigurationException(
                    "Samples classes must be set before you add samples");
        }
    }

    public Object getAttribute(int sampleIndex, int attributeindex) {
        return getSample(sampleIndex)[attributeindex];
    }

    public Object getAttribute(int sampleIndex, String attributeName) {
        // An unknown name gives -1 from getAttributeIndex, and the array lookup then throws
        // ArrayIndexOutOfBoundsException.
        return getAttribute(sampleIndex, getAttributeIndex(attributeName));
    }

    public int getAttributeIndex(String name) {
        for (int i = 0; i < sampleNames.length; i++) {
            // Name matching ignores case here, unlike getFieldIndex.
            if (name.equalsIgnoreCase(sampleNames[i])) {
                return i;
            }
        }
        // something is fishy, we couldnt find a sample name that matched the given name
        return -1;
    }

    public int getAttributeSize() {
        return sampleClasses.length;
    }

    public DataTransferObjectContext getContext() {
        return context;
    }

    public int getFieldIndex(String attributeName) {
        for (int i = 0; i < sampleNames.length; i++) {
            // Name matching is case-sensitive here, so "Value" and "value" are different names.
            if (attributeName.equals(sampleNames[i])) {
                return i;
            }
        }
        return -1;
    }

    public Object[] getFirstSample() {
        // Throws IndexOutOfBoundsException when there are no samples.
        return sampleList.get(0);
    }

    public Object getMetaAttribute(String key) {
        return metaMap.get(key);
    }

    public Object[] getSample(int index) {
        return sampleList.get(index);
    }

    public Class[] getSampleClasses() {
        return sampleClasses;
    }

    public Iterator getSampleIterator() {
        return sampleList.iterator();
    }

    public String[] getSampleNames() {
        return sampleNames;
    }

    public Object[] getSamples() {
        // Each element of the returned array is one row, itself an Object[].
        return sampleList.toArray();
    }

    public int getSampleSize() {
        return sampleList.size();
    }

    public Class[] getSampleTypes() {
        return sampleClasses;
    }

    public int getStatusTokenValue() {
        return statusTokenValue;
    }

    public boolean isDataSequential() {
        return sequentialOrdering;
    }

    public void setContext(DataTransferObjectContext contextId) {
        this.context = contextId;
        log.debug("DataTransferObject set context to: " + contextId);
    }

    public void setDataSequential(boolean isSequential) {
        this.sequentialOrdering = isSequential;

    }

    public void setMetaAttribute(String key, Object value) {
        this.metaMap.put(key, value);

    }

    /**
     * Set the sample classes
     */
    public void setSampleTypes(String[] names, Class[] classes) throws ConfigurationException {
        if (names.length != classes.length) {
            throw new ConfigurationException("Names and Classes configured must have matching number og instances");
        }
        // The arrays are kept by reference, so later changes by the caller show up here.
        sampleClasses = classes;
        sampleNames = names;

        // the sample list is instantiated here because the number of
        // samples in the transfer objects are only known when the data is read

        sampleList = new ArrayList<Object[]>();
    }

    public void setStatusTokenValue(int statusTokenValue) {
        this.statusTokenValue = statusTokenValue;
    }

    public String toString() {
        // build sample String
        String sampleStr = "";
        // Before setSampleTypes there are no samples, types or names to show.
        for (int i = 0; sampleList != null && i < sampleList.size(); i++) {
            sampleStr = sampleStr + getSampleAsString(i);
        }
        return "\n " + this.getClass() + " HashCode:" + this.hashCode() + "\n SampleTypes: "
                + getSampleClassesAsString()
                + "\n SampleNames: " + getSampleNamesAsString() + "\n samples: " + sampleStr;
    }

    private String getSampleAsString(int index) {
        String str = "";
        for (Object attr : getSample(index)) {
            // A null value in a row is shown as "null".
            str = str + attr + ", ";
        }

        return "[" + str + "]";
    }

    // Private methods ...................................................................................

    private String getSampleClassesAsString() {
        String str = "";
        if (getSampleClasses() == null) {
            return "[" + str + "]";
        }
        for (Class name : getSampleClasses()) {
            str = str + name.getName() + ", ";

        }

        return "[" + str + "]";
    }

    private String getSampleNamesAsString() {
        String str = "";
        if (getSampleNames() == null) {
            return "[" + str + "]";
        }
        for (Object name : getSampleNames()) {
            str = str + name + ", ";

        }

        return "[" + str + "]";
    }

    /**
     * Get the names of the meta attributes that's contains values
     */
    public String[] getMetaAttributeNames() {
        // A snapshot of the keys; HashMap gives no fixed order.
        String[] attributeNames = metaMap.keySet().toArray(new String[metaMap.size()]);
        return attributeNames;
    }

    /**
     * Remove all samples in the DataTransferObject
     */
    public void removeAllSamples() {
        sampleList.clear();

    }

    /**
     * Return the whole metaAttribute Map
     */
    public Map getMetaAtrributes() {
        // The live map is returned, so changes to it alter this object's meta attributes.
        return metaMap;
    }

}
