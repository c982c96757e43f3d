/*
 * Marks each incoming DTO's header as transported, then hands the DTO to a job controller found
 * through the job identifier stored in that header.
 */
package com.ec.frmw.is.dc.core.transport;

import com.ec.frmw.is.dc.core.JobControllerFactory;
import com.ec.frmw.is.dc.core.data.DTO;
import com.ec.frmw.is.dc.core.data.DTOHeader;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;
import com.ec.frmw.is.dc.core.job.JobController;
import com.ec.frmw.is.dc.core.job.JobIdentifier;

public abstract class TransportReceiver {
    JobController jobController = null;

    public void receive(DTO dto) throws ConfigurationException {

        DTOHeader dtoHeader = dto.getHeader();
        dtoHeader.setParameter("ENGINE:TRANSPORT_STATUS", true);

        JobIdentifier jobIdentifier = (JobIdentifier) dtoHeader.getParameter("ENGINE:JOB_ID");

        // The lookup runs only for the first DTO received; later DTOs reuse that controller
        // whatever job identifier they carry.
        if (jobController == null) {
            jobController = JobControllerFactory.getJobController(jobIdentifier);
        }

        jobController.execute(dto);
    }

}
