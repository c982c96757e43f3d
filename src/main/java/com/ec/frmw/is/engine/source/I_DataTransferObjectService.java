package com.ec.frmw.is.engine.source;

import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.MergeException;
import com.ec.frmw.is.engine.model.I_DataTransferObject;

import java.util.List;

/*
 * This interface defines the functionality to be 
 * implemented on data transferobjects relating
 * to the source system
 */

public interface I_DataTransferObjectService {

	/*Defines the number of rows of a subtype
	 * of I_DataTransferObject that can be transported
	 * together at a specific time. Currently set to 5000.
	 */
	final int DTO_TRANSFER_SIZE = 5000;
	
	
	/*To set the rows of a subtype of I_DataTransferObject
	 * that can be transported together at a specific time.*/
	void setMaxRowsInDTO(int maxRows);
	
	/** 
	 * Creates a transferable DTO based on the input DTO containing all
	 * requested data (tags and processed data) and the target DTO containing
	 * proposed TargetInfo
	 * 
	 * @param sourceDTO
	 *            DataTransferObject based on all the tags with the processed data
	 * @param targetDTO
	 *            The target DTO
	 * @return A DTO containing all the tags to be processed
	 * @throws MergeException
	 */
	List<I_DataTransferObject> createTransferableDTO(I_DataTransferObject sourceDTO, I_DataTransferObject targetDTO) throws MergeException;
	
	
	/*Creates a copy of the input parameter
	 * that is returned if not inconsistent.
	 * 
	 * If inconsistent, a ConfigurationException 
	 * is thrown.
	 */
	I_DataTransferObject copyDTO(I_DataTransferObject requestDTO) throws ConfigurationException;
	
}
