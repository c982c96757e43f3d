package com.ec.ecdm.is.advancedexcel.sourcemapping.jobaction;

import com.ec.ecdm.is.advancedexcel.factory.NavigatorFactory;
import com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation.FileNavigator;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMapping;
import com.ec.frmw.is.dc.core.exception.DAOException;
import com.ec.frmw.is.dc.core.job.JobActionParameter;

import java.util.List;
import java.util.Map;

/**
 * Job implementation which reads the figures of XML files by the XML paths of the interface's
 * source mappings and copies those figures into the staging table
 *
 */
public class XMLJobAction extends FileJobAction {

	/**
	 * String identifier for what the date format is
	 */
	private static final String DATE_FORMAT="DATE_FORMAT";

	/**
	 * The date format configuration in the input file
	 */
	protected String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * Standard constructor for job action
	 */
	public XMLJobAction(Map<String, Object> configParameters){

		super(configParameters);

		String dateFormatString = (String) configParameters.get(DATE_FORMAT);

		if (dateFormatString != null)
		{
			dateFormat = dateFormatString;
		}

	}

	@Override
	public String getName(){

		return "XML Job Action";

	}

	@Override
	protected FileNavigator getFileNavigator()
	{
		if (fileNavigator == null)
		{
			fileNavigator = NavigatorFactory.createXMLNavigator(dateFormat,statusMessages);
		}
		return fileNavigator;
	}

	@Override
	public Map<String, JobActionParameter> getJobActionParameters() {

		Map<String, JobActionParameter> parameters = super.getJobActionParameters();

		JobActionParameter dateFormat = new JobActionParameter(DATE_FORMAT);
		dateFormat.setDefaultValue("yyyy-MM-dd'T'HH:mm:ss");
		dateFormat.setDescription("The date format expression describing how to interpret dates in the XML file");
		parameters.put(DATE_FORMAT,dateFormat);

		return parameters;

	}

	@Override
	protected IDTOIterator getIterator(List<SourceMapping> sourceMappings) throws DAOException
	{
		return new DTOIterator(interfaceCode,fileDropService,fileNavigator,dropFolder,errorFolder,sourceMappings,this,fileDropServiceType);
	}

}
