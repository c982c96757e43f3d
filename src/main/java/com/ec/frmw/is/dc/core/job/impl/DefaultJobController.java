/*
 * Runs a job's action pipeline: DTOs pulled from the source action get routing headers and are
 * passed to execute(DTO), which hands each one either directly to the destination action or to a
 * transport sender, depending on the job's transport type between the two ids. The results of each
 * target action get the same headers and go back through execute(DTO) until the job has no next
 * action. Failures go to the error handler, and atomic failures clear the shared
 * transactionSucceeded flag and end the run with an IllegalStateException. On success or failure,
 * the finally block notifies the transaction listeners and finalizes the job's actions. setJob
 * must be called before execute or getJobExecutionStatus, because both read the job field.
 */
package com.ec.frmw.is.dc.core.job.impl;

import com.ec.frmw.is.dc.core.data.DTO;
import com.ec.frmw.is.dc.core.data.DTOHeader;
import com.ec.frmw.is.dc.core.error.ErrorHandler;
import com.ec.frmw.is.dc.core.exception.DataProcessException;
import com.ec.frmw.is.dc.core.exception.DataTransferException;
import com.ec.frmw.is.dc.core.job.Job;
import com.ec.frmw.is.dc.core.job.JobAction;
import com.ec.frmw.is.dc.core.job.JobActionSource;
import com.ec.frmw.is.dc.core.job.JobActionTarget;
import com.ec.frmw.is.dc.core.job.JobController;
import com.ec.frmw.is.dc.core.job.JobTransactionAware;
import com.ec.frmw.is.dc.core.monitor.JobActionMonitor;
import com.ec.frmw.is.dc.core.monitor.JobActionStatusLogger;
import com.ec.frmw.is.dc.core.monitor.JobExecutionStatus;
import com.ec.frmw.is.dc.core.monitor.impl.DefaultJobExecutionStatus;
import com.ec.frmw.is.dc.core.transport.TransportSender;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides the default JobController implementation.
 * @see com.ec.frmw.is.dc.core.job.JobController
 */
public class DefaultJobController implements JobController {
	
	private ErrorHandler errorHandler;
	private Job job;
	/**
	 * Reset to true at the start of each execute() run and set to false when that run fails, so
	 * listeners hear the outcome of the current run only.
	 */
	private boolean transactionSucceeded = true;
	
	private List<JobActionMonitor> jobActionMonitors = new LinkedList<JobActionMonitor>();
    
    /**
     * @see com.ec.frmw.is.dc.core.job.JobController#setErrorHandler(com.ec.frmw.is.dc.core.error.ErrorHandler)
     */
    @Override
    public void setErrorHandler(ErrorHandler errorHandler) {
    	this.errorHandler = errorHandler;
    }
    
    /**
     * @see com.ec.frmw.is.dc.core.job.JobController#addJobActionMonitor(com.ec.frmw.is.dc.core.monitor.JobActionMonitor)
     */
    @Override
    public void addJobActionMonitor(JobActionMonitor jobActionMonitor) {
    	this.jobActionMonitors.add(jobActionMonitor);
    }

	/**
	 * @see com.ec.frmw.is.dc.core.job.JobController#execute()
	 */
	@Override
	public void execute() {
		transactionSucceeded = true;
		JobActionSource initializingJobAction = job.getJobActionSource();
		DTO dto = null;
		try {
			try {
				// processData may throw DataProcessException, which is handled by the first catch
				// below.
				Iterator<DTO> dtoIterator = initializingJobAction.processData();
				while (dtoIterator.hasNext()) {
					dto = dtoIterator.next();
					
					// Set DTO Header information
					DTOHeader dtoHeader = dto.getHeader();
					// The source id comes from the job, not from the action, so routing depends on
					// the job's configured source.
					String currentJobActionId = job.getJobActionSourceId();
					dtoHeader.setParameter("ENGINE:SOURCE_JOB_ACTION_ID", currentJobActionId);
					dtoHeader.setParameter("ENGINE:DESTINATION_JOB_ACTION_ID", job.getNextJobActionId(currentJobActionId));
					dtoHeader.setParameter("ENGINE:JOB_ID", job.getJobId());
					// A false status means an indirect link sends the DTO to its transport first,
					// instead of straight to the next action.
					dtoHeader.setParameter("ENGINE:TRANSPORT_STATUS", false);
					dtoHeader.setParameter("ENGINE:DTO_BODY_FORMAT", initializingJobAction.getOutputFormat());

					// An atomic failure further down the chain arrives here as an
					// IllegalStateException and is caught by the RuntimeException branch.
					execute(dto);
				}
			} catch (DataProcessException e) {
				// Trying to do necessary cleanup
				errorHandler.addErrorDTO(dto);
				// dto is the last DTO pulled from the source, or null if processData failed before
				// the first one.
				errorHandler.handleErrors();
				// Have to rollback according to state
				if (e.isAtomicTransaction()) {
					// A non-atomic failure has already ended the while loop, so execute returns
					// normally with the flag still true.
					transactionSucceeded = false;
					throw new IllegalStateException("Could not continue processing data due to an error in a transaction critical operation (source job action)", e);
				}
			} catch (RuntimeException e) {
				// Trying to do necessary cleanup
				errorHandler.addErrorDTO(dto);
				errorHandler.handleErrors();
				// Have to rollback according to state
				transactionSucceeded = false;
				// The cause's message is preferred for the detail text. For example, a nested
				// IllegalStateException wrapping a DataProcessException reports the
				// DataProcessException's message.
				Throwable t = e;
				if (t.getCause() != null) {
					t = e.getCause();
				}
				throw new IllegalStateException("99 (FAIL): The Job Action flow was interrupted by an error which requests rollback.\n\tDetail 1: " + t.getMessage() + "\n", e);
			}
		} finally {
			// Notify transaction listeners of the outcome
			List<JobTransactionAware> transactionListeners = job.getJobTransactionAwareList();
			for(JobTransactionAware transactionListener : transactionListeners) {
				if (transactionSucceeded) {
					transactionListener.transactionSucceeded();
				} else {
					transactionListener.transactionFailed();
				}
			}
			
			// Job Action finalization
			List<JobAction> jobActions = job.getJobActions();
			for(JobAction jobAction : jobActions) {
				jobAction.finalizeJobAction();
			}
		}
	}

