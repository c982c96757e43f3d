package com.ec.frmw.is.dc.core.transport;

import com.ec.frmw.is.dc.core.data.DTO;
import com.ec.frmw.is.dc.core.exception.DataTransferException;

/**
 * This interface specifies the basic functionality that must be covered by any class intended to be used as data transportation package.
 * The real functioning of each implementation of a TransportSender is totally unspecified. 
 * 
 *
 */
public interface TransportSender {
	/**
	 * Sends the information contained in a parameterized DTO to another node.  
	 * 
	 * @param dto The information object to be sent to a destination node.
	 * @throws DataTransferException Thrown when there was a problem sending the information.
	 */
	void send(DTO dto) throws DataTransferException;
	
	/**
	 * Returns the job action receiver identifier.  
	 * 
	 * 
	 */
	String getReceivingJobActionId();
	
	/**
	 * Returns the job action sender identifier.  
	 * 
	 * 
	 */
	String getSendingJobActionId();
	
}
