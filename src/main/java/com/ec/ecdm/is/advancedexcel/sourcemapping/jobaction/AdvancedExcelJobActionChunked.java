package com.ec.ecdm.is.advancedexcel.sourcemapping.jobaction;

import com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation.ExcelNavigatorChunked;
import com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation.FileNavigator;
import com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation.IFileNavigatorChunked;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMapping;
import com.ec.frmw.is.dc.core.exception.DAOException;
import com.ec.frmw.is.dc.core.job.JobActionParameter;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Job implementation which creates a staging model based on an existing
 * metamodel reads staging table figures excel files and copies those figures
 * into the staging table
 * 
 * In contrast to AdvancedExcelJobAction, this class uses a fileNavigatorChunked
 * that supports iterating files in the FileNavigator.
 */
public class AdvancedExcelJobActionChunked extends FileJobAction {

	/**
	 * Logger
	 */
	private static Logger log = Logger.getLogger(AdvancedExcelJobActionChunked.class);

	/**
	 * Standard constructor for job action
	 */
	public AdvancedExcelJobActionChunked(Map<String, Object> configParameters) {

		super(configParameters);

	}

	@Override
	public String getName() {

		return "Advanced Excel Job Action Chunked";

	}

	@Override
	protected FileNavigator getFileNavigator() {

		// Built directly rather than through NavigatorFactory. It is created once and shares the
		// job's statusMessages set.
		if (fileNavigator == null)
		{
			ExcelNavigatorChunked nav = new ExcelNavigatorChunked(statusMessages);
			fileNavigator= nav;
		}
		return fileNavigator;

	}

	@Override
	public Map<String, JobActionParameter> getJobActionParameters() {

		Map<String, JobActionParameter> parameters = super.getJobActionParameters();

		 
		return parameters;

	}

	@Override
	protected IDTOIterator getIterator(List<SourceMapping> sourceMappings) throws DAOException
	{
		// The cast works only while fileNavigator holds the chunked navigator built by
		// getFileNavigator. A different navigator placed in the field would throw
		// ClassCastException here, while null passes the cast unchanged.
		return new DTOIteratorChunked(interfaceCode,fileDropService,(IFileNavigatorChunked)fileNavigator,dropFolder,errorFolder,sourceMappings,this,fileDropServiceType);

	}

}
