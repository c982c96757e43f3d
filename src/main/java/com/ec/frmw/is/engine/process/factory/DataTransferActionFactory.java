/*
 * Supplies a DataTransferAction for a transfer context, but the static getter ignores the context
 * and returns null.
 */
package com.ec.frmw.is.engine.process.factory;

import com.ec.frmw.is.engine.model.impl.DataTransferObjectContext;
import com.ec.frmw.is.engine.process.action.DataTransferAction;

public class DataTransferActionFactory {

	public static DataTransferAction getDataTransferAction(DataTransferObjectContext dtoContextData){
		// no action implemented yet
		return null;
	}
}
