package com.ec.frmw.is.engine.config;

import com.ec.frmw.is.engine.config.service.ConfigService;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.model.I_DataTransferObject;

/**
 * This class produces I_ConfigService objects. 
 * 
 * @see com.ec.frmw.is.engine.config.I_ConfigService
 * 
 *
 */
public class ConfigServiceFactory {

	
	/**
	 * Created once when the class loads. gI always hands out this same instance.
	 */
	static final ConfigServiceFactory mI = new ConfigServiceFactory();
	
	/**
	 * Get an instance of the ConfigServiceFactory
	 * 
	 * @return instance of factory
	 */
	public static ConfigServiceFactory gI() {
		return mI;
	}
	
	/**
	 * Returns the correct ConfigService for an I_DataTransferObject.
	 * 
	 * @param dto SHOULD be a DTO with containing reference to a EC/SST/DST config using the meta attribute I_ConfigService.META_ATTR_CONFIG_ID
	 * 
	 * @return Returns the correct ConfigService for a DTO
	 */
	public ConfigService getConfig(I_DataTransferObject dto) throws ConfigurationException {
			// Builds a new ConfigService on every call. The META_ATTR_CONFIG_ID value is cast to
			// String, so any other type throws ClassCastException.
			return new ConfigService(dto.getContext(), (String)dto.getMetaAttribute(I_ConfigService.META_ATTR_CONFIG_ID));

	}
}
