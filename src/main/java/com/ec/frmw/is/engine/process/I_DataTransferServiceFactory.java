/*
 * Declares a factory for three engine services, each built from a ConfigService. The
 * ECClassService also needs the transfer object's context and a validateEtk flag, so it can differ
 * per call. Any method may fail with ConfigurationException or SystemException.
 */
package com.ec.frmw.is.engine.process;

import com.ec.frmw.is.engine.config.service.ConfigService;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.SystemException;
import com.ec.frmw.is.engine.model.impl.DataTransferObjectContext;
import com.ec.frmw.is.engine.process.service.ECClassService;
import com.ec.frmw.is.engine.process.service.TagAggregationService;
import com.ec.frmw.is.engine.process.service.TagMappingService;

public interface I_DataTransferServiceFactory {

	public TagAggregationService getAggregationService(ConfigService configService) throws ConfigurationException, SystemException;
	
  /**
   * Unlike the other two services, this one takes the transfer object context and a validateEtk
   * flag besides the configuration.
   */
  public ECClassService getEcClassService(ConfigService configService,
                                          DataTransferObjectContext dataTransferObjectContext,
                                          boolean validateEtk) throws ConfigurationException,
                                                                      SystemException;
	
	public TagMappingService getMappingService(ConfigService configService) throws ConfigurationException, SystemException;
	
	}
