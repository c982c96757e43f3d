package com.ec.ecdm.is.advancedexcel.sourcemapping.jobaction;

import com.ec.ecdm.is.advancedexcel.factory.NavigatorFactory;
import com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation.FileNavigator;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMapping;
import com.ec.frmw.is.dc.core.exception.DAOException;
import com.ec.frmw.is.dc.core.job.JobActionParameter;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Job implementation which creates a staging model based on an existing metamodel
 * reads staging table figures excel files 
 * and copies those figures into the staging table
 *
 */
public class AdvancedExcelJobAction extends FileJobAction{

	/**
	 * Logger
	 */
	private static Logger log = Logger.getLogger(AdvancedExcelJobAction.class);

	/**
	 * Standard constructor for job action
	 */
	public AdvancedExcelJobAction(Map<String, Object> configParameters){

		super(configParameters);

	}    

	@Override
	public String getName(){

		return "Advanced Excel Job Action";

	}



	@Override
	protected FileNavigator getFileNavigator()
	{
		// Created once and then reused. The navigator is given the job's own statusMessages set,
		// so anything it adds there shows up in this job's status.
		if (fileNavigator == null)
		{
			fileNavigator = NavigatorFactory.createExcelNavigator(statusMessages);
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
		// Passes the fileNavigator field as it is, so initializeJobAction must have run
		// getFileNavigator first. Otherwise the iterator receives null.
		return new DTOIterator(interfaceCode,fileDropService,fileNavigator,dropFolder,errorFolder,sourceMappings,this,fileDropServiceType);
	}



}
