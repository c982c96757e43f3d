/*
 * Checked exception that records which JobAction failed and on which DTO, plus a flag telling
 * whether the failure happened in an atomic transaction. Callers read these back through
 * getErrorProcess, getErrorDTO and isAtomicTransaction.
 */
package com.ec.frmw.is.dc.core.exception;

import com.ec.frmw.is.dc.core.data.DTO;
import com.ec.frmw.is.dc.core.job.JobAction;

public class DataProcessException extends ECISException 
{
    private DTO errorDTO = null;
    private JobAction jobAction;
    /**
     * Stays false when the four-argument constructor with a cause is used; only the constructors
     * taking the boolean set it.
     */
    private boolean isAtomicTransaction = false;
    
    public DTO getErrorDTO() 
    {
        return errorDTO;
    }
    
    /**
     * Returns the JobAction passed as targetJobAction to the constructor.
     */
    public JobAction getErrorProcess() 
    {
        return jobAction;
    }
    
    public DataProcessException(JobAction targetJobAction, DTO errorDTO,String message, Throwable e) 
    {
        super(message,e);
        this.errorDTO = errorDTO;
        this.jobAction = targetJobAction;
    }
    
    public DataProcessException(JobAction targetJobAction, DTO errorDTO,String message, Throwable e,boolean isAtomicTransaction) 
    {
        super(message,e);
        this.errorDTO = errorDTO;
        this.jobAction = targetJobAction;
        this.isAtomicTransaction = isAtomicTransaction;
    }
    
    public DataProcessException(JobAction targetJobAction, DTO errorDTO,String message, boolean isAtomicTransaction) 
    {
        super(message);
        this.errorDTO = errorDTO;
        this.jobAction = targetJobAction;
        this.isAtomicTransaction = isAtomicTransaction;
    }    
    
    public boolean isAtomicTransaction() 
    {
        return this.isAtomicTransaction;
    }
}
