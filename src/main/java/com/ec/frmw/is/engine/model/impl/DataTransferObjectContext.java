package com.ec.frmw.is.engine.model.impl;

import java.io.Serializable;

/**
 * Who a data transfer runs for and in which job; it travels with the DTOs.
 */
public class DataTransferObjectContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String userName;
    private final String jobId;

    public DataTransferObjectContext(String userName, String jobId) {
        this.userName = userName;
        this.jobId = jobId;
    }

    public String getUserName() {
        return userName;
    }

    public String getJobId() {
        return jobId;
    }

    @Override
    public String toString() {
        return userName + "/" + jobId;
    }
}
