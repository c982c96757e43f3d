/*
 * Static factory that hands out data-access objects for the staging, code-mapping, file,
 * source-mapping, target-mapping and validation layers. Every call builds a new default
 * implementation, and the class holds no fields, so callers share no instance or state through it.
 */
package com.ec.ecdm.is.advancedexcel.factory;

import com.ec.ecdm.is.advancedexcel.sourcemapping.dao.DefaultFileDAO;
import com.ec.ecdm.is.advancedexcel.sourcemapping.dao.DefaultSourceMappingDAO;
import com.ec.ecdm.is.advancedexcel.sourcemapping.dao.FileDAO;
import com.ec.ecdm.is.advancedexcel.sourcemapping.dao.SourceMappingDAO;
import com.ec.ecdm.is.advancedexcel.staging.dao.CodeMappingDAO;
import com.ec.ecdm.is.advancedexcel.staging.dao.DefaultCodeMappingDAO;
import com.ec.ecdm.is.advancedexcel.staging.dao.DefaultStagingDAO;
import com.ec.ecdm.is.advancedexcel.staging.dao.StagingDAO;
import com.ec.ecdm.is.advancedexcel.targetmapping.dao.DefaultTargetMappingDAO;
import com.ec.ecdm.is.advancedexcel.targetmapping.dao.TargetMappingDAO;
import com.ec.ecdm.is.advancedexcel.validation.dao.DefaultValidationServiceDAO;

public class DAOFactory {
 
	public static StagingDAO getStagingDAO()
	{
		return new DefaultStagingDAO();
	}
	
	public static CodeMappingDAO getCodeMappingDAO()
	{
		return new DefaultCodeMappingDAO();
	}
	
	public static FileDAO getFileDAO()
	{
		return new DefaultFileDAO();
	}

	public static SourceMappingDAO getSourceMappingDAO() {
		return new DefaultSourceMappingDAO();
	}
	
	public static TargetMappingDAO getTargetMappingDAO() {
		return new DefaultTargetMappingDAO();
	}
	
	/**
	 * Unlike the other getters this is declared to return the concrete DefaultValidationServiceDAO
	 * class rather than an interface, so callers bind to that implementation.
	 */
	public static DefaultValidationServiceDAO getValidationDAO(){
		return new DefaultValidationServiceDAO();
	}
}
