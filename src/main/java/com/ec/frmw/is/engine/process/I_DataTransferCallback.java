package com.ec.frmw.is.engine.process;

import com.ec.eccore.controller.event.ErrorObject;

import java.util.Map;

/**
 * Receives each processed transfer object along with its ErrorObject result.
 */
public interface I_DataTransferCallback {

	/**
	 * this methode is called by the data transfer engine 
	 * if a data transfer object finish the processing.
	 */
	public void dtoHandeled(Map dto, ErrorObject code, String targetPlugInfo);
	
}
