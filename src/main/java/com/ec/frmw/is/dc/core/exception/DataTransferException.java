/*
 * Checked exception naming the TransportSender and DTO involved in a failed transfer, both read
 * back through its getters.
 */
package com.ec.frmw.is.dc.core.exception;

import com.ec.frmw.is.dc.core.data.DTO;
import com.ec.frmw.is.dc.core.transport.TransportSender;

public class DataTransferException extends ECISException {

    private static final long serialVersionUID = 1L;

    /**
     * The constructor stores the passed DTO without a check, so it may be null.
     */
    private DTO errorDTO = null;
    private TransportSender transport;

    public DataTransferException(TransportSender transport, DTO errorDTO, String message,Throwable e) {
        super(message,e);
        this.errorDTO = errorDTO;
        this.transport = transport;
    }

    public DTO getErrorDTO() {
        return errorDTO;
    }

    public TransportSender getErrorTransport() {
        return transport;
    }

}
