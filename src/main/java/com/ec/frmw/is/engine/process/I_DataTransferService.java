package com.ec.frmw.is.engine.process;

/**
 * process() takes no arguments, so each service runs on state supplied when it was built.
 */
public interface I_DataTransferService {

	/**
	 * Runs the data transfer processing.
	 */
	public void process();
	
}
