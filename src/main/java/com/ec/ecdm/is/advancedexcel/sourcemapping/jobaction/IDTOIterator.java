package com.ec.ecdm.is.advancedexcel.sourcemapping.jobaction;

import com.ec.frmw.is.dc.core.data.DTO;

import java.util.Iterator;

/**
 * Iterator over the produced DTOs
 *
 */
public interface IDTOIterator extends Iterator<DTO>
{

	/**
	 * 
	 * @return the number of rows that were produced by this iterator
	 */
	public int getNRowsProduced();
}
