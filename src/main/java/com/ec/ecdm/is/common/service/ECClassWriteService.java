/*
 * Declares the class-record write contract: a service is initialized, records are inserted with a
 * commit flag, and the service is then finalized.
 */
package com.ec.ecdm.is.common.service;

import com.ec.ecdm.is.common.exception.ECClassException;
import com.ec.ecdm.is.common.model.ClassRecord;

import java.util.List;

public interface ECClassWriteService {

    /**
     * Interface constants are implicitly static; insert methods return one of these two status
     * codes.
     */
    public final int OPERATION_OK = 1;
    public final int OPERATION_FAILED = 2;

    public void initializeService();

    public void finalizeService();

    public int insertClassRecord(ClassRecord classData, boolean forceCommit) throws ECClassException;

    public int insertClassRecords(List<ClassRecord> classRecords, boolean forceCommit) throws ECClassException;

    public void setSystemName(String ecSystem);

}
