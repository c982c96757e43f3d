package com.ec.frmw.is.engine.adapter;

import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.model.I_CommandObject;
import com.ec.frmw.is.engine.model.I_Sample;
import com.ec.frmw.is.engine.model.I_TagStatus;

import java.util.List;
import java.util.Map;

/**
 * An adapter reading the samples of tags (the map holds the tags wanted, by id). Times are ISO
 * text (yyyy-MM-ddTHH:mm:ss), the resolution in seconds.
 */
public interface I_TagAdapter extends I_Adapter {

    List<I_Sample> getAggregation(Map<String, Integer> tags, String fromDate, String toDate, int resolution, int function)
            throws AdapterException;

    List<I_Sample> getLatest(Map<String, Integer> tags, String beforeTime) throws AdapterException;

    List<I_Sample> getSamples(Map<String, Integer> tags, String fromDate, String toDate) throws AdapterException;

    List<String> getTagList(String tagFilter) throws AdapterException;

    I_CommandObject[] getCommands();

    I_TagStatus getStatus();

    String getDefaultRecordStatus();

    void setDefaultRecordStatus(String recordStatus);

    boolean supportReadAtTimes();

    List<I_Sample> readAtTimes(Map<String, Integer> tags, List<Long> timestamps, long timeStampAdjustment);
}
