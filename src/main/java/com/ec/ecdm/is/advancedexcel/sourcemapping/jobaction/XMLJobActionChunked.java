package com.ec.ecdm.is.advancedexcel.sourcemapping.jobaction;

import com.ec.ecdm.is.advancedexcel.factory.NavigatorFactory;
import com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation.FileNavigator;
import com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation.IFileNavigatorChunked;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMapping;
import com.ec.frmw.is.dc.core.exception.DAOException;

import java.util.List;
import java.util.Map;

/**
 * Job implementation which reads XML files as XMLJobAction does, with the same parameters,
 * through a chunked navigator that supports iterating the files in chunks.
 */
public class XMLJobActionChunked extends XMLJobAction {

	/**
	 * Standard constructor for job action
	 */
	public XMLJobActionChunked(Map<String, Object> configParameters) {

		super(configParameters);

	}

	@Override
	public String getName() {

		return "XML Job Action Chunked";

	}

	@Override
	protected FileNavigator getFileNavigator()
	{
		if (fileNavigator == null)
		{
			fileNavigator = NavigatorFactory.createXMLChunkedNavigator(dateFormat,statusMessages);
		}
		return fileNavigator;
	}

	@Override
	protected IDTOIterator getIterator(List<SourceMapping> sourceMappings) throws DAOException
	{
		return new DTOIteratorChunked(interfaceCode,fileDropService,(IFileNavigatorChunked)fileNavigator,dropFolder,errorFolder,sourceMappings,this,fileDropServiceType);
	}

}
