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
public class TextJobAction extends FileJobAction  {

	/**
	 * Logger
	 */
	private static Logger log = Logger.getLogger(AdvancedExcelJobAction.class);

	/**
	 * String identifier for what the column delimiter is
	 */
	private static final String COLUMN_DELIMITER="COLUMN_DELIMITER";
	/**
	 * String identifier for what the text qualifier is
	 */
	private static final String TEXT_QUALIFIER="TEXT_QUALIFIER";
	
	

	/**
	 * String identifier for what the date format is
	 */
	private static final String DATE_FORMAT="DATE_FORMAT";

	/**
	 * The date format configuration in the input file
	 */
	protected String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * The delimiter configuration in the input file
	 */
	protected String delimiter=";";
	
	/**
	 * The text qualifier configuration in the input file
	 */
	protected String textQualifier="\"";

	/**
	 * Standard constructor for job action
	 */
	public TextJobAction(Map<String, Object> configParameters){
		
		super(configParameters);

		String dateFormatString = (String) configParameters.get(DATE_FORMAT);

		// Only null is ignored here, so an empty string replaces the default date format. The
		// delimiter and qualifier below ignore empty values as well.
		if (dateFormatString != null)
		{
			dateFormat = dateFormatString;
		}

		//Data Column Delimiter

		String delimiterParam = (String) configParameters.get(COLUMN_DELIMITER);

		if (delimiterParam != null && delimiterParam.length() > 0 )
		{
			delimiter = delimiterParam;
		}
		
		//Text Qualifier
		String textQualifierParam = (String) configParameters.get(TEXT_QUALIFIER);
		if (textQualifierParam!=null && textQualifierParam.length()>0)
		{
			textQualifier=textQualifierParam;
		}
		
	}

	@Override
	public String getName(){

		return "Text Job Action";

	}

	@Override
	protected FileNavigator getFileNavigator()
	{
		if (fileNavigator == null)
		{
			// Created once with the date format, delimiter and qualifier fixed in the constructor.
			// The navigator also shares the job's statusMessages set.
			fileNavigator = NavigatorFactory.createPlainTextNavigator(dateFormat,delimiter,textQualifier,statusMessages);
		}
		return fileNavigator;
	}

	@Override
	public Map<String, JobActionParameter> getJobActionParameters() {

		Map<String, JobActionParameter> parameters = super.getJobActionParameters();

		JobActionParameter columnDelimiter = new JobActionParameter(COLUMN_DELIMITER);
		columnDelimiter.setDefaultValue(";");
		columnDelimiter.setDescription("The character separating columns");
		parameters.put(COLUMN_DELIMITER,columnDelimiter);

		JobActionParameter textQualifier = new JobActionParameter(TEXT_QUALIFIER);
		textQualifier.setDefaultValue("\"");
		textQualifier.setDescription("The character qualifying / wrapping a complete text string");
		parameters.put(TEXT_QUALIFIER,textQualifier);
		

		JobActionParameter dateFormat = new JobActionParameter(DATE_FORMAT);
		dateFormat.setDefaultValue("yyyy-MM-dd''T''HH:mm:ss");
		dateFormat.setDescription("The date format expression describing how to interpret dates in the text file");
		parameters.put(DATE_FORMAT,dateFormat);

		return parameters;

	}

	@Override
	protected IDTOIterator getIterator(List<SourceMapping> sourceMappings) throws DAOException
	{
		// Passes the fileNavigator field directly, so initializeJobAction must already have set it
		// through getFileNavigator. Otherwise the iterator receives null.
		return new DTOIterator(interfaceCode,fileDropService,fileNavigator,dropFolder,errorFolder,sourceMappings,this,fileDropServiceType);

	}

}
