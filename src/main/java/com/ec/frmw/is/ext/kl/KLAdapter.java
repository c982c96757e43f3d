/*
 * Supplies fixed in-memory tag data through the ITagReader interface, with no outside source.
 * getTagList gives the same four ids on every call. getTagValues ignores its id, end time,
 * resolution and request type, and returns the same ten samples each time. isValid accepts its own
 * set of single-letter ids. initializeAdapter and finalizeAdapter do nothing, so the methods may
 * be called in any order.
 */
package com.ec.frmw.is.ext.kl;

import com.ec.frmw.is.core.adapter.ITagReader;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IDataTransferObject;
import com.ec.frmw.is.core.model.impl.DataTransferObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class KLAdapter implements ITagReader{

    /* (non-Javadoc)
     * @see com.ec.frmw.is.core.adapter.ITagReader#getTagList()
     */
    public List<String> getTagList() throws ConfigurationException {

        // A new list is built on each call, so a caller that changes the returned list does not
        // affect what later calls return.
        List<String> tagList = new ArrayList<>();

        // create "fake" tag ids
        tagList.add("Tag_A");
        tagList.add("Tag_B");
        tagList.add("Tag_C");
        tagList.add("Tag_D");

        return (tagList);
    }

    /**
     * Returns a fixed set of sample values.
     */
    public IDataTransferObject getTagValues(String id, Calendar fromDaytime, Calendar toDaytime, String resolution, int requestType) throws
            ExecutionException, ConfigurationException{

        // generate DTO intermediate object
        IDataTransferObject dto = new DataTransferObject();

        // generates time stamp
        Calendar timeStamp = Calendar.getInstance();
        // fromDaytime must not be null, because its milliseconds are read here.
        timeStamp.setTimeInMillis(fromDaytime.getTimeInMillis());

        // Create DTO matrix based on required readings
        String[] names = {"DTO_FIELD.TAG_ID", "DTO_FIELD.TAG_VALUE", "DTO_FIELD.TAG_TIMESTAMP", "DTO_FIELD.TAG_QUALITY"};
        // The classes line up with the names by position, so each sample row must hold, in order,
        // a String id, a Double value, a String timestamp and an Integer quality.
        Class[] classes = {String.class, Double.class, String.class, Integer.class};

        // propagate DTO Sample Types up in the processing chain
        dto.setSampleTypes(names, classes);

        // generates the data object
        Object sample1[] = {"TAG_A", new Double(10.2), "2006.01.01T22:30", 1};
        Object sample2[] = {"TAG_A", new Double(14.5), "2006.01.01T23:00", 1};
        Object sample3[] = {"TAG_A", new Double(9.8), "2006.01.01T23:30", 1};

        Object sample4[] = {"TAG_B", new Double(500.00), "2006.01.01T22:30", 1};
        Object sample5[] = {"TAG_B", new Double(708.35), "2006.01.01T23:30", 1};
        Object sample6[] = {"TAG_B", new Double(471.20), "2006.01.02T00:00", 1};

        // That makes three TAG_A rows, three TAG_B rows and four TAG_C rows, ten in all; the int
        // literal 1 autoboxes to Integer to match the fourth declared class.
        Object sample7[] = {"TAG_C", new Double(2), "2006.01.01T22:30", 1};
        Object sample8[] = {"TAG_C", new Double(2), "2006.01.01T23:00", 1};
        Object sample9[] = {"TAG_C", new Double(3), "2006.01.01T23:30", 1};
        Object sample10[] = {"TAG_C", new Double(6), "2006.01.02T00:00", 1};

        // add samples to DTO object
        dto.addSample(sample1);
        // Samples are added in the order they are declared, so the DTO holds them grouped by tag,
        // each group in rising timestamp order.
        dto.addSample(sample2);
        dto.addSample(sample3);

        dto.addSample(sample4);
        dto.addSample(sample5);
        dto.addSample(sample6);

        dto.addSample(sample7);
        dto.addSample(sample8);
        dto.addSample(sample9);
        dto.addSample(sample10);

        // return established DTO
        return (dto);
    }

    public boolean isValid(String id) throws ExecutionException, ConfigurationException {

        // With the constant on the left, a null id simply fails every comparison and returns false
        // instead of throwing.
        if ("A".equals(id)
                || "B".equals(id)
                || "C".equals(id)
                || "D".equals(id)){

            return (true);
        }

        return (false);
    }

    /* (non-Javadoc)
     * @see com.ec.frmw.is.core.adapter.ITagReader#finalizeAdapter()
     */
    public void finalizeAdapter() throws ConfigurationException, ExecutionException {

    }

    /* (non-Javadoc)
     * @see com.ec.frmw.is.core.adapter.ITagReader#initializeAdapter()
     */
    public void initializeAdapter() throws ConfigurationException, ExecutionException {

    }
}
