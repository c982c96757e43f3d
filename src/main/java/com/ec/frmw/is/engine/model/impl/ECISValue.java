package com.ec.frmw.is.engine.model.impl;

import com.ec.frmw.is.engine.exception.TagValueCastException;
import com.ec.frmw.is.engine.model.I_TagValue;
import com.ec.frmw.is.engine.util.DateHelper;

import java.text.ParseException;
import java.util.Date;

/**
 * Value object for ECIS values..
 */
public class ECISValue {

    // Fields .....................................................................................

    private Object dateValue;
    private Object doubleValue; // Value
    private Object stringValue;

    private String mappingId; // Value ID
    private String name; // Value name
    private String timeStamp; // Timestamp
    private String uom; //Unit of measurement
    private Double value;
    private String recordStatus;


    // Flags whether the value has been processed

    private boolean processed = false;


    /**
     * Defaults to true until a caller switches it off.
     */
    private boolean updateLastTransfer = true;

    // Public methods .............................................................................

    public boolean isUpdateLastTransfer() {
    	return updateLastTransfer;
    }
    
    public void setUpdateLastTransfer(boolean updateLastTransfer) {
    	this.updateLastTransfer = updateLastTransfer;
    }
    
    public String getMappingId() {
        return mappingId;
    }

    public String getName() {
        return name;
    }

    /**
     * Get the value timestamp
     */
    public String getTimeStamp() {
        return timeStamp;
    }

    /**
     * Get the value timeStamp as a date
     *
     * @return
     * @throws ParseException
     */
    public Date getTimestampDate() throws ParseException {
        return DateHelper.getSimpleDateFormater().parse(timeStamp);
    }

    public String getUom() {
        return uom;
    }

    public Object getValue() {
    	// When more than one holder is set, the double wins, then the date, then the string.
    	if (this.doubleValue != null)
    		return this.doubleValue;
    	else if (this.dateValue != null)
    		return this.dateValue;
    	else
    		return this.stringValue;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setMappingId(String mappingId) {
        this.mappingId = mappingId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public void setUom(String uom) {
        this.uom = uom;
    }

    /** A number as the value. */
    public void setValue(Double value) {
        this.doubleValue = value;
    }

    public void setValue(I_TagValue tagValue,String timeStamp) {
    	// Only the holder matching the tag's type is written and the others stay as they were, so
    	// a string set after a double still reads back the double.
    	if (tagValue.isDouble()){
    		Double doubleValue = tagValue.getDouble();
    		this.doubleValue = doubleValue;
    	}   	
    	else if (tagValue.isDate()){
 		 // If the date cast fails, the previous date value and the previous timestamp are both
 		 // kept.
 		 try {
 			 Date dateValue = tagValue.getDate();
  			this.dateValue = dateValue;
			} catch (TagValueCastException e) {
 				e.printStackTrace();
 				return;
			}
    	}
    	else{    		
    		String stringValue = tagValue.getString(); 
    		this.stringValue = stringValue;
    	}
    	// The timestamp is replaced on every call that stores a value, whatever the value type.
    	this.timeStamp = timeStamp;
    }

	public void setRecordStatus(String recordStatus) {
		this.recordStatus = recordStatus;  	
	}

	public String getRecordStatus() {
		return recordStatus;
	}

}