	/**
	 * @see com.ec.frmw.is.dc.core.job.JobController#execute(com.ec.frmw.is.dc.core.data.DTO)
	 */
	@Override
	public void execute(DTO dto) {
		DTOHeader dtoHeader = dto.getHeader();
		String sourceId = (String) dtoHeader.getParameter("ENGINE:SOURCE_JOB_ACTION_ID");
		String destinationId = (String) dtoHeader.getParameter("ENGINE:DESTINATION_JOB_ACTION_ID");
		String transportType = job.getTransportType(sourceId, destinationId);
		boolean hasBeenTransported = (Boolean) dtoHeader.getParameter("ENGINE:TRANSPORT_STATUS");
		
		try {
			// An unrecognised type throws UnsupportedOperationException, which is not caught here
			// and reaches the RuntimeException branch of execute().
			if (transportType.equals("TRANSPORT_TYPE_DIRECT")) {
				// Directly use job action at destination
				
				JobActionTarget targetJobAction = job.getJobAction(destinationId);
				executeByJobAction(dto, targetJobAction);
			} else if (transportType.equals("TRANSPORT_TYPE_INDIRECT")) {
				// Check for transport status
				if (!hasBeenTransported) {
					// Has not been transported, pass to transport
					TransportSender sender = job.getTransport(sourceId, destinationId);
					// After sending, this controller does nothing more with the DTO. The else
					// branch handles DTOs whose header already marks them as transported.
					sendToTransport(dto, sender);
				} else {
					// Has already been transported, proceed with next processing step.
					JobActionTarget targetJobAction = job.getJobAction(destinationId);
					executeByJobAction(dto, targetJobAction);
				}
			} else {
				throw new UnsupportedOperationException("The transport type specified between job action " + sourceId + " and " + destinationId + " is not supported");
			}
		} catch (DataProcessException e) {
			// Trying to do necessary cleanup
			errorHandler.addErrorDTO(e.getErrorDTO());
			errorHandler.handleErrors();
			// Have to rollback according to state
			if (e.isAtomicTransaction()) {
				transactionSucceeded = false;
				// A non-atomic failure is absorbed here, so the caller's loop moves on to the next
				// DTO.
				throw new IllegalStateException("Could not continue processing data due to an error in a transaction critical operation", e);
			}
		}
	}
	
	private void executeByJobAction(DTO dto, JobActionTarget targetJobAction) throws DataProcessException {
		Iterator<DTO> resultingDTOIterator = targetJobAction.processData(dto);
		// The loop stops once the target is the job's last action, so that action's outputs are
		// not taken from the iterator. hasNext is checked first, so one result is pulled per step.
		while (resultingDTOIterator.hasNext() && job.hasNextJobAction(targetJobAction.getJobActionId())) {
			DTO resultingDTO = resultingDTOIterator.next();
			
			// Set DTO Header information
			DTOHeader dtoHeader = resultingDTO.getHeader();
			String currentjobActionId = targetJobAction.getJobActionId();
			dtoHeader.setParameter("ENGINE:SOURCE_JOB_ACTION_ID", currentjobActionId);
			dtoHeader.setParameter("ENGINE:DESTINATION_JOB_ACTION_ID", job.getNextJobActionId(currentjobActionId));
			dtoHeader.setParameter("ENGINE:JOB_ID", job.getJobId());
			dtoHeader.setParameter("ENGINE:TRANSPORT_STATUS", false);
			dtoHeader.setParameter("ENGINE:DTO_BODY_FORMAT", targetJobAction.getOutputFormat());

			execute(resultingDTO);
		}
	}
	
	private void sendToTransport(DTO dto, TransportSender sender) {
		try {
			// A DataTransferException is handled and swallowed, so transport failures never clear
			// transactionSucceeded.
			sender.send(dto);
		} catch (DataTransferException e) {
			// Trying to do necessary cleanup
			errorHandler.addErrorDTO(e.getErrorDTO());
			errorHandler.handleErrors();
		}
	}

	/**
	 * @see com.ec.frmw.is.dc.core.job.JobController#setJob(com.ec.frmw.is.dc.core.job.Job)
	 */
	@Override
	public void setJob(Job job) {
		this.job = job;
	}
	
	/**
	 * @see com.ec.frmw.is.dc.core.job.JobController#getJobExecutionStatus()
	 */
	@Override
	public JobExecutionStatus getJobExecutionStatus() {
		// A new status object is built on each call, adding each of the job's current loggers.
		List<JobActionStatusLogger> statusLoggers = job.getJobActionStatusLoggers();
		JobExecutionStatus status = new DefaultJobExecutionStatus();
		for (JobActionStatusLogger logger : statusLoggers) {
			status.addStatusLogger(logger);
		}
		return status;
	}
}
